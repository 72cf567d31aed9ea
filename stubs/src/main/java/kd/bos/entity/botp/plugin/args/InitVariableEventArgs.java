// Stand-in for the Kingdee platform's InitVariableEventArgs: the start of a conversion.
package kd.bos.entity.botp.plugin.args;

public class InitVariableEventArgs {
}
