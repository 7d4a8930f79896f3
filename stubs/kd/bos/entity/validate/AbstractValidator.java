package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperationResult;

/** Stand-in for the host platform's validator base: the operation runner sets the bills and option before validate. */
public abstract class AbstractValidator {

    protected ExtendedDataEntity[] dataEntities;
    private OperateOption option;
    private OperationResult result;

    public void initialize(ExtendedDataEntity[] dataEntities, OperateOption option, OperationResult result) {
        this.dataEntities = dataEntities;
        this.option = option;
        this.result = result;
    }

    public List<String> getSelector() {
        return new ArrayList<>();
    }

    public abstract void validate(ExtendedDataEntity[] dataEntities);

    public OperateOption getOption() {
        return option;
    }

    public void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
        result.addMessage(dataEntity.getBillPkId(), message, true);
    }

    public void addWarningMessage(ExtendedDataEntity dataEntity, String message) {
        result.addMessage(dataEntity.getBillPkId(), message, false);
    }
}
