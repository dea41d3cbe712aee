// 宿主平台（kd.bos）的替身：执行操作，只有保存；有不属于所操作实体的对象时整批被拒绝
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDException;
import kd.bos.orm.MemoryStore;

public class OperationServiceHelper {

    /**
     * option is ignored and no validation or plug-in runs before saving, unlike the platform's
     * operation pipeline.
     */
    public static OperationResult executeOperate(String operationKey, String entityName, DynamicObject[] dataEntities, OperateOption option) {
        if (!"save".equals(operationKey)) {
            throw new KDException("unsupported operation: " + operationKey);
        }
        OperationResult result = new OperationResult();
        for (DynamicObject obj : dataEntities) {
            if (!entityName.equals(obj.getDataEntityType().getName())) {
                result.getAllErrorInfo().add(entityName + ": " + obj.getDataEntityType().getName());
            }
        }
        if (result.isSuccess()) {
            for (DynamicObject obj : dataEntities) {
                MemoryStore.save(obj);
                result.getSuccessPkIds().add(obj.getPkValue());
            }
        }
        return result;
    }
}
