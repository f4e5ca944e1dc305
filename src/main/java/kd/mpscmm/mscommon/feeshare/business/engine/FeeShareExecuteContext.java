/*
 * Holds per-run state for one fee-share execution. Each factory wraps its arguments in a request
 * parameter of matching kind (flow, manual-auto or manual) and stamps a run sequence; that kind
 * then sets the mode code and the log mode flag. Managers, the data source and the plugin factory
 * are created on first access and shared by later callers. Type contexts and logs are cached by
 * type id, and getTypeContext creates both together so getLogs can find each log's type context.
 */
package kd.mpscmm.mscommon.feeshare.business.engine;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.mpscmm.mscommon.feeshare.business.config.manager.BillFieldInfoManager;
import kd.mpscmm.mscommon.feeshare.business.config.manager.FeeShareConfigManager;
import kd.mpscmm.mscommon.feeshare.business.config.vo.FeeShareTypeConfig;
import kd.mpscmm.mscommon.feeshare.business.engine.core.match.BillDataSource;
import kd.mpscmm.mscommon.feeshare.business.engine.core.src.bo.FeeShareLogInfo;
import kd.mpscmm.mscommon.feeshare.business.engine.core.src.bo.FeeShareManualGroup;
import kd.mpscmm.mscommon.feeshare.business.engine.core.src.bo.FeeShareMatchGroup;
import kd.mpscmm.mscommon.feeshare.business.engine.param.IFeeShareReqParam;
import kd.mpscmm.mscommon.feeshare.business.engine.param.impl.AbstractManualReqParam;
import kd.mpscmm.mscommon.feeshare.business.engine.param.impl.FlowFeeShareReqParam;
import kd.mpscmm.mscommon.feeshare.business.engine.param.impl.ManualAutoFeeShareReqParam;
import kd.mpscmm.mscommon.feeshare.business.engine.param.impl.ManualFeeShareReqParam;
import kd.mpscmm.mscommon.feeshare.ext.defaultplugin.PluginFactory;
import kd.mpscmm.mscommon.writeoff.business.config.manager.WriteOffParamManager;
import kd.mpscmm.mscommon.writeoff.common.helper.WriteSeqHelper;
import kd.mpscmm.mscommon.writeoff.common.log.WriteOffExeucteInfo;

/**
 * 执行过程中上下文
 */
public class FeeShareExecuteContext {

    /**
     * The request kind decides the mode answers in getWfMode, isFlowFeeShare and the log flags.
     */
    private final IFeeShareReqParam reqParam;
    private FeeShareConfigManager configManager;
    // 单据属性
    private BillFieldInfoManager billFieldInfoManager = null;
    /**
     * Created eagerly, unlike the other managers, which are built on first access.
     */
    private WriteOffParamManager wfParamManager = WriteOffParamManager.create();
    private PluginFactory pluginFactory = null;
    private BillDataSource billDataSource = null;

    // 日志
    private WriteOffExeucteInfo executeInfo = new WriteOffExeucteInfo();
    /**
     * 本次执行的唯一标识
     */
    private String seq;

    //========= 超级缓存 START==========
    // 流程核销使用，核销结果
    private List<FeeShareMatchGroup> matchGroupMap = new ArrayList<>(16);
    // 手工互核使用，常用于运行过程中的中间数据
    private List<FeeShareManualGroup> writeOffManualGroups = new ArrayList<>(16);
    /**
     * Keyed by fee-share type id; one context per type for the whole run.
     */
    private Map<Long, FeeShareTypeContext> typeContexts = new HashMap<>(16);
    private Map<Long, FeeShareLogInfo> logs = new HashMap<>(16);
    // 用于传递用户参数到上下文
    private Map<String, Object> custParams = new HashMap<>(16);
    //========= 超级缓存 END==========

