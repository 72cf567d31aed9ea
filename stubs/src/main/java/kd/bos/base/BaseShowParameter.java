// Stand-in for the Kingdee platform's BaseShowParameter: the show parameter of a base data form.
package kd.bos.base;

import kd.bos.bill.BillShowParameter;

public class BaseShowParameter extends BillShowParameter {
}
