/*
 * Runs the extension hooks for undoing fee-share write-offs and sends each hook only to the
 * plugins whose write-off type ids include the given template config id. Most public methods get a
 * PluginProxy from a per-instance cache keyed by extension point name and a template key string.
 * On a miss they create a proxy and store it, usually wrapping a DefaultUnWfPlugin built for that
 * template. The filtered plugins are then called in turn. Results come back as a plugin list or a
 * merged SQL map, while a failed check surfaces as a thrown KDBizException.
 */
package kd.mpscmm.mscommon.feeshare.business.engine.plugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.extplugin.PluginProxy;
import kd.mpscmm.mscommon.feeshare.business.config.vo.FeeShareTypeConfig;
import kd.mpscmm.mscommon.feeshare.ext.scmc.cal.plugin.FeeShareInvokeCalPlugin;
import kd.mpscmm.mscommon.feeshare.ext.scmc.cal.plugin.ReFeeShareBackBillByPlugin;
import kd.mpscmm.mscommon.writeoff.common.util.CommonUtils;
import kd.mpscmm.mscommon.writeoff.ext.defaultplugin.DefaultUnWfPlugin;
import kd.mpscmm.mscommon.writeoff.ext.scmc.cal.plugin.ReMdcOmCmpWriteBackBillByPlugin;
import kd.mpscmm.mscommon.writeoff.ext.scmc.cal.plugin.ReMdcOminWriteBackBillByPlugin;
import kd.mpscmm.mscommon.writeoff.ext.scmc.cal.plugin.ReRevcfRedWriteBackBillByPlugin;
import kd.mpscmm.mscommon.writeoff.ext.scmc.cal.plugin.ReWriteBackBillByPlugin;
import kd.mpscmm.mscommon.writeoff.ext.scmc.cal.plugin.SctmUnWriteBackBillByPlugin;
import kd.mpscmm.mscommon.feeshare.lang.EngineLang;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.IWriteOffBasePlugin;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.unwirteoff.IKdtxUnWfPlugin;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.unwirteoff.IUnWfEndWriteBackPlugin;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.unwirteoff.IUnWriteOffCheckPlugin;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.unwirteoff.IUnWriteOffPlugin;

import org.apache.commons.collections4.map.MultiKeyMap;

public class UnFsPluginExtFactory {

    /**
     * Cache shared by every method except autoBillDelete, keyed by (extension point name, template
     * key string) and held for the life of this factory instance. The first proxy stored under a
     * key is reused by all later calls with that key, whatever their other arguments.
     */
    private MultiKeyMap<String, PluginProxy<? extends IWriteOffBasePlugin>> unWfPluginCache = new MultiKeyMap();

    /**
     * 分摊核销底稿回退底稿扩展，执行类型为核销配置ids
     * @param typeConfigId 范本配置id
     */
    public List<IKdtxUnWfPlugin> kdtxBackWfPlugin(Long typeConfigId) {
        // The id's string form is the cache key, so a null typeConfigId fails here before any
        // lookup.
        String wfTypeId = typeConfigId.toString();
        PluginProxy<IKdtxUnWfPlugin> pluginProxy = this.getPluginProxy("SCMC_UNWRITEOFF_KDTX", wfTypeId);
        if (null == pluginProxy) {
            // This proxy is created without a default plugin object, unlike the other hooks. The
            // built-in handlers are supplied separately below.
            pluginProxy = PluginProxy.create(IKdtxUnWfPlugin.class, "SCMC_UNWRITEOFF_KDTX");
            this.cachePluginProxy("SCMC_UNWRITEOFF_KDTX", wfTypeId, pluginProxy);
        }

        // Built-in handlers go first and the proxy's extension plugins are appended after them, so
        // built-ins come earlier in the returned order.
        List<IKdtxUnWfPlugin> plugins =  CommonUtils.getPlugins(new IKdtxUnWfPlugin[]{new ReFeeShareBackBillByPlugin(), new ReWriteBackBillByPlugin(), new ReMdcOminWriteBackBillByPlugin(),
                new ReMdcOmCmpWriteBackBillByPlugin(), new ReRevcfRedWriteBackBillByPlugin(),new SctmUnWriteBackBillByPlugin()});
        plugins.addAll(pluginProxy.getPlugins());
        List<IKdtxUnWfPlugin> pluginList = new ArrayList<>(plugins.size());
        //过滤当前范本适用的核销插件
        for (IKdtxUnWfPlugin plugin : plugins) {
            // A plugin is kept only if its declared write-off type ids contain this template
            // config id. For example, a plugin declaring ids {101, 205} is kept for typeConfigId
            // 205 and dropped for 300. An empty result is returned as an empty list, never null.
            if (CommonUtils.isContain(plugin.getWriteOffTypeIds(), typeConfigId)){
                pluginList.add(plugin);
            }
        }
        return pluginList;
    }


