// Stand-in: the form registry's host side. Opens registered forms with their plugins, keeps the open forms,
// the record of what they did, and the operations that change a bill's status.
package standin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.list.ListShowParameter;
import kd.occ.ocepfp.core.form.view.base.ExtDynamicView;

public class Forms {
    public static final List<String> LOG = new ArrayList<>();
    /** open forms, the newest last */
    public static final List<IFormView> OPEN = new ArrayList<>();
    /** client callbacks asked for: {view, name} */
    public static final List<Object[]> callbacks = new ArrayList<>();
    public static final String[] CONTROL_PACKAGES = { "kd.bos.form.control", "kd.bos.form.cardentry", "kd.bos.form.chart",
            "kd.bos.form.container", "kd.bos.form.field", "kd.bos.list", "kd.bos.ext.form.control", "kd.bos.ext.form.container" };

    public static void reset() {
        LOG.clear();
        OPEN.clear();
        callbacks.clear();
    }

    /** opens a registered form; a form with no metadata is only recorded as opened */
    public static IFormView open(FormShowParameter fsp, IFormView parent) {
        String id = fsp instanceof ListShowParameter && Meta.of(fsp.getFormId()).json.isEmpty()
                ? ((ListShowParameter) fsp).getBillFormId() : fsp.getFormId();
        if (id == null || Meta.of(id).json.isEmpty() && !(fsp instanceof ListShowParameter)) return null;
        IFormView view = Meta.of(id).json.containsKey("portal") ? ExtDynamicView.create(fsp, parent) : new IFormView(fsp, parent);
        OPEN.add(view);
        view.start();
        return view;
    }

    public static IFormView current() {
        return OPEN.isEmpty() ? null : OPEN.get(OPEN.size() - 1);
    }

    public static void closed(IFormView view) {
        OPEN.remove(view);
        view.record("closed");
    }

    /** what the platform's operations do to a bill (a form that declares its stored entity): save stores it, the others move billstatus */
    public static void operate(String key, Meta form, DynamicObject bill, OperationResult result) {
        if (!form.json.containsKey("entity")) return;
        operate(key, bill, result);
    }

    /** what an operation does to a stored bill */
    public static void operate(String key, DynamicObject bill, OperationResult result) {
        if (key.equals("closebill")) {
            // close: an audited bill only; it moves closestatus to B
            if (!"C".equals(bill.getString("billstatus"))) {
                ValidateResult error = new ValidateResult();
                error.getAllErrorInfo().add(new OperateErrorInfo("单据未审核，不能关闭。"));
                result.getValidateResult().getValidateErrors().add(error);
                result.setSuccess(false);
                result.setMessage("关闭失败。");
                return;
            }
            bill.set("closestatus", "B");
            Store.save(bill);
            result.getSuccessPkIds().add(bill.getPkValue());
            return;
        }
        String status = switch (key) {
            case "save" -> bill.getString("billstatus") == null ? "A" : bill.getString("billstatus");
            case "submit", "unaudit" -> "B";
            case "audit" -> "C";
            case "unsubmit" -> "A";
            default -> null;
        };
        if (key.equals("delete")) {
            Store.delete(bill.getDynamicObjectType().getName(), bill.getPkValue());
        } else if (status != null) {
            bill.set("billstatus", status);
            Store.save(bill);
        } else {
            return;
        }
        result.getSuccessPkIds().add(bill.getPkValue());
    }
}
