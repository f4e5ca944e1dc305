package kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.IWriteOffBasePlugin;
import kd.sdk.mpscmm.mscommon.writeoff.params.WriteOffObjectBase;

/**
 * Steps of a write-off that plug-ins can take part in.
 */
public interface IWriteOffPlugin extends IWriteOffBasePlugin {

    /**
     * Called after the write-off records are generated.
     */
    void afterWfRecordStrategy(List<DynamicObject> records);

    /**
     * Called before a record bill is handed on, with the write-off objects of its rows.
     */
    void beforeWfRecordGenerate(DynamicObject recordBill, List<WriteOffObjectBase> objs);

    /**
     * @deprecated use {@link #beforeWfRecordGenerate(DynamicObject, List)}
     */
    @Deprecated
    void beforeWfRecordGenerate(DynamicObject recordBill);

    /**
     * @return SQL writing the records' effect back: db route key → SQL → parameter rows
     */
    Map<String, Map<String, List<Object[]>>> buildBackSql(List<DynamicObject> records);

    /**
     * Called after bills were generated automatically.
     */
    void afterWfAutoGenerate(List<DynamicObject> generateBills);

    /**
     * Called when run logs are shown.
     */
    void viewWfLog(List<DynamicObject> logs);
}
