/*
 * Turns one share-rule bill entry into numerator, denominator and bill-match configs, and
 * validates them as it is created. build runs init, which sorts the subentries by shareweight.
 * When a denominator exists and does not match by plugin, init builds the match config and rejects
 * a rule whose two bills differ but have no match entries. onSameBillAlias later tells callers
 * whether both sides can be read from one bill without matching.
 */
package kd.mpscmm.mscommon.feeshare.business.config.vo.sharerule;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.mpscmm.mscommon.feeshare.business.config.vo.AbstractFSCondtionConfig;
import kd.mpscmm.mscommon.writeoff.lang.FormLang;

public class ShareRuleBillConfig extends AbstractFSCondtionConfig {

    // 分子
    private NumeratorConfig nume = null;
    // 分母
    private DenominatorConfig denom = null;
    // 分母单据匹配配置
    private DenomBillMatchConfig denomMatchConfigs;

    private ShareRuleBillConfig(DynamicObject obj) {
        super(obj);
    }

    public static ShareRuleBillConfig build(DynamicObject obj) {
        ShareRuleBillConfig srBillConfig = new ShareRuleBillConfig(obj);
        srBillConfig.init();
        return srBillConfig;
    }

    private void init() {
        DynamicObjectCollection entries = getObj().getDynamicObjectCollection("subentryentity");
        // A later row with the same shareweight replaces an earlier one, so the last "1" row
        // becomes the denominator and the last "0" row the numerator. Rows with any other weight
        // are ignored.
        for (DynamicObject entry : entries) {
            String shareWeight = entry.getString("shareweight");
            // 分母
            if ("1".equals(shareWeight)) {
                denom = new DenominatorConfig(entry);
                continue;
            }
            // 分子
            if ("0".equals(shareWeight)) {
                nume = new NumeratorConfig(entry);
            }
        }
        // 分母匹配方式不是插件时才需要构建单据匹配配置
        if (denom != null && !denom.isPluginMatch()) {
            DynamicObjectCollection shareMatchEntires = getObj().getDynamicObjectCollection("matchconditionentity");
            DynamicObject numeBillObj = nume.getObj().getDynamicObject("sharewfbillalias");
            DynamicObject denomBillObj = denom.getObj().getDynamicObject("sharewfbillalias");
            denomMatchConfigs = DenomBillMatchConfig.build(shareMatchEntires, nume, denom);
            // 分子分母不为相同的单据需要配置匹配关系，如果没有匹配关系，则提示
            if (!StringUtils.equals(numeBillObj.getString("number"), denomBillObj.getString("number"))
                    && denomMatchConfigs.getMatchConditionConfigs().isEmpty()) {
                throw new KDBizException(FormLang.plsConfigSrcToTgtBillMatchEntry(getObj().getInt("seq"), numeBillObj, denomBillObj));
            }
        }
    }

    /**
     * 分子分母单据是否是同一个单据ID
     * TRUE:代表单据一样并且不用配置单据匹配关系
     * FALSE:代表不是同一张单据或者配置了单据关联方式
     */
    public boolean onSameBillAlias() {
        // Without a denominator there is nothing to match, so the rule counts as the same bill.
        if (denom == null) {
            return true;
        }
        DynamicObject numeBillObj = nume.getObj().getDynamicObject("sharewfbillalias");
        DynamicObject denomBillObj = denom.getObj().getDynamicObject("sharewfbillalias");
        // True only when there are no match conditions, including the plugin case where the config
        // is null, and the alias ids are equal. init compares by bill number, while this compares
        // by alias id.
        return (denomMatchConfigs == null || denomMatchConfigs.getMatchConditionConfigs().isEmpty())
                && Long.compare(numeBillObj.getLong("id"), denomBillObj.getLong("id")) == 0;
    }

    public NumeratorConfig getNumerator() {
        return nume;
    }

    public DenominatorConfig getDenominator() {
        return denom;
    }

    @Override
    protected String[] getExpressions() {
        return new String[]{getObj().getString("filterconditiondesc_tag")};
    }

    @Override
    public String getBillType() {
        // Read from the entry's wfbillalias and its nested wfbill number, unlike the denominator,
        // which uses its alias's own number.
        DynamicObject wfBillObj = getObj().getDynamicObject("wfbillalias");
        return wfBillObj.getDynamicObject("wfbill").getString("number");
    }

    public DenomBillMatchConfig getDenomMatchConfigs() {
        return denomMatchConfigs;
    }
}
