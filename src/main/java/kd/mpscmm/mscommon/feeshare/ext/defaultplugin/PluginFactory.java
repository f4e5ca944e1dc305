/*
 * Builds and caches, per factory instance, the plugin proxies for four extension points: general
 * write-off, match, filter and check. Each create method looks up a string key built from config
 * ids. On a miss, it loads that point's default list and PluginProxy once, builds a new proxy and
 * wires in the shared parameter map, the execution context and the configs. It then adds the
 * plugins, caches the proxy and logs it. Repeated calls with the same key return the same proxy
 * object. All proxies from one factory share one parameter map, so plugins of different points can
 * pass data to one another during a run.
 */
package kd.mpscmm.mscommon.feeshare.ext.defaultplugin;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.extplugin.PluginProxy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.mpscmm.mscommon.feeshare.business.config.vo.FeeShareTypeConfig;
import kd.mpscmm.mscommon.feeshare.business.config.vo.FsMatchRuleConfig;
import kd.mpscmm.mscommon.feeshare.business.engine.FeeShareExecuteContext;
import kd.mpscmm.mscommon.feeshare.ext.defaultplugin.proxy.CheckPluginProxy;
import kd.mpscmm.mscommon.feeshare.ext.defaultplugin.proxy.FeeSharePluginProxy;
import kd.mpscmm.mscommon.feeshare.ext.defaultplugin.proxy.FilterPluginProxy;
import kd.mpscmm.mscommon.feeshare.ext.defaultplugin.proxy.MatchPluginProxy;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IFilterPlugin;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IMatchPlugin;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IWriteOffCheckPlugin;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IWriteOffPlugin;

/**
 * 扩展插件工厂类，统一工厂类负责按需生成对应的插件代理类
 * 
 */
public class PluginFactory {

    private static final Log logger = LogFactory.getLog(PluginFactory.class);

    /**
     * 执行器上下文配置
     */
    private FeeShareExecuteContext exeucteContext;

    /**
     * 通用扩展插件列表
     */
    private List<IWriteOffPlugin> wofPlugins = null;
    /**
     * 通用插件的默认对象
     */
    private PluginProxy<IWriteOffPlugin> wofPluginProxy = null;
    /**
     * 记录通用扩展插件实例化缓存记录
     */
    private Map<String, FeeSharePluginProxy> wofProxyInstance = new HashMap<>(16);

    /**
     * 匹配扩展插件列表
     */
    private List<IMatchPlugin> mtPlugins = null;
    /**
     * 匹配通用插件的默认对象
     */
    private PluginProxy<IMatchPlugin> mtPluginProxy = null;
    /**
     * 记录匹配扩展插件实例化缓存记录
     */
    private Map<String, MatchPluginProxy> mtProxyInstance = new HashMap<>(16);

    /**
     * 过滤扩展插件列表
     */
    private List<IFilterPlugin> fPlugins = null;
    /**
     * 过滤通用插件的默认对象
     */
    private PluginProxy<IFilterPlugin> fPluginProxy = null;
    /**
     * 记录过滤扩展插件实例化缓存记录
     */
    private Map<String, FilterPluginProxy> fProxyInstance = new HashMap<>(16);

    /**
     * 检查扩展插件列表
     */
    private List<IWriteOffCheckPlugin> ckPlugins = null;
    /**
     * 检查通用插件的默认对象
     */
    private PluginProxy<kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IWriteOffCheckPlugin> ckPluginProxy = null;
    /**
     * 记录检查扩展插件实例化缓存记录
     */
    private Map<String, CheckPluginProxy> ckProxyInstance = new HashMap<>(16);

    /**
     * 用于插件之间传递中间参数
     */
    private Map<String, Object> map = new HashMap<>(16);

    /**
     * The context may be null. The one-argument createWriteOffPluginProxy then passes a null
     * write-back mode, and every proxy receives a null context.
     */
    public PluginFactory(FeeShareExecuteContext exeucteContext) {
        this.exeucteContext = exeucteContext;
    }

