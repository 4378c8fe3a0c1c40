// Stand-in for the platform's form view: the platform form engine. It builds the form's plugins and controls
// from standin.Meta, runs the lifecycle and events, and records messages, opened forms and client actions.
package kd.bos.form;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Consumer;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import standin.Forms;
import standin.Meta;
import standin.Store;

public class IFormView {
    public final Meta meta;
    private final FormShowParameter parameter;
    private final IFormView parent;
    private final String pageId;
    public final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final IDataModel model;
    private final IPageCache pageCache = new IPageCache();
    private final Map<String, Control> controls = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    public final Map<String, Map<String, Object>> states = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    public ConfirmCallBackListener pendingConfirm;
    private Object returnData;

    public IFormView(FormShowParameter parameter, IFormView parent) {
        this.parameter = parameter;
        this.parent = parent;
        this.meta = Meta.of(parameter.getFormId());
        this.pageId = parameter.getPageId() != null ? parameter.getPageId() : "page" + Store.genId();
        parameter.setPageId(pageId);
        this.model = new IDataModel(this, meta.entity());
        for (Object cls : meta.json.getJSONArray("plugins") == null ? List.of() : meta.json.getJSONArray("plugins")) {
            try {
                AbstractFormPlugin p = (AbstractFormPlugin) Class.forName(cls.toString()).getDeclaredConstructor().newInstance();
                p.setView(this);
                plugins.add(p);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** the platform's lifecycle of a new form */
    public void start() {
        EventObject e = new EventObject(this);
        each(p -> p.initialize());
        each(p -> p.registerListener(e));
        bind();
    }

    /** makes (or loads) the form's data and binds it; the refresh operation does it again */
    private void bind() {
        EventObject e = new EventObject(this);
        Object pk = parameter.getCustomParam("pkId");
        if (pk != null && Store.load(meta.entity(), pk) != null) {
            model.setDataEntity(Store.load(meta.entity(), pk));
        } else {
            model.setDataEntity(new kd.bos.dataentity.entity.DynamicObject(model.getDataEntity().getDynamicObjectType()));
            model.beginInit();
            each(p -> p.afterCreateNewData(e));
            model.endInit();
        }
        each(p -> p.beforeBindData(e));
        each(p -> p.afterBindData(e));
        refreshLists();
    }

    /** the lists the form declares read their rows: when it opens and on the refresh operation */
    private void refreshLists() {
        if (meta.json.getJSONObject("lists") != null) meta.json.getJSONObject("lists").keySet().forEach(k -> ((kd.bos.list.BillList) getControl(k)).refresh());
    }

    /** the platform makes its plugins anew for each request: their own instance fields start over */
    public void newRequest() {
        for (AbstractFormPlugin p : plugins) {
            try {
                Object fresh = p.getClass().getDeclaredConstructor().newInstance();
                for (Class<?> c = p.getClass(); c != AbstractFormPlugin.class; c = c.getSuperclass()) {
                    for (Field f : c.getDeclaredFields()) {
                        if (Modifier.isStatic(f.getModifiers()) || Modifier.isFinal(f.getModifiers())) continue;
                        f.setAccessible(true);
                        f.set(p, f.get(fresh));
                    }
                }
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public void each(Consumer<AbstractFormPlugin> call) {
        for (AbstractFormPlugin p : new ArrayList<>(plugins)) call.accept(p);
    }

    public void fireChanged(PropertyChangedArgs e) {
        each(p -> p.propertyChanged(e));
    }

    public void record(String line) {
        Forms.LOG.add("[" + parameter.getFormId() + "] " + line);
    }

    public void setState(String key, String name, Object value) {
        states.computeIfAbsent(key, k -> new TreeMap<>()).put(name, value);
    }

    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        if (meta.control(key) == null) each(p -> p.onGetControl(new OnGetControlArgs(this, key)));
        return (T) controls.computeIfAbsent(key, k -> {
            String type = meta.control(k);
            Control c = null;
            for (String pkg : Forms.CONTROL_PACKAGES) {
                try {
                    c = (Control) Class.forName(pkg + "." + (type == null ? "Control" : type)).getDeclaredConstructor().newInstance();
                    break;
                } catch (ReflectiveOperationException e) {
                    // next package
                }
            }
            if (c == null) throw new IllegalStateException("no control type " + type);
            c.bind(k, this);
            return c;
        });
    }

    public IDataModel getModel() {
        return model;
    }

    public IPageCache getPageCache() {
        return pageCache;
    }

    public String getPageId() {
        return pageId;
    }

    public String getEntityId() {
        return meta.entity();
    }

    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    public IFormView getParentView() {
        return parent;
    }

    @SuppressWarnings("unchecked")
    public <T> T getService(Class<T> type) {
        return (T) new IClientViewProxy(this);
    }

    public void showForm(FormShowParameter fsp) {
        if (fsp.getParentPageId() == null) fsp.setParentPageId(pageId);
        record("opened " + fsp);
        Forms.open(fsp, this);
    }

    public void showTipNotification(String msg) {
        record("tip: " + msg);
    }

    public void showSuccessNotification(String msg) {
        record("success: " + msg);
    }

    public void showErrorNotification(String msg) {
        record("error: " + msg);
    }

    public void showMessage(String msg) {
        record("message: " + msg);
    }

    public void showConfirm(String msg, MessageBoxOptions options, ConfirmCallBackListener listener) {
        record("confirm: " + msg);
        pendingConfirm = listener;
    }

    /** the answer to the pending confirm box */
    public void answer(MessageBoxResult result) {
        ConfirmCallBackListener l = pendingConfirm;
        pendingConfirm = null;
        if (l == null) return;
        MessageBoxClosedEvent e = new MessageBoxClosedEvent(this, l.getCallBackId(), result);
        each(p -> {
            if (l.getPlugin() == p || l.getPlugin() == null) p.confirmCallBack(e);
        });
    }

    public void showConfirm(String msg, String detail, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener listener,
            Map<Integer, String> btnNameMaps, String customValue) {
        showConfirm(msg, options, listener);
    }

    public void setVisible(Boolean visible, String... keys) {
        for (String k : keys) setState(k, "visible", visible);
    }

    public void setEnable(Boolean enable, String... keys) {
        for (String k : keys) setState(k, "enable", enable);
    }

    public void updateView() {
    }

    public void updateView(String key) {
    }

    public void openUrl(String url) {
        record("url " + url);
    }

    public void updateControlMetadata(String key, Map<String, Object> metadata) {
        if (key != null) setState(key, "metadata", metadata);
    }

    public void executeClientCommand(String command, Object... args) {
        record("client " + command + " " + java.util.Arrays.toString(args));
    }

    public void addClientCallBack(String name) {
        addClientCallBack(name, 0);
    }

    public void addClientCallBack(String name, int milliseconds) {
        Forms.callbacks.add(new Object[] { this, name });
    }

    public OperationResult invokeOperation(String operateKey) {
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(new AbstractOperate(operateKey));
        each(p -> p.beforeDoOperation(before));
        OperationResult result = new OperationResult();
        if (before.isCancel()) {
            result.setSuccess(false);
            return result;
        }
        Forms.operate(operateKey, meta, model.getDataEntity(), result);
        if (operateKey.equals("close")) close();
        if (operateKey.equals("refresh")) bind();
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(this, operateKey, result);
        each(p -> p.afterDoOperation(after));
        return result;
    }

    public OperationResult invokeOperation(String operateKey, kd.bos.dataentity.OperateOption option) {
        return invokeOperation(operateKey);
    }

    public void returnDataToParent(Object data) {
        returnData = data;
    }

    public void close() {
        Forms.closed(this);
        CloseCallBack cb = parameter.getCloseCallBack();
        if (parent == null || cb == null) return;
        ClosedCallBackEvent e = new ClosedCallBackEvent(this, cb.getActionId(), returnData);
        parent.each(p -> {
            if (cb.getPlugin() == p || cb.getPlugin() instanceof String && p.getClass().getName().equals(cb.getPlugin())) p.closedCallBack(e);
        });
    }
}
