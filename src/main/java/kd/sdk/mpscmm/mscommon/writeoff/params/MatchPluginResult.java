package kd.sdk.mpscmm.mscommon.writeoff.params;

/**
 * One match value a match plug-in gives for a write-off object: the value, its name and how it is
 * compared.
 */
public class MatchPluginResult {

    private Object matchValue;

    private String matchName;

    private String comparison;

    public Object getMatchValue() {
        return matchValue;
    }

    public void setMatchValue(Object matchValue) {
        this.matchValue = matchValue;
    }

    public String getMatchName() {
        return matchName;
    }

    public void setMatchName(String matchName) {
        this.matchName = matchName;
    }

    public void setComparison(String comparison) {
        this.comparison = comparison;
    }
}
