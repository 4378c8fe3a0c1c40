// Stand-in for the suite's form plugin base.
package kd.occ.ocbase.formplugin.base;

public class OcbaseFormPlugin extends OcbaseBasePlugin {
    /** read by plugins that skip their own change handling while it is false */
    protected boolean triggerChangeEvent = true;

    public void setValue(String key, Object value) {
        getModel().setValue(key, value);
    }
}
