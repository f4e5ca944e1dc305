package kd.mpscmm.mscommon.writeoff.business.config.vo;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Base of the configs that wrap one configuration object (a bill or an entry row).
 */
public abstract class AbstractObjMappingConfig {

    private final DynamicObject obj;

    public AbstractObjMappingConfig(DynamicObject obj) {
        this.obj = obj;
    }

    public DynamicObject getObj() {
        return obj;
    }

    public Object getObjId() {
        return obj.getPkValue();
    }
}
