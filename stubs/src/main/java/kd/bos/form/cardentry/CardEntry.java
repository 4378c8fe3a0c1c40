// Stand-in for the platform's card entry: child visibility per row and the ticked rows are recorded.
package kd.bos.form.cardentry;

import kd.bos.form.control.Control;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SelectRowsEventListener;

public class CardEntry extends Control {
    private int[] selectRows = new int[0];

    public void setChildVisible(boolean visible, int row, String... keys) {
        for (String k : keys) state("row" + row + "." + k + ".visible", visible);
    }

    public void addRowClickListener(RowClickEventListener listener) {
        listen(listener);
    }

    public void addSelectRowsListener(SelectRowsEventListener listener) {
        listen(listener);
    }

    public int[] getSelectRows() {
        return selectRows;
    }

    public void selectRows(int[] rows, int focusRow) {
        selectRows = rows.clone();
        state("selected", java.util.Arrays.toString(selectRows));
    }

    /** forgets the ticked rows */
    public void clearEntryState() {
        selectRows(new int[0], -1);
    }
}
