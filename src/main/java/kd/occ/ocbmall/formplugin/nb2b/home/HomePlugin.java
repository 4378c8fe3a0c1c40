/*
 * Builds and drives a B2B mall home console. afterBindData sets the tab and top-left logos from
 * tenant login config, the user avatar and the cart and attention badges, then queues two client
 * callbacks. clientCallBack answers those callbacks: loadMainData builds the navigation tree from
 * app menu metadata, filtered by hide lists, app parameters and permissions, and fills the order
 * channel and supplier fields. loadMoreData registers the slide-out forms that click later opens.
 * Tree, panel and search events open forms in new tabs, and channel or supplier changes are pushed
 * to B2BUserHelper.updateLoginInfo.
 */
package kd.occ.ocbmall.formplugin.nb2b.home;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.dc.mc.LoginMCService;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMenuInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.BadgeInfo;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.param.AppParam;
import kd.bos.entity.tree.TreeMenuNode;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Image;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeMenu;
import kd.bos.form.control.Vector;
import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.form.control.events.SearchClickListener;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeMenuClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.query.QFilter;
import kd.bos.portal.model.BasLoginConfigParam;
import kd.bos.portal.pluginnew.CardUtils;
import kd.bos.portal.service.IBasLoginConfigService;
import kd.bos.portal.service.impl.BasLoginConfigServiceImpl;
import kd.bos.portal.util.DevportalUtil;
import kd.bos.portal.util.ImageUtil;
import kd.bos.portal.util.LoginConfigUtils;
import kd.bos.portal.util.LoginMCServiceUtil;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.JSONUtils;
import kd.occ.ocbase.business.b2b.B2BCartHelper;
import kd.occ.ocbase.business.b2b.B2BUserHelper;
import kd.occ.ocbase.business.b2b.ItemBusinessHelper;
import kd.occ.ocbase.common.enums.Checked;
import kd.occ.ocbase.common.helper.CUserHelper;
import kd.occ.ocbase.common.helper.PermHelper;
import kd.occ.ocbase.common.util.F7Utils;
import kd.occ.ocbase.common.util.StringUtils;
import kd.occ.ocbase.formplugin.base.OcbaseBasePlugin;
import kd.occ.ocbmall.formplugin.nb2b.base.OpenPageUtil;
import kd.occ.ocdbd.common.util.StringUtil;

/**
 * 主控台首页
 */
public class HomePlugin extends OcbaseBasePlugin implements TreeMenuClickListener, BeforeF7SelectListener, SearchClickListener, SearchEnterListener {
    /**
     * Records exceptions that getAppItems and isEnableOperatePermission catch and swallow, so a
     * failed lookup only shows up here.
     */
    private static Log logger = LogFactory.getLog(HomePlugin.class);

    /**
     * 菜单树  标识
     */
    public static final String CONS_NAVIGATIONBAR = "navigationbar";
    /**
     * Key names for the menu JSON objects that getAppItems writes and createTreeMenu and
     * getMenuTreeNode read back.
     */
    public static final String IMAGE_URL = "imageUrl";
    public static final String PARENT_ID = "parentId";
    public static final String APPID = "appid";
    public static final String PORTAL_PLUGIN = "TestHomePlugin";
    public static final String BILL_FORM_ID = "billFormId";
    public static final String FormId = "formId";
    /**
     * Control keys on the home form, matched by the switch in click.
     */
    public static final String BTN_Shopcar = "shopcar";
    public static final String SHOPCARPANEL = "shopcarpanel";
    public static final String ATTENTIONPANEL = "attentionpanel";
    public static final String BTN_personimg = "personimg";
    /**
     * Field keys on the home model, matched by the switches in beforeF7Select and propertyChanged.
     */
    public static final String ORDERCHANNEL = "orderchannel";
    public static final String SUPPLIER = "supplier";
    public static final String ENABLE = "enable";

