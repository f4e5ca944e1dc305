/*
 * Keeps one condition as a triple and builds a new QFilter on each call, so a caller that joins
 * more filters onto the result does not change this filter. Its expression comes from the shared
 * helper in the base class.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.core.match.entity.filter.impl;

import kd.bos.orm.query.QFilter;

/**
 * One match condition: field, compare and value.
 */
public class WFMatchFilter extends AbstractWFFilter {

    private final String field;

    private final String compare;

    private final Object value;

    public WFMatchFilter(String field, String compare, Object value) {
        this.field = field;
        this.compare = compare;
        this.value = value;
    }

    @Override
    public QFilter toQFilter() {
        return new QFilter(field, compare, value);
    }

    @Override
    public String toExpression() {
        return toExpression(field, compare, value);
    }
}
