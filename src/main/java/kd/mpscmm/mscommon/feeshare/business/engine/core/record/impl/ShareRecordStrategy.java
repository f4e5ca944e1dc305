/*
 * Builds the entry rows of a share record bill. Before the rows, it writes the share standard from
 * the optional share-rule config and the context's write-off mode on the head. Rows are numbered
 * across all queues, filled from the column mappings, and then given bill identifiers through
 * initWriteOffObject. Each row stores the fee-share number in an amount field or a quantity field,
 * chosen by the record template.
 */
package kd.mpscmm.mscommon.feeshare.business.engine.core.record.impl;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.mpscmm.mscommon.feeshare.business.config.vo.FeeShareTypeConfig;
import kd.mpscmm.mscommon.feeshare.business.config.vo.FsFieldInfo;
import kd.mpscmm.mscommon.feeshare.business.config.vo.sharerule.ShareRuleBillConfig;
import kd.mpscmm.mscommon.feeshare.business.engine.core.record.FeeShareRecordMapper;
import kd.sdk.mpscmm.mscommon.feeshare.params.FeeShareObjectBase;

/**
 * 分摊策略<br>
 *
 */
public class ShareRecordStrategy extends AbstractFeeShareRecordStrategy {

    @Override
    FeeShareRecordMapper generateRecordEntries(String recordBillEntryType, DynamicObject recordBill, List<List<FeeShareObjectBase>> feeShareQueueList) {
        ShareRuleBillConfig shareRuleBillConfig = getShareRuleBillConfig();
        // The share standard is written only when a share-rule config was set; its value is the
        // write-off field key of the rule numerator.
        if (shareRuleBillConfig != null) {
            FsFieldInfo wfFieldInfo = shareRuleBillConfig.getNumerator().getWfFieldInfo();
            recordBill.set("sharestandard", wfFieldInfo.getWriteOffFieldKey());
        }

        FeeShareRecordMapper recordMapper = new FeeShareRecordMapper();
        recordBill.set("wfmode",getExecuteContext().getWfMode());
        int i = 0;
        DynamicObjectCollection recordEntrys = recordBill.getDynamicObjectCollection(recordBillEntryType);
        wfRecordSort(feeShareQueueList);
        for (List<FeeShareObjectBase> feeShareQueue : feeShareQueueList) {
            for (FeeShareObjectBase shareObject : feeShareQueue) {
                DynamicObject recordEntry = recordEntrys.addNew();
                i++;
                recordEntry.set("seq", i);
                recordMapper.mapping(shareObject, recordEntry);
                super.setEntryColumns(shareObject, recordEntry);
                super.setBillHeadMappingColumns(shareObject, recordBill);
                //分录补充信息
                super.initWriteOffObject(shareObject, recordEntry, "billid", "billentryid", "billtype", "billno");
                // Rows store the fee-share number, not the write-off number that setByExpression
                // binds to curdata.
                BigDecimal writeOffNumber = shareObject.getFeeShareNumber();
                FeeShareTypeConfig typeConfig = getTypeConfig();
                // 这里金额和数量处理下
                if ("msmod_updownamounttpl".equals(typeConfig.getWfRecordTemplateNum())) {
                    // 上下单金额
                    recordEntry.set("curwfamount", writeOffNumber);
                } else {
                    recordEntry.set("qty", writeOffNumber);
                }
            }
        }
        return recordMapper;
    }

    private void wfRecordSort(List<List<FeeShareObjectBase>> feeShareQueueList){
    }

}
