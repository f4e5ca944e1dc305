package kd.mpscmm.mscommon.writeoff.business.engine.action;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs a list of actions in order against one execute context. The first exception ends the loop.
 */
public class ActionProcessor<T> {

    private final List<AbstractAction<T>> actions = new ArrayList<>(16);

    public ActionProcessor(List<? extends AbstractAction<T>> actions) {
        this.actions.addAll(actions);
    }

    public void doProcess(T executeContext) {
        for (AbstractAction<T> action : actions) {
            action.setExecuteContext(executeContext);
            action.action();
        }
    }
}
