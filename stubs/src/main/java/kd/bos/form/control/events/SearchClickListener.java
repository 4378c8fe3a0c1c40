// Stand-in for the platform's search-icon click listener.
package kd.bos.form.control.events;

public interface SearchClickListener {
    void click(SearchClickEvent evt);
}
