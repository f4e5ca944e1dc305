/*
 * Fills the record bill with one entry row per share object, in queue order and then object order
 * within each queue. Each row first gets its configured column mappings and head mappings. Then
 * bill identifiers, the bill type and the write-off quantity are set directly, overwriting any
 * mapped value in those fields.
 */
package kd.mpscmm.mscommon.feeshare.business.engine.core.record.impl;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mpscmm.mscommon.feeshare.business.engine.core.record.FeeShareRecordMapper;
import kd.sdk.mpscmm.mscommon.feeshare.params.FeeShareObjectBase;

/**
 * 上下单分摊策略<br>
 *
 */
public class FeeShareUpDownRecordStrategy extends AbstractFeeShareRecordStrategy {

    @Override
    FeeShareRecordMapper generateRecordEntries(String recordBillEntryType, DynamicObject recordBill, List<List<FeeShareObjectBase>> feeShareQueueList) {
        // An empty queue list returns this fresh mapper without any mapping call and leaves the
        // bill with no entries.
        FeeShareRecordMapper recordMapper = new FeeShareRecordMapper();
        int i = 0;
        DynamicObjectCollection recordEntrys = recordBill.getDynamicObjectCollection(recordBillEntryType);
        for (List<FeeShareObjectBase> feeShareQueue : feeShareQueueList) {
            for (FeeShareObjectBase shareObject : feeShareQueue) {
                DynamicObject recordEntry = recordEntrys.addNew();
                // The counter is not reset between queues, so queues of 2 and 3 objects give rows
                // with seq 1 to 5.
                i++;
                recordEntry.set("seq", i);
                recordMapper.mapping(shareObject, recordEntry);
                super.setEntryColumns(shareObject, recordEntry);
                super.setBillHeadMappingColumns(shareObject, recordBill);
                String wfBillEntityName = shareObject.getWFBillEntityType().getName();
                Object wfBillPk = shareObject.getBillPk();
                Object wfBillEntityBillPk = shareObject.getPkValue();
                String wfBillBillNo = shareObject.getBillNo();
                BigDecimal writeOffNumber = shareObject.getWriteOffNumber();
                // The bill type is loaded from cache as a bos_entityobject whose key is the share
                // object's entity name.
                DynamicObject wfBillEntity = BusinessDataServiceHelper.loadSingleFromCache(wfBillEntityName, "bos_entityobject");
                recordEntry.set("billid", wfBillPk);
                recordEntry.set("billentryid", wfBillEntityBillPk);
                recordEntry.set("billtype", wfBillEntity);
                recordEntry.set("billno", wfBillBillNo);
                recordEntry.set("qty", writeOffNumber);
                recordEntry.set("ismianbill",shareObject.isMainShare());
            }
        }

        return recordMapper;
    }
}
