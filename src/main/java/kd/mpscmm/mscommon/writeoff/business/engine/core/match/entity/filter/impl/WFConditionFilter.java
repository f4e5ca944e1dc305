/*
 * Both forms come from the same builder: its QFilter for database queries and its filter script
 * for rows already in memory.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.core.match.entity.filter.impl;

import kd.bos.entity.filter.FilterBuilder;
import kd.bos.orm.query.QFilter;

/**
 * A configured condition, as built by its filter builder.
 */
public class WFConditionFilter extends AbstractWFFilter {

    private final FilterBuilder filterBuilder;

    public WFConditionFilter(FilterBuilder filterBuilder) {
        this.filterBuilder = filterBuilder;
    }

    @Override
    public QFilter toQFilter() {
        return filterBuilder.getQFilter();
    }

    @Override
    public String toExpression() {
        // Only the first script the builder returns is used as the expression.
        return filterBuilder.buildFilterScript()[0];
    }
}
