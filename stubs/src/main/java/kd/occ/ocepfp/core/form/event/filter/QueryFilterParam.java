// Stand-in for the value of one of a portal list's filter fields.
package kd.occ.ocepfp.core.form.event.filter;

import java.util.List;

public class QueryFilterParam {
    private final List<Object> filterValue;

    public QueryFilterParam(List<Object> filterValue) {
        this.filterValue = filterValue;
    }

    public List<Object> getFilterValue() {
        return filterValue;
    }
}
