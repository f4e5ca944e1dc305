package kd.mpscmm.mscommon.writeoff.business.engine.core.match.entity.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.mpscmm.mscommon.feeshare.common.helper.CommonHelper;

/**
 * A match filter, usable both as a database filter and as an expression evaluated on cached rows
 * (by the formula engine, with the fields as variables).
 */
public interface IWFFilter {

    QFilter toQFilter();

    String toExpression();

    /**
     * @return all filters joined by "and"; the match-all filter for none
     */
    static QFilter toSingleQFilter(List<IWFFilter> filters) {
        if (filters.size() == 1) {
            return filters.get(0).toQFilter();
        }
        QFilter filter = CommonHelper.getAllFilter();
        for (IWFFilter wfFilter : filters) {
            filter.and(wfFilter.toQFilter());
        }
        return filter;
    }

    /**
     * @return all expressions joined by "and"; empty for none
     */
    static String toSingleExpression(List<IWFFilter> filters) {
        List<String> expressions = new ArrayList<>(filters.size());
        for (IWFFilter wfFilter : filters) {
            String expression = wfFilter.toExpression();
            if (expression != null && !expression.isEmpty()) {
                expressions.add("(" + expression + ")");
            }
        }
        return String.join(" and ", expressions);
    }

    static QFilter[] toQFilters(List<IWFFilter> filters) {
        QFilter[] qFilters = new QFilter[filters.size()];
        for (int i = 0; i < qFilters.length; i++) {
            qFilters[i] = filters.get(i).toQFilter();
        }
        return qFilters;
    }
}
