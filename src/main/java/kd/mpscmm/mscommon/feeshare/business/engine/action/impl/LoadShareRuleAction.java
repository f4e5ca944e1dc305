/*
 * Gathers the share rule ids referenced by the scheme configs held by the config manager, loads
 * those rules in one cache query, and registers each one with the config manager as a share rule
 * config.
 */
package kd.mpscmm.mscommon.feeshare.business.engine.action.impl;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mpscmm.mscommon.feeshare.business.config.vo.FsSchemeConfig;
import kd.mpscmm.mscommon.feeshare.business.config.vo.sharerule.ShareRuleConfig;
import kd.mpscmm.mscommon.feeshare.business.engine.action.AbstractFeeShareAction;

/**
 * <p> 拆分请求加载分摊规则
 */
public class LoadShareRuleAction extends AbstractFeeShareAction {


    @Override
    protected void doAction() {
        List<FsSchemeConfig> configs = getConfigManager().getAllSchemeConfigs();
        // Schemes sharing a rule collapse to one id here, so each rule is loaded and registered
        // only once.
        Set<Long> shareRuleIds
                = new HashSet<>(16);
        for (FsSchemeConfig schemeConfig : configs) {
            DynamicObject shareRule
                    = (DynamicObject) schemeConfig.getObj().get("sharerule");
            if (shareRule != null) {
                shareRuleIds.add(shareRule.getLong("id"));
            }
        }
        if (shareRuleIds.isEmpty()) {
            return;
        }
        // The filter is on id alone, with no enable condition, unlike the match rule and
        // write-back rule loads.
        Map<Object, DynamicObject> shareRules = BusinessDataServiceHelper.loadFromCache(
                "msmod_sharerule", new QFilter("id", "in", shareRuleIds).toArray());
        for (DynamicObject shareRuleObj : shareRules.values()) {
            getConfigManager().addShareRuleConfig(ShareRuleConfig.build(shareRuleObj));
        }
    }
}
