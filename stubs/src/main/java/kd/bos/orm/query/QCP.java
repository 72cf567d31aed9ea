// Stand-in for the Kingdee platform's QCP: the compare types of a QFilter.
package kd.bos.orm.query;

public class QCP {

    public static final String equals = "=";

    public static final String in = "in";
}
