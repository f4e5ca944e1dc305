/*
 * Holds the state a fee-share or write-off strategy plugin works with: type configuration, the
 * snapshot holder that collects generated record bills, the execute context and the share rule
 * configuration. All of it is injected through setters before a subclass runs. A subclass computes
 * its results and then either passes a finished record mapper to addRecordInfo or calls
 * writeOffRecord, which builds the record bill through a record strategy. Two static helpers turn
 * engine object lists into lists of plain parameter objects, one by unwrapping each element and
 * one by cloning it.
 */
package kd.mpscmm.mscommon.feeshare.business.engine.core.feeshare.impl;

import java.util.ArrayList;
import java.util.List;

import kd.mpscmm.mscommon.feeshare.business.config.vo.FeeShareTypeConfig;
import kd.mpscmm.mscommon.feeshare.business.config.vo.FsSchemeConfig;
import kd.mpscmm.mscommon.feeshare.business.config.vo.sharerule.ShareRuleConfig;
import kd.mpscmm.mscommon.feeshare.business.engine.FeeShareExecuteContext;
import kd.mpscmm.mscommon.feeshare.business.engine.FeeShareTypeContext;
import kd.mpscmm.mscommon.feeshare.business.engine.core.record.FeeShareRecordMapper;
import kd.mpscmm.mscommon.feeshare.business.engine.core.record.FeeShareRecordStrategyFactory;
import kd.mpscmm.mscommon.feeshare.business.engine.core.record.impl.AbstractFeeShareRecordStrategy;
import kd.mpscmm.mscommon.feeshare.business.engine.core.src.bo.FeeShareObject;
import kd.sdk.mpscmm.mscommon.feeshare.extpoint.IFeeShareStrategyPlugin;
import kd.sdk.mpscmm.mscommon.feeshare.params.FeeShareObjectBase;

/**
 * 分摊/核销策略模版
 */
public abstract class AbstractTemplateFeeShareStrategy implements IFeeShareStrategyPlugin{

	private FeeShareTypeConfig typeConfig;

	private FeeShareTypeContext snapShootHolder;

	private FeeShareExecuteContext executeContext;

	private AbstractFeeShareRecordStrategy recordStrategy;

	private ShareRuleConfig shareRuleConfig;

	/**
	 * 添加账期相关数据，创建计算日志，添加来源金额记录，添加核销/分摊匹配结果。本方法被子类的核销/分摊逻辑执行方法中调用
	 * 
	 * @param recordMapper
	 */
	protected void addRecordInfo(FeeShareRecordMapper recordMapper) {
		// Delegates straight to the snapshot holder, so setSnapShootHolder must have been called
		// before any subclass records results.
		getSnapShootHolder().addRecordBill(recordMapper);
	}

	/**
	 * 核销策略会调用该方法。
	 * 核销账期策略基类，根据核销配置中的参数生成对应的核销账期 业务单据，并返回业务单据映射信息，其中业务单据是生成的核销账期，
	 * 映射信息表示的是账期中各行数据（核销记录）的源头单据行和生成它的工作流规则。
	 * 
	 * @param feeShareObjs
	 *            核销或分摊计算得到的核销结果集合
	 * @param wbDetail
	 *            核销或分摊后业务单据详细信息
	 * @return 生成的核销账期和映射信息
	 */
	protected final FeeShareRecordMapper writeOffRecord(List<List<FeeShareObjectBase>> feeShareObjs, String wbDetail,
			FsSchemeConfig schemeContextConfig) {
		FeeShareExecuteContext executeContext = getExecuteContext();
		// The record strategy is created on the first call and reused for later calls on this
		// instance. Because the setters run only on creation, later calls keep the type and scheme
		// config given the first time.
		if (recordStrategy == null) {
			// The factory chooses the concrete record strategy from the current type config and
			// execute context.
			recordStrategy = FeeShareRecordStrategyFactory.getStrategy(getTypeConfig(), executeContext);
			recordStrategy.setTypeConfig(getTypeConfig());
			recordStrategy.setSchemeContextConfig(schemeContextConfig);
		}
		// Delegates generation of the record bill and its source-row mapping to the chosen
		// strategy.
		return (recordStrategy).generate(feeShareObjs, wbDetail);
	}

	public final FeeShareTypeConfig getTypeConfig() {
		return typeConfig;
	}

	public final void setTypeConfig(FeeShareTypeConfig typeConfig) {
		this.typeConfig = typeConfig;
	}

	public final FeeShareTypeContext getSnapShootHolder() {
		return snapShootHolder;
	}

	public final void setSnapShootHolder(FeeShareTypeContext snapShootHolder) {
		this.snapShootHolder = snapShootHolder;
	}

	public final FeeShareExecuteContext getExecuteContext() {
		return executeContext;
	}

	public final void setExecuteContext(FeeShareExecuteContext executeContext) {
		this.executeContext = executeContext;
	}

	/**
	 * Builds a new list in input order holding each wrapper's FeeShareObjectBase; an empty input
	 * gives an empty list.
	 */
	public static List<FeeShareObjectBase>  extractObjs(List<FeeShareObject> feeShareObjs) {
		List<FeeShareObjectBase> bases = new ArrayList<>(16);
		for (FeeShareObject feeShareObject : feeShareObjs) {
			 bases.add(feeShareObject.getFeeShareObjectBase());
		}
		return bases;
	}

	public ShareRuleConfig getShareRuleConfig() {
		return shareRuleConfig;
	}

	public void setShareRuleConfig(ShareRuleConfig shareRuleConfig) {
		this.shareRuleConfig = shareRuleConfig;
	}

	/**
	 * Calls clone on every element so callers can overwrite amounts on the copies; the result
	 * keeps input order and is empty for an empty input.
	 */
	public static List<FeeShareObjectBase>  cloneObjs(List<FeeShareObjectBase> feeShareObjs) {
		List<FeeShareObjectBase> bases = new ArrayList<>(16);
		for (FeeShareObjectBase feeShareObject : feeShareObjs) {
			 bases.add(feeShareObject.clone());
		}
		return bases;
	}

}
