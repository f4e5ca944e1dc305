/*
 * Holds the plugins that apply to one fee-share run and fans each call out to them. Concrete
 * proxies subclass it for each extension point and implement the same interface as their plugins,
 * so callers invoke a proxy as if it were a single plugin. Setters store the execution context,
 * type config, scheme config and custom map. addPlugins filters candidates into two lists, and
 * getAllPlugins returns them standard-first, injecting the stored state into each plugin on every
 * call. setTypeConfig must run before addPlugins, because the activity check reads the type
 * config's id.
 */
package kd.mpscmm.mscommon.feeshare.ext.defaultplugin.proxy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.extplugin.PluginProxy;
import kd.mpscmm.mscommon.feeshare.business.config.vo.FeeShareTypeConfig;
import kd.mpscmm.mscommon.feeshare.business.config.vo.FsSchemeConfig;
import kd.mpscmm.mscommon.feeshare.business.engine.FeeShareExecuteContext;
import kd.mpscmm.mscommon.feeshare.ext.defaultplugin.AbstractFeeShareExtPlugin;
import kd.mpscmm.mscommon.writeoff.common.util.CommonUtils;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.IWriteOffBasePlugin;

public abstract class AbstractFSPluginProxy<T extends IWriteOffBasePlugin> implements IWriteOffBasePlugin {

	/**
	 * Standard plugins kept by addPlugins; in getAllPlugins they always come before the extension
	 * plugins.
	 */
	private List<T> standardPlugins = new ArrayList<>(16);
	private List<T> extPlugins = new ArrayList<>(16);
	private FeeShareExecuteContext execContext;
	private FeeShareTypeConfig wftConfig;
	private FsSchemeConfig schemeConfig;
	/**
	 * This map is handed by reference to every initialized plugin, so an entry one plugin puts in
	 * is visible to the others; setCustMap replaces the reference rather than copying the map.
	 */
	private Map<String, Object> custMap = new HashMap<>();

	public void setCustMap(Map<String, Object> custMap) {
		this.custMap = custMap;
	}

	public void setExecContext(FeeShareExecuteContext execContext) {
		this.execContext = execContext;
	}

	public void setTypeConfig(FeeShareTypeConfig typeConfig) {
		this.wftConfig = typeConfig;
	}

	public void setSchemeConfig(FsSchemeConfig schemeConfig) {
		this.schemeConfig = schemeConfig;
	}

	@Override
	public Set<Long> getWriteOffTypeIds() {
		return null;
	}

	protected final List<T> getStandardPlugins() {
		return standardPlugins;
	}

	public List<T> getExtPlugins() {
		return extPlugins;
	}

	/**
	 * 所有的插件标准+扩展
	 */
	public final List<T> getAllPlugins() {
		// A new list is built on every call and injection runs each time, so setters called after
		// addPlugins still reach the plugins.
		List<T> plugins = new ArrayList<>(16);
		plugins.addAll(getStandardPlugins());
		plugins.addAll(getExtPlugins());
		for (T t : plugins) {
			initPlugin(t);
		}
		return plugins;
	}

	/**
	 * 添加生效的标准插件和扩展插件
	 * 
	 * @param standardPlugins 标准插件
	 * @param pluginProxy     扩展插件代理
	 */
	public final void addPlugins(List<T> standardPlugins, PluginProxy<T> pluginProxy) {
		// Both lists are appended to and never reset, so a second addPlugins call keeps the
		// earlier plugins and can add duplicates.
		for (T standardPlugin : standardPlugins) {
			if (this.isPluginAct(standardPlugin)) {
				this.standardPlugins.add(standardPlugin);
			}
		}
		List<T> plugins = pluginProxy.getPlugins();
		for (T extPlugin : plugins) {
			if (isPluginAct(extPlugin)) {
				extPlugins.add(extPlugin);
			}
		}
	}

	protected final FeeShareTypeConfig getWriteOffTypeConfig() {
		return wftConfig;
	}

	public FsSchemeConfig getSchemeonfig() {
		return schemeConfig;
	}

	protected boolean isPluginAct(T p) {
		// A null plugin is rejected; otherwise the plugin's declared type ids and the current type
		// config's id are passed to CommonUtils.isContain.
		if (p == null) {
			return false;
		}
		return CommonUtils.isContain(p.getWriteOffTypeIds(), getWriteOffTypeConfig().getId());
	}

	protected void initPlugin(IWriteOffBasePlugin plugin) {
		// Only AbstractFeeShareExtPlugin subclasses receive the shared state; other
		// implementations are returned untouched.
		if (plugin instanceof AbstractFeeShareExtPlugin) {
			AbstractFeeShareExtPlugin extPlugin = (AbstractFeeShareExtPlugin) plugin;
			extPlugin.setCustMap(custMap);
			extPlugin.setExecuteContext(execContext);
			extPlugin.setFstConfig(wftConfig);
			extPlugin.setSchemeConfig(schemeConfig);
		}
	}
}
