// Stand-in for the platform's float menu: its items fire item clicks.
package kd.bos.form.control;

public class FloatMenu extends Control {
}
