// Stand-in for the Kingdee platform's IFormPlugin: a plug-in of a form; the host gives it its view.
package kd.bos.form.plugin;

import kd.bos.form.IFormView;

public interface IFormPlugin {

    void setView(IFormView view);
}
