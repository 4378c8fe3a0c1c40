// Stand-in host: the command-line runner that plays the user's part. It reads one command a line
// (from the files named on the command line, or standard input) and prints what the forms did.
package standin;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.cache.AppCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Control;
import kd.bos.form.container.Tab;
import kd.bos.form.control.events.TabCloseEvent;
import kd.bos.form.control.events.TabCloseListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.portal.model.CardInfo;
import com.alibaba.fastjson.JSON;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SelectRowsEvent;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.control.events.TreeMenuClickListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Search;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.occ.ocepfp.core.form.view.base.ExtDynamicView;

public class Runner {
    private final StringBuilder out = new StringBuilder();

    public static void main(String[] args) throws Exception {
        Runner runner = new Runner();
        if (args.length == 0) {
            runner.run(System.in);
        }
        for (String file : args) {
            try (InputStream in = new FileInputStream(file)) {
                runner.run(in);
            }
        }
    }

    /** a fresh host: empty store, no forms, no caches */
    public static void reset() {
        Store.reset();
        Forms.reset();
        AppCache.REGIONS.clear();
        System.clearProperty("standin.portal");
        RequestContext.login(0, "", 0);
    }

    public Runner() {
        reset();
    }

    public void run(InputStream in) throws Exception {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        for (String line; (line = reader.readLine()) != null; ) {
            System.out.print(exec(line));
        }
    }

    /** runs the script's lines, gives what they printed */
    public String run(String... lines) {
        StringBuilder sb = new StringBuilder();
        for (String line : lines) sb.append(exec(line));
        return sb.toString();
    }

    public String exec(String line) {
        out.setLength(0);
        line = line.trim();
        if (line.isEmpty() || line.startsWith("#")) return "";
        out.append("> ").append(line).append('\n');
        String[] a = line.split("\\s+");
        Forms.OPEN.forEach(IFormView::newRequest);
        try {
            command(a, line);
            flush();
        } catch (Exception e) {
            flush();
            Throwable t = e instanceof java.lang.reflect.InvocationTargetException ? e.getCause() : e;
            out.append("! ").append(t).append('\n');
            if (System.getenv("STANDIN_TRACE") != null) t.printStackTrace();
        }
        return out.toString();
    }

    private void flush() {
        while (!Forms.callbacks.isEmpty()) {
            Object[] cb = Forms.callbacks.remove(0);
            IFormView v = (IFormView) cb[0];
            v.each(p -> p.clientCallBack(new ClientCallBackEvent(v, (String) cb[1], null)));
        }
        for (String l : Forms.LOG) out.append("  ").append(l).append('\n');
        Forms.LOG.clear();
    }

    private IFormView view() {
        IFormView v = Forms.current();
        if (v == null) throw new IllegalStateException("no open form");
        return v;
    }

