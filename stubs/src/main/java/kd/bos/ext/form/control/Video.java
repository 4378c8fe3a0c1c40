// Stand-in for the platform's video control: playing is recorded.
package kd.bos.ext.form.control;

import kd.bos.form.control.Control;

public class Video extends Control {
    public void play() {
        state("playing", true);
    }
}
