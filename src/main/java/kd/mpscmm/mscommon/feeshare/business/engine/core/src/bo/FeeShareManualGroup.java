/*
 * Builds the set of fee-share objects for a manual run of one bill type. It first reads only ids
 * under the filters, checks that the result is neither empty nor too large, and then loads full
 * bill rows through the bill data source. Rows whose amounts come out as zero are dropped, and the
 * survivors replace the group's current objects. There are two ways in: one derives the fields and
 * filters from a share rule's numerator, and the other uses the bill's own write-off column
 * config. Callers must give a data source (via build) and a filter list (via setFilter) before
 * either init runs, because both init paths use them.
 */
package kd.mpscmm.mscommon.feeshare.business.engine.core.src.bo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.mscommon.feeshare.business.config.vo.FeeShareBillConfig;
import kd.mpscmm.mscommon.feeshare.business.config.vo.FeeShareTypeConfig;
import kd.mpscmm.mscommon.feeshare.business.config.vo.FsSchemeConfig;
import kd.mpscmm.mscommon.feeshare.business.config.vo.sharerule.NumeratorConfig;
import kd.mpscmm.mscommon.feeshare.business.config.vo.sharerule.ShareRuleBillConfig;
import kd.mpscmm.mscommon.feeshare.business.engine.core.context.FeeShareSnapshotContext;
import kd.mpscmm.mscommon.feeshare.business.engine.core.match.BillDataSource;
import kd.mpscmm.mscommon.feeshare.lang.EngineLang;
import kd.mpscmm.mscommon.writeoff.business.engine.core.match.entity.filter.IWFFilter;

public class FeeShareManualGroup extends FeeShareBillGroup {

    private FsSchemeConfig schemeConfig;

    /**
     * Filter list from the caller; both init paths turn it into query filters, so it has to be set
     * before they run.
     */
    private List<IWFFilter> filter; //高级过滤条件

    /**
     * Upper bound on distinct write-off keys per run; it is replaced on each setFilter call.
     */
    private int maxHandleBillSize = 5000;

    private BillDataSource billDataSource;

    // Key:核销单据的分录（或单据）的id，Val：核销金额 手工核销弹窗使用
    private Map<Object,BigDecimal> curMainFieldValueMap = null;

    /**
     * 手工核销单据配置
     */
    public static FeeShareManualGroup build(FeeShareTypeConfig typeConfig,
        FeeShareBillConfig billConfig, FsSchemeConfig schemeConfig, BillDataSource billDataSource) {
        FeeShareManualGroup writeOffGroup = new FeeShareManualGroup(typeConfig, billConfig);
        writeOffGroup.setSchemeConfig(schemeConfig);
        writeOffGroup.setBillDataSource(billDataSource);
        return writeOffGroup;
    }

    public FeeShareManualGroup(FeeShareTypeConfig typeConfig,
        FeeShareBillConfig billTypeConfig) {
        super(typeConfig, billTypeConfig);
    }

    public FsSchemeConfig getSchemeConfig() {
        return schemeConfig;
    }

    private void setSchemeConfig(FsSchemeConfig schemeConfig) {
        this.schemeConfig = schemeConfig;
    }

    public List<IWFFilter> getFilter() {
        return filter;
    }

    /**
     * Sets the filter and the size limit together, so every caller that sets a filter also resets
     * the limit.
     */
    public void setFilter(List<IWFFilter> billFilter, int maxHandleSize) {
        this.filter = billFilter;
        this.maxHandleBillSize = maxHandleSize;
    }

    /**
     * Share-rule path: the numerator supplies the write-off field and extra conditions, and rows
     * become share-assist objects.
     */
    public void initFeeShareObject(ShareRuleBillConfig shareRuleBillConfig) {
        FeeShareBillConfig billTypeConfig = getBillTypeConfig();
        final String entityName = billTypeConfig.getBillType();
        NumeratorConfig numerator = shareRuleBillConfig.getNumerator();
        // 查询的字段仅保留,id 、核销字段id
        final String wfCalcFieldIdName = numerator.getWfFieldInfo().getWfCalcFieldIdName();
        // Avoids selecting the same column twice. If the field name is "id", this gives "id"; for
        // a hypothetical "entryentity.id" it gives "id,entryentity.id".
        final String selectField = "id" + ("id".equals(wfCalcFieldIdName) ? "" : ("," + wfCalcFieldIdName));
        Set<Object> ids = new HashSet<>(128);
        Set<Object> wfMainKey = new HashSet<>(128);
        List<IWFFilter> subfilters = new ArrayList<>(16);
        // The caller's filters and the numerator's condition filters are combined, so a row must
        // pass both sets.
        subfilters.addAll(filter);
        subfilters.addAll(numerator.getWfConditionFilters());
        try (DataSet idDataSet = QueryServiceHelper
            .queryDataSet("manualGroup", entityName,
                selectField,
                IWFFilter.toQFilters(subfilters), "")) {
            for (Row row : idDataSet) {
                ids.add(row.get("id"));
                wfMainKey.add(row.get(wfCalcFieldIdName));
            }
        }
        // No matching write-off key means there is nothing to share, so the run stops with a
        // business error.
        if (wfMainKey.isEmpty()) {
            throw new KDBizException(EngineLang.mainBillNotExist());
        }

        // The check uses >=, so the limit itself is rejected. With the default of 5000, exactly
        // 5000 distinct keys fail and 4999 pass.
        if (wfMainKey.size() >= maxHandleBillSize) {
            throw new KDBizException(EngineLang.overMaxHandleBillSize(maxHandleBillSize));
        }

        QFilter queryFilter = new QFilter("id", "in", ids);
        queryFilter.and(wfCalcFieldIdName, "in", wfMainKey);

        // The full rows are read with the same combined filters as the id query, on the entry that
        // the numerator's calc class names.
        DynamicObjectCollection billDynamics = this.billDataSource
            .queryBillData(entityName,
                numerator.getWfFieldInfo().getMainFieldCalClass().mainFieldEntry(),
                IWFFilter.toQFilters(subfilters));
        List<FeeShareObject> feeShareObjects = new ArrayList<>(16);
        for (DynamicObject billDynamic : billDynamics) {
            FeeShareObject feeShareObject = FeeShareObject.createShareAssist(getTypeConfig(), billTypeConfig,
                billDynamic, shareRuleBillConfig);
            //非零且满足高级条件时加入
            if (!feeShareObject.isCurWriteOffZero() && !feeShareObject.isWfNumZero()
                && billTypeConfig.checkHighCondtion(feeShareObject.getFeeShareObjectBase())) {
                feeShareObjects.add(feeShareObject);
            }
        }
        // The list is cleared and refilled rather than appended to, so a second call replaces the
        // earlier result instead of adding to it.
        this.getFeeShareObjects().clear();
        this.getFeeShareObjects().addAll(feeShareObjects);
    }