    @Override
    public void registerListener(final EventObject e) {
        // The navigation bar gets a tree click listener here and a plain click listener on the
        // next line, so both treeMenuClick and treeMenuDoubleClick receive its events.
        final TreeMenu navigationBar = (TreeMenu)this.getView().getControl("navigationbar");
        navigationBar.addTreeMenuClickListener(this);
        addClickListeners(CONS_NAVIGATIONBAR);
        addClickListeners(SHOPCARPANEL,ATTENTIONPANEL,BTN_personimg,"itemclass_ng");
        // Lets beforeF7Select narrow the selectable rows of the channel and supplier base data
        // fields.
        addF7Listener(this, ORDERCHANNEL,SUPPLIER);
        // The search control reports clicks, item clicks and Enter to this plugin; only Enter
        // (search) opens a form.
        Search search = this.getView().getControl("search_ng");
        search.addClickListener(this);
        search.addItemClickListener(this);
        search.addEnterListener(this);
    }

    public void afterBindData(final EventObject e) {
        String configData = null;
        // When tenant login config is enabled, the config JSON is read through the service with
        // the zh_CN locale, "0" for isSynCommon and the tenant login-config key.
        final boolean isEnableLoginConfig = LoginConfigUtils.isEnableLoginConfig();
        if (isEnableLoginConfig) {
            final IBasLoginConfigService basLoginConfigService = new BasLoginConfigServiceImpl();
            final BasLoginConfigParam basLoginConfigParam = new BasLoginConfigParam();
            basLoginConfigParam.setIsSynCommon("0");
            basLoginConfigParam.setLocaleid("zh_CN");
            basLoginConfigParam.setKey("_tenant_login_config_values_");
            final BasLoginConfigParam loginConfigParam = basLoginConfigService.get(basLoginConfigParam);
            configData = loginConfigParam.getValue();
        }
        // Fallback for two cases: login config is disabled, or the service returned an empty
        // value.
        if (StringUtils.isEmpty(configData)) {
            configData = LoginMCServiceUtil.getMcData("_tenant_login_config_values_");
        }
        String tabImg = "";
        String lefttoplogoimg = "";
        if (StringUtils.isNotNull(configData)) {
            // Reads the JSON into a map; a missing tabimg or lefttoplogoimg key gives null, which
            // the isNotNull checks below turn into "" or the bundled default logo.
            final Map<String, String> dataMap = (Map<String, String>)SerializationUtils.fromJsonString(configData, (Class)Map.class);
            tabImg = ((dataMap != null) ? dataMap.get("tabimg") : "");
            lefttoplogoimg = ((dataMap != null) ? dataMap.get("lefttoplogoimg") : "");
        }
        final Image tabLogo = this.getView().getControl("tabimg");
        tabLogo.setUrl(StringUtils.isNotNull(tabImg) ? tabImg : "");
        final Image logo = this.getView().getControl("homelogo");
        logo.setUrl(StringUtils.isNotNull(lefttoplogoimg) ? lefttoplogoimg : "kingdee/drp/p/staticweb/img/logo2.png");


        Long userId = RequestContext.get().getCurrUserId();
        Image icon = (Image) getControl(BTN_personimg);
        // Avatar paths are looked up in bulk by user id; only the current user is asked for, and
        // the result is read back by the same id.
        Map<Long, String> userAvatarPathMap =
                UserServiceHelper.getUserAvatarPath(Collections.singletonList(userId), true);
        String imgURL = userAvatarPathMap.get(userId);

        // Users without an avatar get the default person image; otherwise the stored path goes
        // through ImageUtil.removeVersion first.
        if (StringUtils.isEmpty(imgURL)) {
            icon.setUrl("/images/pc/emotion/default_person_82_82.png");
        } else {
            icon.setUrl(ImageUtil.removeVersion(imgURL));
        }
        Vector shopCart = getView().getControl(BTN_Shopcar);
        BadgeInfo badgeInfo = new BadgeInfo();
        // Badge counts are read once at bind time from the cart and attention helpers.
        badgeInfo.setCount(B2BCartHelper.getShopCarCount());
        shopCart.setBadgeInfo(badgeInfo);
        Vector attention = getView().getControl("attention");
        BadgeInfo attentionBadgeInfo = new BadgeInfo();
        attentionBadgeInfo.setCount(ItemBusinessHelper.getAttentionCount());
        attention.setBadgeInfo(attentionBadgeInfo);

        // Registers this page in the session as its own main page, using the page id as both key
        // and value.
        SessionManager.getCurrent().putMainPageId(getView().getPageId(),getView().getPageId());
        // 存放pageCache参数
        getPageCache().put(FormShowParameter.class.getSimpleName(),
                FormShowParameter.toJsonString(getView().getFormShowParameter()));

        // 先加载菜单及渠道数据
        getView().addClientCallBack("loadmaindata");
        // 再设置侧滑页面
        getView().addClientCallBack("loadmoredata");

    }

