// Stand-in for the platform's html control (the platform's own spelling of setConent).
package kd.bos.form.control;

public class Html extends Control {
    public void setConent(String content) {
        state("content", content);
    }
}
