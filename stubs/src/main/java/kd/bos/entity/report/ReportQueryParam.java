// Stand-in for the Kingdee platform's ReportQueryParam: the parameters of a report's query.
package kd.bos.entity.report;

import java.io.Serializable;

public class ReportQueryParam implements Serializable {

    private static final long serialVersionUID = 1L;
}