    public void treeMenuClick(final TreeNodeEvent evt) {
        // getAppId is fixed to "ocbmall", so the clicked node id is resolved against that app's
        // menu metadata.
        final String appID = this.getAppId();
        final String checkedNodeID = evt.getNodeId().toString();
        final AppMenuInfo menu = AppMetadataCache.getAppMenuInfo(appID, checkedNodeID);
        if (menu == null) {
            this.getView().showTipNotification(ResManager.loadKDString("查询菜单信息失败", "HomePlugin_0", "occ-ocbmall-formplugin", new Object[0]));
            return;
        }
        final String formId = menu.getFormId();
        if (StringUtils.isEmpty(formId)) {
            this.getView().showTipNotification(ResManager.loadKDString("没有绑定菜单对应的页面，请前往开发者门户菜单管理中设置！", "HomePlugin_1", "occ-ocbmall-formplugin", new Object[0]));
            return;
        }

        // Builds the menu attributes map for OpenPageUtil. The menu params string is parsed to a
        // JSON object and stored under "parameter".
        final Map<String, Object> map = new HashMap<>();
        map.put("formnumber", formId);
        map.put("parametertype", menu.getParamType());
        map.put("parameter", JSONArray.parseObject(menu.getParams()));
        map.put("menuname", menu.getName());
        map.put("openType", menu.getOpenType());
        map.put("formId", formId);
        Map<String, Object> parameter = new HashMap<>();
        // When a parameter object is present, its string form is read back into a plain Map;
        // otherwise an empty map goes to showFormParameter.
        final Object parameterStr = map.get("parameter");
        if (StringUtils.isNotNull(parameterStr)) {
            parameter = (Map<String, Object>)SerializationUtils.fromJsonString(parameterStr.toString(), (Class)Map.class);
        }
        final FormShowParameter fsp = showFormParameter(formId, menu.getParamType(), parameter, map);

        // Every menu form opens in a new tab, with this home page as both root and parent page,
        // access marked as granted and app id "ocbmall".
        fsp.getOpenStyle().setShowType(ShowType.NewTabPage);
        fsp.setRootPageId(this.getView().getPageId());
        fsp.setParentPageId(this.getView().getPageId());
        fsp.setParentFormId(this.getView().getFormShowParameter().getFormId());
        fsp.setCustomParam("ishasright", true);
        fsp.setHasRight(true);
        fsp.setAppId("ocbmall");
        // Copies the home page's show parameter into the session page cache whose key is the
        // target app id followed by this page id, for example "ocbmall" plus the page id.
        SessionManager.getCurrent().getPageCache(fsp.getAppId() + this.getView().getPageId()).put(FormShowParameter.class.getSimpleName(), FormShowParameter.toJsonString(this.getView().getFormShowParameter()));

        this.getView().showForm(fsp);
    }

