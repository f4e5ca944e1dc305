/*
 * Reads a write-back configuration. For each "rewritebillentity" row it requires an alias and
 * takes the bill type number from the alias's "wfbill". It then builds one FsWriteBackRuleConfig
 * per "rewtformulentity" row and stamps each rule with the plugin name, bill type and alias key.
 * Rules are grouped in a map by alias key. getBackRuleConfigs flattens all groups, and
 * getBackRuleConfigsByAlias returns a single group. Callers must use build, because the map is
 * filled only after construction.
 */
package kd.mpscmm.mscommon.feeshare.business.config.vo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

/**
 * 规则方案反写 <br>
 *     <p>
 *         rewriteplugin
 *         rewritebillentity
 *             alias(alias pk)
 *             rewtformulentity
 *                 rewtfieldnum
 *                 selectval
 *                 wffieldnum
 *                 calformudesc_tag
 *                 rewtmethod
 *
 *     </p>
 *
 *
 */
public class FsWriteBackConfig extends AbstractObjToFSTypeConfig {




    /**
     * Keyed by String.valueOf of the alias primary key, so a pk of 1001L is stored as "1001" and
     * lookups must use that string form.
     */
    private Map<String,List<FsWriteBackRuleConfig>> backRuleConfigs =new HashMap<>(16);


    private FsWriteBackConfig(DynamicObject obj) {
        super(obj);
    }

    @Override
    protected String writeOffTypeKey() {
        return "writeofftype";
    }

    public static FsWriteBackConfig build(DynamicObject writeBackEntity){
        FsWriteBackConfig config = new FsWriteBackConfig(writeBackEntity);
        config.initWriteBackRuleConfigs();
        return config ;
    }

    private void initWriteBackRuleConfigs(){
        DynamicObjectCollection entries = getObj().getDynamicObjectCollection("rewritebillentity");
        for (DynamicObject entry : entries) {
            // The plugin name comes from the header object, so every rule gets the same value
            // whichever row it belongs to.
            String pluginName = getObj().getString("rewriteplugin");
            DynamicObject billAlias = entry.getDynamicObject("alias");
            if(billAlias==null){
                // A row without an alias aborts the whole build with a business exception, and the
                // partly filled config is never returned.
                throw new KDBizException(ResManager.loadKDString("\u53cd\u5199\u89c4\u5219\u6838\u9500\u5355\u636e\u6807\u8bc6\u4e0d\u80fd\u4e3a\u7a7a\u3002","WriteBackConfigManager_0","mpscmm-mscommon-feeshare",new Object[0]));
            }
            String srcBillAlias=String.valueOf(billAlias.getPkValue());
            // The bill type is the number of the bill linked through the alias's "wfbill"
            // reference.
            String billType = billAlias.getDynamicObject("wfbill").getString("number");
            DynamicObjectCollection reWtFormuls = entry.getDynamicObjectCollection("rewtformulentity");
            //按原始核销单据标识分组
            List<FsWriteBackRuleConfig> WBRConfigs=new ArrayList<>(16);
            for (DynamicObject reWtFormul : reWtFormuls) {
                 //反写字段设置
                FsWriteBackRuleConfig writeBackRuleConfig = FsWriteBackRuleConfig.build(reWtFormul);
                writeBackRuleConfig.setPluginName(pluginName);
                writeBackRuleConfig.setSourceBillType(billType);
                writeBackRuleConfig.setSourceBillAlias(srcBillAlias);
                WBRConfigs.add(writeBackRuleConfig);
            }
            // If two rows share an alias, the later row's list replaces the earlier one.
            backRuleConfigs.put(srcBillAlias,WBRConfigs);
        }
    }

    public List<FsWriteBackRuleConfig> getBackRuleConfigs(){
        List<FsWriteBackRuleConfig> backRules=new ArrayList<>(16);
        // The flattened order follows HashMap iteration, not the configured row order.
        for (List<FsWriteBackRuleConfig> writeBackRuleConfig : backRuleConfigs.values()) {
            backRules.addAll(writeBackRuleConfig);
        }
        return backRules;
    }


    public List<FsWriteBackRuleConfig> getBackRuleConfigsByAlias(String billAlias){
        // Returns null, not an empty list, for an alias that has no group.
        return backRuleConfigs.get(billAlias);
    }

}