    /**
     * Bill-config path: it uses the bill's write-off column config and only the caller's filters.
     */
    public void initFeeShareObject() {
        FeeShareBillConfig billTypeConfig = getBillTypeConfig();
        // If objects are already loaded, later calls change nothing. Bills without a write-off
        // column config are skipped entirely.
        if (!this.getFeeShareObjects().isEmpty() || billTypeConfig.getWriteOffColumnConfig() == null) {
            return;
        }
        String entityName = billTypeConfig.getBillType();
        String wfCalcFieldIdName = billTypeConfig.getWfCalcFieldIdName();
        // 查询的字段仅保留,id 、核销字段id
        final String selectField = "id" + ("id".equals(wfCalcFieldIdName) ? "" : ("," + wfCalcFieldIdName));
        Set<Object> ids = new HashSet<>(128);
        Set<Object> wfMainKey = new HashSet<>(128);
        try (DataSet idDataSet = QueryServiceHelper
            .queryDataSet("manualGroup", entityName, selectField,
                IWFFilter.toQFilters(this.filter), "")) {
            for (Row row : idDataSet) {
                ids.add(row.get("id"));
                wfMainKey.add(row.get(wfCalcFieldIdName));
            }
        }
        if (wfMainKey.isEmpty()) {
            throw new KDBizException(EngineLang.mainBillNotExist());
        }

        if (wfMainKey.size() >= maxHandleBillSize) {
            throw new KDBizException(EngineLang.overMaxHandleBillSize(maxHandleBillSize));
        }

        // The snapshot context for the queried ids of this entity is loaded before the bill rows
        // are read.
        FeeShareSnapshotContext snapshotContext = new FeeShareSnapshotContext(getTypeConfig());
        snapshotContext.loadSnapShootMap(new ArrayList<>(ids), entityName);

        // Here the full rows are limited to the ids found by the first query, not re-filtered by
        // the caller's conditions.
        QFilter queryFilter = new QFilter("id", "in", ids);
        DynamicObjectCollection billDynamics = this.billDataSource
            .queryBillData(entityName, getBillTypeConfig().getMainFieldEntry(),
                queryFilter);
        List<FeeShareObject> feeShareObjects = new ArrayList<>(16);
        for (DynamicObject billDynamic : billDynamics) {
            FeeShareObject feeShareObject = FeeShareObject.create(getTypeConfig(), billTypeConfig, billDynamic,
                billTypeConfig.getWriteOffColumnConfig().getWfFieldInfo());
            if (feeShareObject.isCurWriteOffZero() || feeShareObject.isWfNumZero()) {
                continue;
            }
            // When the map is given, it overrides each row's amount and the high-level condition
            // is not checked. For example, with the map {101 → 30}, row 101 gets 30 and is kept,
            // while row 102 (not in the map) and any row mapped to 0 are dropped.
            if (this.curMainFieldValueMap != null) {
                // map中存在非零值时使用该值，否则不加入
                Object pk = feeShareObject.getPkValue();
                BigDecimal curMainFieldValue = this.curMainFieldValueMap.get(pk);
                if (curMainFieldValue != null && BigDecimal.ZERO.compareTo(curMainFieldValue) != 0) {
                    feeShareObject.setFeeShareNumber(curMainFieldValue);
                    feeShareObjects.add(feeShareObject);
                }
            }else if(billTypeConfig.checkHighCondtion(feeShareObject.getFeeShareObjectBase())){
                feeShareObjects.add(feeShareObject);
            }
        }
        this.getFeeShareObjects().clear();
        this.getFeeShareObjects().addAll(feeShareObjects);
    }

    public Map<Object,BigDecimal> getCurMainFieldValueMap() {
        return curMainFieldValueMap;
    }

    public void setCurMainFieldValueMap(Map<Object,BigDecimal> curMainFieldValueMap) {
        this.curMainFieldValueMap = curMainFieldValueMap;
    }

    /**
     * Needed before either init runs, since both read bill rows through this source.
     */
    public void setBillDataSource(BillDataSource billDataSource) {
        this.billDataSource = billDataSource;
    }

}
