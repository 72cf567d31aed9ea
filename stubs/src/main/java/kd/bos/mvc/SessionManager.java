// Stand-in for the Kingdee platform's SessionManager: the views open in the current session, by page id.
// The host adds a view as it opens it (addView: the stand-in's setter).
package kd.bos.mvc;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.form.IFormView;

public class SessionManager {

    private static final SessionManager CURRENT = new SessionManager();

    private final Map<String, IFormView> views = new ConcurrentHashMap<>();

    public static SessionManager getCurrent() {
        return CURRENT;
    }

    public void addView(IFormView view) {
        views.put(view.getPageId(), view);
    }

    /** The view of an open page, its plug-ins not called. */
    public IFormView getViewNoPlugin(String pageId) {
        return getView(pageId);
    }

    public IFormView getView(String pageId) {
        return pageId == null ? null : views.get(pageId);
    }
}
