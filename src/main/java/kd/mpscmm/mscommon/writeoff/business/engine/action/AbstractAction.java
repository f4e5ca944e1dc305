package kd.mpscmm.mscommon.writeoff.business.engine.action;

/**
 * Template of one engine step: the processor hands it the execute context, then calls action(),
 * which runs doAction() unless the step skips itself.
 *
 * @param <T> execute context type
 */
public abstract class AbstractAction<T> {

    private T executeContext;

    public void setExecuteContext(T executeContext) {
        this.executeContext = executeContext;
    }

    public T getExecuteContext() {
        return executeContext;
    }

    protected void action() {
        if (!isSkipAction()) {
            doAction();
        }
    }

    protected boolean isSkipAction() {
        return false;
    }

    protected abstract void doAction();
}
