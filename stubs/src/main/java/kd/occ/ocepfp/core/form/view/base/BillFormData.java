// Stand-in for the channel portal's form data: the view's data object (header fields and entries). updateValue
// sets a value and fires onDataChange only when asked (fire = true); a user's change always fires it. A header value
// also sets the fields whose formula reads it.
package kd.occ.ocepfp.core.form.view.base;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.occ.ocepfp.common.entity.ImgObject;
import kd.occ.ocepfp.common.entity.SelectedRow;
import kd.occ.ocepfp.core.form.event.DataChangeEvent;
import standin.Store;

public class BillFormData {
    protected final ExtDynamicView<?> view;

    public BillFormData(ExtDynamicView<?> view) {
        this.view = view;
    }

    public DynamicObject getDataObject() {
        return view.getModel().getDataEntity();
    }

    public Object get(String key) {
        return key.equalsIgnoreCase("pkvalue") ? getDataObject().getPkValue() : getDataObject().get(key);
    }

    public long getLong(String key) {
        return getDataObject().getLong(key);
    }

    public String getString(String key) {
        return getDataObject().getString(key);
    }

    public boolean getBoolean(String key) {
        return getDataObject().getBoolean(key);
    }

    public BigDecimal getBigDecimal(String key) {
        return getDataObject().getBigDecimal(key);
    }

    public Date getDate(String key) {
        return getDataObject().getDate(key);
    }

    public DynamicObject getDynamicObject(String key) {
        return getDataObject().getDynamicObject(key);
    }

    /** the entry holding a field: as the form declares it, else the form's first entry */
    private String entryOf(String key) {
        String entry = view.getModel().entryOf(key);
        return entry != null ? entry : view.grid();
    }

    private void set(String key, int row, Object value, boolean fire) {
        DynamicObject o = row < 0 ? getDataObject() : getEntryRowData(entryOf(key), row);
        Object old = o.get(key);
        o.set(key, value);
        if (row < 0) formulas(key);
        if (fire) view.fire("onDataChange", new DataChangeEvent(view, key, row, o.get(key), old));
    }

    /** the form's formulas (metadata formulas: field -> path of its value) whose path starts at the changed field, or all */
    void formulas(String changed) {
        JSONObject formulas = view.meta.json.getJSONObject("formulas");
        if (formulas != null) formulas.forEach((field, path) -> {
            if (changed == null || path.toString().split("\\.")[0].equalsIgnoreCase(changed)) {
                List<Object> values = Store.resolve(getDataObject(), path.toString(), Map.of());
                getDataObject().set(field, values.isEmpty() ? null : values.get(0));
            }
        });
    }

    public void doFormula() {
        formulas(null);
    }

    /** pushes the data to the client: nothing to draw here */
    public void updateFormData() {
    }

    public void updateValue(String key, Object value) {
        set(key, -1, value, false);
    }

    public void updateValue(String key, Object value, boolean fire) {
        set(key, -1, value, fire);
    }

    public void updateValue(String key, int row, Object value) {
        set(key, row, value, false);
    }

    /** an entry cell set to a yes/no value, as updateValue(key, row, Object) sets it */
    public void updateValue(String key, int row, boolean value) {
        set(key, row, value, false);
    }

    public void updateValue(String key, int row, Object value, boolean fire) {
        set(key, row, value, fire);
    }

    /** an entry's rows; updateValue(key, null) resolves here and clears the field */
    public void updateValue(String entryKey, DynamicObjectCollection rows) {
        if (rows == null) {
            set(entryKey, -1, null, false);
            return;
        }
        DynamicObjectCollection entry = getEntryRowData(entryKey);
        List<DynamicObject> copy = new ArrayList<>(rows);
        entry.clear();
        entry.addAll(copy);
    }

    public void updateEntryValue(String key, int row, Object value) {
        set(key, row, value, false);
    }

    public void updateEntryValue(String key, int row, Object value, boolean fire) {
        set(key, row, value, fire);
    }

    public DynamicObject createNewEntryDynamicObject(String entryKey) {
        return new DynamicObject(getEntryRowData(entryKey).getDynamicObjectType());
    }

    public void addEntryRow(String entryKey, DynamicObject row) {
        getEntryRowData(entryKey).add(row);
    }

    public DynamicObjectCollection getEntryRowData(String entryKey) {
        return view.getModel().getEntryEntity(entryKey);
    }

    public DynamicObject getEntryRowData(String entryKey, int row) {
        DynamicObjectCollection rows = getEntryRowData(entryKey);
        return row >= 0 && row < rows.size() ? rows.get(row) : null;
    }

    public Object getEntryRowData(String entryKey, int row, String field) {
        DynamicObject o = getEntryRowData(entryKey, row);
        return o == null ? null : o.get(field);
    }

    public DynamicObject getEntryRowData(String entryKey, SelectedRow row) {
        return row == null ? null : getEntryRowData(entryKey, row.getRow());
    }

    public DynamicObjectCollection getEntryRowData(String entryKey, List<SelectedRow> rows) {
        DynamicObjectCollection entry = getEntryRowData(entryKey);
        DynamicObjectCollection out = new DynamicObjectCollection(entry.getDynamicObjectType(), null);
        if (rows != null) for (SelectedRow r : rows) out.add(getEntryRowData(entryKey, r.getRow()));
        return out;
    }

    public void delEntryRow(String entryKey, int row) {
        getEntryRowData(entryKey).remove(row);
    }

    public void delEntryRow(String entryKey, List<Integer> rows) {
        List<Integer> sorted = new ArrayList<>(rows);
        sorted.sort((a, b) -> b - a);
        for (int row : sorted) delEntryRow(entryKey, row);
    }

    public void delEntryAllRow(String entryKey) {
        getEntryRowData(entryKey).clear();
    }

    public void updateImgGroup(String controlId, List<ImgObject> images) {
        view.setState(controlId, "images", images);
    }
}
