// Stand-in for the platform's tab container: the current tab is recorded.
package kd.bos.form.container;

import kd.bos.form.control.Control;
import kd.bos.form.control.events.TabCloseListener;
import kd.bos.form.control.events.TabSelectListener;

public class Tab extends Control {
    private String currentTab;

    public void addTabSelectListener(TabSelectListener listener) {
        listen(listener);
    }

    public void addTabCloseListener(TabCloseListener listener) {
        listen(listener);
    }

    public String getCurrentTab() {
        return currentTab;
    }

    public void activeTab(String tabKey) {
        currentTab = tabKey;
        state("current", tabKey);
    }
}
