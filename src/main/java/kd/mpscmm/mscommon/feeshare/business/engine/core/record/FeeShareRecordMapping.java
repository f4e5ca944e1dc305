/*
 * Final pair that links a record entry to the fee-share object it was built from.
 * FeeShareRecordManager uses the object to choose the write-back rules and writes the rollback
 * detail onto the entry.
 */
package kd.mpscmm.mscommon.feeshare.business.engine.core.record;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sdk.mpscmm.mscommon.feeshare.params.FeeShareObjectBase;

/**
 * 分摊记录分录与生成它的分摊对象
 */
public class FeeShareRecordMapping {

    private final FeeShareObjectBase writeOffObject;

    private final DynamicObject recordEntry;

    public FeeShareRecordMapping(FeeShareObjectBase writeOffObject, DynamicObject recordEntry) {
        this.writeOffObject = writeOffObject;
        this.recordEntry = recordEntry;
    }

    public FeeShareObjectBase getWriteOffObject() {
        return writeOffObject;
    }

    public DynamicObject getRecordEntry() {
        return recordEntry;
    }
}