    @Override
    public void click(EventObject evt) {
        // Dispatches on the clicked control's key. Keys that are not listed, including the
        // navigation bar registered in registerListener, do nothing here.
        final String key = ((Control)evt.getSource()).getKey();
        switch (key) {
            case SHOPCARPANEL:{//购物车
                FormShowParameter fsp=new FormShowParameter();
                fsp.setFormId("ocbmall_shopcar");
                fsp.setAppId("ocbmall");
                fsp.setCustomParam("ishasright", true);
                fsp.getOpenStyle().setShowType(ShowType.NewTabPage);
                getView().showForm(fsp);
                break;
            }
            // The avatar and the item-class button ask the client to slide out a form by id
            // through the showSlideBill action. These form ids are the ones loadMoreData registers
            // with setSlideBillFormId.
            case BTN_personimg:
                IClientViewProxy proxy = getView().getService(IClientViewProxy.class);
                Map<String,Object> formParams = new HashMap<>(1);
                formParams.put("formId", "ocbmall_userinfo");
                proxy.addAction("showSlideBill", formParams);
                break;
            case "itemclass_ng":
                IClientViewProxy itemClassProxy = getView().getService(IClientViewProxy.class);
                Map<String,Object> itemClassParams = new HashMap<>(1);
                itemClassParams.put("formId", "ocbmall_itemclass");
                itemClassProxy.addAction("showSlideBill", itemClassParams);
                break;
            case ATTENTIONPANEL:
                FormShowParameter parameter=new FormShowParameter();
                parameter.getOpenStyle().setShowType(ShowType.NewTabPage);
                parameter.setHasRight(true);
                parameter.setAppId("ocbmall");
                parameter.setFormId("ocbmall_quickorder");
                // The attention panel opens the quick order form with isfrommaintop set to the
                // string "true", not a boolean.
                parameter.setCustomParam("isfrommaintop","true");
                getView().showForm(parameter);
                break;
            default:
                break;
        }
    }

    @Override
    public void treeMenuDoubleClick(final TreeNodeEvent evt) {
        // Only the node id "fastorder" reacts to a double click; it opens the sale order form in a
        // new tab without setting an app id.
        if (evt.getNodeId().equals("fastorder")) {//快速下单
            final FormShowParameter fsp = new FormShowParameter();
            fsp.setFormId("ocbsoc_saleorder");
            fsp.getOpenStyle().setShowType(ShowType.NewTabPage);
            this.getView().showForm(fsp);
        }
    }

    /**
     * 加载导航菜单及当前渠道、客户
     */
    public void loadMainData() {
        // Collects the ids of menus that should really be shown: forms passing the filters plus
        // their parent and grandparent groups. getAppItems fills it and createTreeMenu drops every
        // menu not in it.
        Set<String> allUsedMenuSet = new HashSet<>(50);
        // 先渲染菜单结构的基础数据
        final JSONArray menus = getMenuArray(allUsedMenuSet);
        renderNavigation(menus, null, allUsedMenuSet);

        // Channel and supplier come from the current login info and are written into the two
        // header fields.
        long currentChannelId = B2BUserHelper.getLoginChannelId();
        this.setValue(ORDERCHANNEL, currentChannelId, false);
        long supplierId = B2BUserHelper.getLoginSupplyRelationId();
        this.getModel().setValue(SUPPLIER, supplierId);
    }

    /**
     * 设置侧滑页面
     */
    public void loadMoreData() {
        // Tells the client which forms slide in from which side: item class from the top, user
        // info from the right.
        final IClientViewProxy proxy = getView().getService(IClientViewProxy.class);

        List<Map<String,Object>> param = new ArrayList<>();
        Map<String,Object> userinfo = new HashMap<>(1);
        userinfo.put("dc","right");
        userinfo.put("formId", "ocbmall_userinfo");
        Map<String,Object> itemclass = new HashMap<>(1);
        itemclass.put("dc","top");
        itemclass.put("formId", "ocbmall_itemclass");
        param.add(itemclass);
        param.add(userinfo);

        proxy.addAction("setSlideBillFormId", param);
    }

    /**
     * 在afterBindData中注册的客户端回调
     * @param e
     */
    @Override
    public void clientCallBack(ClientCallBackEvent e) {
        // Only the two names queued in afterBindData are handled; any other callback name is
        // ignored.
        if ("loadmaindata".equals(e.getName())) {
            loadMainData();
        } else if ("loadmoredata".equals(e.getName())) {
            loadMoreData();
        }
    }

    /**
     * 获取菜单数据
     */
    public JSONArray getMenuArray(Set<String> allUsedMenuSet) {
        // With getAppId returning the constant "ocbmall" this check always passes and the menus
        // are read from metadata.
        final String appId = this.getAppId();
        if (appId == null || "".equals(appId.trim())) {
            return null;
        }
        return getAppItems(appId, allUsedMenuSet);
    }

    public String getAppId() {
        return "ocbmall";
    }

