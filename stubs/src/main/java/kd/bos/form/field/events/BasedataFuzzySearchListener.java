// Stand-in for the Kingdee platform's BasedataFuzzySearchListener: may change the rows a typed text found.
package kd.bos.form.field.events;

public interface BasedataFuzzySearchListener {

    void handleData(BasedataFuzzySearchEvent evt);
}
