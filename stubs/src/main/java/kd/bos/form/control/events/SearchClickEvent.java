// Stand-in for the platform's search-icon click event.
package kd.bos.form.control.events;

import java.util.EventObject;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class SearchClickEvent extends EventObject {
    public SearchClickEvent(Object source) {
        super(source);
    }

    public List<QFilter> getFastQFilters() {
        return List.of();
    }
}
