/*
 * Holds the per-run state of one fee share type: the groups sent to execution, the log, the
 * pre-match results and the match flags. It builds the hint matcher, the snapshot context and the
 * record manager lazily, on first access. Quantity queries go to the snapshot context, so a record
 * added through addRecordBill is counted at once by getFeeShareQty in the same run. The plugin
 * factory is not held here; each call reads it from the shared execute context.
 */
package kd.mpscmm.mscommon.feeshare.business.engine;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.mpscmm.mscommon.feeshare.business.config.vo.FeeShareTypeConfig;
import kd.mpscmm.mscommon.feeshare.business.engine.core.context.AbstractFeeShareTypeContext;
import kd.mpscmm.mscommon.feeshare.business.engine.core.context.FeeShareSnapshotContext;
import kd.mpscmm.mscommon.feeshare.business.engine.core.context.IFeeShareQtyHolder;
import kd.mpscmm.mscommon.feeshare.business.engine.core.match.HintDataMatcher;
import kd.mpscmm.mscommon.feeshare.business.engine.core.record.FeeShareRecordManager;
import kd.mpscmm.mscommon.feeshare.business.engine.core.record.FeeShareRecordMapper;
import kd.mpscmm.mscommon.feeshare.business.engine.core.src.bo.FeeShareLogInfo;
import kd.mpscmm.mscommon.feeshare.business.engine.core.src.bo.FeeShareMatchGroup;
import kd.mpscmm.mscommon.feeshare.business.engine.core.src.bo.FeeShareObject;
import kd.mpscmm.mscommon.feeshare.ext.defaultplugin.PluginFactory;

/**
 * 分摊类别执行上下文：一个分摊类别在本次执行中的分组、日志、Hint数据、快照、分摊记录及匹配标识
 */
public class FeeShareTypeContext extends AbstractFeeShareTypeContext implements IFeeShareQtyHolder {

    /**
     * Shared by every type context of one execution; getPluginFactory reads from it on each call.
     */
    private final FeeShareExecuteContext executeContext;

    private FeeShareLogInfo writeOffLog;

    /**
     * setMatchGroup replaces this whole list, and the getter returns the live list, so a caller
     * that adds to it changes this context.
     */
    private List<FeeShareMatchGroup> matchGroup = new ArrayList<>(16);

    // 分组的源单据标识
    private String billTypeKey;

    private HintDataMatcher hintDataLoader;

    private FeeShareSnapshotContext snapshotContext;

    private FeeShareRecordManager recordManager;

    // canwriteoff：有分组进入分摊执行；ismatch：有分组匹配成功
    private final Map<String, Object> matchParams = new HashMap<>(4);

    // 预匹配结果：方案ID -> 分组key -> 匹配行
    private final Map<Long, Map<String, List<List<Map<String, Object>>>>> preMatchMap = new HashMap<>(8);

    public FeeShareTypeContext(FeeShareExecuteContext executeContext, FeeShareTypeConfig typeConfig) {
        super(typeConfig);
        this.executeContext = executeContext;
    }

    public FeeShareExecuteContext getExecuteContext() {
        return executeContext;
    }

    public FeeShareLogInfo getWriteOffLog() {
        return writeOffLog;
    }

    public void setWriteOffLog(FeeShareLogInfo writeOffLog) {
        this.writeOffLog = writeOffLog;
    }

    public List<FeeShareMatchGroup> getMatchGroup() {
        return matchGroup;
    }

    public void setMatchGroup(List<FeeShareMatchGroup> matchGroup) {
        this.matchGroup = matchGroup;
    }

    public String getBillTypeKey() {
        return billTypeKey;
    }

    public void setBillTypeKey(String billTypeKey) {
        this.billTypeKey = billTypeKey;
    }

    public HintDataMatcher getHintDataLoader() {
        // Created on the first call and reused after that, so every caller in this run sees the
        // same matcher and the data it has loaded.
        if (hintDataLoader == null) {
            hintDataLoader = new HintDataMatcher();
        }
        return hintDataLoader;
    }

    public PluginFactory getPluginFactory() {
        return executeContext.getPluginFactory();
    }

    public void addMatchParams(String key, Object value) {
        matchParams.put(key, value);
    }

    public boolean isWriteOff() {
        // Only a stored Boolean.TRUE counts; a missing key, a null or the string "true" all give
        // false.
        return Boolean.TRUE.equals(matchParams.get("canwriteoff"));
    }

    public boolean isMatch() {
        return Boolean.TRUE.equals(matchParams.get("ismatch"));
    }

    public FeeShareSnapshotContext getSnapshotContext() {
        if (snapshotContext == null) {
            // Built on first use from the type config. loadSnapShootMap, getFeeShareQty and
            // addRecordBill all go through this getter, so they share one instance and its
            // quantities.
            snapshotContext = new FeeShareSnapshotContext(getTypeConfig());
        }
        return snapshotContext;
    }

    public void loadSnapShootMap(List<Object> billIds, String entity) {
        getSnapshotContext().loadSnapShootMap(billIds, entity);
    }

    /**
     * 已分摊数量：快照中的数量加上本次已生成分摊记录的数量
     */
    @Override
    public BigDecimal getFeeShareQty(FeeShareObject feeShareObject) {
        return getSnapshotContext().getFeeShareQty(feeShareObject);
    }

    public FeeShareRecordManager getRecordManager() {
        if (recordManager == null) {
            // The manager is given this context, so it can reach the config, the snapshot and the
            // execute context through it.
            recordManager = new FeeShareRecordManager(this);
        }
        return recordManager;
    }

    public void addRecordBill(FeeShareRecordMapper recordMapper) {
        // Both calls are needed. The manager keeps the record for saving, and the snapshot adds
        // its quantities so the next getFeeShareQty for the same line includes them. Without the
        // second call, the same line could be shared again past its quantity within this run.
        getRecordManager().addRecordBill(recordMapper);
        getSnapshotContext().addRecordBill(recordMapper);
    }

    /**
     * Returned live and mutable; callers fill it by scheme id and then group key.
     */
    public Map<Long, Map<String, List<List<Map<String, Object>>>>> getPreMatchMap() {
        return preMatchMap;
    }
}
