/*
 * Grouping for manual requests: a subclass supplies manual groups, and the first becomes the main
 * group. The main group's objects are grouped by the request's scheme match rule and, when a share
 * rule is configured, passed through splitByShareRule. The remaining manual groups are registered
 * on the context, and the resulting match groups go back to the base class to be added there.
 */
package kd.mpscmm.mscommon.feeshare.business.engine.action.impl;

import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.mpscmm.mscommon.feeshare.business.config.vo.FeeShareBillConfig;
import kd.mpscmm.mscommon.feeshare.business.config.vo.FeeShareTypeConfig;
import kd.mpscmm.mscommon.feeshare.business.config.vo.FsMatchRuleConfig;
import kd.mpscmm.mscommon.feeshare.business.config.vo.FsSchemeConfig;
import kd.mpscmm.mscommon.feeshare.business.config.vo.sharerule.ShareRuleConfig;
import kd.mpscmm.mscommon.feeshare.business.engine.core.src.bo.FeeShareManualGroup;
import kd.mpscmm.mscommon.feeshare.business.engine.core.src.bo.FeeShareMatchGroup;
import kd.mpscmm.mscommon.feeshare.business.engine.core.src.bo.FeeShareObject;
import kd.mpscmm.mscommon.feeshare.business.engine.param.impl.AbstractManualReqParam;
import kd.mpscmm.mscommon.feeshare.common.helper.FeeShareGroupHelper;

public abstract class AbstractManualBillGroupAction extends AbstractBillGroupAction {

    @Override
    protected List<FeeShareMatchGroup> getBillGroup() {
        List<FeeShareManualGroup> writeOffManualGroups = getManuBillGroup();
        FeeShareManualGroup writeOffManualGroup = getMainWriteOffGroup(writeOffManualGroups);
        // The list passed here no longer holds the main group, since getMainWriteOffGroup removed
        // it.
        getExecuteContext().addWriteOffManualGroups(writeOffManualGroups);

        return doGroup(writeOffManualGroup.getBillTypeConfig(), writeOffManualGroup.getFeeShareObjects());
    }

    protected abstract List<FeeShareManualGroup> getManuBillGroup();

    private FeeShareManualGroup getMainWriteOffGroup(List<FeeShareManualGroup> writeOffManualGroups) {

        // The first element is the main group; it is taken out of the caller's list, which changes
        // that list for later use.
        FeeShareManualGroup writeOffManualGroup = writeOffManualGroups.get(0);
        writeOffManualGroups.remove(0);

        if (writeOffManualGroup == null) {
            // 核销对象为空，操作失败
            throw new KDBizException(ResManager.loadKDString("核销主辅方核销对象为空。", "AbstractManualBillGroupAction_0", "mpscmm-mscommon-feeshare"));

        }
        return writeOffManualGroup;
    }

    private final List<FeeShareMatchGroup> doGroup(FeeShareBillConfig billTypeConfig, List<FeeShareObject> writeObjects) {
        // No objects means no groups, and no config lookups are made.
        if (writeObjects.isEmpty()) {
            return Collections.emptyList();
        }
        // The cast holds only for request parameters extending AbstractManualReqParam; both the
        // type ID and the scheme ID come from it.
        AbstractManualReqParam reqParam = (AbstractManualReqParam) getExecuteContext().getReqParam();
        FeeShareTypeConfig wfTypeConfig = getConfigManager().getWfTypeConfigById(reqParam.getWfTypeId());
        // Scheme and match rule lookups are scoped by the type config ID as well as the scheme ID.
        FsSchemeConfig schemeConfig = getConfigManager().getSchemeConfigById(reqParam.getSchemeId(), wfTypeConfig.getId());
        FsMatchRuleConfig matchRule = getConfigManager().getMatchRuleConfigBySchemeId(schemeConfig.getId(), wfTypeConfig.getId());
        List<FeeShareMatchGroup> writeOffMatchGroups = FeeShareGroupHelper.groupByMatchRule(wfTypeConfig, billTypeConfig, schemeConfig, matchRule, writeObjects, getExecuteContext().getPluginFactory());
        if (writeOffMatchGroups.isEmpty()) {
            return Collections.emptyList();
        }

        // With no share rule for the scheme, the match groups are returned as grouped; otherwise
        // they are passed through splitByShareRule first.
        ShareRuleConfig shareRuleConfig = getConfigManager().getShareRuleConfigById(schemeConfig.getShareRuleId());
        if (null != shareRuleConfig && !writeOffMatchGroups.isEmpty()) {
            writeOffMatchGroups = FeeShareGroupHelper.splitByShareRule(writeOffMatchGroups, shareRuleConfig);
        }
        return writeOffMatchGroups;
    }
}
