package kd.mpscmm.mscommon.writeoff.business.engine.core.match.entity.filter.impl;

import kd.bos.orm.query.QFilter;

/**
 * A ready QFilter, e.g. of a match plug-in.
 */
public class QWFFilter extends AbstractWFFilter {

    private final QFilter qFilter;

    public QWFFilter(QFilter qFilter) {
        this.qFilter = qFilter;
    }

    @Override
    public QFilter toQFilter() {
        return qFilter;
    }

    /**
     * The filter and the filters joined to it, taken left to right as the filter does.
     */
    @Override
    public String toExpression() {
        return toExpression(qFilter);
    }

    private static String toExpression(QFilter filter) {
        String expression = toExpression(filter.getProperty(), filter.getCP(), filter.getValue());
        for (QFilter.QFilterNest nest : filter.getNests(false)) {
            expression = "(" + expression + ") " + nest.getOp() + " (" + toExpression(nest.getFilter()) + ")";
        }
        return expression;
    }
}
