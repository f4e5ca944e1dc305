/*
 * Combines match plugins for fee-share matching, each method with its own merge rule.
 * botpTrackRelation uses only the last plugin, matchCondition concatenates the results,
 * matchCompare passes only when all plugins agree, and getMatchFilters wraps each plugin's query
 * filter. A plugin is active only if it covers both the current type config and the match rule
 * config, so setMatchRuleConfig must be called before addPlugins.
 */
package kd.mpscmm.mscommon.feeshare.ext.defaultplugin.proxy;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.mpscmm.mscommon.feeshare.business.config.vo.FsMatchRuleConfig;
import kd.mpscmm.mscommon.feeshare.business.engine.core.src.bo.FeeShareObject;
import kd.mpscmm.mscommon.writeoff.business.engine.core.match.entity.filter.FilterFactory;
import kd.mpscmm.mscommon.writeoff.business.engine.core.match.entity.filter.IWFFilter;
import kd.mpscmm.mscommon.writeoff.business.engine.core.match.entity.filter.impl.QWFFilter;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.bo.WriteOffMatchConditionInfo;
import kd.mpscmm.mscommon.writeoff.common.util.CommonUtils;
import kd.mpscmm.mscommon.writeoff.lang.NounLang;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IMatchPlugin;
import kd.sdk.mpscmm.mscommon.writeoff.params.MatchPluginResult;
import kd.sdk.mpscmm.mscommon.writeoff.params.WriteOffObjectArgs;

public class MatchPluginProxy extends AbstractFSPluginProxy<IMatchPlugin> implements IMatchPlugin {
	public static final Log log = LogFactory.getLog(MatchPluginProxy.class);

	/**
	 * Read in isPluginAct while addPlugins filters the candidates.
	 */
	private FsMatchRuleConfig matchRuleConfig = null;

	public void setMatchRuleConfig(FsMatchRuleConfig matchRuleConfig) {
		this.matchRuleConfig = matchRuleConfig;
	}

	@Override
	protected boolean isPluginAct(IMatchPlugin p) {
		if (super.isPluginAct(p)) {
			// The rule config's object id is cast to Long and checked against the plugin's
			// declared rule ids through CommonUtils.isContain.
			return CommonUtils.isContain(p.getMachRuleIds(), (Long) matchRuleConfig.getObjId());
		} else {
			return Boolean.FALSE;
		}
	}

	/**
	 * 只取最后一个插件的结果
	 * 
	 * @param srcConfigObj 源配置
	 * @param tgtConfigObj 目标配置
	 * @return 核销单匹配子元数据的关系
	 */
	@Override
	public String botpTrackRelation(DynamicObject srcConfigObj, DynamicObject tgtConfigObj) {
		List<IMatchPlugin> allPlugins = getAllPlugins();
		if (allPlugins.isEmpty()) {
			return "trackNone";
		}
		// With plugins [A, B], only B decides and A is never consulted.
		IMatchPlugin lastPlugin = allPlugins.get(allPlugins.size() - 1);
		return lastPlugin.botpTrackRelation(srcConfigObj, tgtConfigObj);
	}

	public List<MatchPluginResult> matchCondition(FeeShareObject writeOffObject) {
		// Wraps the fee-share object's base in WriteOffObjectArgs so that fee-share callers can
		// use the generic plugin overload.
		return matchCondition(new WriteOffObjectArgs(writeOffObject.getFeeShareObjectBase()));
	}

	/**
	 * 组合所有插件的方案
	 * 
	 * @param writeOffObject 核销对象
	 * @return 核销对象匹配记录的对应关系
	 */
	@Override
	public List<MatchPluginResult> matchCondition(WriteOffObjectArgs writeOffObject) {
		List<IMatchPlugin> allPlugins = getAllPlugins();
		if (allPlugins.isEmpty()) {
			return Collections.emptyList();
		}
		List<MatchPluginResult> list = new ArrayList<>(4);
		for (IMatchPlugin plugin : allPlugins) {
			List<MatchPluginResult> matchCondition = plugin.matchCondition(writeOffObject);
			// A null result from a plugin is skipped, so the merged list holds the results of all
			// other plugins in plugin order.
			if (matchCondition != null) {
				list.addAll(matchCondition);
			}
		}
		return list;
	}

	/**
	 * 全部满足时才通过
	 * 
	 * @param response 核销对象匹配记录的对应关系
	 * @param srcValue 源值
	 */
	@Override
	public Boolean matchCompare(MatchPluginResult response, Object srcValue) {
		Boolean result = Boolean.TRUE;
		List<IMatchPlugin> allPlugins = getAllPlugins();
		for (IMatchPlugin plugin : allPlugins) {
			// The && short-circuits: with plugins returning true, false, true, the third is never
			// called and the result is false; with no plugins the result is true.
			result = result && plugin.matchCompare(response, srcValue);
		}
		return result;
	}

	public List<IWFFilter> getMatchFilters(Object value, String curEntity, String findEntity) {
		List<IMatchPlugin> plugins = getAllPlugins();
		if (plugins.isEmpty()) {
			return Collections.emptyList();
		}
		List<IWFFilter> filters = new ArrayList<>();
		for (IMatchPlugin p : plugins) {
			QFilter qf = p.getMatchFilter(value, curEntity, findEntity);
			if (qf != null) {
				QWFFilter createQFilter = FilterFactory.createQFilter(qf);
				// Each wrapped filter carries info built from the plugin's class through
				// NounLang.extFilter and from the QFilter's string form.
				createQFilter.setInfo(
						new WriteOffMatchConditionInfo(NounLang.extFilter(p.getClass()), null, String.valueOf(qf)));
				filters.add(createQFilter);
			}
		}
		return filters;
	}
}
