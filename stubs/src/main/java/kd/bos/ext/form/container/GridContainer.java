// Stand-in for the platform's card grid container: layout, cards and mode are recorded; triggerContainer makes
// the client send back its "trigger" item click, as the client does.
package kd.bos.ext.form.container;

import java.util.List;
import java.util.Map;

import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;

public class GridContainer extends Control {
    public void reset(String layout) {
        state("layout", layout);
    }

    public void addCards(List<Map<String, Object>> cards) {
        state("added", cards);
    }

    public void setDesignMode(boolean designMode) {
        state("designmode", designMode);
    }

    public void setIsDefaultVisible(boolean visible) {
        state("defaultvisible", visible);
    }

    public void triggerContainer() {
        fire(ItemClickListener.class, l -> l.itemClick(new ItemClickEvent(this, "trigger", "trigger")));
    }
}
