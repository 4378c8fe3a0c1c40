// Stand-in for the suite's base form plugin: listener helpers and the key-dispatched propertyChanged.
package kd.occ.ocbase.formplugin.base;

import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;

public class OcbaseBasePlugin extends AbstractFormPlugin {
    /** lowered by a plugin around values it sets itself; the plugin's own propertyChanged checks it */
    protected boolean triggerChangeEvent = true;

    public void addClickListeners(String... keys) {
        for (String key : keys) getView().getControl(key).addClickListener(this);
    }

    public void addF7Listener(BeforeF7SelectListener listener, String... keys) {
        for (String key : keys) ((BasedataEdit) getView().getControl(key)).addBeforeF7SelectListener(listener);
    }

    public void setDisVisible(String... keys) {
        getView().setVisible(false, keys);
    }

    /** sets a value; false means silently, with no propertyChanged */
    public void setValue(String key, Object value, boolean fireChange) {
        if (!fireChange) getModel().beginInit();
        try {
            getModel().setValue(key, value);
        } finally {
            if (!fireChange) getModel().endInit();
        }
    }

    public void setValue(String key, Object value) {
        getModel().setValue(key, value);
    }

    public void setValue(String key, Object value, int row) {
        getModel().setValue(key, value, row);
    }

    public void setValue(String key, Object value, int row, boolean fireChange) {
        if (!fireChange) getModel().beginInit();
        try {
            getModel().setValue(key, value, row);
        } finally {
            if (!fireChange) getModel().endInit();
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        propertyChanged(e, e.getProperty().getName());
    }

    public void propertyChanged(PropertyChangedArgs e, String key) {
    }
}