    /**
     * 回退结束后的反写扩展事件
     * @param DBRouteKey 数据库路由
     * @param objs 核销记录对象列表
     * @param typeId 范本配置ID
     */
    public void endWriteBack(String DBRouteKey,List<DynamicObject> objs,Long typeId){
        String wfTypeId=typeId.toString();
        PluginProxy<IUnWfEndWriteBackPlugin> pluginProxy=this.getPluginProxy("SCMC_UNWRITEOFF_END_BACK",wfTypeId);
        if (null==pluginProxy){
            // The default plugin is built only on a cache miss. The proxy cached with it then
            // serves every later call for the same template id.
            DefaultUnWfPlugin defaultUnWfPlugin=new DefaultUnWfPlugin(typeId);
            pluginProxy=PluginProxy.create(defaultUnWfPlugin,IUnWfEndWriteBackPlugin.class,"SCMC_UNWRITEOFF_END_BACK");
            this.cachePluginProxy("SCMC_UNWRITEOFF_END_BACK",wfTypeId,pluginProxy);
        }
        // Each plugin is asked for its type ids and only matching ones get endWriteBack. The
        // lambda returns null because the callback result is not used.
        pluginProxy.callAfter(plugin -> {
            if(CommonUtils.isContain(plugin.getWriteOffTypeIds(), typeId)){
                plugin.endWriteBack(DBRouteKey,objs);
            }
            return null;
        });
    }


    /**
     * 自动生成单据的删除扩展事件(插件代理不缓存)
     * @param billType 单据类型
     * @param wfRecordIds 单据id列表
     * @param typeId 范本配置ID
     */
    public void autoBillDelete(String billType, List<Long> wfRecordIds, Long typeId){
        // A fresh default plugin and proxy are built on every call and never stored, so they do
        // not depend on earlier calls for this template.
        DefaultUnWfPlugin unWfPlugin=new DefaultUnWfPlugin(typeId);
        PluginProxy<IUnWriteOffPlugin> pluginProxy= PluginProxy.create(unWfPlugin,IUnWriteOffPlugin.class,"SCMC_UNWRITEOFF_COMMON");
        pluginProxy.callAfter(plugin -> {
            if (CommonUtils.isContain(plugin.getWriteOffTypeIds(), typeId)){
                plugin.autoBillDelete(billType,wfRecordIds);
            }
            return null;
        });
    }



