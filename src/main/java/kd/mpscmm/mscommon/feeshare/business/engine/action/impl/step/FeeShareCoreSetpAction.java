/*
 * Runs the core fee-share step by passing the context's match groups to the injected group
 * executor. In flow mode the groups are first sorted by flow node seq and then by scheme
 * declaration order. They are then bucketed by scheme id plus flow config id, and each bucket is
 * executed in turn; otherwise all groups go through as one batch. Before a batch executes, each
 * group is filtered and groups left with no fee-share objects are removed. Afterwards
 * "canwriteoff" is set on the shared context, and "ismatch" is set when the executor reports a
 * match.
 */
package kd.mpscmm.mscommon.feeshare.business.engine.action.impl.step;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import kd.mpscmm.mscommon.feeshare.business.config.vo.FlowFeeShareBillOperateConfig;
import kd.mpscmm.mscommon.feeshare.business.config.vo.FlowFeeShareSchemeContextConfig;
import kd.mpscmm.mscommon.feeshare.business.config.vo.FsSchemeConfig;
import kd.mpscmm.mscommon.feeshare.business.engine.FeeShareTypeContext;
import kd.mpscmm.mscommon.feeshare.business.engine.action.AbstractFeeShareStepAction;
import kd.mpscmm.mscommon.feeshare.business.engine.core.src.bo.FeeShareMatchGroup;
import kd.mpscmm.mscommon.feeshare.business.engine.executor.AbstractFeeShareGroupExecutor;
import kd.mpscmm.mscommon.writeoff.common.util.MapUtils;

/**
 * 核心 核销逻辑处理
 */
public class FeeShareCoreSetpAction extends AbstractFeeShareStepAction {
	/**
	 * One executor serves every batch; doFeeShare calls init with the context before each
	 * doExecute, so it is re-initialised per bucket.
	 */
	private AbstractFeeShareGroupExecutor wfGroupExecutor;
	
	public FeeShareCoreSetpAction(AbstractFeeShareGroupExecutor wfGroupExecutor) {
		this.wfGroupExecutor = wfGroupExecutor;
	}

	@Override
	protected void doAction() {
		FeeShareTypeContext executeContext = this.getExecuteContext();
		List<FeeShareMatchGroup> allWriteOffGourps = executeContext.getMatchGroup();
		//流程费用分摊
		if (this.getWFExecuteContext().isFlowFeeShare()) {
			// 需要按照流程的顺序进行依次下发
			LinkedHashMap<String, List<FeeShareMatchGroup>> sortByFlows = this.sortByFlows(allWriteOffGourps);
			// The LinkedHashMap keeps the insertion order of the sorted list, so buckets run in
			// flow order.
			for (List<FeeShareMatchGroup> writeOffMatchGroup : sortByFlows.values()) {
				this.doFeeShare(writeOffMatchGroup);
			}
		} else {
			//非流程直接执行
			this.doFeeShare(allWriteOffGourps);
		}
		
	}

	private LinkedHashMap<String, List<FeeShareMatchGroup>> sortByFlows(List<FeeShareMatchGroup> allWriteOffGourps) {
		// Groups without a flow config sort first, then by ascending node seq. On equal seq with
		// different schemes, the scheme listed first in o1's scheme context configs goes first.
		// Example: seq 1 vs seq 2 gives -1, so the seq-1 group runs earlier.
		allWriteOffGourps.sort((o1, o2) -> {
			FlowFeeShareBillOperateConfig wfFlowConfig1 = o1.getWfFlowConfig();
			FlowFeeShareBillOperateConfig wfFlowConfig2 = o2.getWfFlowConfig();
			if (wfFlowConfig1 == null) return wfFlowConfig2 == null ? 0 : -1;
			if (wfFlowConfig2 == null) return 1;
			Integer seq1 = wfFlowConfig1.getObj().getInt("seq");
			Integer seq2 = wfFlowConfig2.getObj().getInt("seq");
			if (Integer.compare(seq1,seq2) != 0) return seq1 - seq2;
			FsSchemeConfig schemeConfig1 = o1.getSchemeConfig();
			FsSchemeConfig schemeConfig2 = o2.getSchemeConfig();
			if (schemeConfig1.getId().equals(schemeConfig2.getId())) return 0;
			//同一节点，按照流程管理方案声明顺序执行
			for (FlowFeeShareSchemeContextConfig configs : wfFlowConfig1.getSchemeContextConfigs()) {
				if (schemeConfig1.getId().equals(configs.getSchemeId())) return -1;
				else if (schemeConfig2.getId().equals(configs.getSchemeId())) return 1;
			}
			return 0;
		});
		LinkedHashMap<String, List<FeeShareMatchGroup>> sortedMap = new LinkedHashMap<>();
		for (FeeShareMatchGroup writeOffMatchGroup : allWriteOffGourps) {
			// The key is "schemeId-flowObjId", for example "100-7". A missing part is left blank,
			// for example "100-", and groups sharing a key land in one bucket.
			StringBuilder key = new StringBuilder();
			FsSchemeConfig schemeConfig = writeOffMatchGroup.getSchemeConfig();
			if (schemeConfig != null) key.append(schemeConfig.getId());
			key.append("-");
			FlowFeeShareBillOperateConfig wfFlowConfig = writeOffMatchGroup.getWfFlowConfig();
			if (wfFlowConfig != null) key.append(wfFlowConfig.getObjId());
			MapUtils.mapGetListValue(sortedMap, key.toString()).add(writeOffMatchGroup);
		}
		return sortedMap;
	}

	/**
	 * 方案执行
	 */
	private void doFeeShare(List<FeeShareMatchGroup> matchGroups) {
		//不符合自关联过滤条件的从这里过滤掉
		this.log.info("核销平台执行核销方案" + matchGroups.get(0).getSchemeConfig().getName());
		// The iterator allows removal while traversing; removal edits the list passed in, which is
		// either a bucket or the context's own group list.
		Iterator<FeeShareMatchGroup> iterator = matchGroups.iterator();
		while (iterator.hasNext()) {
			FeeShareMatchGroup matchGroup = iterator.next();
			matchGroup.filter();
			if (matchGroup.getFeeShareObjects().isEmpty()) {
				iterator.remove();
			}
		}
		if (matchGroups.isEmpty()) {
			return;
		}
		// The flag is put on the shared context before the executor is initialised with that
		// context.
		this.getExecuteContext().addMatchParams("canwriteoff", true);
		wfGroupExecutor.init(this.getExecuteContext());
		wfGroupExecutor.doExecute(matchGroups);
		// "ismatch" is only ever set to true, so once any bucket matches it stays set for later
		// buckets.
		if (this.wfGroupExecutor.getMatchObj()) {
			this.getExecuteContext().addMatchParams("ismatch", true);
		}
	}
	
	
	
}
