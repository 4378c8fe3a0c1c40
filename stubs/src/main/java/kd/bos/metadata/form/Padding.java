// Stand-in for the platform's padding style: drawing only, not kept.
package kd.bos.metadata.form;

public class Padding {
    public void setTop(String value) {
    }

    public void setBottom(String value) {
    }

    public void setLeft(String value) {
    }

    public void setRight(String value) {
    }
}