    protected void command(String[] a, String line) throws Exception {
        String rest = a.length > 1 ? line.substring(line.indexOf(a[1])) : "";
        if (Forms.current() instanceof ExtDynamicView<?> pv && Portal.command(pv, a, out)) return;
        switch (a[0]) {
            case "load" -> {
                try (InputStream in = new FileInputStream(a[1])) {
                    Store.loadData(in);
                }
            }
            case "data" -> Store.loadData(new ByteArrayInputStream(rest.getBytes(StandardCharsets.UTF_8)));
            case "login" -> {
                DynamicObject user = Store.load("bos_user", a[1]);
                RequestContext.login(Long.parseLong(a[1]), user == null ? "" : user.getString("name"), user == null ? 0 : user.getLong("org"));
                if (a.length > 2) Store.LOGINS.put(Long.parseLong(a[1]), new long[] { Long.parseLong(a[2]), a.length > 3 ? Long.parseLong(a[3]) : 0 });
            }
            case "portal" -> System.setProperty("standin.portal", a[1]);
            case "open" -> {
                FormShowParameter fsp = new FormShowParameter();
                fsp.setFormId(a[1]);
                for (int i = 2; i < a.length; i++) {
                    String[] kv = a[i].split("=", 2);
                    fsp.setCustomParam(kv[0], kv[1]);
                }
                if (Forms.open(fsp, null) == null) throw new IllegalStateException("form not registered: " + a[1]);
            }
            case "use" -> {
                for (int i = Forms.OPEN.size() - 1; i >= 0; i--) {
                    if (Forms.OPEN.get(i).getFormShowParameter().getFormId().equalsIgnoreCase(a[1])) {
                        Forms.OPEN.add(Forms.OPEN.remove(i));
                        return;
                    }
                }
                throw new IllegalStateException("not open: " + a[1]);
            }
            case "set" -> {
                IFormView v = view();
                Object value = parse(v.meta, v.getModel().entryOf(a[1]), a[1], a.length > 2 ? a[2] : "null");
                if (a.length > 3) v.getModel().setValue(a[1], value, Integer.parseInt(a[3]));
                else v.getModel().setValue(a[1], value);
            }
            case "row" -> {
                view().getModel().setEntryCurrentRowIndex(a[1], Integer.parseInt(a[2]));
                Control c = view().getControl(a[1]);
                c.fire(RowClickEventListener.class, l -> l.entryRowClick(new RowClickEvent(c)));
            }
            case "click" -> view().getControl(a[1]).click(params(a, 2));
            case "item" -> {
                Control c = view().getControl(a[1]);
                ItemClickEvent e = new ItemClickEvent(c, a[2], a.length > 3 && !a[3].contains("=") ? a[3] : a[2]);
                e.getParamsMap().putAll(params(a, 3));
                c.fire(ItemClickListener.class, l -> l.itemClick(e));
            }
            case "tree" -> {
                Control c = view().getControl(a[1]);
                TreeNodeEvent e = new TreeNodeEvent(c, null, a[2]);
                c.fire(TreeNodeClickListener.class, l -> l.treeNodeClick(e));
                c.fire(TreeMenuClickListener.class, l -> { if (a.length > 3) l.treeMenuDoubleClick(e); else l.treeMenuClick(e); });
            }
            case "tab" -> {
                Tab c = view().getControl(a[1]);
                IFormView page = null;
                for (IFormView f : Forms.OPEN) if (f.getFormShowParameter().getFormId().equalsIgnoreCase(a[2])) page = f;
                String tab = page == null ? a[2] : page.getPageId();
                if (a.length > 3 && a[3].equals("close")) {
                    c.fire(TabCloseListener.class, l -> l.tabClose(new TabCloseEvent(c, List.of(tab))));
                } else {
                    c.activeTab(tab);
                    c.fire(TabSelectListener.class, l -> l.tabSelected(new TabSelectEvent(c, tab)));
                }
            }
            case "publish" -> {
                IFormView v = view();
                List<CardInfo> cards = List.of(new CardInfo(Integer.parseInt(a[2]), Integer.parseInt(a[3]), JSON.parse(line.substring(line.indexOf(a[4])))));
                for (IFormView f : Forms.OPEN) {
                    for (Object p : f.plugins) {
                        try {
                            p.getClass().getMethod("dynamicAddCards", String.class, List.class, IFormView.class).invoke(p, a[1], cards, v);
                            return;
                        } catch (NoSuchMethodException e) {
                            // not the grid's plugin
                        }
                    }
                }
            }
            case "search" -> {
                Search c = view().getControl(a[1]);
                String text = a.length > 2 ? line.substring(line.indexOf(a[2], line.indexOf(a[1]) + a[1].length())) : "";
                c.setSearchKey(text);
                c.fire(SearchEnterListener.class, l -> l.search(new SearchEnterEvent(c, text)));
            }
            case "select" -> {
                if (view().getControl(a[1]) instanceof CardEntry c) {
                    c.selectRows(Arrays.stream(a).skip(2).mapToInt(Integer::parseInt).toArray(), -1);
                    c.fire(SelectRowsEventListener.class, l -> l.selectRows(new SelectRowsEvent(c)));
                    return;
                }
                ListSelectedRowCollection rows = new ListSelectedRowCollection();
                for (int i = 2; i < a.length; i++) rows.add(new ListSelectedRow(Long.parseLong(a[i]), null, null));
                ((kd.bos.list.BillList) view().getControl(a[1])).setSelectedRows(rows);
            }
            case "f7" -> f7(view(), a[1], a.length > 2 ? Integer.parseInt(a[2]) : -1);
            case "callback" -> {
                IFormView v = view();
                v.each(p -> p.clientCallBack(new ClientCallBackEvent(v, a[1], a.length > 2 ? a[2] : null)));
            }
            case "event" -> {
                IFormView v = view();
                String args = a.length > 3 ? line.substring(line.indexOf(a[3], line.indexOf(a[2]) + a[2].length())) : "";
                v.each(p -> p.customEvent(new CustomEventArgs(v.getControl(a[1]), a[1], a[2], args)));
            }
            case "op" -> {
                var result = view().invokeOperation(a[1]);
                out.append("  operation ").append(a[1]).append(result.isSuccess() ? " done" : " cancelled").append('\n');
            }
            case "confirm" -> view().answer(MessageBoxResult.valueOf(a[1].substring(0, 1).toUpperCase() + a[1].substring(1).toLowerCase()));
            case "close" -> {
                IFormView v = view();
                if (a.length > 1 && (a[1].startsWith("{") || a[1].startsWith("["))) {
                    v.returnDataToParent(JSON.parse(rest));
                } else if (a.length > 1 && v.getFormShowParameter() instanceof ListShowParameter lsp) {
                    ListSelectedRowCollection rows = new ListSelectedRowCollection();
                    for (int i = 1; i < a.length; i++) {
                        DynamicObject o = Store.load(lsp.getBillFormId(), a[i]);
                        rows.add(new ListSelectedRow(Long.parseLong(a[i]), o == null ? null : o.getString("name"), o == null ? null : o.getString("number")));
                    }
                    v.returnDataToParent(rows);
                }
                v.close();
            }
            case "show" -> {
                if (a.length > 2 && a[1].equals("entity")) showEntity(a[2]);
                else if (a.length > 2 && a[1].equals("cache")) out.append("  cache ").append(a[2]).append(" = ").append(view().getPageCache().get(a[2])).append('\n');
                else show(view());
            }
            default -> throw new IllegalArgumentException("unknown command " + a[0]);
        }
    }

