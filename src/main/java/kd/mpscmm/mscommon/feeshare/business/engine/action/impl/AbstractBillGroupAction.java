/*
 * Grouping actions build a list of match groups through getBillGroup and add it to the execute
 * context; doAction is final so every subclass follows that path.
 */
package kd.mpscmm.mscommon.feeshare.business.engine.action.impl;

import java.util.List;

import kd.mpscmm.mscommon.feeshare.business.engine.action.AbstractFeeShareAction;
import kd.mpscmm.mscommon.feeshare.business.engine.core.src.bo.FeeShareMatchGroup;

public abstract class AbstractBillGroupAction extends AbstractFeeShareAction {

    @Override
    protected final void doAction() {
        List<FeeShareMatchGroup> feeShareMatchGroups = getBillGroup();
        getExecuteContext().addFeeShareGroups(feeShareMatchGroups);
    }

    protected abstract List<FeeShareMatchGroup> getBillGroup();
}