    /**
     * 从元数据获取应用菜单
     *
     * @param bizAppID
     * @return
     */
    private JSONArray getAppItems(final String bizAppID, Set<String> allUsedMenuIdSet) {
        // An app with no menu metadata yields an empty array.
        final JSONArray appMenu = new JSONArray();
        final List<AppMenuInfo> menus = AppMetadataCache.getAppMenusInfoByAppId(bizAppID);
        if (menus == null) {
            return appMenu;
        }
        // Reads the "checkboxfield" app parameter for the current org from a fixed app id and view
        // type. When it is true, menus bound to bas_appstarted are hidden.
        AppParam param = new AppParam();
        param.setAppId("83bfebc800003dac");
        param.setOrgId(RequestContext.get().getOrgId());
        param.setViewType("15");
        Boolean paramFlag = (Boolean)SystemParamServiceHelper.loadAppParameterFromCache(param, "checkboxfield");
        // Hidden menus are the card hide list plus the product blacklist. A menu is skipped when
        // its own id or its direct parent id is listed; deeper descendants are not checked.
        final List<String> hideMenuIdList = CardUtils.getHideMenus();
        // 产品黑名单中的菜单也隐藏
        final List<String> blackMenus = CardUtils.getProductBlackMenus(bizAppID);
        if (blackMenus != null && !blackMenus.isEmpty()) {
            hideMenuIdList.addAll(blackMenus);
        }

        // 查询权限数据
        Set<String> allPermSet = PermHelper.getAuthorizedFormIdList(RequestContext.get().getCurrUserId(), this.getAppId(), "cp_query");

        // 需要显示的菜单数据id
        final Map<String, String> menuTrueeCache = new HashMap<>(30);
        // A single metadata query per call, shared by every isEnableOperatePermission check below.
        Map<String, Map> allCpQueryEntity=getAllCpQueryEntity();

        for (final AppMenuInfo menu : menus) {
            final String formId = menu.getFormId();
            final String menuId = menu.getId();
            if (hideMenuIdList.contains(menu.getId()) || hideMenuIdList.contains(menu.getParentId())) {
                continue;
            }
            if (paramFlag != null && paramFlag && "bas_appstarted".equals(formId)) {
                continue;
            }
            // 隐藏 isshowmenu
            if (StringUtil.isNotNull(menu.getParams()) && (menu.getParams().toLowerCase().indexOf("isshowmenu") >= 0)) {
                boolean isShowMenu = false;
                try {
                    final Map params = JSONUtils.cast(menu.getParams().toLowerCase(), Map.class);
                    isShowMenu = "true".equals(String.valueOf(params.get("isshowmenu")));
                } catch (IOException e) {
                    isShowMenu = false;
                }
                if (!isShowMenu) {
                    continue;
                }
            }
            // The gated_launch_user menu appears only for an admin user in a gray environment. Any
            // exception during these checks is logged and the menu is skipped.
            if ("gated_launch_user".equals(formId)) { //灰度环境下才显示灰度用户菜单
                try {
                    boolean isAdmin = PermissionServiceHelper.isAdminUser(Long.parseLong(RequestContext.get().getUserId()));
                    if (!isAdmin) { //只有管理员显示
                        continue;
                    }
                    Boolean isGray = LoginMCService.create().getGrayEnvironmentInfo();
                    if (!isGray) {
                        continue;
                    }
                } catch (Exception e) {
                    logger.error(e);
                    continue;
                }
            }
            // 权限处理
            if (!StringUtil.isNotNull(formId) || allPermSet.contains(formId) || !isEnableOperatePermission(formId,allCpQueryEntity)) {
                // 控制是否真实显示
                if (StringUtil.isNotNull(formId)) {
                    allUsedMenuIdSet.add(menu.getId());
                    if (StringUtil.isNotNull(menu.getParentId())) {
                        allUsedMenuIdSet.add(menu.getParentId());
                        if (menuTrueeCache.get(menu.getParentId()) != null) {
                            allUsedMenuIdSet.add(menuTrueeCache.get(menu.getParentId()));
                        }
                    }
                } else if (allUsedMenuIdSet.contains(menuId) && StringUtil.isNotNull(menu.getParentId())) {
                    if (!allUsedMenuIdSet.contains(menu.getParentId())) {
                        allUsedMenuIdSet.add(menu.getParentId());
                    }
                }
                // 缓存真实的菜单数据层级
                menuTrueeCache.put(menu.getId(), menu.getParentId());
                final JSONObject obj = new JSONObject();
                obj.put("id", menuId);
                final LocaleString localeName = menu.getName();
                if (localeName==null){
                    continue;
                }
                String menuName = localeName.getLocaleValue();
                // Falls back to the Chinese text when the current locale has no name.
                if (StringUtils.isEmpty(menuName)) {
                    menuName = localeName.getLocaleValue_zh_CN();
                }
                obj.put("name", menuName);
                obj.put("formid", formId);
                // The menu's navigation vector serves as the node image URL.
                obj.put(IMAGE_URL, menu.getNaviVector());
                obj.put(PARENT_ID, menu.getParentId());
                appMenu.add(obj);
            }
        }
        return appMenu;
    }

