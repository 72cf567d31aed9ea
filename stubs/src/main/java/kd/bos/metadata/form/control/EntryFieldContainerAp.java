// Stand-in for the Kingdee platform's EntryFieldContainerAp: the design metadata of a container of columns of an entry grid.
package kd.bos.metadata.form.control;

import kd.bos.metadata.form.ControlAp;

public class EntryFieldContainerAp extends ControlAp<Object> {
}
