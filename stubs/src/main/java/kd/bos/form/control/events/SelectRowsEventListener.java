// Stand-in for the platform's entry row selection listener.
package kd.bos.form.control.events;

public interface SelectRowsEventListener {
    default void selectRows(SelectRowsEvent evt) {
    }
}