    /**
     * 删除核销记录结果集前预留扩展事件
     * @param wfRecordList  核销记录对象列表
     * @param typeId 范本配置ID
     * @param isCa 是否冲销范本
     */
    public void beforeWfRecordDelete(List<DynamicObject> wfRecordList, Long typeId, Boolean isCa) {
       String wfTypeId = typeId.toString();
       PluginProxy<IUnWriteOffPlugin> pluginProxy = this.getPluginProxy("SCMC_UNWRITEOFF_COMMON", wfTypeId);
        if (null == pluginProxy) {
            // The isCa flag only reaches the default plugin when this call creates the proxy. If
            // the COMMON proxy for this key already exists, this call's isCa does not change it.
            DefaultUnWfPlugin defaultUnWfPlugin = new DefaultUnWfPlugin(typeId, isCa);
            pluginProxy = PluginProxy.create(defaultUnWfPlugin, IUnWriteOffPlugin.class, "SCMC_UNWRITEOFF_COMMON");
            this.cachePluginProxy("SCMC_UNWRITEOFF_COMMON", wfTypeId, pluginProxy);
        }
        pluginProxy.callAfter((plugin) -> {
            if (CommonUtils.isContain(plugin.getWriteOffTypeIds(), typeId)){
                plugin.beforeWfRecordDelete(wfRecordList);
            }
            return null;
        });
    }

    /**
     * 回退核销单据影响的结果集数据之前预留扩展实现事件
     * @param wfRecords   核销记录对象
     * @param typeConfig  核销范本配置
     */
    public void beforeBackWriteOff(DynamicObject wfRecords, FeeShareTypeConfig typeConfig) {
        // The cache key here is typeConfig.toString(), while the default plugin and the filter use
        // typeConfig.getId().
        String wfTypeId = typeConfig.toString();
        PluginProxy<IUnWriteOffPlugin> pluginProxy = this.getPluginProxy("SCMC_UNWRITEOFF_COMMON", wfTypeId);
        if (null == pluginProxy) {
            DefaultUnWfPlugin defaultUnWfPlugin = new DefaultUnWfPlugin(typeConfig.getId());
            pluginProxy = PluginProxy.create(defaultUnWfPlugin, IUnWriteOffPlugin.class, "SCMC_UNWRITEOFF_COMMON");
            this.cachePluginProxy("SCMC_UNWRITEOFF_COMMON", wfTypeId, pluginProxy);
        }
        pluginProxy.callAfter(plugin -> {
            if (CommonUtils.isContain(plugin.getWriteOffTypeIds(), typeConfig.getId())){
                plugin.beforeBackWriteOff(wfRecords);
            }
            return null;
        });
    }

    /**
     * 生成结果集影响的SQL语句
     * @param wfRecordList  核销记录对象列表
     * @param typeConfig    核销范本配置
     */
    public Map<String, Map<String, List<Object[]>>> buildBackSql(List<DynamicObject> wfRecordList, FeeShareTypeConfig typeConfig) {
        String wfTypeId = typeConfig.toString();
        PluginProxy<IUnWriteOffPlugin> pluginProxy = this.getPluginProxy("SCMC_UNWRITEOFF_COMMON", wfTypeId);
        if (null == pluginProxy) {
            DefaultUnWfPlugin defaultUnWfPlugin = new DefaultUnWfPlugin(typeConfig.getId());
            pluginProxy = PluginProxy.create(defaultUnWfPlugin, IUnWriteOffPlugin.class, "SCMC_UNWRITEOFF_COMMON");
            this.cachePluginProxy("SCMC_UNWRITEOFF_COMMON", wfTypeId, pluginProxy);
        }
        // Accumulator for all plugins' output, returned empty rather than null when no plugin
        // matches or every plugin returns null.
        Map<String, Map<String, List<Object[]>>> map = new HashMap<>(16);
        pluginProxy.callAfter(plugin -> {
            if (CommonUtils.isContain(plugin.getWriteOffTypeIds(), typeConfig.getId())) {
                // A plugin may return null to add nothing. Non-null maps are folded into the
                // accumulator by CommonUtils.buildSqlMap in plugin call order.
                Map<String, Map<String, List<Object[]>>> sqlMap = plugin.buildBackSql(wfRecordList);
                if (sqlMap != null) {
                    CommonUtils.buildSqlMap(map, sqlMap);
                }
            }
            return null;
        });
        return map;
    }


