// Stand-in for the platform's control: a key on a view, the listeners added to it, and recorded state.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.function.Consumer;

import kd.bos.form.IFormView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickListener;

public class Control {
    protected String key;
    protected IFormView view;
    private final List<Object> listeners = new ArrayList<>();

    public void bind(String key, IFormView view) {
        this.key = key;
        this.view = view;
    }

    public String getKey() {
        return key;
    }

    public IFormView getView() {
        return view;
    }

    protected void listen(Object listener) {
        listeners.add(listener);
    }

    /** calls every listener of that kind added to this control, once each */
    public <T> void fire(Class<T> kind, Consumer<T> call) {
        for (Object l : new java.util.LinkedHashSet<>(listeners)) {
            if (kind.isInstance(l)) call.accept(kind.cast(l));
        }
    }

    public void click() {
        fire(ClickListener.class, l -> l.click(new EventObject(this)));
    }

    /** records a state of this control, shown by the runner */
    protected void state(String name, Object value) {
        view.setState(key, name, value);
    }

    public void addClickListener(ClickListener listener) {
        listen(listener);
    }

    public void addItemClickListener(ItemClickListener listener) {
        listen(listener);
    }
}
