/*
 * Wraps one share-rule subentry row that describes the denominator side; the numerator subclass
 * reuses it. getWfFieldInfo builds an FsFieldInfo on its first call, plugin-based when valuemethod
 * is "C" and field-key-based otherwise, and stamps it with this row's id. The filter expression
 * and bill type passed to the base condition class both come from this same row.
 */
package kd.mpscmm.mscommon.feeshare.business.config.vo.sharerule;

import kd.bos.dataentity.entity.DynamicObject;
import kd.mpscmm.mscommon.feeshare.business.config.vo.AbstractFSCondtionConfig;
import kd.mpscmm.mscommon.feeshare.business.config.vo.FsFieldInfo;

/**
 * 共享分摊规则配置
 * 分母
 *
 */
public class DenominatorConfig extends AbstractFSCondtionConfig {

    private FsFieldInfo wfFieldInfo;

    DenominatorConfig(DynamicObject obj) {
        super(obj);
    }

    public void initWFFieldInfo() {
        String valueMethod = getObj().getString("valuemethod");
        // 获取共享单据
        String entity = getObj().getDynamicObject("sharewfbillalias").getString("number");
        // Any valuemethod other than "C", including an empty string, falls to the field-key
        // branch. A null value would make the string switch throw NullPointerException.
        switch (valueMethod) {
            case "C":
                // 取值方式：插件，获取插件
                String pluginField = getObj().getString("wffieldplugin");
                Long shareid = (Long) getObj().getPkValue();
                wfFieldInfo = FsFieldInfo.buildPlugin(entity, pluginField, shareid);
                break;
            default:
                // 取值方式：字段
                wfFieldInfo = FsFieldInfo.buildFieldKey(entity, getObj().getString("sharebillfieldkey"));
        }
        // The id is set after either branch, so plugin and field-key infos alike carry this row's
        // id.
        wfFieldInfo.setId((Long) getObjId());
    }

    @Override
    protected String[] getExpressions() {
        return new String[]{getObj().getString("standfilterconditiondesc_tag")};
    }

    @Override
    protected String getBillType() {
        DynamicObject wfBillObj = getObj().getDynamicObject("sharewfbillalias");
        return wfBillObj.getString("number");
    }

    /**
     * The info is built once and then cached, so edits to the row after the first call are not
     * seen.
     */
    public FsFieldInfo getWfFieldInfo() {
        if (wfFieldInfo == null) {
            initWFFieldInfo();
        }
        return wfFieldInfo;
    }

    // 分母-匹配方式是否是插件
    public boolean isPluginMatch() {
        return "1".equals(getObj().getString("sharedembillmatchtype"));
    }

    public String getBillEntity() {
        return getObj().getDynamicObject("sharewfbillalias").getString("number");
    }

    // 是否绝对值
    public boolean isAbsolute() {
        return this.getObj().getBoolean("absolute");
    }
}
