/*
 * Runs the write-back step for write-off runs. With no records, it either marks the flow log with
 * error type B or throws for a manual run. Otherwise it saves the snapshots and checks them for
 * over-quantity. On a pass it hands the work to KdtxFeeShareService in a fixed order: snapshot
 * status update, record writes, bill write-back using SQL from the record manager and the plugin,
 * and finally the plugin's own KDTX call. Mutex keys built from each record and its source bills
 * are passed to that service.
 */
package kd.mpscmm.mscommon.feeshare.business.engine.action.impl.step;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.AlgoContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.exception.KDBizException;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.mpscmm.mscommon.feeshare.business.config.vo.FeeShareTypeConfig;
import kd.mpscmm.mscommon.feeshare.business.config.vo.FsSchemeConfig;
import kd.mpscmm.mscommon.feeshare.business.engine.FeeShareExecuteContext;
import kd.mpscmm.mscommon.feeshare.business.engine.FeeShareTypeContext;
import kd.mpscmm.mscommon.feeshare.business.engine.action.AbstractFeeShareStepAction;
import kd.mpscmm.mscommon.feeshare.business.engine.core.context.FeeShareSnapshotContext;
import kd.mpscmm.mscommon.feeshare.business.engine.core.kdtx.KdtxFeeShareService;
import kd.mpscmm.mscommon.feeshare.business.engine.core.listener.FsSnapListener;
import kd.mpscmm.mscommon.feeshare.business.engine.core.record.FeeShareRecordManager;
import kd.mpscmm.mscommon.feeshare.business.engine.core.src.bo.FeeShareLogInfo;
import kd.mpscmm.mscommon.feeshare.business.engine.param.impl.AbstractManualReqParam;
import kd.mpscmm.mscommon.feeshare.ext.defaultplugin.proxy.FeeSharePluginProxy;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffOverCheckResult;
import kd.mpscmm.mscommon.writeoff.common.consts.WriteoffTemplateTypeEnum;
import kd.mpscmm.mscommon.writeoff.common.util.MapUtils;

/**
 * 构建反写单据所需数据，并且反写
 * 【非仅核销记录】反写单据的同时也需要把核销记录写入，一个不成功则都不成功。
 */
public class WriteBackBillSetpAction extends AbstractFeeShareStepAction {

    @Override
    protected boolean isSkipAction() {
        //仅核销记录跳过反写单据
        return !getExecuteContext().isWriteOff();
    }

    @Override
    protected void doAction() {
        FeeShareTypeContext writeOffTypeContext = getExecuteContext();
        FeeShareRecordManager recordManager = writeOffTypeContext.getRecordManager();
        // With no records there is nothing to write back, so the step ends here, either after
        // flagging the log or by throwing.
        if(recordManager.isEmpty()){
            if(writeOffTypeContext.getExecuteContext().isFlowFeeShare()){
                //工作流下若没产生核销记录则记录日志'B'
                FeeShareLogInfo logInfo = getWFExecuteContext().getWriteOffLogByTypeId(getExecuteContext().getTypeConfig().getId());
                logInfo.setErrorType("B");
            }else {
                // manualHandleNoneRecord always throws, so the return below runs only on the flow
                // path.
                manualHandleNoneRecord();
            }
            return;
        }
        FeeShareSnapshotContext snapshotContext = writeOffTypeContext.getSnapshotContext();
        // The commit listener is registered only when a transaction is active; it receives the
        // same snapshot context that is saved next.
        if (TX.inTX()) {
            TX.addCommitListener(new FsSnapListener(snapshotContext));
        }
        try(TraceSpan trace = Tracer.create("WriteOff-SaveSnapshot", "saveWfSnapShoot")) {
            snapshotContext.saveWfSnapShoot();
        }
        List<WriteOffOverCheckResult> checkResults = Collections.emptyList();
        // The over-quantity check runs inside an Algo context that the try-with-resources closes
        // afterwards.
        try (AlgoContext context = Algo.newContext()) {
            try(TraceSpan trace = Tracer.create("WriteOff-checkPass", "checkPass")) {
                checkResults = snapshotContext.checkPass();
            }
        }
        // An empty result list means every snapshot passed. Any failure marks the log with error
        // type C, deletes the saved snapshots and throws with the results in the message.
        if (checkResults.isEmpty()) {
            // 校验通过
            try(TraceSpan trace = Tracer.create("WriteOff-callKDTXService", "callKDTXService")) {
                callKDTXService();
            }
        } else {
            FeeShareLogInfo logInfo = getWFExecuteContext().getWriteOffLogByTypeId(getExecuteContext().getTypeConfig().getId());
            logInfo.setErrorType("C");
            snapshotContext.deleteSnapShoots();
            throw new KDBizException(ResManager.loadKDString("核销反写超额校验失败。{0}", "WfSnapShootHolder_3",
                    "mpscmm-mscommon-feeshare", checkResults.toString()));
        }
    }

