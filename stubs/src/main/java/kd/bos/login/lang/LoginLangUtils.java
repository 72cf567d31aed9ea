// Stand-in for the Kingdee platform's LoginLangUtils: the language of a login (zh_CN when none or unknown).
package kd.bos.login.lang;

import javax.servlet.http.HttpServletRequest;

import kd.bos.lang.Lang;

public class LoginLangUtils {

    public static Lang getLang(String langCode) {
        for (Lang lang : Lang.values()) {
            if (lang.name().equalsIgnoreCase(langCode) || lang.getLangTag().equalsIgnoreCase(langCode)) {
                return lang;
            }
        }
        return Lang.zh_CN;
    }

    public static Lang getLoginLanguage(HttpServletRequest request) {
        return getLang(request.getParameter("language"));
    }
}
