/*
 * Opens a menu page inside its application's home page. The home page is found, or opened under
 * the main page, and the target form is then shown in a tab of it. Both public entry points share
 * showForm. The card-count entry point also adds the ordering channel filter used when the card
 * was counted, so the list matches the figure.
 */
package kd.occ.ocbmall.formplugin.nb2b.base;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.query.QFilter;

/**
 * 在应用中打开菜单页面：应用首页未打开时先在主页打开应用首页（页面ID为 应用编码+主页页面ID），再在应用首页的页签中打开页面
 */
public class MyOpenPageUtils {

    /**
     * @param appNumber 应用编码
     * @param menuId 菜单ID
     * @param params 页面信息：formnumber 表单，parametertype 打开方式，parameter 菜单参数，menuname 标题，
     *               customparameters 自定义参数，appmainnumber 应用首页，appname 应用名称
     * @param view 发起打开的页面
     */
    public static void openApp(String appNumber, String menuId, Map<String, Object> params, IFormView view) {
        // Opens the page without an extra list filter.
        showForm(appNumber, params, view, null);
    }

    /**
     * 单据统计卡片打开统计的单据列表（带筛选方案），与统计数一致只列当前订货渠道的单据
     */
    public static void openAppForCardCount(String appNumber, String menuId, Map<String, Object> params, IFormView view) {
        // The page's form number is the entity the card counted, so the channel filter is built
        // for that entity.
        showForm(appNumber, params, view, MyBillCountCardUtils.getChannelFilter((String) params.get("formnumber")));
    }

    private static void showForm(String appNumber, Map<String, Object> params, IFormView view, QFilter listFilter) {
        IFormView appView = getAppView(appNumber, params, view);
        // 菜单参数可能是JSON串或JSON对象
        Map<String, Object> parameter = new HashMap<>();
        Object para = params.get("parameter");
        if (para instanceof Map) {
            // A map is copied as is, and a non-blank string is parsed as a JSON object. Anything
            // else leaves the parameters empty.
            parameter.putAll((Map<String, Object>) para);
        } else if (StringUtils.isNotBlank(para)) {
            parameter.putAll(JSONObject.parseObject(para.toString()));
        }
        FormShowParameter fsp = OpenPageUtil.showFormParameter((String) params.get("formnumber"), (String) params.get("parametertype"), parameter, params);
        // The channel filter applies only when the page opens as a list. Other form types ignore
        // it.
        if (listFilter != null && fsp instanceof ListShowParameter) {
            ((ListShowParameter) fsp).getListFilterParameter().getQFilters().add(listFilter);
        }
        fsp.setAppId(appNumber);
        // The page opens in the _submaintab_ target of the app view.
        fsp.getOpenStyle().setTargetKey("_submaintab_");
        appView.showForm(fsp);
    }

    /**
     * 应用首页：发起页面或其上级就是应用首页时用它，否则取已打开的应用首页，未打开时在主页打开
     */
    private static IFormView getAppView(String appNumber, Map<String, Object> params, IFormView view) {
        String appMainNumber = (String) params.get("appmainnumber");
        // With no home page configured, the page opens from the calling view.
        if (StringUtils.isEmpty(appMainNumber)) {
            return view;
        }
        // Walking up from the caller reuses a home page that is already an ancestor, comparing
        // form ids without regard to case.
        for (IFormView parent = view; parent != null; parent = parent.getParentView()) {
            if (appMainNumber.equalsIgnoreCase(parent.getFormShowParameter().getFormId())) {
                return parent;
            }
        }
        IFormView mainView = view.getMainView();
        // The page id joins the app number and the main page id, so the same home page is found
        // again on the next call from this main page.
        String appPageId = appNumber + mainView.getPageId();
        IFormView appView = SessionManager.getCurrent().getViewNoPlugin(appPageId);
        if (appView == null) {
            FormShowParameter fsp = new FormShowParameter();
            fsp.setFormId(appMainNumber);
            fsp.setPageId(appPageId);
            fsp.setAppId(appNumber);
            fsp.setCaption(String.valueOf(params.get("appname")));
            fsp.setParentFormId(mainView.getFormShowParameter().getFormId());
            mainView.showForm(fsp);
            // After showing the home page, the view is looked up again. If it still cannot be
            // found, the main view is used so the page opens anyway.
            appView = SessionManager.getCurrent().getViewNoPlugin(appPageId);
        }
        return appView == null ? mainView : appView;
    }
}