    /**
     * 首页菜单渲染主方法
     * @param menuArray
     * @param qingArray
     * @param allUsedMenuSet
     */
    public void renderNavigation(final JSONArray menuArray, final JSONArray qingArray, Set<String> allUsedMenuSet) {
        String appId = this.getAppId();
        // Falls back to the form's own app id only when getAppId is blank.
        if (appId == null || "".equals(appId.trim())) {
            appId = this.getView().getFormShowParameter().getAppId();
        }
        // createTreeMenu removes entries from menuArray as it goes, so the array is changed after
        // this call.
        List<TreeMenuNode> nodeList = this.createTreeMenu(menuArray, null, appId, allUsedMenuSet);

        final TreeMenu navigationBar = (TreeMenu)this.getView().getControl("navigationbar");

        navigationBar.addNodes((List)nodeList);


    }

    private List<TreeMenuNode> createTreeMenu(final JSONArray menus, final JSONArray qingMenus, final String appId, Set<String> allUsedMenuSet) {
        // The app's id also counts as a top-level parent, alongside an empty parent id.
        final AppInfo app = AppMetadataCache.getAppInfo(appId);
        final List<TreeMenuNode> firMenuNodes = new ArrayList<>();
        final LinkedList<String> firMenuList = new LinkedList<>();
        /**
         * 先处理一级菜单
         */
        ListIterator menuListIterator = menus.listIterator();
        TreeMenuNode helpMenuNode = null;
        String helpMenuNodeId = "";
        while (menuListIterator.hasNext()) {
            final JSONObject menu = (JSONObject) menuListIterator.next();
            final String parentMenuId = menu.getString(PARENT_ID);
            final String menuId = menu.getString("id");
            final String menuName = menu.getString("name");
            final String imageUrl = menu.getString(IMAGE_URL);
            if (!allUsedMenuSet.contains(menuId)) {
                menuListIterator.remove();
                continue;
            }
            if (StringUtils.isEmpty(parentMenuId) || parentMenuId.equals(app.getId())) {
                //辅助信息中心菜单放在最后
                if (menuId.endsWith("#hpce")) {
                    helpMenuNode = new TreeMenuNode("root", menuId, menuName, imageUrl, imageUrl);
                    helpMenuNodeId = menuId;
                } else {
                    firMenuNodes.add(new TreeMenuNode("root", menuId, menuName, imageUrl, imageUrl));
                    firMenuList.add(menuId);
                }
                menuListIterator.remove();
            }
        }
        // The contains checks keep the held-back node from being added twice to the node list or
        // the id list.
        if (helpMenuNode != null && StringUtils.isNotEmpty(helpMenuNodeId)) {
            if (!firMenuNodes.contains(helpMenuNode)) {
                firMenuNodes.add(helpMenuNode);
            }
            if (!firMenuList.contains(helpMenuNodeId)) {
                firMenuList.add(helpMenuNodeId);
            }
        }
        // Attaches the deeper levels under the root nodes built here.
        this.getMenuTreeNode(menus, qingMenus, firMenuList, firMenuNodes, true);
        return firMenuNodes;
    }

