// Stand-in for the Kingdee platform's Lang: the languages; get() is the language of the current request.
package kd.bos.lang;

import kd.bos.context.RequestContext;

public enum Lang {
    zh_CN,
    zh_TW,
    en_US;

    public static Lang get() {
        return RequestContext.get().getLang();
    }

    public String getLangTag() {
        return name().replace('_', '-');
    }
}