    /** key=value words from a[from] on: true/false as booleans, else text */
    private static Map<String, Object> params(String[] a, int from) {
        Map<String, Object> m = new java.util.HashMap<>();
        for (int i = from; i < a.length; i++) {
            String[] kv = a[i].split("=", 2);
            if (kv.length == 2) m.put(kv[0], kv[1].equals("true") || kv[1].equals("false") ? (Object) Boolean.valueOf(kv[1]) : kv[1]);
        }
        return m;
    }

    /** what an F7 would list: the field's listeners add their filters, the matching rows of the target are shown */
    private void f7(IFormView v, String key, int row) {
        String entry = v.getModel().entryOf(key);
        Meta m = entry == null ? v.meta : v.meta.anyEntry(entry);
        String target = m.ref(key) != null ? m.ref(key) : m.mulRef(key);
        ListShowParameter lsp = new ListShowParameter();
        lsp.setBillFormId(target);
        lsp.setLookUp(true);
        Control c = v.getControl(key);
        BeforeF7SelectEvent e = new BeforeF7SelectEvent(c, row, lsp);
        c.fire(BeforeF7SelectListener.class, l -> l.beforeF7Select(e));
        if (e.isCancel()) {
            out.append("  f7 cancelled\n");
            return;
        }
        List<QFilter> filters = new ArrayList<>(lsp.getListFilterParameter().getQFilters());
        filters.addAll(e.getCustomQFilters());
        out.append("  f7 ").append(target).append(' ').append(filters).append('\n');
        for (DynamicObject o : Store.find(target, filters.toArray(new QFilter[0]))) {
            out.append("    ").append(text(o)).append('\n');
        }
    }

