// Stand-in for the Kingdee platform's EntryFieldGroupAp: the design metadata of a group of columns of an entry grid.
package kd.bos.metadata.form.control;

import kd.bos.metadata.form.ControlAp;

public class EntryFieldGroupAp extends ControlAp<Object> {
}
