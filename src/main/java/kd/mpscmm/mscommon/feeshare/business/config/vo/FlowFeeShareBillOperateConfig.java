/*
 * Wraps one bill-operation row of a fee-share flow. build collects the operation codes from
 * "writeoffop" and "rewriteoffop" into one set and builds the scheme-context rows sorted by their
 * sort key. The plain and C filter descriptions go to the inherited condition parsing.
 */
package kd.mpscmm.mscommon.feeshare.business.config.vo;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.mpscmm.mscommon.feeshare.common.helper.CommonHelper;

public class FlowFeeShareBillOperateConfig extends AbstractFSCondtionConfig {

    private Set<String> wfOpList = new HashSet<>(16);
    private List<FlowFeeShareSchemeContextConfig> schemeContextConfigs = new ArrayList<>(8);

    private FlowFeeShareBillOperateConfig(DynamicObject obj) {
        super(obj);
    }

    public static FlowFeeShareBillOperateConfig build(DynamicObject billOperate){
        FlowFeeShareBillOperateConfig config = new FlowFeeShareBillOperateConfig(billOperate);
        config.initOps();
        config.initSchemeList();
        return config;
    }

    private void initOps(){
        String[] opsArrays = new String[] {
                this.getObj().getString("writeoffop"), this.getObj().getString("rewriteoffop")
        };
        for(String opStr : opsArrays){
            // Each field is split on commas, empty pieces are dropped and duplicates merge, but
            // pieces are not trimmed. So "save,,audit" plus "audit" gives {save, audit}, while "
            // audit" would be kept with its space. A null field throws here.
            String[] ops = opStr.split(",");
            for(String op : ops){
                if(StringUtils.isNotEmpty(op)){
                    wfOpList.add(op);
                }
            }
        }
    }

    private void initSchemeList(){
        DynamicObjectCollection sortBills = this.getObj().getDynamicObjectCollection("msmod_sch_subentry");
        for(DynamicObject sortBill : sortBills){
            FlowFeeShareSchemeContextConfig schemeContextConfig = new FlowFeeShareSchemeContextConfig(sortBill);
            this.schemeContextConfigs.add(schemeContextConfig);
        }
        // 排序
        schemeContextConfigs.sort(Comparator.comparing(FlowFeeShareSchemeContextConfig::getSort));
    }

    public String getCondition(){
        return this.getObj().getString("filterconditiondesc_tag");
    }

    public String getCCondition(){
        return this.getObj().getString("cfilterconditiondesc_tag");
    }

    @Override
    public String getBillType(){
        DynamicObject wfBillObj = this.getObj().getDynamicObject("writeoffbill");
        // The bill type comes from the nested "wfbill" reference, while the alias below is
        // computed from the "writeoffbill" object itself.
        return wfBillObj.getDynamicObject("wfbill").getString("number");
    }

    public String getBillTypeAlias(){
        DynamicObject wfBillObj = this.getObj().getDynamicObject("writeoffbill");
        return CommonHelper.getWfBillKey(wfBillObj);
    }

    public boolean isSync(){
        return this.getObj().getBoolean("issync");
    }

    public Set<String> getWfOpList() {
        // Returns the live set filled in build.
        return wfOpList;
    }

    public List<FlowFeeShareSchemeContextConfig> getSchemeContextConfigs() {
        return schemeContextConfigs;
    }

    @Override
    protected String[] getExpressions() {
        return new String[]{this.getCondition(), this.getCCondition()};
    }
}
