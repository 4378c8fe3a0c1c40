// Stand-in for the portal's shortcut settings: opens the advanced settings dialog.
package kd.bos.portal.util;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;

public class ShortCutUtils {
    public static void showAdvancesetting(IFormView view) {
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId("bos_advancesetting");
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        view.showForm(fsp);
    }
}
