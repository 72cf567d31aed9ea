// Stand-in for the Kingdee platform's ValidateContext: what the validators of an operation run on.
package kd.bos.entity.validate;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;

public class ValidateContext {

    private final MainEntityType billEntityType;

    private final String operateKey;

    private final OperateOption option;

    private final ExtendedDataEntity[] dataEntities;

    public ValidateContext(MainEntityType billEntityType, String operateKey, OperateOption option,
                           ExtendedDataEntity[] dataEntities) {
        this.billEntityType = billEntityType;
        this.operateKey = operateKey;
        this.option = option;
        this.dataEntities = dataEntities;
    }

    private final ValidateResultCollection validateResults = new ValidateResultCollection();

    /** The results of the validators that ran so far on this context. */
    public ValidateResultCollection getValidateResults() {
        return validateResults;
    }

    public MainEntityType getBillEntityType() {
        return billEntityType;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public OperateOption getOption() {
        return option;
    }

    public ExtendedDataEntity[] getDataEntities() {
        return dataEntities;
    }
}
