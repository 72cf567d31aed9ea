// Stand-in for the Kingdee platform's CustOperationParameter: the custom parameter of an operation in the form
// designer, as text.
package kd.bos.metadata.entity.operation;

public class CustOperationParameter {

    private String parameter;

    public String getParameter() {
        return parameter;
    }

    public void setParameter(String parameter) {
        this.parameter = parameter;
    }
}
