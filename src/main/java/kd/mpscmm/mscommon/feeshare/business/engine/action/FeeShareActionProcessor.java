/*
 * Runs a copied list of fee-share actions in order against one shared execute context.
 */
package kd.mpscmm.mscommon.feeshare.business.engine.action;

import java.util.ArrayList;
import java.util.List;

import kd.mpscmm.mscommon.feeshare.business.engine.FeeShareExecuteContext;

public class FeeShareActionProcessor {
    private List<AbstractFeeShareAction> actions = new ArrayList<>(16);

    public static FeeShareActionProcessor build(List<AbstractFeeShareAction> actions) {
        return new FeeShareActionProcessor(actions);
    }

    private FeeShareActionProcessor(List<AbstractFeeShareAction> actions) {
        // Copies the given elements, so later changes to the caller's list do not alter this
        // processor's sequence.
        this.actions.addAll(actions);
    }

    public void doProcess(FeeShareExecuteContext executeContext) {

        if (actions.isEmpty()) {
            return;
        }

        for (AbstractFeeShareAction abstractSettleAction : actions) {
            // Every action gets the same context before running; an exception thrown by action()
            // ends the loop and skips the remaining actions.
            abstractSettleAction.setExecuteContext(executeContext);
            abstractSettleAction.action();
        }
    }
}
