/*
 * Builds one fee-share record bill from queues of share objects. generate creates an empty bill of
 * the record type named in the type config and has a subclass fill its entry rows. It then fills
 * system head fields for every template except main-assist, fills entry ids, stores the write-off
 * detail JSON and a bill number, and passes the result to the plugin proxy. Subclasses fill each
 * row through setEntryColumns and setBillHeadMappingColumns. Both read column mappings from the
 * execution context's config manager, then copy each value straight from the share object or
 * compute it with a formula and round it. The type config and execution context are read without
 * null checks, so they must be set through the setters before generate runs.
 */
package kd.mpscmm.mscommon.feeshare.business.engine.core.record.impl;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.formula.BOSExpression;
import kd.bos.entity.formula.BOSExpressionContext;
import kd.bos.entity.formula.RowDataModel;
import kd.bos.entity.function.BOSUDFunction;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.QtyProp;
import kd.bos.exception.KDBizException;
import kd.bos.formula.FormulaEngine;
import kd.bos.formula.excel.UDFunction;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.StringUtils;
import kd.mpscmm.mscommon.feeshare.business.config.manager.BillFieldInfoManager;
import kd.mpscmm.mscommon.feeshare.business.config.vo.FeeShareBillConfig;
import kd.mpscmm.mscommon.feeshare.business.config.vo.FeeShareTypeConfig;
import kd.mpscmm.mscommon.feeshare.business.config.vo.FsRecordColumnConfig;
import kd.mpscmm.mscommon.feeshare.business.config.vo.FsRecordMappingConfig;
import kd.mpscmm.mscommon.feeshare.business.config.vo.FsSchemeConfig;
import kd.mpscmm.mscommon.feeshare.business.config.vo.sharerule.ShareRuleBillConfig;
import kd.mpscmm.mscommon.feeshare.business.engine.FeeShareExecuteContext;
import kd.mpscmm.mscommon.feeshare.business.engine.core.backfeeshare.entity.BackFeeShareDetail;
import kd.mpscmm.mscommon.feeshare.business.engine.core.record.FeeShareRecordMapper;
import kd.mpscmm.mscommon.feeshare.common.helper.ConditionHelper;
import kd.mpscmm.mscommon.feeshare.ext.defaultplugin.proxy.FeeSharePluginProxy;
import kd.mpscmm.mscommon.feeshare.lang.EngineLang;
import kd.mpscmm.mscommon.writeoff.common.consts.WriteoffTemplateTypeEnum;
import kd.mpscmm.mscommon.writeoff.common.helper.WriteSeqHelper;
import kd.mpscmm.mscommon.writeoff.common.util.CommonUtils;
import kd.mpscmm.mscommon.writeoff.common.util.DynamicObjectUtil;
import kd.sdk.mpscmm.mscommon.feeshare.params.FeeShareObjectBase;

/**
 * 抽象分摊核销策略<br>
 * 定义并实现分摊核销逻辑的骨架，并提供公用的全局方法<br>
 */
public abstract class AbstractFeeShareRecordStrategy {

    /**
     * Variable name that setByExpression binds to the share object's write-off number; formulas
     * may use it, and it is never looked up as a field of the share object.
     */
    private static final String CUR_DATA = "curdata";
    /**
     * 核销类型配置
     */
    private FeeShareTypeConfig typeConfig;

    /**
     * 执行上下文
     */
    private FeeShareExecuteContext executeContext;
    /**
     * 分摊方案配置
     */
    private FsSchemeConfig SchemeConfig;
    /**
     * 分摊规则单据配置
     */
    private ShareRuleBillConfig shareRuleBillConfig;

