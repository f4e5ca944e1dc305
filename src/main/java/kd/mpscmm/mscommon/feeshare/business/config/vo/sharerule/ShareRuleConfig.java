/*
 * Top-level share rule configuration built from one rule object. build runs init, which turns
 * every entryentity row into a ShareRuleBillConfig in row order. A validation exception from any
 * bill entry aborts the whole build. Callers then pick a bill config either as the first one whose
 * condition accepts a fee-share object, or by its entry id. getMainEntryKey derives the main entry
 * key from the numerator field info of the first bill config.
 */
package kd.mpscmm.mscommon.feeshare.business.config.vo.sharerule;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.mpscmm.mscommon.feeshare.business.config.vo.AbstractObjToFSTypeConfig;
import kd.mpscmm.mscommon.feeshare.business.config.vo.FsFieldInfo;
import kd.mpscmm.mscommon.feeshare.business.engine.core.src.bo.FeeShareObject;
import kd.sdk.mpscmm.mscommon.feeshare.params.FeeShareObjectBase;

public class ShareRuleConfig extends AbstractObjToFSTypeConfig {

    private List<ShareRuleBillConfig> billConfigs = new ArrayList<>(16);

    public static ShareRuleConfig build(DynamicObject obj) {
        ShareRuleConfig config = new ShareRuleConfig(obj);
        config.init();
        return config;
    }

    private ShareRuleConfig(DynamicObject obj) {
        super(obj);
    }

    private void init() {
        DynamicObjectCollection entires = getObj().getDynamicObjectCollection("entryentity");
        for (DynamicObject entry : entires) {
            ShareRuleBillConfig srBillConfig = ShareRuleBillConfig.build(entry);
            billConfigs.add(srBillConfig);
        }
    }

    public ShareRuleBillConfig getShareBillConifg(FeeShareObject wfObj) {
        // Unwraps the engine object and applies the same first-match lookup to its base data.
        return getShareBillConifg(wfObj.getFeeShareObjectBase());
    }

    /**
     * Earlier rule entries win when several accept the object. Returns null when none does.
     */
    public ShareRuleBillConfig getShareBillConifg(FeeShareObjectBase fsObj) {
        // 返回第一个满足条件的单据配置
        for (ShareRuleBillConfig shareRuleBillConfig : billConfigs) {
            if (shareRuleBillConfig.checkCondtion(fsObj)) {
                return shareRuleBillConfig;
            }
        }
        return null;
    }

    public ShareRuleBillConfig getShareBillConfig(Long billConfigId) {
        for (ShareRuleBillConfig shareRuleBillConfig : billConfigs) {
            // Ids are compared with equals, so Long values match by value. A null billConfigId
            // finds nothing and returns null.
            if (shareRuleBillConfig.getObjId().equals(billConfigId)){
                return shareRuleBillConfig;
            }
        }
        return null;
    }

    public List<ShareRuleBillConfig> getShareBillConfigs() {
        return billConfigs;
    }

    @Override
    protected String writeOffTypeKey() {
        return "writeofftype";
    }

    /**
     * Only the first bill config is consulted, and a rule with no entries throws instead of
     * returning.
     */
    public String getMainEntryKey() {
        List<ShareRuleBillConfig> shareBillConfigs = this.getShareBillConfigs();
        if (shareBillConfigs.isEmpty()){
            throw new KDBizException("sharerule not config numerator`s mainFieldKey!");
        }
        NumeratorConfig numerator = shareBillConfigs.get(0).getNumerator();
        FsFieldInfo mainColumn = numerator.getWfFieldInfo();
        return mainColumn.getMainFieldCalClass().mainFieldEntry();
    }
}
