/*
 * Represents one relation row of a match rule, linking an initiating bill alias to a target bill
 * alias; its condition sub-rows become FsMatchConditionConfig objects at construction. Across a
 * set of match groups it builds hint query filters from the equality conditions. For each group it
 * builds target-side match filters with the operator mirrored. Source values come from the group's
 * match keys when this relation is the first one for its source alias in the owning rule, and
 * otherwise from each object's field.
 */
package kd.mpscmm.mscommon.feeshare.business.config.vo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.mpscmm.mscommon.feeshare.business.engine.core.src.bo.FeeShareMatchGroup;
import kd.mpscmm.mscommon.feeshare.business.engine.core.src.bo.FeeShareObject;
import kd.mpscmm.mscommon.feeshare.common.helper.CommonHelper;
import kd.mpscmm.mscommon.writeoff.business.engine.core.match.entity.filter.IWFFilter;
import kd.mpscmm.mscommon.writeoff.business.engine.core.match.entity.filter.impl.WFMatchFilter;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.bo.WriteOffMatchConditionInfo;

/**
 * 匹配关系：发起方单据标识（srcwfbillalias）、目标单据标识（tgtwfbillalias）、是否Hint查询（ishint），
 * 子分录 subentryentity 为匹配条件
 */
public class FsMatchRelationConfig {

    /**
     * The back-reference lets getSrcValue check whether this relation is the first one for its
     * source alias.
     */
    private final FsMatchRuleConfig matchRuleConfig;

    private final DynamicObject relationRow;

    private final List<FsMatchConditionConfig> matchConditionConfigs = new ArrayList<>(8);

    FsMatchRelationConfig(FsMatchRuleConfig matchRuleConfig, DynamicObject relationRow) {
        this.matchRuleConfig = matchRuleConfig;
        this.relationRow = relationRow;
        DynamicObject srcAlias = relationRow.getDynamicObject("srcwfbillalias");
        DynamicObject tgtAlias = relationRow.getDynamicObject("tgtwfbillalias");
        // Conditions keep sub-row order, and that position is the index getSrcValue uses into the
        // group's match keys.
        for (DynamicObject conditionRow : relationRow.getDynamicObjectCollection("subentryentity")) {
            matchConditionConfigs.add(FsMatchConditionConfig.build(conditionRow, srcAlias, tgtAlias));
        }
    }

    public Long getMatchId() {
        return (Long) relationRow.getPkValue();
    }

    public String getSrcBillAlias() {
        return CommonHelper.getWfBillKey(relationRow.getDynamicObject("srcwfbillalias"));
    }

    public String getSrcBillType() {
        return relationRow.getDynamicObject("srcwfbillalias").getDynamicObject("wfbill").getString("number");
    }

    public String getTargetBillType() {
        return relationRow.getDynamicObject("tgtwfbillalias").getDynamicObject("wfbill").getString("number");
    }

    public String getTargetBillTypeKey() {
        return CommonHelper.getWfBillKey(relationRow.getDynamicObject("tgtwfbillalias"));
    }

    public List<FsMatchConditionConfig> getMatchConditionConfigs() {
        return matchConditionConfigs;
    }

    public boolean isOnHint() {
        return relationRow.getBoolean("ishint");
    }

    /**
     * 可作为Hint查询key的条件：等值条件
     */
    public List<FsMatchConditionConfig> getHintConfigs() {
        List<FsMatchConditionConfig> hintConfigs = new ArrayList<>(4);
        for (FsMatchConditionConfig condition : matchConditionConfigs) {
            if ("=".equals(condition.getComparison())) {
                hintConfigs.add(condition);
            }
        }
        return hintConfigs;
    }

    /**
     * 每个Hint条件一个过滤：目标字段 in 所有分组对象的源字段值；无值时为 "1 != 1"。
     */
    public List<QFilter> getHintFilter(List<FeeShareMatchGroup> groups, String wfMainFieldId) {
        List<QFilter> filters = new ArrayList<>(4);
        for (FsMatchConditionConfig condition : getHintConfigs()) {
            // FsMatchConditionConfig does not override equals, so indexOf finds this same object's
            // position.
            int index = matchConditionConfigs.indexOf(condition);
            Set<Object> values = new HashSet<>(16);
            for (FeeShareMatchGroup group : groups) {
                for (FeeShareObject obj : group.getFeeShareObjects()) {
                    // Values are collected from every object of every group; null values are
                    // skipped, and DynamicObject values are reduced to their primary key.
                    Object value = getSrcValue(group, obj, index);
                    if (value != null) {
                        values.add(value);
                    }
                }
            }
            // Yields one filter per "=" condition. Example: values {1001, 1002} give "tgtMatchKey
            // in (1001, 1002)", while no values gives the empty filter.
            filters.add(values.isEmpty() ? CommonHelper.getEmptyFilter() : new QFilter(condition.getTgtMatchKey(), "in", values));
        }
        return filters;
    }

    /**
     * 按分组的匹配值构建目标单据的匹配条件：目标字段 (反向比较符) 源字段值。
     */
    public List<IWFFilter> buildMatchRuleFilter(FeeShareMatchGroup group, String wfCalcFieldIdName, boolean forQuery) {
        List<IWFFilter> filters = new ArrayList<>(matchConditionConfigs.size());
        // Only the first object of the group supplies values, so an empty group throws
        // IndexOutOfBoundsException.
        FeeShareObject obj = group.getFeeShareObjects().get(0);
        for (int i = 0; i < matchConditionConfigs.size(); i++) {
            FsMatchConditionConfig condition = matchConditionConfigs.get(i);
            Object value = getSrcValue(group, obj, i);
            WFMatchFilter filter;
            // 空值不相等时无法匹配
            if ((value == null || "".equals(value)) && !Boolean.TRUE.equals(condition.getEmptyEqual())) {
                filter = new WFMatchFilter(condition.getTgtMatchKey(), "in", Collections.emptyList());
            } else {
                // Example: the condition "src >= tgt" with value 10 gives the filter "tgt <= 10".
                filter = new WFMatchFilter(condition.getTgtMatchKey(), condition.comparisonResver(), value);
            }
            // String.valueOf turns a null value into "null" in the recorded info.
            filter.setInfo(new WriteOffMatchConditionInfo(condition.getTargetBillFieldKey(), condition.comparisonResver(), String.valueOf(value)));
            filters.add(filter);
        }
        return filters;
    }

    /**
     * 源字段值：本关系为分组所用关系时取分组的匹配值（已做应付字段转换），否则取对象的字段值。
     */
    private Object getSrcValue(FeeShareMatchGroup group, FeeShareObject obj, int index) {
        Object value;
        List<Object> matchKeys = group.getMatchKeys();
        // The comparison is by identity; the index check lets a key list shorter than the
        // conditions fall back to reading the field.
        if (matchRuleConfig.getFristByPromoter(getSrcBillAlias()) == this && matchKeys != null && index < matchKeys.size()) {
            value = matchKeys.get(index);
        } else {
            value = obj.getValue(matchConditionConfigs.get(index).getSrcMatchKey());
        }
        // Basedata objects are reduced to their primary key so that filters compare ids.
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
    }

    public FsMatchRuleConfig getMatchRuleConfig() {
        return matchRuleConfig;
    }
}
