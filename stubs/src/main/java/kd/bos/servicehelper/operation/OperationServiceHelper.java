// Stand-in for the host platform's API (kd.bos): runs an operation on stored objects; only "delete" is known here.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.stub.Store;

public class OperationServiceHelper {

    public static void executeOperate(String operationKey, String entity, Object[] pks, OperateOption option) {
        if (!"delete".equals(operationKey)) {
            throw new UnsupportedOperationException(operationKey);
        }
        Store.delete(entity, pks);
    }
}
