// Stand-in for the platform's selected list row.
package kd.bos.entity.datamodel;

public class ListSelectedRow {
    private final Object primaryKeyValue;
    private final String name;
    private final String number;

    public ListSelectedRow(Object primaryKeyValue, String name, String number) {
        this.primaryKeyValue = primaryKeyValue;
        this.name = name;
        this.number = number;
    }

    public Object getPrimaryKeyValue() {
        return primaryKeyValue;
    }

    public String getName() {
        return name;
    }

    public String getNumber() {
        return number;
    }
}
