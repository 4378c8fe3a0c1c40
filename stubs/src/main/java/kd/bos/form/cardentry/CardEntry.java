// Stand-in for the platform's card entry: child visibility per row is recorded.
package kd.bos.form.cardentry;

import kd.bos.form.control.Control;

public class CardEntry extends Control {
    public void setChildVisible(boolean visible, int row, String... keys) {
        for (String k : keys) state("row" + row + "." + k + ".visible", visible);
    }
}
