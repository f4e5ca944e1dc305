/*
 * Metadata helpers for matching. One decides whether a basedata field should match by master id,
 * and the other resolves a one- or two-part field path to its property.
 */
package kd.mpscmm.mscommon.feeshare.common.util;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.servicehelper.MetadataServiceHelper;

/**
 * 匹配工具类
 */
public class MatcherUtil {

    /**
     * 基础资料带主数据ID（masterid）时按主数据匹配，例如物料匹配 material.masterid。
     */
    public static boolean isUseMasterid(IDataEntityProperty prop) {
        if (!(prop instanceof BasedataProp)) {
            return false;
        }
        MainEntityType baseType = MetadataServiceHelper.getDataEntityType(((BasedataProp) prop).getBaseEntityId());
        // True only if the referenced basedata type loads and declares a masterid field. An
        // unknown type gives false.
        return baseType != null && baseType.getAllFields().containsKey("masterid");
    }

    /**
     * 单据字段路径对应的字段属性："entry.field" 或 "field"；指向引用对象属性的路径（如 supplier.name）返回 null。
     */
    public static IDataEntityProperty getProperty(String entity, String fieldKey) {
        if (entity == null || fieldKey == null) {
            return null;
        }
        MainEntityType entityType = MetadataServiceHelper.getDataEntityType(entity);
        String[] paths = fieldKey.split("\\.");
        // The first part is treated as an entry name only if the bill has an entity with that key.
        // For example, entry.material resolves to material, while supplier.name keeps both parts
        // and returns null.
        int start = paths.length > 1 && entityType.getAllEntities().containsKey(paths[0]) ? 1 : 0;
        return paths.length - start == 1 ? entityType.getAllFields().get(paths[start]) : null;
    }
}
