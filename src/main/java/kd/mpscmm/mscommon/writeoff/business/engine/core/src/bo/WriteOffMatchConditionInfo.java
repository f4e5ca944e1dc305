package kd.mpscmm.mscommon.writeoff.business.engine.core.src.bo;

/**
 * One match condition as shown in the match log: field, comparison and value.
 */
public class WriteOffMatchConditionInfo {

    private final String propName;

    private final String comparison;

    private final String value;

    public WriteOffMatchConditionInfo(String propName, String comparison, String value) {
        this.propName = propName;
        this.comparison = comparison;
        this.value = value;
    }

    public String getPropName() {
        return propName;
    }

    public String getComparison() {
        return comparison;
    }

    public String getValue() {
        return value;
    }
}