    /**
     * 创建通用扩展类代理类
     * 
     * @param typeConfig
     *            方案类别配置
     * @return 返回一个通用插件的插件代理类
     */
    public FeeSharePluginProxy createWriteOffPluginProxy(final FeeShareTypeConfig typeConfig) {
    	String wfMode=null;
    	// Without a context the mode stays null instead of failing.
    	if(exeucteContext!=null) {
    		wfMode=exeucteContext.getWfMode();
    	}
        return this.createWriteOffPluginProxy(typeConfig, wfMode);
    }

    /**
     * 创建通用扩展类代理类
     * 
     * @param typeConfig
     *            方案类别配置
     * @param wfMode
     *            写回方式
     * @return 返回一个通用插件的插件代理类
     */
    public FeeSharePluginProxy createWriteOffPluginProxy(final FeeShareTypeConfig typeConfig, String wfMode) {
        // A null typeConfig throws NullPointerException here. The key is the type id alone, so if
        // type id 101 is first called with mode A and later with mode B, both calls return the
        // proxy built for mode A.
        String key = String.valueOf(typeConfig.getObjId());
        FeeSharePluginProxy proxy = this.wofProxyInstance.get(key);
        
        if(proxy == null) {
            // The default list and PluginProxy load on the first miss only and are reused by every
            // later write-off proxy. A different wfMode on a later call does not reload them.
            if(this.wofPlugins == null || this.wofPluginProxy == null) {
                // 获取标准通用扩展实现
            	this.wofPlugins = DefaultStandardPluginFactory.getWriteOffPlugin(wfMode);
                
                // 构建一个插件proxy对象
                this.wofPluginProxy = DefaultStandardPluginFactory.getWriteOffPluginProxy(null);
            }
            // 构建一个userPlugin代理类
            
            proxy = new FeeSharePluginProxy();
            // The factory's own map is passed, not a copy, so entries put by one proxy's plugins
            // are visible to all the others.
            proxy.setCustMap(this.map);
            proxy.setExecContext(this.exeucteContext);
            proxy.setTypeConfig(typeConfig);
            // Plugins are added after the context and config are set on the proxy.
            proxy.addPlugins(this.wofPlugins, this.wofPluginProxy);
            
            // 记录模型相关插件
            this.wofProxyInstance.put(key, proxy);
            // Logs the type's "name" together with the plugins the proxy resolved.
            logger.info(String.format("核销扩展插件IWriteOffPlugin加载：核销类别【%s】，适用插件%s", typeConfig.getObj().get("name"), proxy.getAllPlugins()));
        }
        return proxy;
    }

    /**
     * 创建匹配扩展类代理类
     * 
     * @param typeConfig
     *            方案类别配置
     * @param matchRuleConfig
     *            匹配规则配置
     * @return 返回一个匹配插件的插件代理类
     */
    public MatchPluginProxy createMatchPluginProxy(final FeeShareTypeConfig typeConfig,
        final FsMatchRuleConfig matchRuleConfig) {
        // The key joins both ids with "@@": type 101 and rule 7 give "101@@7". Each type and rule
        // pair gets its own proxy, while the default plugins below are shared by all of them.
        String key = typeConfig.getObjId() + "@@" + matchRuleConfig.getObjId();
        MatchPluginProxy proxy = this.mtProxyInstance.get(key);
        if(proxy == null) {
            // Same one-time load as for write-off plugins, kept in the match fields.
            if(this.mtPlugins == null || this.mtPluginProxy == null) {
                // 获取标准通用扩展实现
                this.mtPlugins = DefaultStandardPluginFactory.getMatchPlugin();
                // 构建一个插件proxy对象
                this.mtPluginProxy = DefaultStandardPluginFactory.getMatchPluginProxy(null);
            }
            // 构建一个userPlugin代理类
            proxy = new MatchPluginProxy();
            proxy.setCustMap(this.map);
            proxy.setExecContext(this.exeucteContext);
            proxy.setTypeConfig(typeConfig);
            // Match proxies are the only ones that also carry the rule config.
            proxy.setMatchRuleConfig(matchRuleConfig);

            proxy.addPlugins(this.mtPlugins, this.mtPluginProxy);

            // 记录模型相关插件
            this.mtProxyInstance.put(key, proxy);
            logger.info(String.format("核销扩展插件IMatchPlugin加载：核销类别【%s】，匹配规则【%s】，适用插件%s",
                typeConfig.getObj().get("name"), matchRuleConfig.getObj().get("name"), proxy.getAllPlugins()));
        }
        return proxy;

    }

