package kd.sdk.mpscmm.mscommon.writeoff.extpoint.unwirteoff;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.IWriteOffBasePlugin;

/**
 * Steps of a reverse write-off that plug-ins can take part in.
 */
public interface IUnWriteOffPlugin extends IWriteOffBasePlugin {

    /**
     * Deletes the bills the write-off generated automatically.
     */
    void autoBillDelete(String billType, List<Long> ids);

    /**
     * Called before the write-off records are deleted.
     */
    void beforeWfRecordDelete(List<DynamicObject> records);

    /**
     * Called before the data a write-off record affected is rolled back.
     */
    void beforeBackWriteOff(DynamicObject record);

    /**
     * @return SQL rolling back what the records wrote: db route key → SQL → parameter rows
     */
    Map<String, Map<String, List<Object[]>>> buildBackSql(List<DynamicObject> records);
}
