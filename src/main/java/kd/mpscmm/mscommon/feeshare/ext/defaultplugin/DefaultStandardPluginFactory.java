/*
 * Supplies the default plugin list and the plugin proxy for each fee-share extension point. Every
 * list method builds new plugin instances on each call, so two callers never share plugin objects.
 * Several points supply an empty default list. Each proxy method binds an extension interface to a
 * fixed extension-point code string, some with a default plugin and some without.
 * getPrepareKeyPlugins chains six of the lists into one for the preparation phase. The
 * end-write-back and main-field lists are not part of that chain and are fetched on their own.
 */
package kd.mpscmm.mscommon.feeshare.ext.defaultplugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.extplugin.PluginProxy;
import kd.mpscmm.mscommon.feeshare.ext.scmc.cal.plugin.ActualShareMatchPlugin;
import kd.mpscmm.mscommon.feeshare.ext.scmc.cal.plugin.EstShareMatchPlugin;
import kd.mpscmm.mscommon.feeshare.ext.scmc.cal.plugin.FeeShareBackBillByPlugin;
import kd.mpscmm.mscommon.feeshare.ext.scmc.feeshare.BillDynamicMainFieldCal;
import kd.mpscmm.mscommon.feeshare.ext.scmc.feeshare.FeeShareExpenseItemFilter;
import kd.mpscmm.mscommon.writeoff.common.util.CommonUtils;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.IWriteOffBasePlugin;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IFilterPlugin;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IKdtxWfPlugin;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IMatchPlugin;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IWfEndWriteBackPlugin;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IWriteOffCheckPlugin;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IWriteOffMainFieldCalPlugin;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IWriteOffPlugin;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IWriteOffStrategyPlugin;

/**
 *  费用分摊默认扩展插件类工厂，该类提供一个系统默认的插件列表。当完全没有自定义插件时，可以为各个节点提供标准的插件回调。
 *
 */
public class DefaultStandardPluginFactory {

	/**
	 * Holds no state; every other member is static.
	 */
	public DefaultStandardPluginFactory() {
	}
	
	/**
	 * 获取Match, Filter等扩展插件列表
	 * @param wfmode 写回方式
	 * @return 扩展插件列表
	 */
	public static List<IWriteOffBasePlugin> getPrepareKeyPlugins(String wfmode) {
		// The order of the addAll calls below fixes the order of the combined list. Match plugins
		// come first, then filter, strategy, check and write-off plugins, with KDTX plugins last.
		List<IWriteOffBasePlugin> preparePlugins = new ArrayList<>(16);
		
		preparePlugins.addAll(getMatchPlugin());
		preparePlugins.addAll(getFilterPlugin());
        preparePlugins.addAll(getWriteOffStartegyPlugin());
		preparePlugins.addAll(getWriteOffCheckPlugin());
		// The write-back mode is handed on to getWriteOffPlugin. It is the only list in the chain
		// that takes an argument.
		preparePlugins.addAll(getWriteOffPlugin(wfmode));
		preparePlugins.addAll(getKDTXWfPlugin());
		
		return preparePlugins;
	}

	/**
	 * 获取与match相关的默认标准插件列表
	 * @return 扩展插件列表
	 */
	public static List<IMatchPlugin> getMatchPlugin() {
	    // Actual-share matching is listed before estimated-share matching.
	    return CommonUtils.getPlugins(new ActualShareMatchPlugin(), new EstShareMatchPlugin());
	}
	
	/**
	 * 获取与match相关的插件代理
	 * @return 插件代理类
	 */
	public static PluginProxy<IMatchPlugin> getMatchPluginProxy(IMatchPlugin defaultPlugin) {
	    // defaultPlugin may be null, which is how PluginFactory calls it.
	    return PluginProxy.create(defaultPlugin, IMatchPlugin.class, "SCMC_WRITEOFF_MATCH");
	}
	
	/**
	 * 获取与过滤相关的默认插件列表
	 * @return 扩展插件列表
	 */
	public static List<IFilterPlugin> getFilterPlugin() {
	    return CommonUtils.getPlugins(new FeeShareExpenseItemFilter());
	}
	
	/**
	 * 获取与过滤相关的插件代理
	 * @return 插件代理
	 */
	public static PluginProxy<IFilterPlugin> getFilterPluginProxy(IFilterPlugin defaultPlugin) {
	    return PluginProxy.create(defaultPlugin, IFilterPlugin.class, "SCMC_WRITEOFF_FILTER");
	}
	
