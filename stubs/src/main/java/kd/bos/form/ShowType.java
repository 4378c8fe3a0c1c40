// Stand-in for the platform's show types.
package kd.bos.form;

public enum ShowType {
    Modal, NonModal, MainNewTabPage, NewTabPage, InContainer, InCurrentForm, NewWindow, NewBrowserPage, Floating;

    public static ShowType forValue(int value) {
        return values()[value];
    }
}
