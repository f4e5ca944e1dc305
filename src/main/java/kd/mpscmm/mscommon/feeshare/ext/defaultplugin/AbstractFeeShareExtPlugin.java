/*
 * Holds the execution context, scheme-type config, scheme config and a parameter map that the
 * engine injects through the final setters before a plugin runs; subclasses read them through the
 * final protected getters. The three config fields stay null until their setters are called.
 */
package kd.mpscmm.mscommon.feeshare.ext.defaultplugin;

import java.util.HashMap;
import java.util.Map;

import kd.mpscmm.mscommon.feeshare.business.config.vo.FeeShareTypeConfig;
import kd.mpscmm.mscommon.feeshare.business.config.vo.FsSchemeConfig;
import kd.mpscmm.mscommon.feeshare.business.engine.FeeShareExecuteContext;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.IWriteOffBasePlugin;

/**
 * 核销扩展插件抽象类，持有一些核销相关配置信息，可以提供给插件使用
 *
 */
public abstract class AbstractFeeShareExtPlugin implements IWriteOffBasePlugin {
	
	/**
	 * 执行上下文相关配置
	 */
	private FeeShareExecuteContext executeContext;
	
	/**
	 * 方案类别配置信息
	 */
	private FeeShareTypeConfig fstConfig;
	
	/**
	 * 方案配置信息
	 */
	private FsSchemeConfig schemeConfig;
	
	/**
	 * 自定义参数
	 */
	private Map<String, Object> custMap = new HashMap<String, Object>();

	protected final FeeShareExecuteContext getExecuteContext() {
		return this.executeContext;
	}

	protected final FeeShareTypeConfig getFstConfig() {
		return this.fstConfig;
	}

	protected final FsSchemeConfig getSchemeConfig() {
		return this.schemeConfig;
	}
	
	/**
	 * 获取插件之间传递的param
	 * @return 返回插件之间传递的参数
	 */
	public Map<String, Object> getMap() {
		return custMap;
	}
	
	/**
	 * 把参数增加到插件之间传递的上下文中，便于插件之间传递数据
	 * @param paramMap 数据
	 */
	public void setMap(Map<String, Object> paramMap) {
		// Merges rather than replaces: same-named keys are overwritten and others kept; if
		// setCustMap installed a shared map, the entries land there and every holder of that map
		// sees them.
		this.custMap.putAll(paramMap);
	}

	public final void setExecuteContext(FeeShareExecuteContext executeContext) {
		this.executeContext = executeContext;
	}

	public final void setCustMap(Map<String, Object> custMap) {
		// Swaps the reference itself, so later getMap and setMap calls work on the caller's map.
		this.custMap = custMap;
	}

	public final void setSchemeConfig(FsSchemeConfig schemeConfig) {
		this.schemeConfig = schemeConfig;
	}

	public final void setFstConfig(FeeShareTypeConfig wftConfig) {
		this.fstConfig = wftConfig;
	}
	
}