    /**
     * 生成分摊记录<br>
     * 核销日志存储内容结构为：BackFeeShareDetail<br>
     *
     * @param feeShareQueueList 分摊队列<br>
     * @return FeeShareRecordMapper 分摊映射集合
     */
    public FeeShareRecordMapper generate(List<List<FeeShareObjectBase>> feeShareQueueList, String wfWriteDetail) {
        // The bill type and entry collection key both come from the type config, so a wrong record
        // type fails here, before any entry is built.
        String recordBillType = typeConfig.getRecordNum();
        String recordBillEntryType = typeConfig.getRecordEntryType();
        DynamicObject recordBill = BusinessDataServiceHelper.newDynamicObject(recordBillType);
        // 1 生成分摊记录分录
        FeeShareRecordMapper recordMapping = generateRecordEntries(recordBillEntryType, recordBill, feeShareQueueList);
        // 2 设置表头字段
        if (WriteoffTemplateTypeEnum.TEMPLATE_MAIN_ASSIST != typeConfig.getWfRecordTemplateEnum()) {
            // The main-assist template skips system head fields, including wfscheme, so for it the
            // scheme config is never read; buidSeq also gives it the bill primary key as its
            // number.
            setBillHeadColumns(recordBill);
        }
        // 3 补齐分录id
        DynamicObjectUtil.setBillId(recordBill, "entry");

        // A null or empty detail is replaced with an empty BackFeeShareDetail serialized by
        // fastjson, so headwfinfo_tag always holds a JSON string.
        if (StringUtils.isEmpty(wfWriteDetail)) {
            // 这里防止为空
            wfWriteDetail = JSONObject.toJSONString(new BackFeeShareDetail());
        }
        recordBill.set("headwfinfo_tag", wfWriteDetail);
        // 4 单据编号规则
        String seq = buidSeq(recordBillType, recordBill, typeConfig.getWfRecordTemplateEnum());
        recordBill.set("wfnumber", seq);

        recordMapping.setRecordBill(recordBill);
        // The proxy is called only after the finished bill is attached to the mapper, so
        // beforeWfRecordGenerate can still change any field before the mapper is returned.
        FeeSharePluginProxy iWriteOffPluginProxy = getExecuteContext().getPluginFactory().createWriteOffPluginProxy(typeConfig);
        // 动态设置核销记录单信息接口
        iWriteOffPluginProxy.beforeWfRecordGenerate(recordMapping);
        return recordMapping;
    }

    /**
     * 构建seq<br>
     */
    private String buidSeq(String recordBillType, DynamicObject recordBill, WriteoffTemplateTypeEnum templateTypeEnum) {
        // 主辅核销模版，核销编号默认是单据pk
        if (WriteoffTemplateTypeEnum.TEMPLATE_MAIN_ASSIST == templateTypeEnum) {
            return String.valueOf(recordBill.getPkValue());
        }
        // A sequence number from WriteSeqHelper is preferred; only when it returns null or empty
        // does the bill fall back to its primary key as text.
        String seq = WriteSeqHelper.getSeq(recordBillType);
        if (StringUtils.isEmpty(seq)) {
            seq = String.valueOf(recordBill.getPkValue());
        }
        return seq;
    }

    /**
     * 生成核销记录分录
     * @param recordBillEntryType
     * @param recordBill
     * @param feeShareQueueList
     * @return
     */
    abstract FeeShareRecordMapper generateRecordEntries(String recordBillEntryType, DynamicObject recordBill, List<List<FeeShareObjectBase>> feeShareQueueList);

    /**
     * 初始化基本核销数据<br>
     *
     * @param wfobj
     * @param entry
     */
    protected final void initWriteOffObject(FeeShareObjectBase wfobj, DynamicObject entry, String billIdField, String wfObjectIdField, String billEntityField, String billNoField) {
        // Copies four identifiers from the share object into caller-chosen field keys, so one
        // helper serves record templates with different field names; ShareRecordStrategy passes
        // billid, billentryid, billtype and billno.
        Object billPkValue = wfobj.getWfBillPk();
        entry.set(billIdField, billPkValue);
        Object entryPkValue = wfobj.getPkValue();
        entry.set(wfObjectIdField, entryPkValue);
        DynamicObject bosEntity = wfobj.getWFBillEntityObj();
        entry.set(billEntityField, bosEntity);
        String billNo = wfobj.getWfBillBillNo();
        entry.set(billNoField, billNo);
    }

    /**
     * 设置分摊记录分录，根据分摊核销单生成结果
     * @param shareObject 分摊核销单信息
     * @param recordEntry {@link DynamicObject}
     */
    protected void setEntryColumns(FeeShareObjectBase shareObject, DynamicObject recordEntry) {
        // A null share object leaves the entry untouched, with no config lookup and no exception.
        if (shareObject == null) {
            return;
        }
        FeeShareBillConfig writeOffBillConfig = getBillConfig(shareObject);
        // getBillWfMapping throws KDBizException when the bill config's mapping id is unknown, so
        // one unmapped bill aborts the whole generate call.
        List<FsRecordColumnConfig> recordColumnConfigs = getBillWfMapping(writeOffBillConfig).getRecordEntryColumnConfigs();
        setEntryColumn(shareObject, recordEntry, recordColumnConfigs);
    }

