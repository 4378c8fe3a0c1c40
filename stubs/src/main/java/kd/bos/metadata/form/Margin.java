// Stand-in for the platform's margin style: drawing only, not kept.
package kd.bos.metadata.form;

public class Margin {
    public void setBottom(String value) {
    }

    public void setLeft(String value) {
    }

    public void setRight(String value) {
    }
}
