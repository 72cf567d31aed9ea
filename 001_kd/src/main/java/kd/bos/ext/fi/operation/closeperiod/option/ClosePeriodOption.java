/*
 * Reads period-close settings from an OperateOption's variables: the business app number, a close
 * event prefix, an operation id and the reached period id, with fallbacks when a variable is
 * absent.
 */
package kd.bos.ext.fi.operation.closeperiod.option;

import kd.bos.dataentity.OperateOption;

public class ClosePeriodOption {
    
    public static String getBizAppNumber(OperateOption operateOption, String defaultVal){
        return operateOption.getVariableValue("bizapp", defaultVal);
    }
    
    public static String getCloseEventId(OperateOption operateOption){
    	// Without a closeEventId variable the prefix is empty; otherwise an id "abc" yields
    	// "CLOSE_PERIOD.abc_".
    	if(!operateOption.containsVariable("closeEventId")) {
    		return "";
    	}
    	return "CLOSE_PERIOD."+operateOption.getVariableValue("closeEventId")+"_";
    }
    
    public static String getOperationId(OperateOption operateOption){
        return operateOption.getVariableValue("operationId", "");
    }

    public static long getReachPeriodId(OperateOption operateOption){
        // A value that is not a plain number makes Long.parseLong throw NumberFormatException.
        return Long.parseLong(operateOption.getVariableValue("reachperiod","0"));
    }
}
