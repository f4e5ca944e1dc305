/*
 * Holds the bill-matching conditions that link a share rule's numerator bill to its denominator
 * bill. The private constructor records the share bill alias of each side. build then walks the
 * rule's match entries and keeps only those whose source and target alias ids equal the numerator
 * and denominator aliases. The kept conditions can be read whole or reduced to their source field
 * keys, and the target entity name comes from the denominator alias.
 */
package kd.mpscmm.mscommon.feeshare.business.config.vo.sharerule;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.mpscmm.mscommon.feeshare.business.config.vo.FsMatchConditionConfig;

public class DenomBillMatchConfig {

    private DynamicObject sourceWfBill;

    private DynamicObject targetWfBill;

    private List<FsMatchConditionConfig> matchConditionConfigs = new ArrayList<>();

    private DenomBillMatchConfig(NumeratorConfig nume, DenominatorConfig denom) {
        DynamicObject numeBillObj = nume.getObj().getDynamicObject("sharewfbillalias");
        this.sourceWfBill = numeBillObj;
        DynamicObject denomBillObj = denom.getObj().getDynamicObject("sharewfbillalias");
        this.targetWfBill = denomBillObj;
    }

    public static DenomBillMatchConfig build(DynamicObjectCollection shareMatchEntires, NumeratorConfig nume, DenominatorConfig denom) {
        DenomBillMatchConfig matchConfig = new DenomBillMatchConfig(nume, denom);
        for (DynamicObject entry : shareMatchEntires) {
            matchConfig.addMatchEntry(entry);
        }
        return matchConfig;
    }

    /**
     * Entries that belong to another numerator/denominator pair are skipped without error. Ids are
     * compared by their string form, and both alias objects on the entry must be present for
     * getString to be called on them.
     */
    private void addMatchEntry(DynamicObject entry) {
        DynamicObject src = entry.getDynamicObject("srcwfbillalias");
        DynamicObject tgt = entry.getDynamicObject("tgtwfbillalias");
        // 需要跟当前创建的分子和分母单据配置相关才行
        if (sourceWfBill.getString("id").equals(src.getString("id"))
                && targetWfBill.getString("id").equals(tgt.getString("id"))) {
            matchConditionConfigs.add(FsMatchConditionConfig.buildFromShareMatch(entry));
        }
    }

    public List<FsMatchConditionConfig> getMatchConditionConfigs() {
        return matchConditionConfigs;
    }

    /**
     * Keys come back in the order the conditions were added. The list is empty when no entry
     * matched this pair.
     */
    public List<String> getSrcConfigs() {
        List<String> fields = new ArrayList<>(16);
        for (FsMatchConditionConfig matchConditionConfig : matchConditionConfigs) {
            fields.add(matchConditionConfig.getSrcBillFieldKey());
        }
        return fields;
    }

    public String getTargetEntityName() {
        return targetWfBill.getString("wfbill.name");
    }
}