    // ==========生成上下文START==========
    public static FeeShareExecuteContext createFlow(String reqbillEntity, List<Object> billIds, String operationKey) {
        FlowFeeShareReqParam param = new FlowFeeShareReqParam(reqbillEntity, billIds, operationKey);
        FeeShareExecuteContext context = new FeeShareExecuteContext(param);
        context.setSeq(WriteSeqHelper.getSeq());
        return context;
    }

    /**
     * @param conditionsMap 账单过滤条件
     */
    public static FeeShareExecuteContext createAuto(
            Long wfTypeId, Map<String, Object> schemaMap, Date wfDate, Map<String, Object> params, Map<String, Map<String, String>> conditionsMap) {
        ManualAutoFeeShareReqParam param = new ManualAutoFeeShareReqParam(wfTypeId, schemaMap, wfDate, params, conditionsMap);
        FeeShareExecuteContext context = new FeeShareExecuteContext(param);
        context.setSeq(WriteSeqHelper.getSeq());
        return context;
    }

    public static FeeShareExecuteContext createManual(Long wfTypeId, Map<String, Object> schemaMap,
                                                      Date wfDate, List<Map<Object, BigDecimal>> curMainFieldValueMaps, Map<String, Object> params) {
        ManualFeeShareReqParam param = new ManualFeeShareReqParam(wfTypeId, schemaMap, wfDate, curMainFieldValueMaps, params);
        FeeShareExecuteContext context = new FeeShareExecuteContext(param);
        context.setSeq(WriteSeqHelper.getSeq());
        return context;
    }
    // ==========生成上下文END==========

    public FeeShareExecuteContext(IFeeShareReqParam reqParam) {
        this.reqParam = reqParam;
    }

    public void addParam(String key, Object value) {
        custParams.put(key, value);
    }

    public Object getParam(String key) {
        return custParams.get(key);
    }

    public String getSeq() {
        return seq;
    }

    private void setSeq(String seq) {
        this.seq = seq;
    }

    /**
     * True only for the auto request kind, because getWfMode maps ManualAutoFeeShareReqParam to
     * "3". A plain manual request yields "2" and returns false.
     */
    public boolean isManualFeeShare() {
        return "3".equals(this.getWfMode());
    }

    public boolean isFlowFeeShare() {
        if (reqParam instanceof FlowFeeShareReqParam) {
            return true;
        }
        return false;
    }

    public List<FeeShareManualGroup> getWriteOffManualGroups() {
        return writeOffManualGroups;
    }

    /**
     * Appends without removing duplicates; the same applies to addFeeShareGroups.
     */
    public void addWriteOffManualGroups(Collection<FeeShareManualGroup> groups) {
        this.writeOffManualGroups.addAll(groups);
    }

    public List<FeeShareMatchGroup> getMatchGroupMap() {
        return matchGroupMap;
    }

    public void addFeeShareGroups(Collection<FeeShareMatchGroup> groups) {
        this.matchGroupMap.addAll(groups);
    }

    public IFeeShareReqParam getReqParam() {
        return reqParam;
    }

    public FeeShareConfigManager getConfigManager() {
        if (configManager == null) {
            configManager = new FeeShareConfigManager();
        }
        return configManager;
    }

    public void setConfigManager(FeeShareConfigManager configManager) {
        this.configManager = configManager;
    }

    public WriteOffExeucteInfo getExecuteInfo() {
        return executeInfo;
    }

    /**
     * Creates each type's log once and caches it. The mode flag follows the request kind: flow
     * sets "F" plus the source entity and operation key, manual sets "M", auto sets "A", and any
     * other kind leaves wfmode unset.
     */
    public FeeShareLogInfo getWriteOffLogByTypeId(Long typeId) {
        FeeShareLogInfo logInfo = logs.get(typeId);
        if (logInfo == null) {
            FeeShareTypeConfig typeConfig = getConfigManager().getWfTypeConfigById(typeId);
            logInfo = FeeShareLogInfo.createLog(getSeq(), typeConfig);
            if (reqParam instanceof FlowFeeShareReqParam) {
                logInfo.getWfLogObj().set("srcbillentity", ((FlowFeeShareReqParam) reqParam).getReqbillEntity());
                logInfo.getWfLogObj().set("wfmode", "F");
                logInfo.getWfLogObj().set("operate", ((FlowFeeShareReqParam) reqParam).getOperationKey());
            } else if (reqParam instanceof ManualFeeShareReqParam) {
                logInfo.getWfLogObj().set("wfmode", "M");
            } else if (reqParam instanceof ManualAutoFeeShareReqParam) {
                logInfo.getWfLogObj().set("wfmode", "A");
            }
            logs.put(typeId, logInfo);
        }
        return logInfo;
    }

