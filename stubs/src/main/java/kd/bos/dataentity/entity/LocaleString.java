// Stand-in for the Kingdee platform's LocaleString: a text in the current language.
package kd.bos.dataentity.entity;

public class LocaleString implements ILocaleString {

    private final String localeValue;

    /** An empty text. */
    public LocaleString() {
        this(null);
    }

    public LocaleString(String localeValue) {
        this.localeValue = localeValue;
    }

    public String getLocaleValue() {
        return localeValue;
    }

    /** The Chinese text: the stand-in keeps one text for every language. */
    public String getLocaleValue_zh_CN() {
        return localeValue;
    }

    @Override
    public String toString() {
        return localeValue;
    }
}
