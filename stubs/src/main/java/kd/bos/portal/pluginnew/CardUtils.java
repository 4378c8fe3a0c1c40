// Stand-in for the portal's card helper: layout schemes (portal_scheme) and their cards (bos_mainpagecardconfig) over
// the store, the card configs, and the app menus the portal hides.
package kd.bos.portal.pluginnew;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.AppMenuInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.logging.Log;
import kd.bos.orm.query.QFilter;
import kd.bos.portal.constant.SchemeType;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class CardUtils {
    private final IFormView view;
    private final IPageCache pageCache;

    public CardUtils(IFormView view, IPageCache pageCache, IDataModel model, Log logger) {
        this.view = view;
        this.pageCache = pageCache;
    }

    public static String findMenuId(String appNum, String entityNumber) {
        for (AppMenuInfo menu : AppMetadataCache.getAppMenusInfoByAppId(appNum)) {
            if (entityNumber.equalsIgnoreCase(menu.getFormId())) return menu.getId();
        }
        return null;
    }

    /** whether the menu's page is isolated by org (bos_devportal_appmenu.isolationorg, isolated unless set false) */
    public static boolean getIsolationOrg(String appNum, String menuId) {
        DynamicObject menu = BusinessDataServiceHelper.loadSingle(menuId, "bos_devportal_appmenu");
        return menu == null || menu.get("isolationorg") == null || menu.getBoolean("isolationorg");
    }

    /** the card's items (config "items"), by their order 1, 2, ...; values as text */
    public static Map<String, Object> getDetailConfigMap(Map<String, String> allConfig) {
        Map<String, Object> detail = new LinkedHashMap<>();
        Object items = allConfig == null ? null : ((Map<?, ?>) allConfig).get("items");
        if (items instanceof List) {
            for (Object item : (List<?>) items) {
                Map<String, String> m = new HashMap<>();
                ((Map<?, ?>) item).forEach((k, v) -> m.put(k.toString(), v == null ? null : v.toString()));
                detail.put(String.valueOf(detail.size() + 1), m);
            }
        }
        return detail;
    }

    /** a scheme may be customized when its isedit flag is set */
    public static boolean checkCurSchemeCustomable(String schemeId, IFormView view) {
        if (schemeId == null || !schemeId.matches("\\d+")) return false;
        DynamicObject scheme = BusinessDataServiceHelper.loadSingle(Long.parseLong(schemeId), "portal_scheme");
        return scheme != null && scheme.getBoolean("isedit");
    }

    /** the right to modify schemes: perm_userperm row of form portal_scheme, permitem modify */
    public static boolean checkHasModifySchemeRight(Long userId) {
        return QueryServiceHelper.exists("perm_userperm", new QFilter("user", "=", userId).and("form", "=", "portal_scheme").and("permitem", "=", "modify").toArray());
    }

    public static DynamicObject loadScheme(SchemeType type, Long userId, String fields, boolean isMainPage, IFormView view) {
        return loadScheme(type, userId, fields, new ArrayList<>(), isMainPage, view);
    }

    /** the scheme of that kind for the view's page (the user's own for a user scheme) */
    public static DynamicObject loadScheme(SchemeType type, Long userId, String fields, List<QFilter> filters, boolean isMainPage, IFormView view) {
        List<QFilter> all = new ArrayList<>(filters);
        all.add(pageFilter(view).and("schemetype", "=", type.getValue()));
        if (type == SchemeType.UserScheme) all.add(new QFilter("creator", "=", userId));
        return BusinessDataServiceHelper.loadSingle("portal_scheme", fields, all.toArray(new QFilter[0]));
    }

    private static QFilter pageFilter(IFormView view) {
        String pageType = getPageType(view);
        QFilter filter = new QFilter("pagetype", "=", pageType);
        if ("app".equals(pageType)) filter.and("bizapp", "=", getAppIdFromView(view));
        if ("custom".equals(pageType)) filter.and("formnum", "=", view.getEntityId());
        return filter;
    }

    public static boolean isMainPage(IFormView view) {
        return "main".equals(getPageType(view));
    }

    /** main: the portal's main page; app: an app's home page (custom param appid); custom: any other page */
    public static String getPageType(IFormView view) {
        if ("home_page".equalsIgnoreCase(view.getFormShowParameter().getFormId())) return "main";
        return getAppIdFromView(view) != null ? "app" : "custom";
    }

    public static Object getAppIdFromView(IFormView view) {
        return view.getFormShowParameter().getCustomParam("appid");
    }

    public static boolean isHaveSchemeRecord(String schemeId) {
        return schemeId.matches("\\d+") && QueryServiceHelper.exists("portal_scheme", new QFilter("id", "=", Long.parseLong(schemeId)).toArray());
    }

    /** more than one org in use */
    public static boolean isMultiOrgMode() {
        return QueryServiceHelper.query("bos_org", "id", null).size() > 1;
    }

    /** the group scheme given to the user (a group scheme row naming the user) */
    public static Long getGroupSchemeId(Long userId, IFormView view) {
        DynamicObject scheme = BusinessDataServiceHelper.loadSingle("portal_scheme", "id",
                new QFilter[] { pageFilter(view).and("schemetype", "=", SchemeType.GroupScheme.getValue()).and("user", "=", userId) });
        return scheme == null ? null : scheme.getLong("id");
    }

    public static String replaceBackSlach(String layout) {
        return layout.replace("\\", "");
    }

    /** a config stored as a JSON string literal is unwrapped */
    public static String convertToPureJson(String config) {
        return config != null && config.startsWith("\"") ? JSON.parseObject(config, String.class) : config;
    }

    public static DynamicObject[] loadAllMainPageCardConfig(Long schemeId) {
        return BusinessDataServiceHelper.load("bos_mainpagecardconfig", "cardid,config,cardtitle", new QFilter("mainpagelayout", "=", schemeId).toArray(), "id");
    }

    public static String getMapEntryStrFromOrmLocaleValue(OrmLocaleValue value) {
        return value == null ? "" : "[zh_CN=" + value.getLocaleValue() + "]";
    }

    /** a new card goes under the lowest card of the layout */
    public static HashMap<String, Object> getLayoutForNewCard(String layout, int w, int h) {
        int y = 0;
        for (Object o : JSON.parseArray(layout)) {
            y = Math.max(y, ((JSONObject) o).getIntValue("y") + ((JSONObject) o).getIntValue("h"));
        }
        HashMap<String, Object> place = new HashMap<>();
        place.put("x", 0);
        place.put("y", y);
        place.put("w", w);
        place.put("h", h);
        return place;
    }

    public static String getNewLayoutInMainpageCache(IFormView mainView) {
        return mainView.getPageCache().get("pgCache_grid_layout");
    }

    /** menus the portal hides (bos_devportal_appmenu.hidden) */
    public static List<String> getHideMenus() {
        return menuIds(new QFilter("hidden", "=", true));
    }

    /** menus the product edition leaves out for the app (bos_devportal_appmenu.black) */
    public static List<String> getProductBlackMenus(String appId) {
        return menuIds(new QFilter("black", "=", true).and("bizapp", "=", appId));
    }

    private static List<String> menuIds(QFilter filter) {
        List<String> ids = new ArrayList<>();
        for (DynamicObject menu : QueryServiceHelper.query("bos_devportal_appmenu", "id", filter.toArray())) ids.add(menu.getString("id"));
        return ids;
    }

    /** saves the layout and the cards into the given scheme, else the page's scheme of that kind (made when missing) */
    public boolean saveMainPageInfo(SchemeType type, String layout, Map<String, String> cardConfigs, Long schemeId, Object options) {
        long userId = RequestContext.get().getCurrUserId();
        try (TXHandle tx = TX.required()) {
            DynamicObject scheme = schemeId != null ? BusinessDataServiceHelper.loadSingle(schemeId, "portal_scheme") : loadScheme(type, userId, "id", isMainPage(view), view);
            if (scheme == null) {
                scheme = BusinessDataServiceHelper.newDynamicObject("portal_scheme");
                scheme.set("schemetype", type.getValue());
                scheme.set("creator", userId);
                scheme.set("user", userId);
                scheme.set("pagetype", getPageType(view));
                scheme.set("bizapp", getAppIdFromView(view));
                scheme.set("formnum", "custom".equals(getPageType(view)) ? view.getEntityId() : null);
                scheme.set("enable", true);
                scheme.set("isedit", true);
                scheme.set("ismultiorg", isMultiOrgMode() ? "1" : "0");
            }
            scheme.set("layout", layout);
            scheme.set("modifier", userId);
            scheme.set("modifytime", TimeServiceHelper.now());
            SaveServiceHelper.save(new DynamicObject[] { scheme });
            long id = scheme.getLong("id");
            DeleteServiceHelper.delete("bos_mainpagecardconfig", new QFilter("mainpagelayout", "=", id).toArray());
            List<DynamicObject> cards = new ArrayList<>();
            if (cardConfigs != null) {
                ((Map<?, ?>) cardConfigs).forEach((cardId, config) -> {
                    DynamicObject card = BusinessDataServiceHelper.newDynamicObject("bos_mainpagecardconfig");
                    JSONObject json = JSON.parseObject(config.toString());
                    // the title the grid shows as [zh_CN=...] is kept as text
                    if (json.getString("cardtitle") != null) json.put("cardtitle", json.getString("cardtitle").replaceAll("^\\[zh_CN=(.*)]$", "$1"));
                    card.set("cardid", Long.parseLong(cardId.toString()));
                    card.set("config", json.toJSONString());
                    card.set("cardtype", json.getString("cardType"));
                    card.set("user", userId);
                    card.set("mainpagelayout", id);
                    cards.add(card);
                });
            }
            SaveServiceHelper.save(cards.toArray(new DynamicObject[0]));
            pageCache.put("pgCache_currentScheme", String.valueOf(id));
            pageCache.put("pgCache_currentSchemeType", scheme.getString("schemetype"));
            return true;
        }
    }
}
