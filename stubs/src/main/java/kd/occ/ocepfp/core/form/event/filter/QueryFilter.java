// Stand-in for the channel portal's query filter: conditions added by the plugins, the values of the list's own
// filter fields (QueryFilterParam), and the order; toQFilter gives the conditions for the platform's queries.
package kd.occ.ocepfp.core.form.event.filter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.orm.query.QFilter;
import kd.occ.ocepfp.common.constant.Enums;

public class QueryFilter {
    private final List<QFilter> filters = new ArrayList<>();
    public final Map<String, QueryFilterParam> params = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    public final List<String> orderBys = new ArrayList<>();

    public void addQFilter(QFilter filter) {
        filters.add(filter);
    }

    public void addQFilters(List<QFilter> filters) {
        this.filters.addAll(filters);
    }

    public void addFilter(String field, Enums.SqlCompareOperator op, Object value) {
        filters.add(new QFilter(field, op.getValue(), value));
    }

    public QueryFilterParam getQueryFilterParam(String key) {
        return params.get(key);
    }

    public void addOrderBy(String orderBy) {
        orderBys.add(orderBy);
    }

    public QFilter[] toQFilter() {
        return filters.toArray(new QFilter[0]);
    }

    /** a copy for another event of the same load */
    public QueryFilter copy() {
        QueryFilter c = new QueryFilter();
        c.filters.addAll(filters);
        c.params.putAll(params);
        c.orderBys.addAll(orderBys);
        return c;
    }

    @Override
    public String toString() {
        return filters.toString();
    }
}
