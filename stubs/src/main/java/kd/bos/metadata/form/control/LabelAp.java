// Stand-in for the platform's label metadata: clickable and its text colour are kept.
package kd.bos.metadata.form.control;

import kd.bos.metadata.form.ControlAp;

public class LabelAp extends ControlAp<LabelAp> {
    public void setClickable(boolean clickable) {
        control.put("clickable", clickable);
    }

    public void setForeColor(String foreColor) {
        control.put("fc", foreColor);
    }

    /**
     * These setters store nothing here, unlike the platform's label metadata.
     */
    public void setFontSize(int fontSize) {
    }

    public void setRadius(String radius) {
    }

    public void setAutoTextWrap(boolean autoTextWrap) {
    }

    public void setTextAlign(String textAlign) {
    }

    public void setAlignSelf(String alignSelf) {
    }
}
