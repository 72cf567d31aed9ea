// Stand-in for the Kingdee platform's CompareTypeDto: one compare type a filter column offers, by id.
package kd.bos.entity.filter;

public class CompareTypeDto {

    private final String id;

    public CompareTypeDto(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
