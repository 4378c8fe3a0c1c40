// Stand-in for the platform's border style: drawing only, not kept.
package kd.bos.metadata.form;

public class Border {
    public void setTop(String value) {
    }

    public void setBottom(String value) {
    }

    public void setLeft(String value) {
    }

    public void setRight(String value) {
    }
}
