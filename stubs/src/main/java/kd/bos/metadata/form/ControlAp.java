// Stand-in for the Kingdee platform's ControlAp: the design metadata of a control of a form.
package kd.bos.metadata.form;

import kd.bos.metadata.AbstractElement;

public abstract class ControlAp<T> extends AbstractElement {
}
