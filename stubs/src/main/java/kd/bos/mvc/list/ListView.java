// Stand-in for the platform's list view: a view opened with a ListShowParameter.
package kd.bos.mvc.list;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.list.ListShowParameter;

public class ListView extends IFormView {
    public ListView(FormShowParameter parameter, IFormView parent) {
        super(parameter, parent);
    }

    public String getBillFormId() {
        return ((ListShowParameter) getFormShowParameter()).getBillFormId();
    }
}
