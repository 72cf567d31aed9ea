/*
 * Declares the revise-unsubmit operation with only the default entity-operate behaviour.
 */
package kd.bos.ext.scmc.changemodel.operation;

import kd.bos.entity.operate.DefaultEntityOperate;

public class ReviseUnSubmitOp extends DefaultEntityOperate {

}