    /**
     * 有效的日志
     */
    public List<FeeShareLogInfo> getLogs() {
        List<FeeShareLogInfo> doLogs = new ArrayList<>(8);
        Collection<FeeShareLogInfo> values = logs.values();
        for (FeeShareLogInfo value : values) {
            // 变成有效有效日志
            DynamicObject wfType = value.getWfLogObj().getDynamicObject("wftype");
            FeeShareTypeContext writeOffTypeContext = typeContexts.get(wfType.getPkValue());
            if (writeOffTypeContext.isWriteOff()) {
                doLogs.add(value);
            }
        }
        return doLogs;
    }

    /**
     * 获取所有的日志
     */
    public List<FeeShareLogInfo> getErrorLogs(){
        List<FeeShareLogInfo> doLogs = new ArrayList<>(8);
        Collection<FeeShareLogInfo> values = logs.values();
        for (FeeShareLogInfo value : values) {
            doLogs.add(value);
        }
        return doLogs;
    }

    /**
     * The primitive id is boxed to Long for the map key. The context is stored before its log is
     * fetched, and a log already created for this type is reused.
     */
    public FeeShareTypeContext getTypeContext(long writeOffTypeId) {
        FeeShareTypeContext typeContext = typeContexts.get(writeOffTypeId);
        if (typeContext == null) {
            typeContext = new FeeShareTypeContext(this, getConfigManager().getWfTypeConfigById(writeOffTypeId));
            typeContexts.put(writeOffTypeId, typeContext);
            // 创建核销日志对象
            FeeShareLogInfo writeOffLog = this.getWriteOffLogByTypeId(writeOffTypeId);
            typeContext.setWriteOffLog(writeOffLog);
        }
        return typeContext;
    }

    public BillFieldInfoManager getBillFieldInfo() {
        if (billFieldInfoManager == null) {
            billFieldInfoManager = BillFieldInfoManager.create();
        }
        return billFieldInfoManager;
    }

    public BillDataSource getBillDataSource() {
        if (billDataSource == null) {
            // The data source is given the same shared field-info manager the context hands out.
            billDataSource = new BillDataSource(getBillFieldInfo());
        }
        return billDataSource;
    }

    public WriteOffParamManager getWfParam() {
        return wfParamManager;
    }

    /**
     * Mode codes: flow "1", manual "2", manual-auto "3", and an empty string for any other request
     * kind.
     */
    public String getWfMode() {
        if (reqParam instanceof FlowFeeShareReqParam) {
            return "1";
        } else if (reqParam instanceof ManualFeeShareReqParam) {
            return "2";
        } else if (reqParam instanceof ManualAutoFeeShareReqParam) {
            return "3";
        } else {
            return "";
        }
    }

    public PluginFactory getPluginFactory() {
        if (pluginFactory == null) {
            // The factory is given this context, so plugins it creates can reach the run's shared
            // state.
            pluginFactory = new PluginFactory(this);
        }
        return pluginFactory;
    }

    // 获取手动分摊参数中的核销日期
    public Date getFeeShareDate(){
        // Only manual kinds (AbstractManualReqParam) with a non-null date return their date. Every
        // other case returns the current time, created fresh on each call.
        Date fsDate = null;
        if (reqParam instanceof AbstractManualReqParam){
            fsDate = ((AbstractManualReqParam)reqParam).getWfDate();
            if (fsDate != null){
                return fsDate;
            }
        }
        return new Date();
    }
}
