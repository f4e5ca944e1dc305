package kd.mpscmm.mscommon.feeshare.business.config.vo;

/**
 * Holds one match condition: a source record field, a target bill field, and the comparison
 * operator between them.
 */
public class FsWriteBackRuleMatchConfig {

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

    @Override
    protected FsMatchConditionConfig clone()  {
        try {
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