    /**
     * 反写单据 、反写核销记录、核销快照
     */
    private void callKDTXService() {
        FeeShareTypeContext writeOffTypeContext = getExecuteContext();
        FeeShareExecuteContext wfExecuteContext = getWFExecuteContext();
        FeeShareRecordManager recordManager = writeOffTypeContext.getRecordManager();
        //核销记录
        List<DynamicObject> writeoffRecords = recordManager.getRecordObjs();
        FeeShareSnapshotContext snapshotContext = writeOffTypeContext.getSnapshotContext();
        FeeShareTypeConfig typeConfig = writeOffTypeContext.getTypeConfig();
        // Snapshot status is updated before any record or bill is written.
        try (TraceSpan trace = Tracer.create("WriteOff-WB-updateSnapShootStatus", "updateSnapShootStatus")) {
            //更新快照状态
            snapshotContext.updateSnapShootStatus();
        }
        // The set merges keys shared by several records, so each bill key appears once.
        Set<String> businessInfos = new HashSet<>(16);
        for (DynamicObject wfRecord : writeoffRecords) {
            Set<String> buildBusinessKeys = buildBusinessKeys(wfRecord, typeConfig);
            businessInfos.addAll(buildBusinessKeys);
        }
        boolean isManualWriteOff = writeOffTypeContext.getExecuteContext().isManualFeeShare();
        KdtxFeeShareService service = new KdtxFeeShareService(businessInfos, typeConfig, isManualWriteOff, wfExecuteContext);
        //获取核销记录行日志
        service.setWriteOffLog(writeOffTypeContext.getWriteOffLog());
        try (TraceSpan trace = Tracer.create("WriteOff-WB-kdtxWriteOffRecord", "kdtxWriteOffRecord")) {
            //核销记录数据
            service.kdtxWriteOffRecord(typeConfig, writeoffRecords);
        }
        //反写应用单据
        Map<String, Map<String, List<Object[]>>> writeBackSQLs = new HashMap<>(16);
        //获取反写SQL
        MapUtils.add(writeBackSQLs, recordManager.getGenerateWriteBackSql());
        // Plugin SQL is added to the same map after the record manager's own write-back SQL.
        FeeSharePluginProxy writeOffPluginProxy = getExecuteContext().getPluginFactory().createWriteOffPluginProxy(typeConfig);
        //执行核销扩展插件设置的反写SQL
        MapUtils.add(writeBackSQLs, writeOffPluginProxy.buildBackSql(recordManager.getRecordObjs()));
        //反写单据
        Map<Long, List<DynamicObject>> typeWriteoffRecords = new HashMap<>(4);
        //参数反写单据。一次执行一个单子类型的核销记录，所以这里map内只有一个entry
        typeWriteoffRecords.put(typeConfig.getId(), writeoffRecords);
        try (TraceSpan trace = Tracer.create("WriteOff-WB-kdtxBackWriteBill", "kdtxBackWriteBill")) {
            // Bill write-back gets the merged SQL, the snapshot id map and the records keyed by
            // this type id.
            service.kdtxBackWriteBill(writeBackSQLs, snapshotContext.getSnapShootIdMap(), typeWriteoffRecords);
        }
        //执行核销扩展插件的KDTX方法
        List<Map<String, Object>> recordKdtxParams = recordManager.getRecordKdtxParams(isManualWriteOff);
        try (TraceSpan trace = Tracer.create("WriteOff-WB-kdtxWfPlugin", "kdtxWfPlugin")) {
            // The plugin KDTX call runs last, after the records and bills have been handed to the
            // service.
            service.kdtxWfPlugin(writeoffRecords, recordKdtxParams);
        }
    }

