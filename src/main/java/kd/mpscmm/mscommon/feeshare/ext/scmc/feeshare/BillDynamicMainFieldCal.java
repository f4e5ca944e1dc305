/*
 * Plug-in that takes each entry row's quantity as the main write-off field for actual and
 * estimated fee-share types. queryShareRecord gathers the row ids of every group's main queue and
 * sums, per row, the quantities already stored in the type's record bill. shareAmountCal then
 * takes an already-shared quantity off the total and splits the rest over the assist rows in
 * proportion to their current write-off numbers. The remaining overrides give the engine the entry
 * key, the field to load, the per-row value and its scale.
 */
package kd.mpscmm.mscommon.feeshare.ext.scmc.feeshare;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.mscommon.feeshare.business.config.vo.FeeShareTypeConfig;
import kd.mpscmm.mscommon.feeshare.business.config.vo.sharerule.ShareRuleBillConfig;
import kd.mpscmm.mscommon.feeshare.business.engine.core.src.bo.ShareGroup;
import kd.mpscmm.mscommon.feeshare.common.consts.WriteOffTypeIdConst;
import kd.mpscmm.mscommon.feeshare.lang.EngineLang;
import kd.mpscmm.mscommon.writeoff.common.util.CommonUtils;
import kd.sdk.mpscmm.mscommon.feeshare.params.FeeShareObjectBase;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IWriteOffMainFieldCalPlugin;

/**
 * 动态分摊的主字段计算：分摊时扣除已分摊数量后再计算
 */
public class BillDynamicMainFieldCal implements IWriteOffMainFieldCalPlugin {

    /**
     * Entry key handed to the engine by mainFieldEntry.
     */
    private static final String ENTRY = "entry";

    /**
     * Quantity path used three ways: loaded for the engine, read from record rows and read from
     * main rows.
     */
    private static final String QTY = "entry.qty";

    /**
     * 主队列各行在已有分摊记录中已分摊的数量
     */
    public static Map<Object, BigDecimal> queryShareRecord(List<ShareGroup> shareGroups, FeeShareTypeConfig typeConfig) {
        List<Object> mainPks = new ArrayList<>(16);
        for (ShareGroup shareGroup : shareGroups) {
            for (FeeShareObjectBase mainObj : shareGroup.getMainQueue()) {
                mainPks.add(mainObj.getPkValue());
            }
        }
        Map<Object, BigDecimal> sharedQtyMap = new HashMap<>(16);
        // No main rows means nothing to look up, so the empty map is returned without a query.
        if (mainPks.isEmpty()) {
            return sharedQtyMap;
        }
        QFilter filter = new QFilter("entry.billentryid", "in", mainPks);
        // One main row can appear in several record rows, and merge adds them up, e.g. 3 and 2
        // give 5 for that row id.
        for (DynamicObject row : QueryServiceHelper.query(typeConfig.getRecordNum(), "entry.billentryid,entry.qty",
            filter.toArray())) {
            BigDecimal qty = row.getBigDecimal(QTY);
            // Record rows with no quantity are skipped rather than counted as zero.
            if (qty != null) {
                sharedQtyMap.merge(row.get("entry.billentryid"), qty, BigDecimal::add);
            }
        }
        return sharedQtyMap;
    }

    /**
     * 扣除已分摊数量后按分子/分母分摊，设置各辅方行的分摊数
     *
     * @return 本次分摊合计
     */
    public BigDecimal shareAmountCal(ShareRuleBillConfig shareRuleBillConfig, List<FeeShareObjectBase> assistQueue,
        BigDecimal shareAmount, BigDecimal denomAmount, int precision, BigDecimal hasSharedQty) {
        // A zero denominator would make divide throw ArithmeticException, so it is reported as a
        // business error instead.
        if (BigDecimal.ZERO.compareTo(denomAmount) == 0) {
            throw new KDBizException(EngineLang.denmonIsZero());
        }
        // Only the part not yet shared is spread, e.g. a total of 120 with 20 already shared
        // leaves 100.
        BigDecimal remainAmount = shareAmount.subtract(hasSharedQty);
        BigDecimal sharedAmount = BigDecimal.ZERO;
        for (FeeShareObjectBase subObj : assistQueue) {
            BigDecimal numerator = subObj.getCurWriteOffNumber();
            if (shareRuleBillConfig.getNumerator().isAbsolute()) {
                numerator = numerator.abs();
            }
            // Example: remaining 100, numerator 30, denominator 90, precision 2 gives 33.33,
            // rounded half up.
            BigDecimal curShareAmt = remainAmount.multiply(numerator).divide(denomAmount, precision, RoundingMode.HALF_UP);
            // Overwrites the assist row's write-off number with its share.
            subObj.setWriteOffNumber(curShareAmt);
            sharedAmount = sharedAmount.add(curShareAmt);
        }
        // Sum of the rounded shares, which can differ from the remaining amount by rounding, e.g.
        // three rows of 33.33 give 99.99.
        return sharedAmount;
    }

    @Override
    public String mainFieldEntry() {
        return ENTRY;
    }

    @Override
    public List<String> calNeedFields() {
        return Collections.singletonList(QTY);
    }

    @Override
    public BigDecimal mainFieldCal(DynamicObject row) {
        BigDecimal qty = row.getBigDecimal(QTY);
        // A row with no quantity counts as zero.
        return qty == null ? BigDecimal.ZERO : qty;
    }

    @Override
    public int mainFieldPrecision(FeeShareObjectBase obj) {
        BigDecimal qty = (BigDecimal) obj.getValue(QTY);
        // Precision follows the scale of the row's quantity, e.g. 12.500 gives 3; with no quantity
        // it falls back to 10.
        return qty == null ? 10 : qty.scale();
    }

    @Override
    public Set<Long> getWriteOffTypeIds() {
        return CommonUtils.getIdSet(WriteOffTypeIdConst.HXLB_ACTUALFEE_SHARE, WriteOffTypeIdConst.HXLB_ESTFEE_SHARE);
    }
}
