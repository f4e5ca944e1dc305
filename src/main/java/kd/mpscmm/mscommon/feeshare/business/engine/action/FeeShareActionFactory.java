/*
 * Builds the fixed action sequences for the three fee-share entry modes, and
 * FeeShareActionProcessor runs each list in order, so position in a list is run order. All three
 * share the same middle four actions: LoadMatchRuleAction, LoadShareRuleAction,
 * LoadWriteBackRuleAction and BillSelectFieldLoadAction. They differ in the first loader and in
 * the grouping and execution actions at the end. Each call creates new action instances, so lists
 * from separate calls share no action objects.
 */
package kd.mpscmm.mscommon.feeshare.business.engine.action;

import java.util.ArrayList;
import java.util.List;

import kd.mpscmm.mscommon.feeshare.business.engine.action.impl.BillSelectFieldLoadAction;
import kd.mpscmm.mscommon.feeshare.business.engine.action.impl.FlowBillFsExecuteAction;
import kd.mpscmm.mscommon.feeshare.business.engine.action.impl.FlowBillGroupAction;
import kd.mpscmm.mscommon.feeshare.business.engine.action.impl.FlowFeeShareLoadAction;
import kd.mpscmm.mscommon.feeshare.business.engine.action.impl.LoadMatchRuleAction;
import kd.mpscmm.mscommon.feeshare.business.engine.action.impl.LoadShareRuleAction;
import kd.mpscmm.mscommon.feeshare.business.engine.action.impl.LoadWriteBackRuleAction;
import kd.mpscmm.mscommon.feeshare.business.engine.action.impl.ManualAutoBillGroupAction;
import kd.mpscmm.mscommon.feeshare.business.engine.action.impl.ManualBillFsExecuteAction;
import kd.mpscmm.mscommon.feeshare.business.engine.action.impl.ManualBillGroupAction;
import kd.mpscmm.mscommon.feeshare.business.engine.action.impl.ManualConfigLoadAction;

public class FeeShareActionFactory {

    /**
     * 自动分摊
     */
    public static List<AbstractFeeShareAction> getAutoConfigLoadActions() {
        // Identical to the manual list except that the grouping step is ManualAutoBillGroupAction
        // instead of ManualBillGroupAction.
        List<AbstractFeeShareAction> actions = new ArrayList<>(16);
        actions.add(new ManualConfigLoadAction());
        actions.add(new LoadMatchRuleAction());
        actions.add(new LoadShareRuleAction());
        actions.add(new LoadWriteBackRuleAction());
        actions.add(new BillSelectFieldLoadAction());
        actions.add(new ManualAutoBillGroupAction());
        actions.add(new ManualBillFsExecuteAction());
        return actions;
    }

    /**
     * 手工分摊
     */
    public static List<AbstractFeeShareAction> getManualConfigLoadActions() {
        List<AbstractFeeShareAction> actions = new ArrayList<>(16);
        actions.add(new ManualConfigLoadAction());
        actions.add(new LoadMatchRuleAction());
        actions.add(new LoadShareRuleAction());
        actions.add(new LoadWriteBackRuleAction());
        actions.add(new BillSelectFieldLoadAction());
        actions.add(new ManualBillGroupAction());
        actions.add(new ManualBillFsExecuteAction());
        return actions;
    }

    /**
     * 流程触发
     */
    public static List<AbstractFeeShareAction> getFlowConfigLoadActions() {
        // The flow-triggered list swaps in flow-specific loading, grouping and execution actions
        // around the common rule loaders.
        List<AbstractFeeShareAction> actions = new ArrayList<>(16);
        actions.add(new FlowFeeShareLoadAction());
        actions.add(new LoadMatchRuleAction());
        actions.add(new LoadShareRuleAction());
        actions.add(new LoadWriteBackRuleAction());
        actions.add(new BillSelectFieldLoadAction());
        actions.add(new FlowBillGroupAction());
        actions.add(new FlowBillFsExecuteAction());
        return actions;
    }
}
