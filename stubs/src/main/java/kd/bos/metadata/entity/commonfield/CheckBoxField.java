// Stand-in for the platform's check-box field metadata.
package kd.bos.metadata.entity.commonfield;

public class CheckBoxField {
    public void setShowStyle(int showStyle) {
    }
}
