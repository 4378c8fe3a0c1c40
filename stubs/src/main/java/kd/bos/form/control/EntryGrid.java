// Stand-in for the platform's entry grid: the focused cell is recorded.
package kd.bos.form.control;

public class EntryGrid extends Control {
    public void focusCell(int row, String fieldKey) {
        state("focus", "row" + row + "." + fieldKey);
    }
}
