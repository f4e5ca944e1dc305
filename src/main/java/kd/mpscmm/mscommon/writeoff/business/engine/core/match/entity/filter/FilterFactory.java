/*
 * Wraps a filter builder, a ready QFilter or a field, compare and value triple as match filters.
 * Only create attaches the log entry, so the other two filters carry no condition info.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.core.match.entity.filter;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.mpscmm.mscommon.writeoff.business.engine.core.match.entity.filter.impl.QWFFilter;
import kd.mpscmm.mscommon.writeoff.business.engine.core.match.entity.filter.impl.WFConditionFilter;
import kd.mpscmm.mscommon.writeoff.business.engine.core.match.entity.filter.impl.WFMatchFilter;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.bo.WriteOffMatchConditionInfo;

/**
 * Makes match filters.
 */
public class FilterFactory {

    public static WFConditionFilter createCondition(FilterBuilder filterBuilder) {
        return new WFConditionFilter(filterBuilder);
    }

    public static QWFFilter createQFilter(QFilter qFilter) {
        return new QWFFilter(qFilter);
    }

    /**
     * A match filter on a field of the entity, logged under the field's name.
     */
    public static IWFFilter create(String entity, String field, String compare, Object value) {
        WFMatchFilter filter = new WFMatchFilter(field, compare, value);
        // A field the entity does not know, such as the literal "1" in "1 != 1", has no property,
        // so its raw text is logged instead of a display name.
        IDataEntityProperty property = MetadataServiceHelper.getDataEntityType(entity).findProperty(field);
        String name = property == null ? field : property.getDisplayName().getLocaleValue();
        // The value is logged through String.valueOf, so null is logged as "null" and a collection
        // as its toString.
        filter.setInfo(new WriteOffMatchConditionInfo(name, compare, String.valueOf(value)));
        return filter;
    }
}
