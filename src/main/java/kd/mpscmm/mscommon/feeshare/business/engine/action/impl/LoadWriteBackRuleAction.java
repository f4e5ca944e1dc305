/*
 * Loads the write-back rules attached to every fee share type config the config manager already
 * holds, keeping only enabled rules, and registers each row as a write-back config. The action is
 * skipped when no type config is present, so a type config must have been added beforehand, as the
 * manual config load does.
 */
package kd.mpscmm.mscommon.feeshare.business.engine.action.impl;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mpscmm.mscommon.feeshare.business.config.vo.FeeShareTypeConfig;
import kd.mpscmm.mscommon.feeshare.business.config.vo.FsWriteBackConfig;
import kd.mpscmm.mscommon.feeshare.business.engine.action.AbstractFeeShareAction;

/**
 * <p> 拆分请求加载回写规则
 */
public class LoadWriteBackRuleAction extends AbstractFeeShareAction {

    @Override
    protected boolean isSkipAction() {
        return super.isSkipAction()
                || CollectionUtils.isEmpty(getConfigManager().getAllFeeShareTypeConfigs());
    }

    @Override
    protected void doAction() {
        List<FeeShareTypeConfig> writeOffTypeConfigs = getConfigManager().getAllFeeShareTypeConfigs();
        // Type ids are the lookup keys because rule rows are matched on their writeofftype field
        // rather than on their own id.
        Set<Long> writeOffTypeIds
                = new HashSet<>(16);
        for (FeeShareTypeConfig writeOffTypeConfig : writeOffTypeConfigs) {
            writeOffTypeIds.add(writeOffTypeConfig.getId());
        }
        if (writeOffTypeIds.isEmpty()) {
            return;
        }
        QFilter rewriteRuleFilter = new QFilter(
                "writeofftype", "in", writeOffTypeIds).and("enable", "=", Boolean.TRUE);
        Map<Object, DynamicObject> writeBackEntitys = BusinessDataServiceHelper.loadFromCache(
                "msmod_rewriterule", rewriteRuleFilter.toArray());
        // A single type may carry several rules; each loaded row becomes its own config.
        for (DynamicObject writeBackEntity : writeBackEntitys.values()) {
            FsWriteBackConfig writeBackConfig = FsWriteBackConfig.build(writeBackEntity);
            getConfigManager().addWriteBackConfg(writeBackConfig);
        }
    }
}
