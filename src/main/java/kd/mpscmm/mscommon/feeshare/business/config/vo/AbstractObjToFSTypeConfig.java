/*
 * Base for configs that refer to a fee-share type. getFeeShareTypeId reads the type reference
 * under a field key the subclass names, while the matching FeeShareTypeConfig is attached
 * separately through setTypeConfig.
 */
package kd.mpscmm.mscommon.feeshare.business.config.vo;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.mpscmm.mscommon.writeoff.business.config.vo.AbstractObjMappingConfig;
import kd.mpscmm.mscommon.writeoff.common.util.DynamicObjectUtil;

public abstract class AbstractObjToFSTypeConfig extends AbstractObjMappingConfig {

    private FeeShareTypeConfig typeConfig;

    public AbstractObjToFSTypeConfig(DynamicObject obj){
        super(obj);
    }

    // 获取业务类型配置的ID
    public long getFeeShareTypeId(){
        String writeOffTypeKey = writeOffTypeKey();
        // With no key configured the id is 0, without reading the object.
        if(StringUtils.isEmpty(writeOffTypeKey)) return 0L;
        DynamicObject writeOffObj = this.getObj().getDynamicObject(writeOffTypeKey);
        return DynamicObjectUtil.getPkValue(writeOffObj);
    }


    /**
     * 业务类型字段key
     */
    protected abstract String writeOffTypeKey();


    public void setTypeConfig(FeeShareTypeConfig typeConfig) {
        this.typeConfig = typeConfig;
    }

    public FeeShareTypeConfig getTypeConfig() {
        return typeConfig;
    }
}
