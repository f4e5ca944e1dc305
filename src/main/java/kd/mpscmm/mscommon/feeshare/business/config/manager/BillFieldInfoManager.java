/*
 * Collects, per entity, the ordered set of field paths to load for one run. It also builds a
 * comma-separated select list that keeps the header fields plus the fields of a single entry.
 * Separately, it turns raw basedata ids read from a share object into loaded basedata objects.
 * Instances come from create(), are filled through addFullFieldKey, and are then read with
 * getFields.
 */
package kd.mpscmm.mscommon.feeshare.business.config.manager;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.mpscmm.mscommon.feeshare.common.util.MatcherUtil;
import kd.sdk.mpscmm.mscommon.feeshare.params.FeeShareObjectBase;

/**
 * 本次执行各单据需要加载的字段
 */
public class BillFieldInfoManager {

    /**
     * Each value is a LinkedHashSet, so paths keep the order in which they were added and a path
     * added twice is stored once.
     */
    private final Map<String, Set<String>> entityFields = new HashMap<>(16);

    public static BillFieldInfoManager create() {
        return new BillFieldInfoManager();
    }

    public void addFullFieldKey(String entity, String fieldPath) {
        // The set for an entity is created on its first use.
        entityFields.computeIfAbsent(entity, k -> new LinkedHashSet<>(16)).add(fieldPath);
    }

    public Set<String> getFields(String entity) {
        // Returns the stored set itself, so changes made by the caller change this manager; an
        // unknown entity gets the immutable empty set.
        return entityFields.getOrDefault(entity, Collections.emptySet());
    }

    /**
     * 按分录展开查询的字段列表：表头字段及该分录的字段，其他分录的字段不查询（entryKey 为空时只查表头）。
     */
    public static String buildSelectField(String entity, String entryKey, Collection<String> fields) {
        // Keys of getAllEntities are entry keys; a field whose first path segment is one of them
        // belongs to that entry.
        Map<String, ?> entries = MetadataServiceHelper.getDataEntityType(entity).getAllEntities();
        Set<String> selects = new LinkedHashSet<>(fields.size());
        for (String field : fields) {
            if (StringUtils.isEmpty(field)) {
                continue;
            }
            // Example with entryKey "billentry": "billentry.qty" is kept, "org.number" is kept as
            // a header field, and "otherentry.price" is dropped. With a null entryKey,
            // equals(null) is false, so only header fields remain.
            String first = field.split("\\.")[0];
            if (!entries.containsKey(first) || first.equals(entryKey)) {
                selects.add(field);
            }
        }
        // The set removes duplicate paths; if every field is empty, the result is "".
        return String.join(",", selects);
    }

    /**
     * 源字段值，基础资料ID转换为基础资料对象以便赋值到分摊记录
     */
    public Object getObjWithTransDO(FeeShareObjectBase obj, String sourceColumn) {
        Object value = obj.getValue(sourceColumn);
        MainEntityType entityType = obj.getWFBillEntityType();
        IDataEntityProperty prop = MatcherUtil.getProperty(entityType.getName(), sourceColumn);
        // Only a non-null raw value of a basedata property is converted; a value that is already a
        // DynamicObject, and any non-basedata value, is returned unchanged.
        if (prop instanceof BasedataProp && value != null && !(value instanceof DynamicObject)) {
            return BusinessDataServiceHelper.loadSingleFromCache(value, ((BasedataProp) prop).getBaseEntityId());
        }
        return value;
    }
}
