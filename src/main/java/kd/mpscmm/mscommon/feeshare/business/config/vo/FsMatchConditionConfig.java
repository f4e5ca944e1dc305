/*
 * Models one comparison between a field of the initiating bill and a field of a target bill. It is
 * built either as a plain "=" between two keys, or from a configured row between two bill aliases,
 * in which case both fields' metadata properties are resolved when it is built. Those properties
 * decide whether matching reads the field or its masterid. comparisonResver flips the operator so
 * the condition can be applied from the target side. Instances can be shallow-cloned.
 */
package kd.mpscmm.mscommon.feeshare.business.config.vo;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.mpscmm.mscommon.feeshare.common.helper.CommonHelper;
import kd.mpscmm.mscommon.feeshare.common.util.MatcherUtil;

/**
 * Holds one match condition: a source record field, a target bill field, and the comparison
 * operator between them.
 */
public class FsMatchConditionConfig implements Cloneable {

    /**
     * 源单据分摊记录字段
     */
    private String srcBillFieldName;

    /**
     * 源单据分摊记录字段
     */
    private String srcBillFieldKey;

    /**
     * 源单据类型
     */
    private String srcBillType;

    /**
     *比较符号
     */
    private String comparison;

    /**
     * 目标单据字段
     */
    private String targetBillFieldName;

    /**
     * 目标单据字段
     */
    private String targetBillFieldKey;

    /**
     * 目标单据类型
     */
    private String targetBillType;

    /**
     * 目标单据类型标识
     */
    private String targetBillTypeKey;

    /**
     * 空值是否相等
     */
    private Boolean emptyEqual;

    /**
     * 源单据字段属性、目标单据字段属性
     */
    private IDataEntityProperty srcPropType;

    private IDataEntityProperty tgtPropType;

    /**
     * "=" condition between two fields, e.g. the entry ids of a BOTP link.
     */
    public static FsMatchConditionConfig build(String srcFieldKey, String tgtFieldKey) {
        // Only the keys and "=" are set; bill types, properties and emptyEqual stay null.
        FsMatchConditionConfig config = new FsMatchConditionConfig();
        config.setSrcBillFieldKey(srcFieldKey);
        config.setTargetBillFieldKey(tgtFieldKey);
        config.setComparison("=");
        return config;
    }

    /**
     * A share-rule numerator to denominator condition row; both bill aliases sit on the row.
     */
    public static FsMatchConditionConfig buildFromShareMatch(DynamicObject shareMatchEntry) {
        // The share match row itself is the condition row, so it must carry srcfieldkey,
        // comparison, tgtfieldkey and emptyequal in addition to both alias references.
        return build(shareMatchEntry, shareMatchEntry.getDynamicObject("srcwfbillalias"),
                shareMatchEntry.getDynamicObject("tgtwfbillalias"));
    }

    /**
     * A condition row (srcfieldkey, comparison, tgtfieldkey, emptyequal) between two bill aliases.
     */
    static FsMatchConditionConfig build(DynamicObject conditionRow, DynamicObject srcAlias, DynamicObject tgtAlias) {
        FsMatchConditionConfig config = new FsMatchConditionConfig();
        config.setSrcBillFieldKey(conditionRow.getString("srcfieldkey"));
        config.setComparison(conditionRow.getString("comparison"));
        config.setTargetBillFieldKey(conditionRow.getString("tgtfieldkey"));
        // getBoolean returns a primitive, so emptyEqual is never null on this path.
        config.setEmptyEqual(conditionRow.getBoolean("emptyequal"));
        // Bill types are the wfbill numbers of the aliases; they serve as entity names in the
        // property lookups below and must therefore be set first.
        config.setSrcBillType(srcAlias.getDynamicObject("wfbill").getString("number"));
        config.setTargetBillType(tgtAlias.getDynamicObject("wfbill").getString("number"));
        config.setTargetBillTypeKey(CommonHelper.getWfBillKey(tgtAlias));
        // Both lookups depend on the bill types and field keys set above, so these lines must stay
        // after them.
        config.srcPropType = MatcherUtil.getProperty(config.getSrcBillType(), config.getSrcBillFieldKey());
        config.tgtPropType = MatcherUtil.getProperty(config.getTargetBillType(), config.getTargetBillFieldKey());
        return config;
    }

