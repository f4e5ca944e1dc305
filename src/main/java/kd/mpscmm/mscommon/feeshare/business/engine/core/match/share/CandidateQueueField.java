/*
 * Builds a same-bill share denominator by summing the main-field value of each assist-queue object
 * that passes both the plain and the high-level denominator conditions. When the config's absolute
 * flag is set, each value is made absolute before it is added.
 */
package kd.mpscmm.mscommon.feeshare.business.engine.core.match.share;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.mpscmm.mscommon.feeshare.business.config.vo.sharerule.DenominatorConfig;
import kd.sdk.mpscmm.mscommon.feeshare.params.FeeShareObjectBase;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IWriteOffMainFieldCalPlugin;

/**
 * 同单分母：分摊队列中满足分母条件的行的分母字段之和
 */
public class CandidateQueueField {

    private final DenominatorConfig denominator;

    public CandidateQueueField(DenominatorConfig denominator) {
        this.denominator = denominator;
    }

    /**
     * denomEntry is not read, so the result depends only on the queue and the config. An empty
     * queue, or one in which no object passes, yields zero.
     */
    public BigDecimal getDenominator(DynamicObject denomEntry, List<FeeShareObjectBase> assistQueue) {
        IWriteOffMainFieldCalPlugin fieldCal = denominator.getWfFieldInfo().getMainFieldCalClass();
        BigDecimal denomAmount = BigDecimal.ZERO;
        for (FeeShareObjectBase obj : assistQueue) {
            // An object that fails either check adds nothing.
            if (!denominator.checkCondtion(obj) || !denominator.checkHighCondtion(obj)) {
                continue;
            }
            BigDecimal value = fieldCal.mainFieldCal(obj.getDyObj());
            // With isAbsolute set, values 5 and -3 add up to 8 instead of 2.
            if (denominator.isAbsolute()) {
                value = value.abs();
            }
            denomAmount = denomAmount.add(value);
        }
        return denomAmount;
    }
}
