// Stand-in for the Kingdee platform's IVariableMode: a variable a value mode reads.
package kd.bos.service.botp.convert.var;

public interface IVariableMode {

    String getVar();
}
