// Stand-in for the host platform (kd.bos): the base of an operation's service plug-in, which an app
// registers on an entity's operation; the host runs it with the operation's rows and option.
package kd.bos.entity.plugin;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;

public abstract class AbstractOperationServicePlugIn {
    private OperateOption option;
    private OperationResult operationResult;

    public OperateOption getOption() {
        return option;
    }

    public void setOption(OperateOption option) {
        this.option = option;
    }

    public OperationResult getOperationResult() {
        return operationResult;
    }

    public void setOperationResult(OperationResult operationResult) {
        this.operationResult = operationResult;
    }

    public void endOperationTransaction(EndOperationTransactionArgs e) {
    }
}
