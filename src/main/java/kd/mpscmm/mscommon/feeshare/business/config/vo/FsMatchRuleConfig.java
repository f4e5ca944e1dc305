/*
 * Builds a match rule from its record, creating one relation per entryentity row, with each
 * relation referring back to this rule. Lookups by initiating alias return relations in row order.
 * The first such relation decides, inside FsMatchRelationConfig, where source values are read
 * from.
 */
package kd.mpscmm.mscommon.feeshare.business.config.vo;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.mpscmm.mscommon.writeoff.business.config.vo.AbstractObjMappingConfig;

/**
 * 匹配规则：每个分录行是一个匹配关系（发起方单据 -> 目标单据），子分录为匹配条件
 */
public class FsMatchRuleConfig extends AbstractObjMappingConfig {

    private final List<FsMatchRelationConfig> relationConfigs = new ArrayList<>(8);

    private FsMatchRuleConfig(DynamicObject obj) {
        super(obj);
    }

    public static FsMatchRuleConfig build(DynamicObject matchRule) {
        FsMatchRuleConfig config = new FsMatchRuleConfig(matchRule);
        for (DynamicObject relationRow : matchRule.getDynamicObjectCollection("entryentity")) {
            // The rule is passed before the loop ends; the relation only stores the reference, so
            // this order works.
            config.relationConfigs.add(new FsMatchRelationConfig(config, relationRow));
        }
        return config;
    }

    public List<FsMatchRelationConfig> getRelationConfigs() {
        return relationConfigs;
    }

    /**
     * 发起方为该单据标识的匹配关系，按分录顺序
     */
    public List<FsMatchRelationConfig> getByPromoter(String srcBillAlias) {
        // Builds a new list on each call; a null alias throws NullPointerException.
        return relationConfigs.stream().filter(n -> srcBillAlias.equals(n.getSrcBillAlias())).collect(Collectors.toList());
    }

    public FsMatchRelationConfig getFristByPromoter(String srcBillAlias) {
        List<FsMatchRelationConfig> relations = getByPromoter(srcBillAlias);
        return relations.isEmpty() ? null : relations.get(0);
    }

    /**
     * 该单据发起的匹配中，是否有文本字段去匹配目标单据的大文本字段（不支持）
     */
    public boolean isTargetDoLargeTextMatch(String billAlias) {
        for (FsMatchRelationConfig relation : getByPromoter(billAlias)) {
            for (FsMatchConditionConfig condition : relation.getMatchConditionConfigs()) {
                String tgtKey = condition.getTargetBillFieldKey();
                // Example: source "remark" against target "note_tag" returns true; a pair where
                // both keys end in "_tag" is not counted.
                if (!condition.isLargeText() && tgtKey != null && tgtKey.endsWith("_tag")) {
                    return true;
                }
            }
        }
        return false;
    }
}
