// Stand-in for the Kingdee platform's IPageCache: text values kept for one page, by key.
package kd.bos.form;

public interface IPageCache {

    String get(String key);

    void put(String key, String value);

    void remove(String key);
}
