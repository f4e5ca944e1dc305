/*
 * Prepares the quantities used for writing back bills. It gathers every fee share object's id and
 * bill id from the match groups and loads the snapshots for those bills. For non-manual requests
 * it then queries each object's current number through the write-off column plugin. The quantity
 * already shared in the context is subtracted from that number. Objects left at zero are dropped
 * from their group, so later steps see only objects with quantity still to process.
 */
package kd.mpscmm.mscommon.feeshare.business.engine.action.impl.step;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.mscommon.feeshare.business.config.manager.BillFieldInfoManager;
import kd.mpscmm.mscommon.feeshare.business.config.vo.FeeShareBillConfig;
import kd.mpscmm.mscommon.feeshare.business.engine.FeeShareTypeContext;
import kd.mpscmm.mscommon.feeshare.business.engine.action.AbstractFeeShareStepAction;
import kd.mpscmm.mscommon.feeshare.business.engine.core.src.bo.FeeShareBillGroup;
import kd.mpscmm.mscommon.feeshare.business.engine.core.src.bo.FeeShareMatchGroup;
import kd.mpscmm.mscommon.feeshare.business.engine.core.src.bo.FeeShareObject;
import kd.mpscmm.mscommon.feeshare.business.engine.param.impl.ManualFeeShareReqParam;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IWriteOffMainFieldCalPlugin;

import org.apache.commons.collections.CollectionUtils;

/**
 * 在反写单据之前更新反写数量
 *
 */
public class UpdateFeeShareNumberSetpAction extends AbstractFeeShareStepAction {
    @Override
    protected boolean isSkipAction() {
        FeeShareTypeContext executeContext = getExecuteContext();
        List<FeeShareMatchGroup> matchGroup = executeContext.getMatchGroup();
        // An empty match group list or a manual run skips the step, so doAction can read the first
        // group without a check.
        if(CollectionUtils.isEmpty(matchGroup)||executeContext.getExecuteContext().isManualFeeShare()){
            return true;
        }
        // Only the first group's config is read, here and in doAction, which applies it to every
        // group.
        if(matchGroup.get(0).getBillTypeConfig().isShareAssist()){
            return true;
        }
        return super.isSkipAction();
    }
    @Override
    protected void doAction() {
        FeeShareTypeContext executeContext = getExecuteContext();
        List<FeeShareMatchGroup> matchGroupList = getExecuteContext().getMatchGroup();
        FeeShareBillConfig billTypeConfig = matchGroupList.get(0).getBillTypeConfig();
        // Repeats the share-assist check from isSkipAction and returns before any snapshot is
        // loaded.
        if (billTypeConfig.isShareAssist()) {
            return;
        }
        List<Object> wfObIdList = new ArrayList<>(16);
        List<Object> wfBillIds = new ArrayList<>(16);
        for (FeeShareBillGroup matchGroup : matchGroupList) {
            List<FeeShareObject> writeOffObjects = matchGroup.getFeeShareObjects();
            for (FeeShareObject wfObj : writeOffObjects) {
                wfObIdList.add(wfObj.getPkValue());
                wfBillIds.add(wfObj.getBillPk());
            }
        }
        String reqbillEntity = billTypeConfig.getBillType();
        executeContext.setBillTypeKey(reqbillEntity);
        // The bill type key and snapshots are set before the manual check below, so a manual
        // request still gets its snapshots loaded but keeps its numbers unchanged.
        executeContext.getSnapshotContext().loadSnapShootMap(wfBillIds, reqbillEntity);
        boolean manualFeeShare = executeContext.getExecuteContext().getReqParam() instanceof ManualFeeShareReqParam;
        if (manualFeeShare) {
            return;
        }
        // Maps each object id to the number calculated from the bill as it currently stands in the
        // database.
        Map<Object, BigDecimal> wfNumberMap = getWfNumberMap(billTypeConfig, wfObIdList);
        for (FeeShareBillGroup group : matchGroupList) {
            Iterator<FeeShareObject> iterator = group.getFeeShareObjects().iterator();
            while (iterator.hasNext()) {
                FeeShareObject feeShareObject = iterator.next();
                BigDecimal wfNumber = wfNumberMap.get(feeShareObject.getPkValue());
                // Each object's id is looked up in the map, so it must be among the queried rows.
                // Example: a queried number of 10 and a shared quantity of 4 give 6, which is
                // stored as the fee share number while 10 becomes the current number. A shared
                // quantity of 10 gives 0, and the object is removed.
                BigDecimal subtractNum = wfNumber.subtract(executeContext.getFeeShareQty(feeShareObject));
                // 剩余的核销数量为0，不再核销，排除掉
                if (subtractNum.compareTo(BigDecimal.ZERO) == 0) {
                    // Removing through the iterator keeps the loop over the live object list
                    // valid.
                    iterator.remove();
                } else {
                    feeShareObject.setCurFeeShareNumber(wfNumber);
                    feeShareObject.setFeeShareNumber(subtractNum);
                }

            }
        }
    }

    /**
     * Queries the bill entity for rows whose calculation id field is in the given ids, then maps
     * each row's id to the number the main-field plugin computes from that row. If several rows
     * share an id, the last one read wins.
     */
    private static Map<Object, BigDecimal> getWfNumberMap(FeeShareBillConfig writeOffBillConfig, List<Object> wfObjectIds) {
        Map<Object, BigDecimal> wfNumberMap = new HashMap<>(16);
        String wfCalcFieldIdName = writeOffBillConfig.getWfCalcFieldIdName();
        IWriteOffMainFieldCalPlugin mainFieldCalPlugin = writeOffBillConfig.getWriteOffColumnConfig().mainFieldCalClass();
        List<String> fields = mainFieldCalPlugin.calNeedFields();
        String billType = writeOffBillConfig.getBillType();
        String selectFields = BillFieldInfoManager.buildSelectField(billType, mainFieldCalPlugin.mainFieldEntry(), fields);
        QFilter wfObjectIdFilter = new QFilter(wfCalcFieldIdName, "in", wfObjectIds);
        // The id field is prepended to the selected fields so each row can be keyed back to its
        // fee share object.
        DynamicObjectCollection queryBills = QueryServiceHelper.query(billType, wfCalcFieldIdName + "," + selectFields,
                new QFilter[]{wfObjectIdFilter});
        for (DynamicObject bill : queryBills) {
            BigDecimal wfNumber = writeOffBillConfig.getWriteOffColumnConfig().mainFieldCalClass().mainFieldCal(bill);
            wfNumberMap.put(bill.get(wfCalcFieldIdName), wfNumber);
        }
        return wfNumberMap;
    }
}