    /**
     * 核销平台回退核销检查接口
     * @param wfRecord  核销记录对象
     * @param typeConfig    核销范本配置
     * @param isCa 是否冲销范本
     */
    public boolean check(DynamicObject wfRecord, FeeShareTypeConfig typeConfig, boolean isCa) {
        // The check hooks key the cache on the config id string, so check and batchCheck share one
        // cached proxy per template.
        String wfTypeId = typeConfig.getId().toString();
        PluginProxy<IUnWriteOffCheckPlugin> pluginProxy = this.getPluginProxy("SCMC_UNWRITEOFF_CHECK", wfTypeId);
        if (null == pluginProxy) {
            DefaultUnWfPlugin defaultUnWfPlugin = new DefaultUnWfPlugin(typeConfig.getId(), isCa);
            pluginProxy = PluginProxy.create(defaultUnWfPlugin, IUnWriteOffCheckPlugin.class, "SCMC_UNWRITEOFF_CHECK");
            this.cachePluginProxy("SCMC_UNWRITEOFF_CHECK", wfTypeId, pluginProxy);
        }
        pluginProxy.callAfter(plugin -> {
            if (CommonUtils.isContain(plugin.getWriteOffTypeIds(), typeConfig.getId())) {
               // The first matching plugin that returns false stops the loop with a
               // KDBizException, so plugins after it are not called. Because of this the method
               // returns true or throws, and never returns false.
               if (!plugin.check(wfRecord)){
                   throw new KDBizException(EngineLang.unWriteOffFail());
               }
            }
            return null;
        });
        return true;
    }


    /**
     * 批量核销检查接口,实现扩展插件并列执行
     * @param wfRecordList 核销记录对象列表
     * @param typeConfig  核销范本配置
     * @param isCa 是否冲销范本
     */
    public void batchCheck(List<DynamicObject> wfRecordList, FeeShareTypeConfig typeConfig, boolean isCa){
        String wfTypeId = typeConfig.getId().toString();
        PluginProxy<IUnWriteOffCheckPlugin> pluginProxy = this.getPluginProxy("SCMC_UNWRITEOFF_CHECK", wfTypeId);
        if (null == pluginProxy) {
            DefaultUnWfPlugin defaultUnWfPlugin = new DefaultUnWfPlugin(typeConfig.getId(), isCa);
            pluginProxy = PluginProxy.create(defaultUnWfPlugin, IUnWriteOffCheckPlugin.class, "SCMC_UNWRITEOFF_CHECK");
            this.cachePluginProxy("SCMC_UNWRITEOFF_CHECK", wfTypeId, pluginProxy);
        }
        pluginProxy.callAfter(plugin -> {
            if (CommonUtils.isContain(plugin.getWriteOffTypeIds(), typeConfig.getId())) {
                // Each matching plugin receives the whole record list in one call.
                plugin.check(wfRecordList);
            }
            return null;
        });

        // After the extension plugins, FeeShareInvokeCalPlugin runs its own batch check, but only
        // when its type ids contain this template id.
        FeeShareInvokeCalPlugin feeShareInvokeCalPlugin = new FeeShareInvokeCalPlugin();
        if (feeShareInvokeCalPlugin.getWriteOffTypeIds().contains(typeConfig.getId())){
            feeShareInvokeCalPlugin.check(wfRecordList);
        }

    }

    /**
     * Unchecked cast from the cache. The caller's expected plugin type must match what was stored
     * under the same extension point name, which holds as long as each point name is always used
     * with one plugin interface.
     */
    private <T extends IWriteOffBasePlugin> PluginProxy<T> getPluginProxy(String extPointName, String wfTypeId) {
        return (PluginProxy)this.unWfPluginCache.get(extPointName, wfTypeId);
    }

    /**
     * Overwrites any proxy already stored for the same (point name, key) pair. Callers only reach
     * this after a miss.
     */
    private <T extends IWriteOffBasePlugin> void cachePluginProxy(String extPointName, String wfTypeId, PluginProxy<T> pluginProxy) {
        this.unWfPluginCache.put(extPointName, wfTypeId, pluginProxy);
    }
}