    /**
     * 创建过滤扩展类代理类
     * 
     * @param typeConfig
     *            方案类别配置
     * @return 返回一个过滤插件的插件代理类
     */
    public FilterPluginProxy createFilterPluginProxy(final FeeShareTypeConfig typeConfig) {
        // Keyed by type id alone, as for write-off proxies. Each point has its own cache map, so
        // the same id does not collide across points.
        String key = String.valueOf(typeConfig.getObjId());
        FilterPluginProxy proxy = this.fProxyInstance.get(key);

        if(proxy == null) {
            // The filter defaults are loaded once and shared by all filter proxies of this
            // factory.
            if(this.fPlugins == null || this.fPluginProxy == null) {
                // 获取标准通用扩展实现
                this.fPlugins = DefaultStandardPluginFactory.getFilterPlugin();

                // 构建一个插件proxy对象
                this.fPluginProxy = DefaultStandardPluginFactory.getFilterPluginProxy(null);
            }
            // 构建一个userPlugin代理类
            
            proxy = new FilterPluginProxy();
            proxy.setCustMap(this.map);
            proxy.setExecContext(this.exeucteContext);
            proxy.setTypeConfig(typeConfig);
            // The same shared list and PluginProxy objects go to every filter proxy.
            proxy.addPlugins(this.fPlugins, this.fPluginProxy);

            // 记录模型相关插件
            this.fProxyInstance.put(key, proxy);
            logger.info(String.format("核销扩展插件IMatchPlugin加载：核销类别【%s】，适用插件%s", typeConfig.getObj().get("name"), proxy.getAllPlugins()));
        }
        return proxy;
    }

    /**
     * 获取数据检查相关扩展插件
     * 
     * @param typeConfig
     *            核销类别配置
     * @return 返回核销检查插件代理
     */
    public CheckPluginProxy createCheckPluignProxy(final FeeShareTypeConfig typeConfig) {

        // Same keying as filter and write-off, in a separate check cache.
        String key = String.valueOf(typeConfig.getObjId());
        CheckPluginProxy proxy = this.ckProxyInstance.get(key);

        if(proxy == null) {
            // The check defaults load once; with the standard factory the list is empty.
            if(this.ckPlugins == null || this.ckPluginProxy == null) {
                // 获取标准通用扩展实现
                this.ckPlugins = DefaultStandardPluginFactory.getWriteOffCheckPlugin();
                // 构建一个插件proxy对象
                this.ckPluginProxy = DefaultStandardPluginFactory.getWriteOffCheckPluginProxy(null);
            }
            // 构建一个userPlugin代理类

            proxy = new CheckPluginProxy();
            proxy.setCustMap(this.map);
            proxy.setExecContext(this.exeucteContext);
            proxy.setTypeConfig(typeConfig);
            // Only the shared PluginProxy can contribute check plugins when the default list is
            // empty.
            proxy.addPlugins(this.ckPlugins, this.ckPluginProxy);

            // 记录模型相关插件
            this.ckProxyInstance.put(key, proxy);
            logger.info(String.format("核销扩展插件IWriteOffCheckPlugin加载：核销类别【%s】，适用插件%s",
                typeConfig.getObj().get("name"), proxy.getAllPlugins()));
        }
        // A cached proxy is returned without logging again, so the log line appears once per type
        // id.
        return proxy;
    }

}
