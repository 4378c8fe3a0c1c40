// Stand-in for the suite's F7 helper: adds filters to the F7 list.
package kd.occ.ocbase.common.util;

import java.util.List;

import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.orm.query.QFilter;

public class F7Utils {
    public static void addF7Filter(BeforeF7SelectEvent evt, QFilter filter) {
        evt.getFormShowParameter().getListFilterParameter().getQFilters().add(filter);
    }

    public static void addF7Filter(BeforeF7SelectEvent evt, List<QFilter> filters) {
        evt.getFormShowParameter().getListFilterParameter().getQFilters().addAll(filters);
    }
}