    /** a typed value for a field: its declared type in the form's metadata (fields), a reference's id, else text */
    static Object parse(Meta formMeta, String entry, String key, String text) throws Exception {
        if (text.equals("null")) return null;
        Meta m = entry == null ? formMeta : formMeta.anyEntry(entry);
        String k = key.toLowerCase().endsWith("_id") ? key.substring(0, key.length() - 3) : key;
        if (m.ref(k) != null) return Long.parseLong(text);
        if (m.isMulRef(k)) return Arrays.stream(text.split(",")).map(Long::valueOf).toArray();
        String type = m.field(k);
        if (type == null) return text;
        return switch (type) {
            case "decimal" -> new BigDecimal(text);
            case "integer" -> Integer.parseInt(text);
            case "long" -> Long.parseLong(text);
            case "boolean" -> Boolean.parseBoolean(text) || text.equals("1");
            case "date" -> Store.toDate(text.replace('T', ' '));
            default -> text;
        };
    }

    private void show(IFormView v) {
        out.append("form ").append(v.getFormShowParameter().getFormId()).append(' ').append(v.getFormShowParameter().getCustomParams()).append('\n');
        DynamicObject data = v.getModel().getDataEntity();
        if (v.getFormShowParameter() instanceof ListShowParameter lsp) {
            List<QFilter> filters = lsp.getListFilterParameter().getQFilters();
            for (DynamicObject row : Store.find(lsp.getBillFormId(), filters.toArray(new QFilter[0]))) {
                out.append("  row ").append(row.getPkValue()).append(' ').append(text(row.get("name"))).append('\n');
            }
        }
        object("  ", data);
        v.states.forEach((k, s) -> out.append("  control ").append(k).append(' ').append(text(s)).append('\n'));
    }

    private void showEntity(String entity) {
        out.append("entity ").append(entity).append('\n');
        for (DynamicObject o : Store.table(entity).values()) {
            out.append("  ").append(o.getPkValue()).append('\n');
            object("    ", o);
        }
    }

    private void object(String indent, DynamicObject o) {
        Map<String, Object> sorted = new TreeMap<>(o.values);
        sorted.forEach((k, v) -> {
            if (k.equalsIgnoreCase("id")) return;
            if (v instanceof DynamicObjectCollection rows) {
                out.append(indent).append(k).append(":\n");
                for (int i = 0; i < rows.size(); i++) {
                    out.append(indent).append("  [").append(i).append("]\n");
                    object(indent + "    ", rows.get(i));
                }
            } else {
                Object shown = o.getDynamicObjectType() != null && o.getDynamicObjectType().meta.ref(k) != null ? o.get(k) : v;
                out.append(indent).append(k).append(" = ").append(text(shown)).append('\n');
            }
        });
    }

    static String text(Object v) {
        if (v == null) return "null";
        if (v instanceof DynamicObject d) return "#" + d.getPkValue() + (d.values.containsKey("name") ? " " + text(d.values.get("name")) : "");
        if (v instanceof Date d) return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(d);
        if (v instanceof BigDecimal b) return b.stripTrailingZeros().toPlainString();
        if (v instanceof Object[] arr) return text(Arrays.asList(arr));
        if (v instanceof Collection<?> c) {
            List<String> parts = new ArrayList<>();
            for (Object x : c) parts.add(text(x));
            return parts.toString();
        }
        if (v instanceof Map<?, ?> m) {
            List<String> parts = new ArrayList<>();
            m.forEach((k, x) -> parts.add(k + "=" + text(x)));
            return "{" + String.join(", ", parts) + "}";
        }
        return v.toString();
    }
}
