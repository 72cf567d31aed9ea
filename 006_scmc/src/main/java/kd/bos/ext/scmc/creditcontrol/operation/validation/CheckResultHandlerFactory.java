/*
 * A deprecated factory whose only method always returns null.
 */
package kd.bos.ext.scmc.creditcontrol.operation.validation;

@Deprecated
public class CheckResultHandlerFactory {

    @Deprecated
    public static CheckResultHandler getCheckResultHandler(){
        return null;
    }

}
