/*
 * Static entry points to fee-share extension plugins. They find the strategy plugins for a type,
 * run record checks, and wrap fee-share objects as plugin arguments. Two entry points are fixed:
 * the prepare-field map is always empty, and the plugin denominator always throws.
 */
package kd.mpscmm.mscommon.feeshare.business.engine.plugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.extplugin.PluginProxy;
import kd.mpscmm.mscommon.feeshare.business.config.vo.FeeShareTypeConfig;
import kd.mpscmm.mscommon.feeshare.business.engine.core.src.bo.FeeShareObject;
import kd.mpscmm.mscommon.feeshare.ext.defaultplugin.PluginFactory;
import kd.mpscmm.mscommon.feeshare.lang.EngineLang;
import kd.mpscmm.mscommon.writeoff.common.util.CommonUtils;
import kd.sdk.mpscmm.mscommon.feeshare.extpoint.IFeeShareStrategyPlugin;
import kd.sdk.mpscmm.mscommon.feeshare.params.FeeShareObjectBase;
import kd.sdk.mpscmm.mscommon.writeoff.params.WriteOffObjectArgs;

/**
 * 分摊方向的扩展插件调用
 */
public class FsPluginExtFactory {

    /**
     * 插件需要预加载的字段：单据标识 -> 字段。现有扩展点不声明预加载字段。
     */
    public static Map<String, Set<String>> getPrePareFieldMap(List<FeeShareTypeConfig> typeConfigs) {
        // typeConfigs is not read, and each call returns a new, mutable, empty map.
        return new HashMap<>(4);
    }

    /**
     * 适用于分摊类别的分摊策略插件，没有时使用标准策略
     */
    public static List<IFeeShareStrategyPlugin> execute(FeeShareTypeConfig typeConfig) {
        PluginProxy<IFeeShareStrategyPlugin> pluginProxy =
            PluginProxy.create(IFeeShareStrategyPlugin.class, "SCMC_WRITEOFF_STRATEGY_PLUGIN");
        List<IFeeShareStrategyPlugin> plugins = new ArrayList<>(4);
        // Plugins are kept in the order the proxy returns them, and only if their declared type
        // ids include this type's id.
        for (IFeeShareStrategyPlugin plugin : pluginProxy.getPlugins()) {
            if (CommonUtils.isContain(plugin.getWriteOffTypeIds(), typeConfig.getId())) {
                plugins.add(plugin);
            }
        }
        return plugins;
    }

    /**
     * 分摊记录校验，不通过时抛出异常
     */
    public static void check(DynamicObject recordBill, FeeShareTypeConfig typeConfig) {
        // Builds a new PluginFactory with a null argument on each call and runs the type's check
        // proxy on the record bill.
        new PluginFactory(null).createCheckPluignProxy(typeConfig).check(recordBill);
    }

    /**
     * 插件匹配的分母。分母匹配插件没有扩展点，提示配置分母匹配插件。
     */
    public static BigDecimal getShareDenominator(DynamicObject denomEntry, List<FeeShareObjectBase> assistQueue,
        FeeShareTypeConfig typeConfig) {
        // assistQueue and typeConfig are not read, and every call throws a message built from
        // denomEntry.
        throw new KDBizException(EngineLang.plsConfigMatchPlugin(denomEntry));
    }

    public static List<WriteOffObjectArgs> batchWriteObjectChangeArgs(List<FeeShareObject> feeShareObjects) {
        // The output follows input order, with one argument per object wrapping its
        // FeeShareObjectBase.
        List<WriteOffObjectArgs> args = new ArrayList<>(feeShareObjects.size());
        for (FeeShareObject feeShareObject : feeShareObjects) {
            args.add(new WriteOffObjectArgs(feeShareObject.getFeeShareObjectBase()));
        }
        return args;
    }
}
