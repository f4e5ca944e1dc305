/*
 * Base for fee-share engine actions that run against a FeeShareExecuteContext. Its action() wraps
 * the inherited action() with start, failure and end logging plus elapsed time. On any exception
 * it calls the handleException hook, marks an open transaction for rollback and rethrows.
 * Subclasses reach the config manager and request parameter through the context, and can tell
 * manual requests apart by the parameter's class.
 */
package kd.mpscmm.mscommon.feeshare.business.engine.action;

import kd.bos.db.tx.TX;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.mpscmm.mscommon.feeshare.business.config.manager.FeeShareConfigManager;
import kd.mpscmm.mscommon.feeshare.business.engine.FeeShareExecuteContext;
import kd.mpscmm.mscommon.feeshare.business.engine.param.IFeeShareReqParam;
import kd.mpscmm.mscommon.feeshare.business.engine.param.impl.AbstractManualReqParam;
import kd.mpscmm.mscommon.feeshare.business.engine.param.impl.ManualFeeShareReqParam;
import kd.mpscmm.mscommon.writeoff.business.engine.action.AbstractAction;

public abstract class AbstractFeeShareAction extends AbstractAction<FeeShareExecuteContext> {

    public static final Log log = LogFactory.getLog(AbstractFeeShareAction.class);

    @Override
    protected boolean isSkipAction() {
        return false;
    }

    @Override
    public final void action() {
        long startTime = System.currentTimeMillis();
        log.info(String.format("执行分摊操作【%s】开始。", getClass().getName()));

        try {
            super.action();
        } catch (Exception e) {
            this.handleException(e);
            log.info(String.format("执行分摊操作【%s】失败。", getClass().getName()), e);

            // Rollback is only marked when a transaction is active; outside one the exception
            // simply propagates.
            if (TX.inTX()) {
                TX.markRollback();
            }

            throw e;
        }

        long endTime = System.currentTimeMillis();
        log.info(String.format("执行分摊操作【%s】结束，耗时%s毫秒。", getClass().getName(), (endTime - startTime)));
    }

    protected void handleException(Exception e) {
    }

    public FeeShareConfigManager getConfigManager() {
        return getExecuteContext().getConfigManager();
    }

    /**
     * 请求参数是否为手工类参数
     */
    protected boolean isManualFeeShare() {
        IFeeShareReqParam reqParam = getExecuteContext().getReqParam();
        return reqParam instanceof AbstractManualReqParam;
    }

    /**
     * 请求参数是否为手工分摊参数
     */
    protected boolean isManualWf() {
        IFeeShareReqParam reqParam = getExecuteContext().getReqParam();
        return reqParam instanceof ManualFeeShareReqParam;
    }
}