    /***
     * 根据父节点Id是否存在于父节点List中决定当前迭代的节点是否加入父节点中
     *
     * @param menus
     * @param qMenus
     * @param parentMenuIds
     * @param parentMenuList
     */
    private void getMenuTreeNode(final JSONArray menus, final JSONArray qMenus, final List<String> parentMenuIds, final List<TreeMenuNode> parentMenuList, boolean qingMenuExist) {
        // Builds the tree one level at a time. Each pass scans the whole remaining array for menus
        // whose parent id is in the current level's ids, attaches them through
        // DevportalUtil.buildNode to each node of that level, then recurses with the new children
        // as the next level. Example: roots [A] and menus [B under A, C under B] give level B,
        // then level C, then an empty pass that stops the recursion.
        final List<String> menuIdsList = new ArrayList<>();
        final List<TreeMenuNode> menuNodesList = new ArrayList<>();
        final ListIterator childrenMenu = menus.listIterator();
        while (childrenMenu.hasNext()) {
            final JSONObject childMenu = (JSONObject) childrenMenu.next();
            final String parentMenuId = childMenu.getString(PARENT_ID);
            final String menuId = childMenu.getString("id");
            final String menuName = childMenu.getString("name");
            final String imageUrl = childMenu.getString(IMAGE_URL);
            if (parentMenuIds.contains(parentMenuId)) {
                menuNodesList.add(new TreeMenuNode(parentMenuId, menuId, menuName, imageUrl, imageUrl));
                menuIdsList.add(menuId);
            }
        }
        if (!menuIdsList.isEmpty()) {
            for (int i = 0; i < parentMenuList.size(); ++i) {
                final TreeMenuNode pNode = parentMenuList.get(i);
                DevportalUtil.buildNode(pNode, menuNodesList);
            }
            getMenuTreeNode(menus, qMenus, menuIdsList, menuNodesList,false);
        }
    }

