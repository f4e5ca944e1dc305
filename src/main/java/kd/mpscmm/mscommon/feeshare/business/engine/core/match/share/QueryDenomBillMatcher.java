/*
 * Handles a denominator taken from another bill in two steps that share the match conditions of
 * the rule bill config. buildQFilterAndQueryProperties turns the assist queue into a filter and a
 * field list for the denominator bill. getDenominatorByMatchExpression then takes denominator rows
 * as maps keyed by those target field keys. It sums the denominator field over the rows that match
 * some queue object, and it fails when none match.
 */
package kd.mpscmm.mscommon.feeshare.business.engine.core.match.share;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.mpscmm.mscommon.feeshare.business.config.vo.FsMatchConditionConfig;
import kd.mpscmm.mscommon.feeshare.business.config.vo.sharerule.DenominatorConfig;
import kd.mpscmm.mscommon.feeshare.business.config.vo.sharerule.ShareRuleBillConfig;
import kd.mpscmm.mscommon.feeshare.lang.EngineLang;
import kd.sdk.mpscmm.mscommon.feeshare.params.FeeShareObjectBase;

/**
 * 异单分母：按分子单据与分母单据的匹配条件查询分母单据，汇总匹配行的分母字段
 */
public class QueryDenomBillMatcher {

    private final ShareRuleBillConfig shareRuleBillConfig;

    public QueryDenomBillMatcher(ShareRuleBillConfig shareRuleBillConfig) {
        this.shareRuleBillConfig = shareRuleBillConfig;
    }

    /**
     * @return {"qFilter": 分母单据的过滤条件, "queryProperties": 需查询的字段}
     */
    public Map<String, Object> buildQFilterAndQueryProperties(List<FeeShareObjectBase> assistQueue) {
        DenominatorConfig denominator = shareRuleBillConfig.getDenominator();
        Set<String> properties = new HashSet<>(8);
        QFilter filter = null;
        for (FsMatchConditionConfig condition : getConditions()) {
            // Collects the distinct non-null source values across the whole queue for this
            // condition. If every value is null, the in-list is empty.
            Set<Object> values = new HashSet<>(16);
            for (FeeShareObjectBase obj : assistQueue) {
                Object value = obj.getValue(condition.getSrcBillFieldKey());
                if (value != null) {
                    values.add(value);
                }
            }
            QFilter conditionFilter = new QFilter(condition.getTargetBillFieldKey(), "in", values);
            // Conditions are ANDed per field. For example, with supplier and material conditions a
            // row passes if its supplier is among the queue's suppliers and its material is among
            // the queue's materials, even when those come from different queue objects. isMatch
            // later checks that both values match the same object.
            filter = filter == null ? conditionFilter : filter.and(conditionFilter);
            // Each target field is queried so that isMatch can compare it with the source value.
            properties.add(condition.getTargetBillFieldKey());
        }
        // The denominator config's own filters are combined with the match-condition filter built
        // above.
        for (QFilter denomFilter : denominator.getFilters()) {
            filter.and(denomFilter);
        }
        // The denominator field is queried so that its value can be summed later.
        properties.add(denominator.getWfFieldInfo().getWriteOffFieldKey());
        Map<String, Object> result = new HashMap<>(2);
        result.put("qFilter", filter);
        result.put("queryProperties", properties);
        return result;
    }

    /**
     * 汇总与分摊队列匹配的分母单据行的分母字段
     */
    public BigDecimal getDenominatorByMatchExpression(List<FeeShareObjectBase> assistQueue,
        List<Map<String, Object>> denomRows) {
        List<FsMatchConditionConfig> conditions = getConditions();
        // Fails before any summing if any queue object has an empty source value for any
        // condition, unless that condition treats empty values as equal.
        for (FeeShareObjectBase obj : assistQueue) {
            for (FsMatchConditionConfig condition : conditions) {
                if (isEmpty(obj.getValue(condition.getSrcBillFieldKey()))
                    && !Boolean.TRUE.equals(condition.getEmptyEqual())) {
                    throw new KDBizException(EngineLang.demonBillNoDataToMatch(shareRuleBillConfig));
                }
            }
        }
        DenominatorConfig denominator = shareRuleBillConfig.getDenominator();
        String denomField = denominator.getWfFieldInfo().getWriteOffFieldKey();
        BigDecimal denomAmount = BigDecimal.ZERO;
        boolean matched = false;
        // A row is counted at most once, because the inner loop stops at the first queue object it
        // matches. A row that matches three objects still adds its value only once.
        for (Map<String, Object> row : denomRows) {
            for (FeeShareObjectBase obj : assistQueue) {
                if (isMatch(row, obj, conditions)) {
                    // The value is parsed from its text, so any type that prints as a number
                    // works. A null or non-numeric field makes the BigDecimal constructor throw
                    // NumberFormatException.
                    BigDecimal value = new BigDecimal(String.valueOf(row.get(denomField)));
                    denomAmount = denomAmount.add(denominator.isAbsolute() ? value.abs() : value);
                    matched = true;
                    break;
                }
            }
        }
        // matched is also false when denomRows is empty. If matched rows sum to zero, the call
        // still succeeds.
        if (!matched) {
            throw new KDBizException(EngineLang.demonBillMatchFail(shareRuleBillConfig));
        }
        return denomAmount;
    }

    private List<FsMatchConditionConfig> getConditions() {
        return shareRuleBillConfig.getDenomMatchConfigs().getMatchConditionConfigs();
    }

    /**
     * A row matches an object only if every condition holds. An empty value on either side matches
     * only when both sides are empty and emptyEqual is TRUE.
     */
    private static boolean isMatch(Map<String, Object> row, FeeShareObjectBase obj,
        List<FsMatchConditionConfig> conditions) {
        for (FsMatchConditionConfig condition : conditions) {
            Object src = obj.getValue(condition.getSrcBillFieldKey());
            Object tgt = row.get(condition.getTargetBillFieldKey());
            if (isEmpty(src) || isEmpty(tgt)) {
                if (!(isEmpty(src) && isEmpty(tgt) && Boolean.TRUE.equals(condition.getEmptyEqual()))) {
                    return false;
                }
            } else if (src instanceof Number && tgt instanceof Number) {
                // Two numbers are compared by value, so Long 5 and BigDecimal 5.00 match. Mixed
                // types are compared as text, where 5 and "5" match but 5.00 and "5" do not.
                if (new BigDecimal(src.toString()).compareTo(new BigDecimal(tgt.toString())) != 0) {
                    return false;
                }
            } else if (!String.valueOf(src).equals(String.valueOf(tgt))) {
                return false;
            }
        }
        return true;
    }

    private static boolean isEmpty(Object value) {
        // Text that is only whitespace counts as empty, and so does null.
        return value == null || String.valueOf(value).trim().isEmpty();
    }
}