    public IDataEntityProperty getSrcPropType() {
        return srcPropType;
    }

    public IDataEntityProperty getTgtPropType() {
        return tgtPropType;
    }

    /**
     * 源字段是否大文本（大文本字段标识以 _tag 结尾）
     */
    public boolean isLargeText() {
        // Example: "remark_tag" gives true, "remark" gives false, and a null key gives false.
        return srcBillFieldKey != null && srcBillFieldKey.endsWith("_tag");
    }

    /**
     * 源/目标匹配取值字段：按主数据匹配的基础资料取 .masterid
     */
    public String getSrcMatchKey() {
        // Example: a basedata field "customer" that matches by master data reads
        // "customer.masterid"; any other field reads its own key.
        return MatcherUtil.isUseMasterid(srcPropType) ? srcBillFieldKey + ".masterid" : srcBillFieldKey;
    }

    public String getTgtMatchKey() {
        return MatcherUtil.isUseMasterid(tgtPropType) ? targetBillFieldKey + ".masterid" : targetBillFieldKey;
    }

    @Override
    protected FsMatchConditionConfig clone()  {
        try {
            // super.clone copies fields shallowly, so the clone shares the property objects; the
            // catch cannot trigger because the class implements Cloneable.
            return (FsMatchConditionConfig) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException(e);
        }
    }



    /**
     * Mirrors the operator so the condition still holds with the operands swapped; for example,
     * src >= tgt becomes tgt <= src. Other operators such as "=", and null, are returned
     * unchanged.
     */
    public String comparisonResver() {
        // Operators are compared exactly, so variants with spaces or other spellings pass through
        // unchanged.
        if(">=".equals(comparison)){
            return "<=";
        } else if("<=".equals(comparison)){
            return ">=" ;
        }else if (">".equals(comparison)){
            return "<" ;
        }else if ("<".equals(comparison)){
            return ">";
        }
        return comparison;
    }

    public String getSrcBillFieldName() {
        return srcBillFieldName;
    }

    public void setSrcBillFieldName(String srcBillFieldName) {
        this.srcBillFieldName = srcBillFieldName;
    }

    public String getSrcBillFieldKey() {
        return srcBillFieldKey;
    }

    public void setSrcBillFieldKey(String srcBillFieldKey) {
        this.srcBillFieldKey = srcBillFieldKey;
    }

    public String getComparison() {
        return comparison;
    }

    public void setComparison(String comparison) {
        this.comparison = comparison;
    }

    public String getTargetBillFieldName() {
        return targetBillFieldName;
    }

    public void setTargetBillFieldName(String targetBillFieldName) {
        this.targetBillFieldName = targetBillFieldName;
    }

    public String getTargetBillFieldKey() {
        return targetBillFieldKey;
    }

    public void setTargetBillFieldKey(String targetBillFieldKey) {
        this.targetBillFieldKey = targetBillFieldKey;
    }

    /**
     * Boxed Boolean that is null until set; unboxing it to boolean while null throws
     * NullPointerException.
     */
    public Boolean getEmptyEqual() {
        return emptyEqual;
    }

    public void setEmptyEqual(Boolean emptyEqual) {
        this.emptyEqual = emptyEqual;
    }

    public String getSrcBillType() {
        return srcBillType;
    }

    public void setSrcBillType(String srcBillType) {
        this.srcBillType = srcBillType;
    }

    public String getTargetBillType() {
        return targetBillType;
    }

    public void setTargetBillType(String targetBillType) {
        this.targetBillType = targetBillType;
    }

    public String getTargetBillTypeKey() {
        return targetBillTypeKey;
    }

    public void setTargetBillTypeKey(String targetBillTypeKey) {
        this.targetBillTypeKey = targetBillTypeKey;
    }
}
