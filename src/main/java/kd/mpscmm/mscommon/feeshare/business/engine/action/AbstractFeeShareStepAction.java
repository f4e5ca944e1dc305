/*
 * Base for per-type steps run on a FeeShareTypeContext: the final action() logs start and end,
 * with the type config name and elapsed time, around the inherited action(), and
 * getWFExecuteContext hands back the enclosing execute context.
 */
package kd.mpscmm.mscommon.feeshare.business.engine.action;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.mpscmm.mscommon.feeshare.business.engine.FeeShareExecuteContext;
import kd.mpscmm.mscommon.feeshare.business.engine.FeeShareTypeContext;
import kd.mpscmm.mscommon.writeoff.business.engine.action.AbstractAction;

public abstract class AbstractFeeShareStepAction extends AbstractAction<FeeShareTypeContext> {

    public static final Log log = LogFactory.getLog(AbstractFeeShareStepAction.class);

    @Override
    protected final void action() {
        String feeShareName = getExecuteContext().getTypeConfig().getName();
        long startTime = System.currentTimeMillis();
        log.info(String.format("核销类别【%s】执行核销步骤操作【%s】开始。", feeShareName, getClass().getName()));
        // There is no catch here, so a failing step skips the end log and its exception reaches
        // the caller.
        super.action();

        long endTime = System.currentTimeMillis();
        log.info(String.format("核销类别【%s】执行核销步骤操作【%s】结束, 耗时%s毫秒。", feeShareName, getClass().getName(), (endTime - startTime)));
    }

    public FeeShareExecuteContext getWFExecuteContext() {
        return getExecuteContext().getExecuteContext();
    }
}