    /**
     * 获取没有核销记录的异常错误信息
     */
    private void manualHandleNoneRecord() {
        FeeShareTypeContext writeOffTypeContext = getExecuteContext();
        FeeShareExecuteContext wfExecuteContext = getWFExecuteContext();
        // The cast assumes a manual request parameter; this method is reached only on the non-flow
        // path of doAction.
        AbstractManualReqParam reqParam = (AbstractManualReqParam) wfExecuteContext.getReqParam();
        // If no data matched, the message names the scheme looked up by the request's scheme id
        // and this type id. Otherwise a generic no-record message is thrown, so the method never
        // returns.
        if (!writeOffTypeContext.isMatch()) {
            FsSchemeConfig schemeConfigById = wfExecuteContext.getConfigManager().getSchemeConfigById(reqParam.getSchemeId(), writeOffTypeContext.getTypeConfig().getId());
            throw new KDBizException(String.format(ResManager.loadKDString("当前核销方案“%s”下无匹配的数据，请重新选择核销方案或重新选择数据核销。",
                            "ManualWfGroupExecutor_0", "mpscmm-mscommon-feeshare"),
                    schemeConfigById.getName()));
        }
        throw new KDBizException(ResManager.loadKDString("无核销记录产生。", "WfSnapShootHolder_4",
                "mpscmm-mscommon-feeshare"));
    }

    /**
     * 构建核销记录互斥KEY
     */
    private static Set<String> buildBusinessKeys(DynamicObject recordBill, FeeShareTypeConfig typeConfig) {
        // Keys take the form name#id. Example: a record of entity name R with pk 7 gives R#7, and
        // a source bill whose type number is T with id 9 gives T#9. The main-assist template adds
        // the header billtype/billid and each entry's e_billtype/e_billid. The up-down template
        // adds only each entry's billtype/billid. Any other template yields just the record key.
        Set<String> businessInfos = new HashSet<>(16);
        String recordType = recordBill.getDataEntityType().getName();
        businessInfos.add(recordType + "#" + recordBill.getPkValue());
        // 根据核销模板组织互斥实例信息
        if (WriteoffTemplateTypeEnum.TEMPLATE_MAIN_ASSIST == typeConfig.getWfRecordTemplateEnum()) {
            addBusinessKey(recordBill, "billtype",
                    "billid", businessInfos);

            DynamicObjectCollection entryList = recordBill.getDynamicObjectCollection("entry");
            for (DynamicObject entry : entryList) {
                addBusinessKey(entry, "e_billtype",
                        "e_billid", businessInfos);
            }
        } else if (WriteoffTemplateTypeEnum.TEMPLATE_UP_DOWN == typeConfig.getWfRecordTemplateEnum()) {
            DynamicObjectCollection entryList = recordBill.getDynamicObjectCollection("entry");
            for (DynamicObject entry : entryList) {
                addBusinessKey(entry, "billtype",
                        "billid", businessInfos);
            }
        }
        return businessInfos;
    }

    /**
     * 单据类型和单据ID组成互斥实例信息
     */
    private static void addBusinessKey(DynamicObject recordBill, String billTypeKey, String billIdKey, Set<String> businessInfos) {
        DynamicObject billType = recordBill.getDynamicObject(billTypeKey);
        // Rows without a bill type add no key.
        if (billType == null) {
            return;
        }
        String number = billType.getString("number");
        Long billId = recordBill.getLong(billIdKey);
        String key = number + "#" + billId;
        businessInfos.add(key);
    }

}
