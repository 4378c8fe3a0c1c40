// Stand-in for the channel portal's view: the portal form engine. It is a form of the platform stand-in's engine
// (standin.Forms keeps it among the open forms, standin.Meta declares it: "portal": [plugin classes]). It builds the
// portal plugins, runs their hooks, keeps the grid selections and focused rows, and records messages, opened views
// and control states.
package kd.occ.ocepfp.core.form.view.base;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxResult;
import kd.occ.ocepfp.common.entity.CallBackArgu;
import kd.occ.ocepfp.common.entity.ExtDynamicObject;
import kd.occ.ocepfp.common.entity.MessageBoxType;
import kd.occ.ocepfp.common.entity.OpenParam;
import kd.occ.ocepfp.common.entity.SelectedRow;
import kd.occ.ocepfp.core.ExtCtx;
import kd.occ.ocepfp.core.form.event.CloseEvent;
import kd.occ.ocepfp.core.form.event.DataChangeEvent;
import kd.occ.ocepfp.core.form.event.MessageCallBackEvent;
import kd.occ.ocepfp.core.form.event.SelectionEvent;
import kd.occ.ocepfp.core.form.plugin.ExtDynamicViewPlugin;
import kd.occ.ocepfp.core.form.plugin.ExtListViewPlugin;
import kd.occ.ocepfp.core.servicehelper.ExtFormServiceHelper;
import standin.Forms;
import standin.Meta;
import standin.Store;

public abstract class ExtDynamicView<T extends BillFormData> extends IFormView {
    public final List<ExtDynamicViewPlugin<?, ?>> portalPlugins = new ArrayList<>();
    private final T data;
    /** how a pop-up was opened: the parent's field that gets the picked rows */
    public OpenParam openParam;
    private CallBackArgu pendingMessage;
    private String focus;

