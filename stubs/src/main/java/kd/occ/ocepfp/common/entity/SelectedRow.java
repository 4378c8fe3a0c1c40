// Stand-in for the channel portal's chosen row: its index in the grid and its pk (a picked record's pk).
package kd.occ.ocepfp.common.entity;

public class SelectedRow {
    private final int row;
    private final Object pkValue;

    public SelectedRow(int row, Object pkValue) {
        this.row = row;
        this.pkValue = pkValue;
    }

    public int getRow() {
        return row;
    }

    public Object getPkValue() {
        return pkValue;
    }
}
