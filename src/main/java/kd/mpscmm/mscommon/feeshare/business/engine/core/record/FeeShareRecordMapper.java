/*
 * Holds one record bill together with the ordered pairs of fee-share object and record entry that
 * produced its entries. FeeShareRecordManager reads the bill for saving and the pairs for building
 * write-back SQL.
 */
package kd.mpscmm.mscommon.feeshare.business.engine.core.record;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sdk.mpscmm.mscommon.feeshare.params.FeeShareObjectBase;

/**
 * 一张分摊记录单及其分录的映射信息
 */
public class FeeShareRecordMapper {

    private DynamicObject recordBill;

    private final List<FeeShareRecordMapping> recordMappings = new ArrayList<>(16);

    /**
     * Pairs are kept in call order. Calling this twice with the same arguments adds two pairs.
     */
    public void mapping(FeeShareObjectBase writeOffObject, DynamicObject recordEntry) {
        recordMappings.add(new FeeShareRecordMapping(writeOffObject, recordEntry));
    }

    public DynamicObject getRecordBill() {
        return recordBill;
    }

    public void setRecordBill(DynamicObject recordBill) {
        this.recordBill = recordBill;
    }

    public List<FeeShareRecordMapping> getRecordMappings() {
        return recordMappings;
    }
}
