/*
 * Handles clicks on the quick-launch card for the ocbmall app and changes how two of them behave.
 * The add button opens the configuration dialog as a modal window, passing the current selections
 * and a map from menu id to app id. Clicking a configured icon that points at a menu opens that
 * menu through openMenu instead of through the inherited handler. Both paths read the serialized
 * node data that the page cache holds under nodeData, keyed by icon index. Any other click goes to
 * super.click, as does the add button when the current scheme cannot be customised.
 */
package kd.occ.ocbmall.formplugin.nb2b.base;

import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMenuInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.portal.pluginnew.CardUtils;
import kd.bos.portal.util.MyCurrentAppUtil;
import kd.occ.ocbase.common.model.BMallAppInfo;

public class QuickLaunchPlugin extends kd.bos.portal.pluginnew.QuickLaunchPlugin {


    @Override
    public void click(EventObject e) {
        // The key starts empty so that equals and startsWith still work when the source is not a
        // Control, and such an event ends up in super.click.
        String key = "";
        Object source = e.getSource();
        if (source instanceof Control) {
            key = ((Control)source).getKey();
        }
        if("addbtn".equals(key)){
            if (checkCanEdit()) {
                FormShowParameter fsp = new FormShowParameter();
                fsp.setFormId("bos_quicklaunchconfig");
                fsp.getOpenStyle().setShowType(ShowType.Modal);
                fsp.setShowTitle(true);
                fsp.setAppId("ocbmall");
                Map<String,String> allConfigMap = this.getAllConfigMap();
                fsp.setCustomParam("hasSelMenuInfo",allConfigMap);
                // 将常用菜单配置转换为 菜单ID -> 应用ID 的映射
                Object obj = this.getPageCache().get("nodeData");
                if (obj != null) {
                    Map<String, Map<String, String>> nodeData = SerializationUtils.fromJsonString(obj.toString(), Map.class);
                    // Only menu-type entries are kept, and menu ids are lowercased to form the
                    // keys. If two entries share an id, the first is kept: ids ABC and abc both
                    // become the key abc, holding the app id of whichever entry the stream met
                    // first.
                    Map<String, String> menuMap = nodeData.values().stream().filter(map -> "launchType_menu".equalsIgnoreCase(map.get("launchType")))
                            .collect(Collectors.toMap(item -> item.get("cache_sel_menuId").toLowerCase(), item -> item.get("cache_sel_appId"),(oldValue,newValue)-> oldValue));
                    fsp.setCustomParam("menuMap",SerializationUtils.toJsonString(menuMap));
                }
                // The dialog's result comes back through the callback named
                // quickLaunchConfigCallBack on this plugin.
                fsp.setCloseCallBack(new CloseCallBack(this, "quickLaunchConfigCallBack"));
                getView().showForm(fsp);
                // Returning here keeps super.click from handling the add button a second time.
                return;
            }
        }else if(key.startsWith("iconap")){
            //重写点击事件，拦截点击打开菜单
            Object obj = this.getPageCache().get("nodeData");
            Object nodeData;
            if (obj == null) {
                nodeData = new HashMap();
            } else {
                nodeData = SerializationUtils.fromJsonString(obj.toString(), Map.class);
            }
            // The icon index is the part of the key after the prefix, so key iconap3 looks up
            // entry 3 in nodeData.
            String index = key.substring("iconap".length());
            Map nodeInfo = (Map)((Map)nodeData).get(index);
            String launchType = (String)nodeInfo.get("launchType");
            //如果是菜单则拦截打开
            if (launchType.equals("launchType_menu")){
                String appId = (String)nodeInfo.get("cache_sel_appId");
                String menuId = (String)nodeInfo.get("cache_sel_menuId");
                // The current-app cache is set to the menu's app only after the menu has been
                // asked to open.
                this.openMenu(menuId,appId,null);
                MyCurrentAppUtil.putMyCurrentAppCache(appId);
                // Skipping super.click stops the inherited handler from opening the same menu
                // again.
                return;
            }

        }
        super.click(e);
    }

    /**
     * Turns the app id into an app number, then looks up the app and the menu inside that app. A
     * missing app or menu shows a tip and stops, and a menu with a blank form id does nothing.
     * Otherwise the method builds the open parameters and shows the form through OpenPageUtil when
     * the session comes from the custom portal, or through MyOpenPageUtils.openApp when it does
     * not. customParameters may be null, as it is when click calls this method.
     */
    public void openMenu(String menuItemId,String bizAppId,Map<String, Object> customParameters) {
        if (StringUtils.isBlank(menuItemId)) {
            return;
        }
        String appNumber = AppMetadataCache.getAppNumberById(bizAppId);
        AppInfo app = AppMetadataCache.getAppInfo(appNumber);
        if (app == null) {
            this.getView().showTipNotification(ResManager.loadKDString("没有对应的应用。", "QuickLaunchPlugin_0", "occ-ocbmall-formplugin"));

        } else {
            AppMenuInfo menu = AppMetadataCache.getAppMenuInfo(appNumber, menuItemId);
            if (menu == null) {
                this.getView().showTipNotification(ResManager.loadKDString("没有对应的菜单。", "QuickLaunchPlugin_1", "occ-ocbmall-formplugin"));
            } else {
                String appHomeNum = app.getHomeNum();
                String menuFormId = menu.getFormId();
                if (!StringUtils.isBlank(menuFormId)) {
                    String appName = app.getName().getLocaleValue();
                    Map<String, Object> map = new HashMap();
                    map.put("view", this.getView());
                    map.put("appname", appName);
                    map.put("appmainnumber", appHomeNum);
                    map.put("formnumber", menuFormId);
                    map.put("parametertype", menu.getParamType());
                    map.put("parameter", menu.getParams());
                    map.put("menuname", menu.getName().getLocaleValue());
                    map.put("customparameters", customParameters);
                    // This empty JSON object goes only to OpenPageUtil, as part of the portal
                    // branch.
                    JSONObject parameter = new JSONObject();
                    if (BMallAppInfo.isFromCustomOccPortal()) {
                        FormShowParameter fsp = OpenPageUtil.showFormParameter(menuFormId, menu.getParamType(), parameter, map);
                        this.getView().showForm(fsp);
                    } else {
                        MyOpenPageUtils.openApp(app.getNumber(), menuItemId, map, this.getView());
                    }

                }
            }
        }

    }

    /**
     * The current scheme id comes from the parent page cache, and CardUtils decides whether that
     * scheme may be customised and is given this view.
     */
    private boolean checkCanEdit() {
        String curSchemeId = this.getParentPageCache().get("pgCache_currentScheme");
        return CardUtils.checkCurSchemeCustomable(curSchemeId, this.getView());
    }
}
