// Stand-in host: the runner's commands on a portal form (kd.occ.ocepfp views). click, item, row, f7 and close play the
// portal's events; select, dblclick, page and filter are the portal's grids; other commands go on to the runner
// (set fires onDataChange, op runs beforeOperation/afterOperation, confirm answers the message box, show prints).
package standin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.occ.ocepfp.common.entity.SelectedRow;
import kd.occ.ocepfp.core.form.event.ClickEvent;
import kd.occ.ocepfp.core.form.event.SelectAllEvent;
import kd.occ.ocepfp.core.form.event.SelectDataEvent;
import kd.occ.ocepfp.core.form.event.SelectionEvent;
import kd.occ.ocepfp.core.form.event.ToolbarClickEvent;
import kd.occ.ocepfp.core.form.event.filter.QueryFilterParam;
import kd.occ.ocepfp.core.form.view.base.ExtDynamicView;
import kd.occ.ocepfp.core.form.view.base.ExtListView;

class Portal {
    /** runs a command on the portal form; false when it is not a portal command */
    static boolean command(ExtDynamicView<?> v, String[] a, StringBuilder out) {
        switch (a[0]) {
            case "click" -> v.fire("onClick", new ClickEvent(v, a[1]));
            case "item" -> {
                // an item the form lists under "addrow" adds a focused row to that entry first; prevented, the row is taken back
                String entry = v.meta.json.getJSONObject("addrow") == null ? null : v.meta.json.getJSONObject("addrow").getString(a[a.length - 1]);
                DynamicObjectCollection rows = entry == null ? null : v.getModel().getEntryEntity(entry);
                if (rows != null) v.focus(entry, v.getModel().createNewEntryRow(entry));
                ToolbarClickEvent e = new ToolbarClickEvent(v, a[a.length - 1]);
                v.fire("onToolbarClick", e);
                if (rows != null && e.isPreventDefault()) rows.remove(rows.size() - 1);
            }
            case "row" -> v.focus(a[1], Integer.parseInt(a[2]));
            case "select" -> {
                boolean all = a[2].equals("all");
                if (all || a[2].equals("none")) {
                    v.setSelectAll(a[1], all);
                    v.fire("onRowSelectedAll", new SelectAllEvent(v, a[1], all));
                } else {
                    List<Integer> rows = new ArrayList<>();
                    for (int i = 2; i < a.length; i++) rows.add(Integer.parseInt(a[i]));
                    v.select(a[1], rows);
                    v.fire("onRowSelected", new SelectAllEvent(v, a[1], rows.size() == v.getBillData().getEntryRowData(a[1]).size()));
                }
            }
            case "dblclick" -> {
                v.focus(a[1], Integer.parseInt(a[2]));
                SelectionEvent e = new SelectionEvent(v, a[1]);
                e.rows = List.of(v.currentRow(a[1]));
                v.fire("onRowDoubleClick", e);
            }
            case "f7" -> {
                String entry = v.getModel().entryOf(a[1]);
                if (a.length > 2) v.focus(entry, Integer.parseInt(a[2]));
                SelectDataEvent e = new SelectDataEvent(v, a[1]);
                v.fire("beforeQueryF7", e);
                if (e.isPreventDefault()) {
                    out.append("  f7 cancelled\n");
                    return true;
                }
                String target = (entry == null ? v.meta : v.meta.anyEntry(entry)).ref(a[1]);
                out.append("  f7 ").append(target).append(' ').append(e.getQueryFilter()).append('\n');
                for (DynamicObject o : Store.find(target, e.getQueryFilter().toQFilter())) out.append("    ").append(Runner.text(o)).append('\n');
            }
            case "close" -> {
                List<SelectedRow> picked = new ArrayList<>();
                for (int i = 1; i < a.length; i++) picked.add(new SelectedRow(-1, Long.parseLong(a[i])));
                v.close(picked.isEmpty() ? null : picked);
            }
            case "page" -> ((ExtListView) v).load(Integer.parseInt(a[1]));
            case "filter" -> {
                List<Object> values = new ArrayList<>();
                for (int i = 2; i < a.length; i++) values.add(a[i].matches("-?\\d+") ? (Object) Long.parseLong(a[i]) : a[i]);
                if (values.isEmpty()) ((ExtListView) v).filters.params.remove(a[1]);
                else ((ExtListView) v).filters.params.put(a[1], new QueryFilterParam(values));
                ((ExtListView) v).load(1);
            }
            default -> {
                return false;
            }
        }
        return true;
    }
}
