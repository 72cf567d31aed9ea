// Stand-in for the Kingdee platform's ReportShowParameter: how a report form is to be shown.
package kd.bos.report;

import kd.bos.form.FormShowParameter;

public class ReportShowParameter extends FormShowParameter {
}
