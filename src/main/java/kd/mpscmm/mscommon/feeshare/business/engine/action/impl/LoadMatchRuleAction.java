/*
 * Collects the match rule referenced by each scheme config held by the config manager, loads the
 * enabled ones in one cache query, and registers each as a match rule config. The action is
 * skipped when no scheme config is present, so scheme configs must be added before it runs.
 */
package kd.mpscmm.mscommon.feeshare.business.engine.action.impl;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mpscmm.mscommon.feeshare.business.config.vo.FsMatchRuleConfig;
import kd.mpscmm.mscommon.feeshare.business.config.vo.FsSchemeConfig;
import kd.mpscmm.mscommon.feeshare.business.engine.action.AbstractFeeShareAction;

/**
 * <p> 拆分请求加载匹配规则
 */
public class LoadMatchRuleAction extends AbstractFeeShareAction {

    @Override
    protected boolean isSkipAction() {
        return super.isSkipAction()
                || getConfigManager().getAllSchemeConfigs().isEmpty();
    }

    @Override
    protected void doAction() {
        List<FsSchemeConfig> schemeConfigMap
                = getConfigManager().getAllSchemeConfigs();
        // A set, so schemes sharing a rule yield one id; for example, schemes pointing at rules 5,
        // 5 and 8 give {5, 8}, and each rule is loaded once.
        Set<Long> ruleIds
                = new HashSet<>(16);
        for (FsSchemeConfig schemeConfig : schemeConfigMap) {
            DynamicObject matchRule
                    = schemeConfig.getObj().getDynamicObject("matchrule");
            if (matchRule != null) {
                ruleIds.add(matchRule.getLong("id"));
            }
        }
        // Schemes without a match rule add nothing, so the set can be empty even though schemes
        // exist; returning here avoids a query with an empty id list.
        if (ruleIds.isEmpty()) {
            return;
        }
        // Only enabled rules pass, so a scheme whose rule is disabled gets no match rule config.
        QFilter matchRuleFilter
                = new QFilter("id", "in", ruleIds).and("enable", "=", Boolean.TRUE);
        Map<Object, DynamicObject> matchRuleEntities = BusinessDataServiceHelper.loadFromCache(
                "msmod_matchrule", matchRuleFilter.toArray());
        for (DynamicObject matchRuleEntity : matchRuleEntities.values()) {
            FsMatchRuleConfig matchRuleConfig = FsMatchRuleConfig.build(matchRuleEntity);
            getConfigManager().addMatchRuleConfig(matchRuleConfig);
        }
    }
}
