// Stand-in for the Kingdee platform's BillParam: the parameters of an entity, its fuzzy search setting (or null).
package kd.bos.entity.param;

public class BillParam {

    private FuzzySearch fuzzySearch;

    public FuzzySearch getFuzzySearch() {
        return fuzzySearch;
    }

    public void setFuzzySearch(FuzzySearch fuzzySearch) {
        this.fuzzySearch = fuzzySearch;
    }
}