    /**
     * 获取写回策略相关默认插件列表
     * 
     * @return 扩展插件列表
     */
    public static List<IWriteOffStrategyPlugin> getWriteOffStartegyPlugin() {
        // No arguments are given, so this point supplies no standard strategy plugin.
        return CommonUtils.getPlugins();
    }

    /**
     * 获取写回策略相关默认插件代理
     * 
     * @return 插件代理
     */
    public static PluginProxy<IWriteOffStrategyPlugin> getWriteOffStartegyPluginProxy() {
        // This overload takes no default plugin, unlike the match, filter, check and write-off
        // proxies.
        return PluginProxy.create(IWriteOffStrategyPlugin.class, "SCMC_WRITEOFF_STRATEGY_PLUGIN");
    }

	
	/**
	 * 获取与写回检查相关的默认标准插件列表
	 * @return 插件列表
	 */
	public static List<IWriteOffCheckPlugin> getWriteOffCheckPlugin() {
	    // Empty default list, the same as for strategy and write-off.
	    return CommonUtils.getPlugins();
	}
	
	/**
	 * 获取与写回检查相关的默认标准插件代理
	 * @return 插件代理
	 */
	public static PluginProxy<IWriteOffCheckPlugin> getWriteOffCheckPluginProxy(IWriteOffCheckPlugin defaultPlugin) {
	    return PluginProxy.create(defaultPlugin, IWriteOffCheckPlugin.class, "SCMC_WRITEOFF_CHECK");
	}
	
	/**
	 * 返回标准的IWriteOffPlugin实现
	 * @param wfMode 写回方式
	 * @return 扩展插件列表
	 */
	public static List<IWriteOffPlugin> getWriteOffPlugin(String wfMode) {
	    return CommonUtils.getPlugins();
	}
	
	/**
	 * 获取与写回相关的默认插件代理
	 * @return 插件代理
	 */
	public static PluginProxy<IWriteOffPlugin> getWriteOffPluginProxy(final IWriteOffPlugin defaultPlugin) {
	    return PluginProxy.create(defaultPlugin, IWriteOffPlugin.class, "SCMC_WRITEOFF_COMMON_PLUGIN");
	}
	
	/**
	 * 获取KDTX相关的默认扩展插件列表
	 * @return 默认扩展插件
	 */
	public static List<IKdtxWfPlugin> getKDTXWfPlugin() {
	    // The one KDTX default is the fee-share back-bill plugin.
	    return CommonUtils.getPlugins(new FeeShareBackBillByPlugin());
	}
	
	/**
	 * 获取KDTX相关默认插件代理
	 * @return 插件代理
	 */
	public static PluginProxy<IKdtxWfPlugin> getKDTXWfPluginProxy() {
	    return PluginProxy.create(IKdtxWfPlugin.class, "SCMC_WRITEOFF_KDTX");
	}
	
	/**
	 * 获取写回成功后相关处理的默认扩展插件
	 * @return 插件列表
	 */
	public static List<IWfEndWriteBackPlugin> getWfEndWriteBackPlugin() {
	    return CommonUtils.getPlugins();
	}
	
	/**
	 * 获取写回成功后相关处理的默认扩展插件
	 * @return 默认插件代理
	 */
	public static PluginProxy<IWfEndWriteBackPlugin> getWfEndWriteBackPluginProxy() {
	    // Like the KDTX and main-field proxies, this one is created without a default plugin.
	    return PluginProxy.create(IWfEndWriteBackPlugin.class, "SCMC_WRITEOFF_END_BACK");
	}
	
	/**
	 * 获取主字段计算相关的默认扩展插件列表
	 * @return 默认插件
	 */
	public static List<IWriteOffMainFieldCalPlugin> getWfMainFiledPlugin() {
	    // Main-field calculation defaults to the bill dynamic main-field plugin. It is not
	    // included in getPrepareKeyPlugins.
	    return CommonUtils.getPlugins(new BillDynamicMainFieldCal());
	}
	
	/**
	 * 获取主字段计算相关默认插件代理
	 * @return 插件代理
	 */
	public static PluginProxy<IWriteOffMainFieldCalPlugin> getWfMainFieldPluginProxy() {
	    return PluginProxy.create(IWriteOffMainFieldCalPlugin.class, "SCMC_WRITEOFF_MAIN_FIELD");
	}
	

}
