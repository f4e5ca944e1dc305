/*
 * Wraps one write-back formula row. Field keys, value type, expression and write-back method are
 * read from the row on each call. Alias, bill type and plugin name are not in the row, so
 * FsWriteBackConfig sets them after build. The constants are the codes returned by getAssignType
 * and getWriteBackType.
 */
package kd.mpscmm.mscommon.feeshare.business.config.vo;

import kd.bos.dataentity.entity.DynamicObject;
import kd.mpscmm.mscommon.writeoff.business.config.vo.AbstractObjMappingConfig;

/**
 * 反写规则定义
 *
 */
public class FsWriteBackRuleConfig extends AbstractObjMappingConfig {

    /**
     * Value-type code meaning the value is taken from a field.
     */
    public static final String ASSIGN_TYPE_COLUMN="0";

    /**
     * Write-back method codes read from "rewtmethod": "0" adds, "1" subtracts, "2" overwrites.
     */
    public static final String WRITE_BACK_TYPE_ADD="0";
    public static final String WRITE_BACK_TYPE_SUB="1";
    public static final String WRITE_BACK_TYPE_COVER="2";

    private String  sourceBillAlias ;

    private String sourceBillType;

    private String pluginName ;


    public FsWriteBackRuleConfig(DynamicObject obj) {
        super(obj);
    }

    public static FsWriteBackRuleConfig  build(DynamicObject reWtFormul){
        FsWriteBackRuleConfig config = new FsWriteBackRuleConfig(reWtFormul);
        return config ;
    }


    @Deprecated
    public String getSourceBillTypeKey() {
        // Returns the alias key set by setSourceBillAlias, not the bill type.
        return sourceBillAlias;
    }

    /**
     * Receives the alias primary key as a string, for example "1001".
     */
    public void setSourceBillAlias(String sourceBillTypeKey) {
        this.sourceBillAlias = sourceBillTypeKey;
    }

    /**
     * 回写字段
     * @return
     */
    public String getSourceColumn(){
       return getObj().getString("rewtfieldnum");
    }

    /**
     * 取值类型 0 字段
     * @return
     */
    public String getAssignType(){
        return getObj().getString("selectval");
    }

    /**
     * 分摊记录表字段key
     * @return
     */
    public String getRecordColumn(){
        return getObj().getString("wffieldnum");
    }

    /**
     * 计算规则
     * @return
     */
    public String getExpression(){
        return getObj().getString("calformudesc_tag");
    }

    /**
     * 回写方法 0 累加 1 减少 2 覆盖写
     * @return
     */
    public String getWriteBackType(){
        return getObj().getString("rewtmethod");
    }

    public String getPluginName() {
        return pluginName;
    }

    public void setPluginName(String pluginName) {
        this.pluginName = pluginName;
    }

    public String getSourceBillType() {
        return sourceBillType;
    }

    public void setSourceBillType(String sourceBillType) {
        this.sourceBillType = sourceBillType;
    }
}
