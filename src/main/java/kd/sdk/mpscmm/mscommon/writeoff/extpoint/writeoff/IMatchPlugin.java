package kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.IWriteOffBasePlugin;
import kd.sdk.mpscmm.mscommon.writeoff.params.MatchPluginResult;
import kd.sdk.mpscmm.mscommon.writeoff.params.WriteOffObjectArgs;

/**
 * Adds match conditions of its own to a match rule.
 */
public interface IMatchPlugin extends IWriteOffBasePlugin {

    /**
     * @return ids of the match rules this plug-in applies to; none by default
     */
    default Set<Long> getMachRuleIds() {
        return Collections.emptySet();
    }

    /**
     * @return true when the match on this value is exact, false for one-to-many
     */
    Boolean matchCompare(MatchPluginResult result, Object srcValue);

    /**
     * @return the match values of the write-off object
     */
    List<MatchPluginResult> matchCondition(WriteOffObjectArgs writeOffObjectArgs);

    /**
     * @param value        a match value given by matchCondition
     * @param targetEntity entity of the bills to match
     * @param targetEntry  id field of the rows to match
     * @return filter on the target bills for the value; null (no filter) by default
     */
    default QFilter getMatchFilter(Object value, String targetEntity, String targetEntry) {
        return null;
    }

    /**
     * How the source bill reaches the target bill through BOTP links.
     *
     * @return "trackup" (target is upstream), "trackdown" (target is downstream) or "trackNone"
     */
    default String botpTrackRelation(DynamicObject srcBillConfig, DynamicObject tgtBillConfig) {
        return "trackNone";
    }
}