    /**
     * 设置分摊记录单映射的字段<br>
     *
     * @param shareObject 分摊核销单信息
     * @param recordBill  分摊记录单信息
     */
    protected void setBillHeadMappingColumns(FeeShareObjectBase shareObject, DynamicObject recordBill) {
        if(shareObject==null){
            return;
        }
        FeeShareBillConfig writeOffBillConfig = getBillConfig(shareObject);
        List<FsRecordColumnConfig> recordHeadColumnConfigs = getBillWfMapping(writeOffBillConfig).getRecordHeadColumnConfigs();
        // Head targets are used as given, unlike entry targets, which are split. Subclasses call
        // this once per share object, so when several objects fill the same head column, the last
        // one processed wins.
        for(FsRecordColumnConfig columnConfig : recordHeadColumnConfigs){
            String targetColumn = columnConfig.getTargetColumn();
            String sourceColumn = columnConfig.getSourceColumn();
            // A select value of "1" computes the target with the column's formula; any other
            // value, including null, copies the source column through the bill field info manager.
            if ("1".equals(columnConfig.getSelectValue())) {
                setByExpression(shareObject, recordBill, targetColumn, columnConfig);
            }else{
                BillFieldInfoManager billFieldInfo = getExecuteContext().getBillFieldInfo();
                Object value = billFieldInfo.getObjWithTransDO(shareObject, sourceColumn);
                recordBill.set(targetColumn,value);
            }
        }
    }

    /**
     * 设置分摊记录分录的值<br>
     *
     * @param shareObject
     * @param recordEntry
     */
    protected final void setEntryColumn(FeeShareObjectBase shareObject, DynamicObject recordEntry, List<FsRecordColumnConfig> recordColumnConfigs) {
        for (FsRecordColumnConfig recordColumnConfig : recordColumnConfigs) {
            // Entry targets must have the form entity.field, and only the part after the first dot
            // is used, so a target "a.b" writes field "b". A target without a dot fails with
            // ArrayIndexOutOfBoundsException.
            String[] targetColumnFields = recordColumnConfig.getTargetColumn().split("\\.");
            String targetColumn = targetColumnFields[1];
            String sourceColumn = recordColumnConfig.getSourceColumn();
            if ("1".equals(recordColumnConfig.getSelectValue())) {
                setByExpression(shareObject, recordEntry, targetColumn, recordColumnConfig);
            }else{
                BillFieldInfoManager billFieldInfo = getExecuteContext().getBillFieldInfo();
                Object value = billFieldInfo.getObjWithTransDO(shareObject, sourceColumn);
                recordEntry.set(targetColumn, value);
            }
        }
    }

    /**
     * 按公式设置目标字段的值<br>
     * 源字段：公式。<br>
     *
     * @param shareObject
     * @param entry
     * @param targetColumn
     */
    protected void setByExpression(FeeShareObjectBase shareObject, DynamicObject entry, String targetColumn, FsRecordColumnConfig recordColumnConfig) {
        String expression = recordColumnConfig.getExpression();
        // Every variable named in the expression is bound in args before evaluation. curdata is
        // bound to the write-off number, and each other name is resolved against the share object.
        String[] eles = FormulaEngine.extractVariables(expression);
        BOSExpression function = recordColumnConfig.getFunction();
        Map<String, Object> args = new HashMap<>(16);
        // The write-off values are copied into a new map, so adding the primary column here does
        // not change the share object's own map. The primary column then maps to the write-off
        // number and overrides any stored value under that key.
        Map<String, BigDecimal> writeOffValues = new HashMap<>(shareObject.getWriteOffValues());
        writeOffValues.put(shareObject.getPrimaryColumn(), shareObject.getWriteOffNumber());
        MainEntityType mainEntityType = shareObject.getWFBillEntityType();
        BigDecimal writeOffNumber = shareObject.getWriteOffNumber();
        args.put(CUR_DATA,writeOffNumber);
        for (String ele : eles) {
            if (!CUR_DATA.equals(ele)) {
                Object result = shareObject.getValue(ele);
                // A field's key in writeOffValues is its parent entity name plus the field name.
                // For example, field qty in entity entry is looked up as "entry.qty", and if that
                // key is present the stored decimal replaces the raw value from getValue.
                IDataEntityProperty property = mainEntityType.findProperty(ele);
                String columnName = "";
                if (property != null && property.getParent() != null) {
                    IDataEntityType parent = property.getParent();
                    columnName = parent.getName() + "." + ele;
                }
                BigDecimal bigDecimal = writeOffValues.get(columnName);
                if (bigDecimal != null) {
                    result = bigDecimal;
                }
                args.put(ele, result);
            }
        }
        BOSExpressionContext expContext = new BOSExpressionContext(null);
        BOSUDFunction[] udFunctions = ConditionHelper.createUdFunctions(function, expContext);
        // The formula runs with user-defined functions built from the column's configured
        // function. The result may be any type, or null.
        Object result = FormulaEngine.execExcelFormula(expression, args, (UDFunction[]) udFunctions);
        // 数量、金额字段会有精度规则
        if(!(result instanceof BigDecimal)){
            // Non-decimal results, including null, are stored unchanged and never rounded.
            entry.set(targetColumn,result);
            return;
        }

        BigDecimal resultBig = (BigDecimal)result;
        // Defaults apply when the target is neither a quantity nor an amount field, or when its
        // controlling unit or currency is empty: scale 10 with rounding mode 1 (half up).
        Integer precision = 10;
        // 精度舍入规则
        Integer preciSionAccount = 1;

        // The controlling unit or currency is read from the row model built from the target
        // object, so the precision follows the value already set in that object's control field.
        RowDataModel rowDataModel = CommonUtils.getBillEntry(entry);
        IDataEntityProperty property = recordColumnConfig.getTgtProp();
        // A quantity takes both its scale and its rounding mode from the unit named by its control
        // property. An amount takes only amtprecision from its currency and keeps rounding mode 1.
        if (property instanceof QtyProp) {
            QtyProp qtyProp = (QtyProp)property;
            String relatedUnit = qtyProp.getControlPropName();
            // 数量精度
            DynamicObject unit = (DynamicObject) rowDataModel.getValue(relatedUnit);
            if (unit != null) {
                precision = unit.getInt("precision");
                preciSionAccount = unit.getInt("precisionaccount");
            }

        }else if(property instanceof AmountProp){
            AmountProp amountProp = (AmountProp)property;
            String controlPropName = amountProp.getControlPropName();
            // 金额精度
            DynamicObject amount = (DynamicObject) rowDataModel.getValue(controlPropName);
            if (amount != null) {
                precision = amount.getInt("amtprecision");
            }
        }
        BigDecimal newAssistValue = BigDecimal.ZERO;

        // 四舍五入
        if (preciSionAccount == 1) {
            newAssistValue = resultBig.setScale(precision, RoundingMode.HALF_UP);
        }
        // 舍位规则
        else if (preciSionAccount == 2) {
            newAssistValue = resultBig.setScale(precision, RoundingMode.DOWN);
        }
        // 进位
        else if (preciSionAccount == 3) {
            newAssistValue = resultBig.setScale(precision, RoundingMode.UP);
        }else{
            newAssistValue = resultBig.setScale(precision, RoundingMode.UP);
        }
        entry.set(targetColumn,newAssistValue);
    }

