// Stand-in for the portal's app home base: the help search of the current page (bos_helpdoc rows: formid, title, url).
package kd.bos.portal.pluginnew.common;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BizAppHomeAbstract extends AbstractFormPlugin {
    protected static Log logger = LogFactory.getLog(BizAppHomeAbstract.class);

    protected void knowledgeSearch() {
        String billFormId = getBillFormId();
        List<Map<String, Object>> docs = new ArrayList<>();
        for (DynamicObject doc : QueryServiceHelper.query("bos_helpdoc", "title,url", new QFilter("formid", "=", billFormId).toArray())) {
            docs.add(new LinkedHashMap<>(doc.values));
        }
        showHotQuestion(docs, "/help?formId=" + billFormId);
    }

    protected String getBillFormId() {
        return getView().getFormShowParameter().getFormId();
    }

    protected void showHotQuestion(Object result, String entityUrl) {
    }
}
