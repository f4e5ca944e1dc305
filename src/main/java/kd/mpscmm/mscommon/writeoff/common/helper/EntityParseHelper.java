package kd.mpscmm.mscommon.writeoff.common.helper;

import kd.bos.entity.MainEntityType;
import kd.bos.servicehelper.MetadataServiceHelper;

/**
 * Reads how entities are built on one another.
 */
public class EntityParseHelper {

    /**
     * @param entityNumber an entity made by inheriting another
     * @return the entity at the top of its inheritance chain, null when it inherits none
     */
    public static MainEntityType getInheritEntity(String entityNumber) {
        MainEntityType inheritEntity = null;
        String parent = MetadataServiceHelper.getDataEntityType(entityNumber).getInheritFrom();
        while (parent != null) {
            inheritEntity = MetadataServiceHelper.getDataEntityType(parent);
            parent = inheritEntity.getInheritFrom();
        }
        return inheritEntity;
    }
}