    @SuppressWarnings({ "unchecked", "rawtypes" })
    protected ExtDynamicView(FormShowParameter parameter, IFormView parent) {
        super(parameter, parent);
        this.data = newData();
        for (Object cls : meta.json.getJSONArray("portal")) {
            try {
                ExtDynamicViewPlugin p = (ExtDynamicViewPlugin) Class.forName(cls.toString()).getDeclaredConstructor().newInstance();
                p.setView(this);
                portalPlugins.add(p);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** a registered portal form: a list view when its plugin is a list plugin, else a bill view */
    public static IFormView create(FormShowParameter parameter, IFormView parent) {
        try {
            Class<?> first = Class.forName(Meta.of(parameter.getFormId()).json.getJSONArray("portal").getString(0));
            return ExtListViewPlugin.class.isAssignableFrom(first) ? new ExtListView(parameter, parent) : new ExtBillView(parameter, parent);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    protected abstract T newData();

    /** calls a hook (by name, as the plugin overrides it) on every plugin; gives the last answer */
    public Object fire(String hook, Object... args) {
        Object result = null;
        for (ExtDynamicViewPlugin<?, ?> p : new ArrayList<>(portalPlugins)) {
            for (Class<?> c = p.getClass(); c != Object.class; c = c.getSuperclass()) {
                Method m = find(c, hook, args.length);
                if (m == null) continue;
                try {
                    m.setAccessible(true);
                    result = m.invoke(p, args);
                } catch (InvocationTargetException e) {
                    throw e.getCause() instanceof RuntimeException r ? r : new IllegalStateException(e.getCause());
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
                break;
            }
        }
        return result;
    }

    private static Method find(Class<?> c, String name, int count) {
        for (Method m : c.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == count && !m.isBridge()) return m;
        }
        return null;
    }

    public T getBillData() {
        return data;
    }

    public ExtDynamicView<?> getView() {
        return this;
    }

    public ExtDynamicView<?> getDynamicView() {
        return this;
    }

    public ExtDynamicView<?> getParentForm() {
        return (ExtDynamicView<?>) getParentView();
    }

    public String getViewId() {
        return getFormShowParameter().getFormId();
    }

    public ExtCtx getExtCtx() {
        return new ExtCtx();
    }

    /** the first entry the form declares (a list view's grid), null when it has none */
    public String grid() {
        return meta.entries.isEmpty() ? null : meta.json.getJSONObject("entries").keySet().iterator().next();
    }

    // ---------- rows chosen and focused ----------

    @SuppressWarnings("unchecked")
    public List<Integer> selectedRows(String entryKey) {
        Object rows = states.containsKey(entryKey) ? states.get(entryKey).get("selected") : null;
        return rows == null ? new ArrayList<>() : (List<Integer>) rows;
    }

    public List<SelectedRow> selections(String entryKey) {
        String entry = entryKey != null ? entryKey : focus != null ? focus : grid();
        List<SelectedRow> out = new ArrayList<>();
        if (entry != null) for (int row : selectedRows(entry)) out.add(new SelectedRow(row, data.getEntryRowData(entry, row).getPkValue()));
        return out;
    }

    public void select(String entryKey, List<Integer> rows) {
        setState(entryKey, "selected", new ArrayList<>(rows));
    }

    public void focus(String entryKey, int row) {
        focus = entryKey;
        getModel().setEntryCurrentRowIndex(entryKey, row);
    }

    public SelectedRow currentRow(String entryKey) {
        String entry = entryKey != null ? entryKey : focus;
        if (entry == null) return null;
        int row = getModel().getEntryCurrentRowIndex(entry);
        DynamicObject o = data.getEntryRowData(entry, row);
        return o == null ? null : new SelectedRow(row, o.getPkValue());
    }

    public void setSelectAll(String entryKey, boolean selected) {
        List<Integer> rows = new ArrayList<>();
        if (selected) for (int i = 0; i < data.getEntryRowData(entryKey).size(); i++) rows.add(i);
        select(entryKey, rows);
    }

    public void setRowSelection(String entryKey, int row, boolean selected) {
        List<Integer> rows = selectedRows(entryKey);
        rows.remove(Integer.valueOf(row));
        if (selected) rows.add(row);
        select(entryKey, rows);
    }

    public void disableGridSelBox(String entryKey, boolean disabled, int row) {
        setState(entryKey, "row" + row + ".selboxdisabled", disabled);
    }

    // ---------- controls ----------

    public void hide(String key, boolean hide) {
        setState(key, "hidden", hide);
    }

    public void hide(String key, boolean hide, int row) {
        setState(key, "row" + row + ".hidden", hide);
    }

    public void hide(String key, boolean hide, boolean entryField) {
        setState(key, "hidden", hide);
    }

    public void disable(String key, boolean disabled) {
        setState(key, "disabled", disabled);
    }

    public void disable(String key, boolean disabled, int row) {
        setState(key, "row" + row + ".disabled", disabled);
    }

    public void setEditable(String key, boolean editable) {
        setState(key, "editable", editable);
    }

    public void setRequired(String pageId, String key, boolean required) {
        setState(key, "required", required);
    }

    public void updateRadioGroupOptions(String key, List<ExtDynamicObject> options) {
        setState(key, "options", options);
    }

    public void updateControlName(String key, String caption) {
        setState(key, "caption", caption);
    }

    public void updateFrontValue(String key, Object value) {
    }

    public void updateFrontValue(String key, int row, Object value) {
    }

    // ---------- messages, views ----------

    public void showToastMessage(String msg) {
        record("toast: " + msg);
    }

    public void showMessage(String msg, CallBackArgu argu) {
        showMessage(msg, MessageBoxType.YesNO, argu);
    }

    public void showMessage(String msg, MessageBoxType type, CallBackArgu argu) {
        record("confirm: " + msg);
        pendingMessage = argu;
    }

    @Override
    public void answer(MessageBoxResult result) {
        CallBackArgu argu = pendingMessage;
        pendingMessage = null;
        if (argu != null) fire("onMessageCallBack", new MessageCallBackEvent(this, argu, result == MessageBoxResult.Yes ? "1" : "0"));
    }

    public void invokeGlobalAction(String target, String action) {
        record("global action " + target + "." + action);
    }

    public void showView(OpenParam openParam) {
        record("opened " + openParam);
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId(openParam.getViewId());
        fsp.getCustomParams().putAll(openParam.customParams);
        if (openParam.getPkValue() != null) fsp.setCustomParam("pkId", openParam.getPkValue());
        IFormView child = Forms.open(fsp, this);
        if (child instanceof ExtDynamicView<?> v) v.openParam = openParam;
    }

    public void showF7(OpenParam openParam, boolean multi) {
        showView(openParam);
    }

    /** the user changed a field: onDataChange (a date comes as the text the client sends); a prevented change is taken back */
    @Override
    public void fireChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        ChangeData c = e.getChangeSet()[0];
        if (getModel().entryOf(key) == null) data.formulas(key);
        Object value = c.getNewValue() instanceof java.util.Date d ? new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(d) : c.getNewValue();
        DataChangeEvent change = new DataChangeEvent(this, key, getModel().entryOf(key) == null ? -1 : c.getRowIndex(), value, c.getOldValue());
        fire("onDataChange", change);
        if (change.isPreventDefault()) c.getDataEntity().set(key, c.getOldValue());
    }

    @Override
    public OperationResult invokeOperation(String key) {
        DynamicObject[] objects = { getModel().getDataEntity() };
        SelectionEvent e = new SelectionEvent(this, key);
        if (operationEntry(key) != null) e.rows = selections(operationEntry(key));
        fire("beforeOperation", e, objects);
        OperationResult result = new OperationResult();
        result.setSuccess(false);
        if (e.isPreventDefault()) return result;
        if (entryOperation(key, e)) result.setSuccess(true);
        else result = ExtFormServiceHelper.executeOperate(getExtCtx(), getViewId(), key, objects);
        fire("afterOperation", e, objects, result.isSuccess());
        return result;
    }

    /** the entry of an entry operation (metadata newentry / deleteentry: operation -> entry), else null */
    private String operationEntry(String key) {
        for (String type : new String[] { "newentry", "deleteentry" }) {
            if (meta.json.getJSONObject(type) != null && meta.json.getJSONObject(type).getString(key) != null) return meta.json.getJSONObject(type).getString(key);
        }
        return null;
    }

    /** an entry operation adds a row (then afterAddEntry) or deletes the entry's chosen rows */
    private boolean entryOperation(String key, SelectionEvent e) {
        String entry = operationEntry(key);
        if (entry == null) return false;
        if (meta.json.getJSONObject("newentry") != null && meta.json.getJSONObject("newentry").containsKey(key)) {
            DynamicObject row = data.getEntryRowData(entry).addNew();
            row.set("seq", data.getEntryRowData(entry).size());
            fire("afterAddEntry", e, row);
        } else {
            data.delEntryRow(entry, selectedRows(entry));
            select(entry, List.of());
        }
        return true;
    }

    public abstract void refresh();

    public void closeView() {
        close(null);
    }

    @Override
    public void close() {
        close(null);
    }

    /** closes the view; picked rows (else the grid's chosen rows) go to afterClose and to the parent's field */
    public void close(List<SelectedRow> picked) {
        List<SelectedRow> rows = picked != null ? picked : selections(grid());
        CloseEvent e = new CloseEvent(this);
        if (!rows.isEmpty()) e.getEventParam().put("selections", rows);
        fire("afterClose", e);
        Forms.closed(this);
        if (openParam != null && openParam.parentField != null && !rows.isEmpty() && getParentView() instanceof ExtDynamicView<?> parent) {
            DataChangeEvent change = new DataChangeEvent(parent, openParam.parentField, openParam.parentRow, rows.get(0).getPkValue(), null);
            change.rows = rows;
            parent.fire("beforeF7HanderData", change, rows);
            if (!change.isPreventDefault()) parent.getBillData().updateValue(openParam.parentField, openParam.parentRow, Store.toLong(rows.get(0).getPkValue()));
        }
    }
}
