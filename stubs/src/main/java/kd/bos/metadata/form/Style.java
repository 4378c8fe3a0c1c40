// Stand-in for the platform's control style: drawing only, not kept.
package kd.bos.metadata.form;

public class Style {
    public void setMargin(Margin margin) {
    }

    public void setPadding(Padding padding) {
    }

    public void setBorder(Border border) {
    }
}
