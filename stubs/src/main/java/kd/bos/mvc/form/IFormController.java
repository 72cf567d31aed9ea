// Stand-in for the Kingdee platform's IFormController: the controller of a form, a service of its view.
package kd.bos.mvc.form;

public interface IFormController {
}