    private static FormShowParameter showFormParameter(final String formNumber, final String parameterType, final Map<String, Object> parameter, final Map<String, Object> map) {
        // Delegates to OpenPageUtil, which decides how the menu's parameter type and values become
        // a show parameter.
        return OpenPageUtil.showFormParameter(formNumber, parameterType, parameter, map);
    }

    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String key = evt.getProperty().getName();
        switch (key) {
            case ORDERCHANNEL: {//销售渠道
                // The channel picker lists only the channels the current user is authorized for.
                List<Long> channelIds =CUserHelper.getAuthorizedChannelIdList();
                F7Utils.addF7Filter(evt, new QFilter("id", "in", channelIds));
                break;
            }
            case SUPPLIER: {//客户
                // The supplier picker lists only records whose orderchannel equals the channel
                // currently selected on the model.
                long orderChannelId = (long) this.getModel().getValue("orderchannel_id");
                F7Utils.addF7Filter(evt, new QFilter("orderchannel", "=", orderChannelId));
                break;
            }
            default:break;
        }
    }


    @Override
    public void propertyChanged(PropertyChangedArgs e, String key) {
        switch (key) {
            case ORDERCHANNEL: {
                // When a channel is chosen, its enabled channel authorizations are loaded sorted
                // by isdefault descending, so the default authorization comes first. Its id
                // becomes the supplier value.
                DynamicObject orderChannel = (DynamicObject) e.getChangeSet()[0].getNewValue();
                DynamicObject oldValue= (DynamicObject) e.getChangeSet()[0].getOldValue();
                if (orderChannel != null) {
                    long supplierId = 0;
                    QFilter filter = new QFilter("orderchannel", "=", orderChannel.getLong("id"));
                    filter.and("enable", "=", Checked.YES.toString());
                    String params = String.join(",", "id", "salechannel", "saleorg");

                    DynamicObject[] channelAuthArray = BusinessDataServiceHelper.load("ocdbd_channel_authorize", params, filter.toArray(), "isdefault desc ");
                    if (channelAuthArray != null && channelAuthArray.length != 0) {
                        supplierId = (long) channelAuthArray[0].get("id");
                        this.setValue(SUPPLIER, supplierId, false);
                    }
                    // Login info is updated even if no authorization exists, in which case the
                    // supplier id sent is 0.
                    B2BUserHelper.updateLoginInfo(orderChannel.getLong("id"), supplierId);
                }
                else{
                    // Clearing the channel is undone by writing the previous value back.
                    this.getModel().setValue("orderchannel", oldValue);
                }
                break;
            }
            case SUPPLIER: {//客户
                DynamicObject supplier = (DynamicObject) e.getChangeSet()[0].getNewValue();
                // A cleared supplier is sent to updateLoginInfo as 0, together with the channel
                // currently on the model.
                long supplierId = 0;
                if(supplier!=null){
                    supplierId = supplier.getLong("id");
                }
                long orderChannelId = (long) this.getModel().getValue("orderchannel_id");
                B2BUserHelper.updateLoginInfo(orderChannelId, supplierId);
                break;
            }
            default:break;
        }
        // The base plugin handles the change after the login info has been updated.
        super.propertyChanged(e, key);
    }

    @Override
    public void click(SearchClickEvent evt) {
        evt.getFastQFilters();

    }

    @Override
    public void search(SearchEnterEvent evt) {
        // Empty search text is ignored. Otherwise the text is passed to the quick order form as
        // searchtext in a new tab.
        String searchtext=evt.getText();
        if(StringUtils.isNull(searchtext)){
            return;
        }
        FormShowParameter fsp=new FormShowParameter();
        fsp.getOpenStyle().setShowType(ShowType.NewTabPage);
        fsp.setFormId("ocbmall_quickorder");
        fsp.setAppId("ocbmall");
        fsp.setCustomParam("searchtext",searchtext);
        this.getView().showForm(fsp);
    }

    /**
     * 是否开启控制菜单权限的方式：
     * 是,则控制菜单权限,否则不控制;
     *
     * @param formId
     * @return true:开启,false:关闭
     */
    private boolean isEnableOperatePermission(String formId,Map<String, Map> allCpQueryEntity) {
        try {
            // Resolves the form's permission entity type and looks it up among the cp_query
            // metadata rows. A row with no entry or a type other than occ_virtualoperation means
            // permission checks are off.
            final String permissionEntityId = FormMetadataCache.getFormConfig(formId).getEntityTypeId();

            final Map data = allCpQueryEntity.get(permissionEntityId);
            if (data == null) {
                return false;
            }
            final String type = data.get("type").toString();
            if (!"occ_virtualoperation".equalsIgnoreCase(type)) {
                return false;
            }
            // The row's nested parameter.parameter string is JSON again, and its checkpermission
            // flag decides the result.
            final String parameterString = ((Map)data.get("parameter")).get("parameter").toString();
            final Map<String, Object> paramMap = (Map<String, Object>) SerializationUtils.fromJsonString(parameterString, (Class)Map.class);
            final boolean checkpermission = (boolean)paramMap.get("checkpermission");
            if (!checkpermission) {
                return false;
            }
            return true;
        }
        catch (Exception e) {
            logger.error(e.getMessage(), (Throwable)e);
            return false;
        }
    }

    private Map<String, Map> getAllCpQueryEntity() {
        // Binds FKEY as java.sql.Types.VARCHAR (12) with "cp_query" and FTYPE as BIGINT (-5) with
        // 13. The values fill the two ? markers in order.
        final SqlParameter[] params = { new SqlParameter(":FKEY", 12, "cp_query"), new SqlParameter(":FTYPE", -5, 13) };
        final String sql = "select FNUMBER,FDATA from T_META_ENTITY where FKEY = ? and FTYPE = ?";
        return (Map<String, Map>)DB.query(DBRoute.meta, sql, params, (ResultSetHandler)new ResultSetHandler<Map<String, Map>>() {
            public Map<String, Map> handle(final ResultSet rs) throws SQLException {
                final Map<String, Map> entiyMap = new HashMap<String, Map>(16);
                // Keys each entity number to its parsed FDATA JSON. If a number repeats, the later
                // row replaces the earlier one.
                while (rs.next()) {
                    final String number = rs.getString(1);
                    final Map data = (Map)SerializationUtils.fromJsonString(rs.getString(2), (Class)Map.class);
                    entiyMap.put(number, data);
                }
                return entiyMap;
            }
        });
    }
}
