/*
 * Holds one matched group of fee-share objects together with the scheme, share rule and flow
 * configs used to process it. build starts a group with an empty match-key list and fills it with
 * the given objects. doClone copies the key and config references into a new group built from the
 * same type and bill configs. getWriteOffFieldKey takes the write-off field from the share rule's
 * numerator when a rule bill config is present, and otherwise from the bill's write-off column
 * config.
 */
package kd.mpscmm.mscommon.feeshare.business.engine.core.src.bo;

import java.util.ArrayList;
import java.util.List;

import kd.mpscmm.mscommon.feeshare.business.config.vo.FeeShareBillConfig;
import kd.mpscmm.mscommon.feeshare.business.config.vo.FeeShareTypeConfig;
import kd.mpscmm.mscommon.feeshare.business.config.vo.FlowFeeShareBillOperateConfig;
import kd.mpscmm.mscommon.feeshare.business.config.vo.FsFieldInfo;
import kd.mpscmm.mscommon.feeshare.business.config.vo.FsSchemeConfig;
import kd.mpscmm.mscommon.feeshare.business.config.vo.sharerule.ShareRuleBillConfig;
import kd.mpscmm.mscommon.feeshare.business.config.vo.sharerule.ShareRuleConfig;

public class FeeShareMatchGroup extends FeeShareBillGroup {
    private FlowFeeShareBillOperateConfig wfFlowConfig;
    private FsSchemeConfig schemeConfig;
    private ShareRuleConfig shareRuleConfig;

    private ShareRuleBillConfig shareRuleBillConfig;

    /**
     * Values that identify this match group; build starts it as an empty list.
     */
    private List<Object> matchKeys;

    private String groupKey;

    /**
     * Only the scheme, an empty key list and the given objects are set here; the rule and flow
     * configs are left for their setters.
     */
    public static FeeShareMatchGroup build(FeeShareTypeConfig typeConfig,
        FeeShareBillConfig billConfig, FsSchemeConfig schemeConfig, List<FeeShareObject> feeShareObjets) {
        FeeShareMatchGroup writeOffGroup = new FeeShareMatchGroup(typeConfig, billConfig);
        writeOffGroup.setSchemeConfig(schemeConfig);
        writeOffGroup.setMatchKeys(new ArrayList<>(0));
        writeOffGroup.addFeeShareObjects(feeShareObjets);
        return writeOffGroup;
    }

    public FeeShareMatchGroup(FeeShareTypeConfig typeConfig,
        FeeShareBillConfig billTypeConfig) {
        super(typeConfig, billTypeConfig);
    }

    public FsSchemeConfig getSchemeConfig() {
        return schemeConfig;
    }

    public void setSchemeConfig(FsSchemeConfig schemeConfig) {
        this.schemeConfig = schemeConfig;
    }

    public List<Object> getMatchKeys() {
        return matchKeys;
    }

    public void setMatchKeys(List<Object> matchKeys) {
        this.matchKeys = matchKeys;
    }

    public String getGroupKey() {
        return groupKey;
    }

    public void setGroupKey(String groupKey) {
        this.groupKey = groupKey;
    }

    public ShareRuleBillConfig getShareRuleBillConfig() {
        return shareRuleBillConfig;
    }

    /**
     * Sets the rule and its bill-level config in one call so the two stay paired.
     */
    public void setShareRuleBillConfig(ShareRuleConfig shareRuleConfig,
        ShareRuleBillConfig shareRuleBillConfig) {
        this.shareRuleConfig = shareRuleConfig;
        this.shareRuleBillConfig = shareRuleBillConfig;
    }

    /**
     * The new group starts with the objects its constructor creates. It takes over the group key,
     * match keys, scheme and rule bill config from this one.
     */
    public FeeShareMatchGroup doClone() {
        FeeShareMatchGroup newGroup = new FeeShareMatchGroup(getTypeConfig(), getBillTypeConfig());
        newGroup.groupKey = this.groupKey;
        // The list reference is shared, so a change to the clone's match keys is also seen by this
        // group.
        newGroup.matchKeys = this.matchKeys;
        newGroup.schemeConfig = this.schemeConfig;
        newGroup.shareRuleBillConfig=this.shareRuleBillConfig;
        return newGroup;
    }

    /**
     * The rule's numerator takes priority. The bill's write-off column config is used only when no
     * rule bill config has been set.
     */
    public FsFieldInfo getWriteOffFieldKey() {
        if (this.shareRuleBillConfig != null) {
           return this.shareRuleBillConfig.getNumerator().getWfFieldInfo();
        }
        return getBillTypeConfig().getWriteOffColumnConfig().getWfFieldInfo();
    }

    public FlowFeeShareBillOperateConfig getWfFlowConfig() {
        return wfFlowConfig;
    }

    public void setWfFlowConfig(FlowFeeShareBillOperateConfig wfFlowConfig) {
        this.wfFlowConfig = wfFlowConfig;
    }

    public ShareRuleConfig getShareRuleConfig() {
        return shareRuleConfig;
    }

    public void setShareRuleConfig(ShareRuleConfig shareRuleConfig) {
        this.shareRuleConfig = shareRuleConfig;
    }

}