    /**
     * 设置分摊记录单据头<br>
     */
    private void setBillHeadColumns(DynamicObject recordBill) {
        // SchemeConfig is dereferenced here without a check, so every template except main-assist
        // needs the scheme config set. createtime takes the context's fee-share date, while
        // createdate takes the current server time.
        long currentUserId = UserServiceHelper.getCurrentUserId();
        recordBill.set("wfseq", executeContext.getSeq());
        recordBill.set("createtime", executeContext.getFeeShareDate());
        recordBill.set("createdate", new Date());
        recordBill.set("creator", currentUserId);
        recordBill.set("writeofftypeid", typeConfig.getObj());
        recordBill.set("wfscheme", SchemeConfig.getObjId());
        recordBill.set("billstatus", "C");
    }

    /**
     * Description: 获取单据映射关系,获取默认的映射关系，如果未配置则直接报错<br>
     */
    protected final FsRecordMappingConfig getBillWfMapping(FeeShareBillConfig writeOffBillConfig) {
        // The mapping is resolved by id; the mapping number is used only in the error message.
        FsRecordMappingConfig configById = executeContext.getConfigManager().getMappingConfigById(writeOffBillConfig.getWfMappingId());
        if (configById == null) {
            throw new KDBizException(EngineLang.wfMappingFail(writeOffBillConfig.getWfMappingNumber()));
        }
        return configById;
    }

    /**
     * Description:获取分摊核销单配置信息<br>
     */
    protected final FeeShareBillConfig getBillConfig(FeeShareObjectBase shareObject) {
        FeeShareTypeConfig typeConfig = getTypeConfig();
        // The bill config is keyed by the primary key of the share object's bill entity, cast to
        // Long, so that key must be a Long or the cast throws ClassCastException.
        return typeConfig.getBillConfigsById((Long)shareObject.getWfBillEntity().getPkValue());
    }

    protected final FeeShareExecuteContext getExecuteContext() {
        return executeContext;
    }

    /**
     * Each setter only replaces the field that generate and the helpers read later; nothing is
     * validated here.
     */
    public void setExecuteContext(FeeShareExecuteContext executeContext) {
        this.executeContext = executeContext;
    }

    protected final FeeShareTypeConfig getTypeConfig() {
        return typeConfig;
    }

    protected final FsSchemeConfig getSchemeContextConfig() {
        return SchemeConfig;
    }

    public void setTypeConfig(FeeShareTypeConfig typeConfig) {
        this.typeConfig = typeConfig;
    }

    public void setSchemeContextConfig(FsSchemeConfig schemeContextConfig) {
        this.SchemeConfig = schemeContextConfig;
    }

    protected final ShareRuleBillConfig getShareRuleBillConfig() {
        return shareRuleBillConfig;
    }

    public void setShareRuleBillConfig(ShareRuleBillConfig shareRuleBillConfig) {
        this.shareRuleBillConfig = shareRuleBillConfig;
    }

}
