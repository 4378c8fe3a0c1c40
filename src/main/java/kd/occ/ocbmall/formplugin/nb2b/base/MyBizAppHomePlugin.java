/*
 * Drives the ocbmall application home page: it builds the left navigation tree from the app's menu
 * metadata, filtered by hidden lists, blacklists, system flags and the user's query permission,
 * and reacts to clicks on tree nodes, tabs and panel buttons. On data creation it registers the
 * "handleAppFeature" client callback and loads the menu. After binding, it marks the user's
 * favourite menus and pushes display flags into the sub-main tab metadata. Clicks on the tab are
 * dispatched by their "controlKey" parameter, and favourite toggles write rows to
 * portal_usermarkedmenu. The page cache carries values between events: the new-feature URL under
 * the page id plus "viewfeature", and the share payload under "toShareForm", which the team-work
 * handler writes and the share handler reads.
 */
package kd.occ.ocbmall.formplugin.nb2b.base;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.data.collect.model.DataCollect;
import kd.bos.data.collect.service.DataCollectServiceHelper;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.dynamicobject.DynamicPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.mc.LoginMCService;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMenuInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.param.AppParam;
import kd.bos.entity.tree.TreeMenuNode;
import kd.bos.exception.KDException;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.TreeMenu;
import kd.bos.form.control.events.ClickEvent;
import kd.bos.form.control.events.TabCloseEvent;
import kd.bos.form.control.events.TabCloseListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeMenuClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.inte.api.EnabledLang;
import kd.bos.lang.Lang;
import kd.bos.login.utils.ParametersUtils;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.portal.plugin.MainPagePlugin;
import kd.bos.portal.pluginnew.CardUtils;
import kd.bos.portal.pluginnew.common.BizAppHomeAbstract;
import kd.bos.portal.util.DateUtils;
import kd.bos.portal.util.DevportalUtil;
import kd.bos.portal.util.ImageUtil;
import kd.bos.portal.util.PortalMessageUtils;
import kd.bos.portal.util.ShortCutUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.inte.InteServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.sysint.cache.PortalAppFeaturesCache;
import kd.bos.threads.ThreadPools;
import kd.bos.url.UrlService;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;
import kd.occ.ocbase.common.helper.PermHelper;
import kd.occ.ocbase.common.model.BMallAppInfo;
import kd.occ.ocdbd.common.util.StringUtil;

/**
 * Acts as its own listener for tab selection, tree clicks and tab closing, so registerListener
 * must attach it to the navigation tree and the sub-main tab before any of those callbacks can
 * fire.
 */
public class MyBizAppHomePlugin extends BizAppHomeAbstract implements TabSelectListener, TreeMenuClickListener,
        TabCloseListener {

	/**
	 * Key of the Tab control that hosts opened pages; it also receives the display-flag metadata
	 * and the "controlKey" clicks handled in click.
	 */
	public static final String SUBMAINTAB = "_submaintab_";
	public static final String VIEWFEATURE = "viewfeature";
	public static final String APPFEATUREFLEXPANEL = "appfeatureflexpanel";
	public static final String SHOW_TEAM_WORK = "showTeamWork";
	public static final String APPID = "appid";
	public static final String TITLE = "title";
	public static final String BOS_PORTAL_PLUGIN = "bos-portal-plugin";
	public static final String PICTUREFIELD = "picturefield";

	public static final String PAGE_ID = "pageId";
	public static final String QING = "&qing";
	public static final String QING_MENU_ID = "qingMenuId";
	public static final String QING_MENU_NAME = "qingMenuName";
	public static final String IMAGE_URL = "imageUrl";
	public static final String PARENT_ID = "parentId";
	public static final String SHOW_INSIGHT = "showInsight";
	public static final String IS_ENABLE_AI_INSIGHT = "is_enable_ai_insight";
	public static final String CONTROL_KEY = "controlKey";
	public static final String APPMIANTAB = "appmiantab";
	public static final String BILL_FORM_ID = "billFormId";
	public static final String BILL_NAME = "billName";
	public static final String USERNAME = "username";
	public static final String TYPE_NAME = "typeName";
	public static final String TO_SHARE_FORM = "toShareForm";
	public static final String SHARE_FORM_ID = "shareFormId";
	public static final String SHARE_PK_ID = "sharePkId";
	public static final String SHARE_BILL_NAME = "shareBillName";
	public static final String FLOATMENU = "floatmenu";

	private static final String TEAM_WORK_KEY = "KINGDEE_TEAM_WORK_KEY";
	private static final String CONS_NAVIGATIONBAR = "navigationbar";
	private static final String TASKANDMSG = "taskandmsg";

	/**
	 * Pins the app id to ocbmall in the custom params, then stores the serialized show parameter
	 * in the session page cache keyed by the app number joined to the parent view's page id. For
	 * example, parent page "P1" gives the key "ocbmallP1". This assumes the view has a parent
	 * view.
	 */
	@Override
	public void initialize() {
		String appNum = "ocbmall";
		this.getView().getFormShowParameter().setCustomParam("appid", appNum);
		// 把CustomParams的参数放到父页面的缓存中
		SessionManager.getCurrent()
				.getPageCache(appNum + this.getView().getParentView().getPageId())
				.put(FormShowParameter.class.getSimpleName(),
						FormShowParameter.toJsonString(this.getView().getFormShowParameter()));
	}

	/**
	 * Subscribes the navigation tree, the sub-main tab (select, click, close), the toolbar items
	 * and the new-feature buttons to this plugin; the base class registration runs in the middle
	 * of this sequence.
	 */
	@Override
	public void registerListener(EventObject e) {
		TreeMenu navigationBar = getView().getControl("navigationbar");
		navigationBar.addTreeMenuClickListener(this);
		Tab apptabs = getView().getControl(SUBMAINTAB);
		apptabs.addTabSelectListener(this);
		apptabs.addClickListener(this);
		this.addClickListeners(CONS_NAVIGATIONBAR, TASKANDMSG);
		super.registerListener(e);
		// 处理工具栏按钮事件
		this.addItemClickListeners("toolbarap");
		apptabs.addTabCloseListener(this);
		this.addClickListeners(VIEWFEATURE);
		this.addClickListeners("closeAppFeature");
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		// The client later calls back with this name, which routes through clientCallBack to
		// handleAppFeature; the panel starts hidden so it only appears when that handler finds the
		// user's feature flag set.
		this.getView().addClientCallBack("handleAppFeature");
		this.getView().setVisible(Boolean.FALSE, "appfeatureflexpanel");
		loadMenuData();
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// The request's user id string must parse as a long; otherwise Long.parseLong throws and
		// binding stops here.
		String userIdStr = RequestContext.get().getUserId();
		long userId = Long.parseLong(userIdStr);
		String appNum = this.getView().getFormShowParameter().getAppId();
		// Favourites are scoped to both user and app, so the same menu can be marked in one app
		// and not in another.
		List<String> markedMenuList = loadUserMarkedMenus(userId, appNum);
		TreeMenu treeMenu = getControl(CONS_NAVIGATIONBAR);
		if (treeMenu != null)
			treeMenu.setTreeMenusMarked(markedMenuList);

		// Raw map whose entries become metadata of the sub-main tab; help is always off and the
		// other flags start false before the account parameters are consulted.
		Map map = new HashMap();
		map.put("showHelp", false);
		// 对于AI小助手的是否显示的展示配置
		Account currentCenter = AccountUtils.getAccountById(RequestContext.get().getAccountId());
		Map<String, Object> params = ParametersUtils.getCommonParameters(currentCenter);
		// 默认不显示团队协作和insight
		map.put("showTeamWork", false);
		map.put("showInsight", false);
		if (params != null) {
			// Team work turns on only when the account parameter is an actual Boolean true; a
			// missing or non-Boolean value keeps it off.
			if (params.get("is_enable_team_work") instanceof Boolean
					&& (Boolean) params.get("is_enable_team_work")) {
				map.put("showTeamWork", true);
			}
			if (params.get(IS_ENABLE_AI_INSIGHT) == null || params.get(IS_ENABLE_AI_INSIGHT) instanceof Boolean
					&& (Boolean) params.get(IS_ENABLE_AI_INSIGHT)) {
				map.put("showInsight", false);
			}
		}

		// The ssc check is wrapped so a failure while reading the show parameter is only logged
		// and the flag map is still sent below.
		try {
			// ssc应用中不显示insight
			if (null != getView().getFormShowParameter()
					&& StringUtils.isNotEmpty(getView().getFormShowParameter().getAppId())
					&& "ssc".equals(getView().getFormShowParameter().getAppId())) {
				map.put("showInsight", false);
			}
		} catch (Exception e1) {
			logger.error(e1);
		}

		// 传参界面来源标识，是否是从home_page打开过来的，是则隐藏侧边栏导航
		String parentFormId = this.getView().getFormShowParameter().getParentFormId();
		// When opened from home_page the client is told to hide the side navigation.
		if ("home_page".equals(parentFormId)) {
			map.put("hideNav", Boolean.TRUE);
		}
		this.getView().updateControlMetadata(SUBMAINTAB, map);
	}

	/**
	 * 处理客户端回调事件
	 */
	@Override
	public void clientCallBack(ClientCallBackEvent e) {
		// Both help callbacks end in getHelpInfo, which runs knowledgeSearch without using the
		// title; "loadLeftMenu" rebuilds the tree by calling loadMenuData again.
		if ("helpInfo_article".equals(e.getName())) {
			this.getHelpInfo("article");
		} else if ("helpInfo_course".equals(e.getName())) {
			this.getHelpInfo("course");
		} else if ("handleAppFeature".equals(e.getName())) {
			this.handleAppFeature();
		} else if ("loadLeftMenu".equals(e.getName())) {
			loadMenuData();
		}
	}

	/**
	 * Resolves the app from the "appid" custom param, falling back to a lookup by the form
	 * config's entity type, and shows the new-feature panel only if the per-user flag in
	 * PortalAppFeaturesCache is set. Any exception is logged and the panel stays hidden.
	 */
	private void handleAppFeature() {
		try {
			FormShowParameter showParameter = this.getView().getFormShowParameter();
			String appId = (String) showParameter.getCustomParam(APPID);
			String formId = showParameter.getFormId();
			if (kd.bos.dataentity.utils.StringUtils.isEmpty(appId)) {
				String entityTypeId = showParameter.getFormConfig().getEntityTypeId();
				appId = BizAppServiceHelp.getAppIdByFormNum(entityTypeId);
			}
			AppInfo app = AppMetadataCache.getAppInfo(appId);
			String appNumber = app.getNumber();

			Long userID = Long.valueOf(RequestContext.get().getUserId());
			PortalAppFeaturesCache portalAppFeaturesCache = new PortalAppFeaturesCache();
			boolean flag = portalAppFeaturesCache.getUserAppFeatureFlag(userID, appNumber);
			if (flag) {
				// The feature map supplies "id", "url" and the title; the URL is cached for the
				// view-feature click and the id is sent with the tracking event.
				Map<String, String> appFeature = portalAppFeaturesCache.getAppFeatrue(appNumber);
				String featureId = appFeature.get("id");
				String url = appFeature.get("url");
				String title = appFeature.get(TITLE);

				Label label = getView().getControl("featuretitle");
				label.setText(title);

				// Cache key is the page id followed by "viewfeature"; for page id "abc" it is
				// "abcviewfeature", which is the key the click handler reads.
				getPageCache().put(this.getView().getPageId() + VIEWFEATURE, url);
				getView().setVisible(Boolean.TRUE, APPFEATUREFLEXPANEL);
				// 埋点
				Map<String, String> cusMap = new HashMap<>();
				cusMap.put("NewFeatures_id", featureId);
				// Tracking is handed to a named thread-pool task, so the event is recorded outside
				// the request flow and its failure cannot affect the panel.
				ThreadPools.executeOnce("newFeaturesDataCollect",
						() -> newFeaturesDataCollect("NewFeatures_view", appNumber, formId, cusMap));
			}
		} catch (Exception e) {
			logger.error("handleAppFeature error", e);
		}
	}

	/**
	 * 新特性进行埋点
	 * 
	 * @param eventName 事件标识
	 * @param appId     应用ID
	 * @param formId    集成入口表单标识
	 * @param cusMap    业务参数
	 */
	private void newFeaturesDataCollect(String eventName, String appId, String formId,
			Map<String, String> cusMap) {
		// Builds one tracking record with fixed project and channel ids plus the caller's event
		// name, app number, form id and custom data. Send errors are logged and swallowed, which
		// matters because callers run this on a pool thread.
		DataCollect data = new DataCollect();
		data.setAppId(appId); // 应用编号，必填
		data.setFormId(formId); // 管理插件的业务组件标识，必填
		data.setProjectId("cosmic"); // 项目标识，必填
		data.setStoreId("server_beacon"); // 通道标识，必填
		data.setEventName(eventName);
		data.setCreatTime(new Date()); // 创建时间，必填
		data.setCusData(cusMap);
		try {
			DataCollectServiceHelper.addData(data, this.getView());
		} catch (Exception e) {
			logger.error("newFeaturesDataCollect error", e);
		}
	}

	@Override
	public void click(EventObject evt) {
		// Only ClickEvent carries the params map and source control needed below; other events are
		// ignored.
		if (!(evt instanceof ClickEvent)) {
			return;
		}
		ClickEvent clickEvent = (ClickEvent) evt;

		Map<String, Object> paramsMap = clickEvent.getParamsMap();

		Control c = (Control) evt.getSource();
		String clickKey = c.getKey();
		// Two independent checks follow: this one handles controlKey clicks on the sub-main tab,
		// and the chain after it handles the other keys and favourite toggles. A tab click whose
		// params also hold "isMark" therefore reaches the favourite branch as well.
		if (SUBMAINTAB.equals(clickKey) && null != paramsMap) {
			Object controlKey = paramsMap.get(CONTROL_KEY);
			if ("pageHelp".equals(controlKey)) {
				this.getHelpInfo("knowledge");
			} else if ("pageTeamWork".equals(controlKey)) {
				showTeamWork();
			} else if ("pageInsight".equals(controlKey)) {
				// ai insight
				showInsight();
			} else if ("clickShare".equals(controlKey)) {
				showShareForm();
			} else if ("newGuide".equals(controlKey)) {
				// The guide can only be shown when a main view exists; without one the user only
				// gets a tip.
				IFormView view = getView().getMainView();
				if (view != null) {
					IClientViewProxy proxy = this.getView()
							.getService(IClientViewProxy.class);
					Map<String, Object> guideItems = MainPagePlugin.getHomepageGuideData(getView().getMainView());
					proxy.addAction("showGuide", guideItems);
				} else {
					this.getView().showTipNotification(ResManager.loadKDString("只可预览新手引导。",
							"BizAppHomePlugin_18", BOS_PORTAL_PLUGIN));
				}
			} else if ("shortcutsSetting".equals(controlKey)) {
				// 调用高级设置
				ShortCutUtils.showAdvancesetting(this.getView());

			}
		}

		// 处理点击”查看新特性“
		if (VIEWFEATURE.equals(clickKey)) {

			// Holds the URL cached by handleAppFeature; it is null when the panel was never filled
			// for this page.
			String viewfeature_url = getPageCache().get(this.getView().getPageId() + VIEWFEATURE);

			try {
				// 1.关闭面板
				this.closeAppFeature(VIEWFEATURE);
				// 2.跳转到对应的链接
				this.getView().openUrl(viewfeature_url);
			} catch (Exception e) {
				logger.error("新特性跳转链接异常:" + viewfeature_url, e);
			}
		} else if ("closeappfeature".equals(clickKey)) {
			// 处理点击”关闭“
			this.closeAppFeature("closeappfeature");
		} else if (TASKANDMSG.equals(clickKey)) {// 处理消息中心按钮点击
			this.showMessageCenter();// 显示消息中心
		} else if (null != paramsMap && null != paramsMap.get("isMark")) {// 是否当前为标记状态

			// The "isMark" value must be a Boolean; true means add the favourite, false means
			// remove it.
			boolean isMark = (boolean) paramsMap.get("isMark");
			String menuId = paramsMap.get("menuId") == null ? null : paramsMap.get("menuId").toString();
			// The "#hpce" suffix identifies help-center menus, the same suffix createTreeMenu uses
			// to place the help node last, and such menus cannot be favourited.
			if (menuId != null && menuId.endsWith("#hpce")) {
				this.getView().showTipNotification(ResManager.loadKDString("帮助中心菜单不允许设置为常用菜单。",
						"BizAppHomePlugin_0", BOS_PORTAL_PLUGIN));
				logger.info("菜单ID为" + menuId + "的菜单不允许设为收藏菜单");
				return;
			}
			String userIdStr = RequestContext.get().getUserId();
			long userId = Long.parseLong(userIdStr);
			String appNum = this.getView().getFormShowParameter().getAppId();
			// Reloads the stored favourites so the duplicate check is made against the database
			// rather than against tree state.
			List<String> markedMenuList = loadUserMarkedMenus(userId, appNum);
			try {
				if (isMark) { // 添加收藏
					// Marking a menu that is already stored does nothing and shows no
					// notification.
					if (!markedMenuList.contains(menuId)) {

						DynamicObject objForSave = BusinessDataServiceHelper
								.newDynamicObject("portal_usermarkedmenu");
						objForSave.set("user", userId);
						objForSave.set("bizapp", appNum);
						objForSave.set("menu", menuId);
						objForSave.set("createtime", TimeServiceHelper.now());
						SaveServiceHelper.save(new DynamicObject[] { objForSave });

						markedMenuList.add(menuId);

						this.getView().showSuccessNotification(ResManager.loadKDString("收藏成功",
								"BizAppHomePlugin_1", BOS_PORTAL_PLUGIN));
					}
				} else {// 取消收藏
					// The delete filter uses user and menu only, without the app, so the row is
					// removed for that menu id across all of this user's apps.
					DeleteServiceHelper.delete("portal_usermarkedmenu",
							new QFilter[] { new QFilter("user", "=", userId),
									new QFilter("menu", "=", menuId) });
					markedMenuList.remove(menuId);
					this.getView().showSuccessNotification(ResManager.loadKDString("取消收藏",
							"BizAppHomePlugin_2", BOS_PORTAL_PLUGIN));
				}
			} catch (Exception e) {
				logger.error("收藏/取消收藏有误", e);
				this.getView().showErrorNotification(ResManager.loadKDString("收藏/取消收藏有误",
						"BizAppHomePlugin_3", BOS_PORTAL_PLUGIN));
			}

			// The tree is refreshed from the local list even after a failure, so it reflects only
			// the changes made before the exception.
			TreeMenu treeMenu = getControl(CONS_NAVIGATIONBAR);
			treeMenu.setTreeMenusMarked(markedMenuList);
		}
	}

	/**
	 * 显示分享对话框
	 */
	private void showShareForm() {
		// The payload exists only after showTeamWork has loaded a bill record on the current tab;
		// otherwise the user sees an invalid-bill tip.
		String shareFormStr = getPageCache().get(TO_SHARE_FORM);
		if (kd.bos.dataentity.utils.StringUtils.isBlank(shareFormStr)) {
			this.getView().showTipNotification(ResManager.loadKDString("无效的单据",
					"BizAppHomePlugin_14", BOS_PORTAL_PLUGIN));
			return;
		}

		// The deserialized map (share pk id, form id and bill name) becomes the custom params of
		// the modal share form.
		Map<String, Object> shareForm = (Map<String, Object>) SerializationUtils.fromJsonString(shareFormStr,
				Map.class);

		// 分享功能
		FormShowParameter fsp = new FormShowParameter();
		fsp.setFormId("bos_share_form");
		fsp.getOpenStyle().setShowType(ShowType.Modal);
		fsp.setCustomParams(shareForm);

		this.getView().showForm(fsp);
	}

	/**
	 * 显示团队协作弹窗
	 */
	private void showTeamWork() {

		// Collects context about the current tab for the client team-work panel: the form id,
		// record id, bill name, creator, current user and an authCode string. The authCode is
		// built from the record pk, its createtime millis and its creator masterid. For example,
		// pk 1001, millis 5000 and masterid 7 give "100150007". Without a record id, it is the
		// form id followed by the account id.
		Tab apptabs = getView().getControl(SUBMAINTAB);
		Map<String, Object> parseResult = new HashMap<String, Object>(8);
		if (apptabs != null) {
			String billFormId = null;
			String currentTab = apptabs.getCurrentTab();
			String bizDataId = null;
			String appId = System.getProperty("YZJAppID");

			String domainUrl = UrlService.getDomainContextUrl();
			// Drops one trailing slash so the "/index.html" join below does not double it; for
			// example, "ctx/" becomes "ctx".
			if (StringUtils.isNotEmpty(domainUrl) && domainUrl.endsWith("/")) {
				domainUrl = domainUrl.substring(0, domainUrl.length() - 1);
			}

			// 生成TeamworkCode
			StringBuilder authCode = new StringBuilder();

			// 获取当前弹出层view
			if (APPMIANTAB.equals(currentTab)) {
				// On the main tab the tab key itself serves as the form id, and later as the biz
				// data id.
				billFormId = APPMIANTAB;
			} else {
				// A null view ends the method without sending any action to the client.
				IFormView view = getView().getViewNoPlugin(currentTab);
				if (view == null) {
					return;
				}
				if (view instanceof ListView) {
					ListView listView = (ListView) view;
					billFormId = listView.getBillFormId();
				} else {
					// Non-list pages may declare their bill form in the custom params; otherwise
					// the page's own form id is used.
					billFormId = (String) view.getFormShowParameter().getCustomParams().get(BILL_FORM_ID);
					// customParam中的媒体编号
					if (billFormId == null) {
						billFormId = view.getFormShowParameter().getFormId();
					}

					MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType(billFormId);
					if (mainEntityType != null && mainEntityType.getDisplayName() != null
							&& kd.bos.dataentity.utils.StringUtils.isNotEmpty(mainEntityType.getDisplayName().getLocaleValue())) {
						parseResult.put(BILL_NAME, mainEntityType.getDisplayName().getLocaleValue());
					}

					Object pkId = null;
					try {
						pkId = view.getModel().getDataEntity().getPkValue();
					} catch (KDException e) {
						logger.info("BizAppHomePlugin--showTeamWork getpkid error");
					}
					// A pk of "0" is treated as an unsaved record, so no record data is loaded or
					// linked.
					if (null != pkId && !"0".equals(pkId.toString())) {
						bizDataId = pkId.toString();
						authCode.append(bizDataId);

						DynamicObject obj = null;
						try {
							obj = BusinessDataServiceHelper.loadSingle(bizDataId, billFormId);
						} catch (KDException e) {
							logger.info(String.format("BizAppHomePlugin--showTeamWork loaddata error, pkid:%s, formId:%s", bizDataId, billFormId));
							// A failed load clears bizDataId so the form-id fallback applies
							// later, but the pk has already been appended to authCode.
							bizDataId = null;
						}

						if (obj != null) {
							String billno = null;
							DynamicPropertyCollection property = obj.getDataEntityType()
									.getProperties();
							if (property.containsKey("createtime")) {
								Date createTime = obj.getDate("createtime");
								if (createTime != null) {
									authCode.append(createTime.getTime());
									parseResult.put("createDate", DateUtils.formatDate(createTime, "yyyyMMdd"));
									parseResult.put("createTime", DateUtils.formatDate(createTime, "HHmmss"));
								}
							}

							if (property.containsKey("billno")) {
								billno = obj.getString("billno");
							}

							if (property.containsKey("creator")) {
								DynamicObject creator = obj.getDynamicObject("creator");
								if (creator != null) {
									authCode.append(creator.get("masterid"));
									parseResult.put("creatorId", creator.get("masterid"));

									// The creator name is read as its zh_CN value; the username
									// entry set here is overwritten by the current user's name
									// further down, while creatorName keeps it.
									OrmLocaleValue nameLocalVal = (OrmLocaleValue) creator.get("name");
									String name = nameLocalVal.get("zh_CN");
									parseResult.put(USERNAME, name);
									// 单据创建者姓名
									parseResult.put("creatorName", name);
								}
							}

							if (StringUtils.isNotEmpty(billno)) {
								// Combines the entity display name with the bill number, for
								// example "Order" and "SO-01" give "Order-SO-01"; the bill number
								// alone is used if there is no display name.
								parseResult.put(BILL_NAME, parseResult.get(BILL_NAME) == null ? billno : parseResult.get(BILL_NAME) + "-" + billno);
							}

							Map<String, Object> data = new HashMap<>(16);
							data.put(SHARE_PK_ID, bizDataId);
							data.put(SHARE_FORM_ID, billFormId);
							data.put(SHARE_BILL_NAME, parseResult.get(BILL_NAME));

							// The share payload is cached only when the record loaded, which is
							// what enables showShareForm.
							getPageCache().put(TO_SHARE_FORM, SerializationUtils.toJsonString(data));
						}

						if (bizDataId != null) {
							parseResult.put("billLink", domainUrl + "/index.html?pkId=" + bizDataId
									+ "&formId=" + billFormId + "&appId=" + appId);
						}
					}
				}

				// A list view can return a null bill form id, so the list's own form id is used
				// instead.
				if (billFormId == null) {
					billFormId = view.getFormShowParameter().getFormId();
				}
			}

			// 数据中心取值
			String dataCenterId = RequestContext.get().getAccountId();

			List<Long> userIds = new ArrayList<>(1);
			userIds.add(Long.valueOf(Long.parseLong(RequestContext.get().getUserId())));
			List<Map<String, Object>> userInfoList = UserServiceHelper.get(userIds,
					new String[] { "id", "eid", "username", PICTUREFIELD, "name" }, null);

			// With no record id, the form id stands in as bizDataId, and the authCode is formed
			// from it plus the account id.
			if (kd.bos.dataentity.utils.StringUtils.isEmpty(bizDataId) || "0".equals(bizDataId)) {
				bizDataId = billFormId;
				StringBuilder temp = new StringBuilder(bizDataId).append(dataCenterId);
				authCode.append(temp);
			}

			parseResult.put("bizDataId", bizDataId);
			// 数据中心取当前用户当前数据中心的ID
			parseResult.put("dataCenterId", dataCenterId);
			parseResult.put("oid", RequestContext.get().getUserOpenId());
			parseResult.put("appId", appId);

			// 取当前登录用户信息
			if (null != userInfoList && userInfoList.size() > 0) {
				parseResult.put("userId", userInfoList.get(0).get("id"));
				parseResult.put("eid", userInfoList.get(0).get("eid"));

				OrmLocaleValue nameLocalVal = (OrmLocaleValue) userInfoList.get(0).get("name");
				String name = nameLocalVal.get("zh_CN");

				parseResult.put(USERNAME, name);
				String imageUrl = ImageUtil.getCurrentUserAvatarPath(true);
				parseResult.put(PICTUREFIELD, imageUrl);
			}

			// The builder object itself is stored; its text is what the client sees after
			// serialization.
			parseResult.put("authCode", authCode);

		}

		// The action is sent even when the tab control is missing, in which case the data map is
		// empty.
		IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
		Map<String, Object> params = new HashMap<String, Object>();
		params.put(PAGE_ID, this.getView().getPageId());
		params.put("data", parseResult);
		proxy.addAction(SHOW_TEAM_WORK, params);
	}

	/**
	 * Ai Insight调用
	 */
	private void showInsight() {

		// Sends the current tab's entity number and record pk to the client insight panel. On the
		// main tab both stay null, and unlike team work a pk of "0" is passed through as is.
		Tab apptabs = getView().getControl(SUBMAINTAB);
		Map<String, Object> params = new HashMap<>(8);
		Map<String, Object> result = new HashMap<>(8);
		String entityNumber = null;
		String bizDataId = null;
		if (apptabs != null) {
			String currentTab = apptabs.getCurrentTab();
			// 获取当前弹出层view
			if (!APPMIANTAB.equals(currentTab)) {
				IFormView view = getView().getViewNoPlugin(currentTab);
				if (view == null) {
					// A null view ends the method without sending the insight action.
					return;
				}
				if (view instanceof ListView) {
					ListView listView = (ListView) view;
					entityNumber = listView.getBillFormId();
				} else {
					entityNumber = (String) view.getFormShowParameter().getCustomParams().get(BILL_FORM_ID);
					// customParam中的媒体编号
					if (entityNumber == null) {
						entityNumber = view.getFormShowParameter().getFormId();
					}

					Object pkId = null;
					try {
						pkId = view.getModel().getDataEntity().getPkValue();
					} catch (KDException e) {
						logger.error("BizAppHomePlugin--showInsight getpkid error", e);
					}
					if (null != pkId) {
						bizDataId = pkId.toString();
					}
				}
			}
		}

		result.put("entityNumber", entityNumber);
		result.put("bizDataId", bizDataId);

		IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);

		// key是getView().getPageId()
		params.put(PAGE_ID, this.getView().getPageId());
		params.put("data", result);
		// 根据系统参数决定使用的insight表单，默认 idi_float_layer
		Account currentCenter = AccountUtils.getAccountById(RequestContext.get().getAccountId());
		Map<String, Object> sysParams = ParametersUtils.getCommonParameters(currentCenter);
		logger.info(String.valueOf(sysParams));
		String aiInsightForm = "idi_float_layer";
		// The "ai_insight_form" account parameter overrides the default insight form when present.
		if (sysParams != null && sysParams.get("ai_insight_form") != null) {
			aiInsightForm = sysParams.get("ai_insight_form").toString();
		}
		params.put("formId", aiInsightForm);
		proxy.addAction(SHOW_INSIGHT, params);

	}

	/**
	 * 关闭"新特性"面板
	 */
	private void closeAppFeature(String clickName) {
		// Hiding happens outside the try block, so the panel closes even if clearing the flag or
		// tracking then fails.
		getView().setVisible(Boolean.FALSE, APPFEATUREFLEXPANEL);
		try {
			String appId = (String) getView().getFormShowParameter().getCustomParam(APPID);
			AppInfo app = AppMetadataCache.getAppInfo(appId);
			String appNumber = app.getNumber();

			Long userID = Long.valueOf(RequestContext.get().getUserId());
			PortalAppFeaturesCache portalAppFeaturesCache = new PortalAppFeaturesCache();
			// 关闭特性面板, 将当前用户的新特性标记置为false
			Date updateTime = portalAppFeaturesCache.getAppFeatureLastUpdateTime(appNumber);
			portalAppFeaturesCache.updateUserAppFeatureFlag(userID, appNumber, Boolean.FALSE, updateTime);
			// 埋点
			Map<String, String> appFeature = portalAppFeaturesCache.getAppFeatrue(appNumber);
			String featureId = appFeature.get("id");
			Map<String, String> cusMap = new HashMap<>();
			cusMap.put("NewFeatures_id", featureId);
			// The clicked control name ("viewfeature" or "closeappfeature") is recorded so the two
			// ways of closing can be told apart.
			cusMap.put("clicked_content", clickName);
			FormShowParameter showParameter = this.getView().getFormShowParameter();
			String formId = showParameter.getFormId();
			ThreadPools.executeOnce("newFeaturesClickDataCollect",
					() -> newFeaturesDataCollect("NewFeatures_click", appNumber, formId, cusMap));
		} catch (Exception e) {
			logger.error("关闭新特性特性面板异常:", e);
		}
	}

	/**
	 * 读取用户的收藏列表
	 */
	private List<String> loadUserMarkedMenus(long userId, String appNum) {
		// Returns a mutable list of stored menu ids, empty when there are none or when the query
		// fails; on failure the user also sees an error notification. The result is never null.
		List<String> markedMenuList = new ArrayList<String>();
		try {
			DynamicObject[] userMarkedMenus = BusinessDataServiceHelper.load("portal_usermarkedmenu", "menu",
					new QFilter[] { new QFilter("user", "=", userId), new QFilter("bizapp", "=", appNum) });
			if (userMarkedMenus != null && userMarkedMenus.length > 0) {
				for (DynamicObject userMarkedMenu : userMarkedMenus) {
					markedMenuList.add(userMarkedMenu.getString("menu"));
				}
			}
		} catch (Exception e) {
			logger.error("查询用户收藏菜单信息有误", e);
			this.getView().showErrorNotification(ResManager.loadKDString("查询用户收藏菜单信息有误",
					"BizAppHomePlugin_4", BOS_PORTAL_PLUGIN));
		}
		return markedMenuList;
	}

	/**
	 * 获取轻分析菜单Id列表
	 */
	private List<String> getQingMenuIds(JSONArray qingMenus) {
		// Keeps only entries with a non-empty qingMenuId, preserving their order; an array that
		// fails the blank check gives an empty list.
		List<String> qingMenuIds = new LinkedList<>();;
		if (kd.bos.dataentity.utils.StringUtils.isNotBlank(qingMenus)) {
			for (int i = 0; i < qingMenus.size(); i ++) {
				JSONObject qingObj = qingMenus.getJSONObject(i);
				String qingMenuId = qingObj.getString(QING_MENU_ID);
				if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(qingMenuId)) {
					qingMenuIds.add(qingMenuId);
				}
			}
		}
		return qingMenuIds;
	}

	/**
	 * The order matters: getMenuArray fills allUsedMenuSet as a side effect, and renderNavigation
	 * relies on that set to drop menus that have no permitted page beneath them.
	 */
	public void loadMenuData() {
		// 获取菜单，用来做过滤,过滤掉没有权限的菜单
		Set<String> allUsedMenuSet = new HashSet<String>(50);
		JSONArray menus = getMenuArray(allUsedMenuSet);

		// 左侧导航
		this.renderNavigation(menus, null, allUsedMenuSet);
	}

	/**
	 * 获取所有菜单
	 */
	public JSONArray getMenuArray(Set<String> allUsedMenuSet) {
		// Returns null for a blank app id; since getAppId returns the ocbmall constant, that path
		// is only taken if a subclass overrides it.
		String appId = getAppId();
		if (appId == null || "".equals(appId.trim())) {
			return null;
		}
		// 获取左侧应用菜单
		return getAppItems(appId, allUsedMenuSet);
	}

	public String getAppId() {
		return "ocbmall";
	}

	/**
	 * 根据appId获取应用下的菜单
	 */
	private JSONArray getAppItems(String bizAppID, Set<String> allUsedMenuIdSet) {
		// Walks the app's menus once in metadata order, skipping hidden, blacklisted,
		// flag-disabled, gated and unpermitted ones, and emits a JSON node for each remaining
		// named menu. As a side effect it fills allUsedMenuIdSet with every menu that has a page
		// plus the parents and grandparents it can reach. Menus outside that set are still emitted
		// here; createTreeMenu filters them.
		JSONArray appMenu = new JSONArray();
		List<AppMenuInfo> menus = AppMetadataCache.getAppMenusInfoByAppId(bizAppID);
		if (menus == null) {
			return appMenu;
		}
		AppParam param = new AppParam();
		param.setAppId("83bfebc800003dac");
		param.setOrgId(RequestContext.get().getOrgId());
		param.setViewType("15");
		// When this app parameter is true, the bas_appstarted menu is left out.
		Boolean paramFlag = (Boolean) SystemParamServiceHelper.loadAppParameterFromCache(param, "checkboxfield");
		List<String> hideMenuIdList = CardUtils.getHideMenus();
		List<String> blackMenus = CardUtils.getProductBlackMenus(bizAppID);
		if (blackMenus != null && !blackMenus.isEmpty()) {
			hideMenuIdList.addAll(blackMenus);
		}
		// 获取有列表权限的formId
		Set<String> allPermSet = PermHelper.getAuthorizedFormIdList(RequestContext.get().getCurrUserId(),
				getAppId(), "cp_query");
		// 缓存所有的菜单ID和父菜单Id,结构为 子菜单的Id:父菜单ID
		Map<String, String> menuTrueeCache = new HashMap<String, String>(30);
		Map<String, Map> allCpQueryEntity = getAllCpQueryEntity();
		for (AppMenuInfo menu : menus) {
			String formId = menu.getFormId();
			String menuId = menu.getId();
			// 屏蔽隐藏菜单和黑名单菜单
			if (hideMenuIdList.contains(menu.getId()) || hideMenuIdList.contains(menu.getParentId())) {
				continue;
			}
			if (paramFlag != null && paramFlag == true && "bas_appstarted".equals(formId)) {
				continue;
			}
			// Menu params are lowercased before parsing, so the key matches in any case; only the
			// value true keeps the menu. For example, {"isShowMenu":false} hides it, and
			// unparsable params hide it as well.
			if (StringUtil.isNotNull(menu.getParams()) && menu.getParams().toLowerCase().indexOf("isshowmenu") >= 0) {
				boolean isShowMenu = false;
				try {
					Map params = JSONUtils.cast(menu.getParams().toLowerCase(), Map.class);
					isShowMenu = "true".equals(String.valueOf(params.get("isshowmenu")));
				} catch (IOException e) {
					isShowMenu = false;
				}
				if (!isShowMenu) {
					continue;
				}
			}
			// The gated-launch menu is shown only to admin users while a gray environment is in
			// use; any error while checking hides it.
			if ("gated_launch_user".equals(formId)) {
				try {
					boolean isAdmin = PermissionServiceHelper
							.isAdminUser(Long.parseLong(RequestContext.get().getUserId()));
					if (!isAdmin) {
						continue;
					}
					// 查看是否占用了任一多个灰度环境
					Boolean isGray = LoginMCService.create().getGrayEnvironmentInfo();
					if (!isGray) {
						continue;
					}
				} catch (Exception e) {
					logger.error(e);
					continue;
				}
			}

			// A page menu is dropped only when the user lacks cp_query permission and
			// isEnableOperatePermission returns true. For example, an unpermitted form whose
			// entity is not an occ_virtualoperation query gives false there, so the menu is kept.
			if (StringUtil.isNotNull(formId) && !allPermSet.contains(formId)
					&& isEnableOperatePermission(formId, allCpQueryEntity)) {
				continue;
			} else if (StringUtil.isNotNull(formId)) {
				// 当前菜单里有正常formId的菜单
				allUsedMenuIdSet.add(menu.getId());
				if (StringUtil.isNotNull(menu.getParentId())) {// 对于有父菜单的情况,将父菜单Id放入缓存
					allUsedMenuIdSet.add(menu.getParentId());
					// 这个地方需要看一下菜单是否有三级或者更多级,如果有,那么祖父菜单Id也要放入到缓存中
					if (menuTrueeCache.get(menu.getParentId()) != null) {
						allUsedMenuIdSet.add(menuTrueeCache.get(menu.getParentId()));
					}
				}
			} else if (allUsedMenuIdSet.contains(menuId) && StringUtil.isNotNull(menu.getParentId())
					&& !allUsedMenuIdSet.contains(menu.getParentId())) {
				// 此处要特别注意,目的是不仅仅是现在的菜单要含有父菜单,同时父菜单的父菜单也要含有
				allUsedMenuIdSet.add(menu.getParentId());
			}
			// The child-to-parent link is cached before the null-name check, so a nameless menu is
			// not emitted but can still link its ancestors.
			menuTrueeCache.put(menu.getId(), menu.getParentId());
			JSONObject obj = new JSONObject();
			obj.put("id", menuId);
			LocaleString localeName = menu.getName();
			// 如果有null值 进行过滤
			if (localeName == null) {
				continue;
			}
			String menuName = localeName.getLocaleValue();
			// 针对英文环境多语言的菜单显示
			if (kd.occ.ocbase.common.util.StringUtils.isEmpty(menuName)) {
				menuName = localeName.getLocaleValue_zh_CN();
			}
			obj.put("name", menuName);
			obj.put("formid", formId);
			obj.put(IMAGE_URL, menu.getNaviVector());
			obj.put(PARENT_ID, menu.getParentId());
			appMenu.add(obj);
		}
		return appMenu;
	}

	/**
	 * 渲染左侧树型菜单
	 */
	public void renderNavigation(JSONArray menuArray, JSONArray qingArray, Set<String> allUsedMenuSet) {
		// Falls back to the show parameter's app id when getAppId is blank, then appends the built
		// nodes to the navigation tree; calling it again adds the nodes again.
		String appId = getAppId();
		if (appId == null || "".equals(appId.trim())) {
			appId = getView().getFormShowParameter().getAppId();
		}

		List<TreeMenuNode> nodeList = null;
		// 常用树结构
		nodeList = createTreeMenu(menuArray, null, appId, allUsedMenuSet);

		TreeMenu navigationBar = getView().getControl(CONS_NAVIGATIONBAR);
		navigationBar.addNodes(nodeList);

	}

	/**
	 * 创建树型菜单
	 */
	private List<TreeMenuNode> createTreeMenu(JSONArray menus, JSONArray qingMenus, String appId,
													Set<String> allUsedMenuSet) {
		// Produces the root-level nodes: a home node unless the page comes from the custom portal,
		// then every root menu, with the help-center node moved to the end. The menus array is
		// mutated: entries outside allUsedMenuSet and root entries are removed, so only nested
		// menus remain for getMenuTreeNode.
		AppInfo app = AppMetadataCache.getAppInfo(appId);
		// use a list of "TreeMenuNode's as convinient to set children level by level
		List<TreeMenuNode> firMenuNodes = new ArrayList<>();
		// 定义首页节点
		if (!BMallAppInfo.isFromCustomOccPortal()) {
			TreeMenuNode home = new TreeMenuNode("root", "home",
					ResManager.loadKDString("首页", "MyBizAppHomePlugin_7", "occ-ocbmall-formplugin", new Object[0]),
					"kdfont kdfont-zhuyefangzi", "kdfont kdfont-zhuyefangzi");
			home.setChildren(new ArrayList<TreeMenuNode>());
			firMenuNodes.add(home);
		}

		// 获取根级菜单
		LinkedList<String> firMenuList = new LinkedList<>();
		ListIterator<Object> menuListIterator = menus.listIterator();
		TreeMenuNode helpMenuNode = null;
		String helpMenuNodeId = "";
		// -----------定义添加在首页旁边的一级菜单
		while (menuListIterator.hasNext()) {
			JSONObject menu = (JSONObject) menuListIterator.next();
			String parentMenuId = menu.getString(PARENT_ID);
			String menuId = menu.getString("id");
			String menuName = menu.getString("name");
			String imageUrl = menu.getString(IMAGE_URL);
			// 过滤掉不在可用菜单集合中的菜单
			if (!allUsedMenuSet.contains(menuId)) {
				menuListIterator.remove();
				continue;
			}
			// A menu is root level when it has no parent or its parent is the app itself.
			if ((kd.occ.ocbase.common.util.StringUtils.isEmpty(parentMenuId))
					|| (parentMenuId.equals(app.getId()))) {
				if (menuId.endsWith("#hpce")) {// 帮助中心
					helpMenuNode = new TreeMenuNode("root", menuId, menuName, imageUrl, imageUrl);
					helpMenuNodeId = menuId;
				} else {
					TreeMenuNode treeMenuNode = new TreeMenuNode("root", menuId, menuName, imageUrl, imageUrl);
					firMenuNodes.add(treeMenuNode);
					firMenuList.add(menuId);
				}
				menuListIterator.remove();
			}
		}
		// The help node is appended after the other roots so it always sits last, and its id joins
		// the root ids so its children are attached too.
		if (helpMenuNode != null && kd.occ.ocbase.common.util.StringUtils.isNotEmpty(helpMenuNodeId)) {
			if (!(firMenuNodes.contains(helpMenuNode))) {
				firMenuNodes.add(helpMenuNode);
			}
			if (!(firMenuList.contains(helpMenuNodeId))) {
				firMenuList.add(helpMenuNodeId);
			}
		}

		// ----------定义列表根节点

		getMenuTreeNode(menus, qingMenus, firMenuList, firMenuNodes, true);

		return firMenuNodes;
	}

	/*
	 * 逐级递归构建子菜单节点
	 */
	private void getMenuTreeNode(JSONArray menus, JSONArray qingMenus, List<String> parentMenuIds,
									   List<TreeMenuNode> parentMenuList, boolean qingMenuExist) {
		// Builds the tree one level at a time. Each call scans the remaining menus for those whose
		// parent is in parentMenuIds, hands the new level to every node of the parent level, and
		// recurses with the new level. For example, with A at root, B under A and C under B, the
		// first call finds B, the next finds C, and the one after finds nothing and stops. Menus
		// whose parent was filtered out never get attached.
		List<String> menuIdsList = new ArrayList<String>(); // level nodes menu id
		List<TreeMenuNode> menuNodesList = new ArrayList<>();
		ListIterator<Object> childrenMenu = menus.listIterator();
		// -----根据父菜单寻找子菜单
		while (childrenMenu.hasNext()) {
			JSONObject childMenu = (JSONObject) childrenMenu.next();
			String parentMenuId = childMenu.getString(PARENT_ID);
			String menuId = childMenu.getString("id");
			String menuName = childMenu.getString("name");
			String imageUrl = childMenu.getString(IMAGE_URL);

			if (parentMenuIds.contains(parentMenuId)) {
				menuNodesList.add(new TreeMenuNode(parentMenuId, menuId, menuName, imageUrl, imageUrl));
				menuIdsList.add(menuId); // get next level child menu id
			}
		}
		// -----加载子菜单
		if (!menuIdsList.isEmpty()) {
			for (int i = 0; i < parentMenuList.size(); i++) {
				TreeMenuNode pNode = parentMenuList.get(i);
				// Every parent node receives the whole new level, and DevportalUtil.buildNode
				// attaches the nodes that belong to it.
				DevportalUtil.buildNode(pNode, menuNodesList);
			}

			getMenuTreeNode(menus, qingMenus, menuIdsList, menuNodesList,false);
		}
	}

	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		// Decrements the main page's "homepage_tabap_count" when this page closes, for example "3"
		// becomes "2"; if the entry is absent, nothing changes.
		IFormView mainView = this.getView().getMainView();
		if (mainView != null) {
			IPageCache mainPageCahce = mainView.getService(IPageCache.class);

			String homepage_tabap_count = mainPageCahce.get("homepage_tabap_count");
			if (homepage_tabap_count != null) {
				int count = Integer.parseInt(homepage_tabap_count);
				mainPageCahce.put("homepage_tabap_count", --count + "");
			}
		}
	}

	@Override
	public void treeMenuDoubleClick(TreeNodeEvent evt) {

	}

	@Override
	public void tabSelected(TabSelectEvent event) {
		// 页面活动消息提示
		try {
			// The app number is this page id with the main page id removed; for example, page
			// "ocbmallP1" under main page "P1" gives "ocbmall". Activity messages are shown only
			// when the ids relate this way, and errors are logged.
			String appPageId = this.getView().getPageId();
			IFormView mainFormView = getView().getMainView();
			if (mainFormView == null) {
				logger.info("BizAppHomePlugin--mainFormView is null");
				return;
			}
			String pageId = mainFormView.getPageId();
			if (appPageId.contains(pageId)) {
				String appNum = appPageId.replace(pageId, "");
				logger.info("BizAppHomePlugin--tabSelected, appNum:" + appNum);
				PortalMessageUtils.showActivityMessageAsync(pageId, appNum);
			}
		} catch (Exception e) {
			logger.error("showActivityMessageAsync error", e);
		}

	}

	private void getHelpInfo(String title) {
		knowledgeSearch();

	}

	protected IFormView getCurrentView() {
		return this.getView();
	}

	/**
	 * 获取当前的billFormId
	 */
	protected String getBillFormId() {
		// Returns "" on the main tab and null when the tab control or the tab's view is missing.
		// Otherwise it returns the list's bill form id, or the custom-param bill form id, with the
		// page's form id as the fallback when either is null.
		String billFormId = null;

		Tab apptabs = getView().getControl(SUBMAINTAB);
		if (apptabs != null) {
			String currentTab = apptabs.getCurrentTab();

			if (APPMIANTAB.equals(currentTab)) {
				billFormId = "";
			} else {
				IFormView view = getView().getViewNoPlugin(currentTab);
				if (view == null) {
					return billFormId;
				}
				if (view instanceof ListView) {
					ListView listView = (ListView) view;
					billFormId = listView.getBillFormId();
				} else {

					billFormId = (String) view.getFormShowParameter().getCustomParams().get(BILL_FORM_ID);
				}
				// customParam中的媒体编号
				if (billFormId == null) {
					billFormId = view.getFormShowParameter().getFormId();
				}
			}
		}

		return billFormId;
	}

	/**
	 * 展示热问
	 */
	protected void showHotQuestion(Object result, String entityUrl) {
		// Sends the hot questions and the entity URL to the client, addressed to this page and the
		// sub-main tab.
		IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
		Map<String, Object> o = new HashMap<String, Object>();
		o.put(PAGE_ID, this.getView().getPageId());
		o.put("data", result);
		o.put("entityUrl", entityUrl);
		o.put("key", "_submaintab_");
		proxy.addAction("showHotQuestion", o);
	}

	@Override
	public void tabClose(TabCloseEvent evt) {

		// Closes the server-side view of every closed tab first, then sends the client a single
		// "closeWindow" action listing their page ids.
		List<String> tabKeys = evt.getTabKeys();
		List<Map<String, String>> tabListClose = new ArrayList<>(10);
		for (String tabKey : tabKeys) {
			IFormView formView = SessionManager.getCurrent().getViewNoPlugin(tabKey);
			formView.close();
			HashMap<String, String> arg = new HashMap<>();
			arg.put(PAGE_ID, tabKey);
			tabListClose.add(arg);
		}
		IClientViewProxy clientViewProxy = getView().getService(IClientViewProxy.class);
		clientViewProxy.addAction("closeWindow", tabListClose);
	}

	/**
	 * Returns the number of the first enabled language flagged as default, or zh_CN when none is
	 * flagged.
	 */
	private String getDefaultLang() {
		List<EnabledLang> langs = InteServiceHelper.getEnabledLang();
		for (EnabledLang el : langs) {
			if (el.getIsDefault()) {
				return el.getNumber();
			}
		}
		return Lang.zh_CN.toString();
	}

	/**
	 * Opens the advanced-settings form as a modal with an empty parameter map.
	 */
	private void showAdvancesetting() {
		Map<String, Object> params = new HashMap<String, Object>(8);
		FormShowParameter fsp = new FormShowParameter();
		fsp.setFormId("bos_advancesetting");
		fsp.getOpenStyle().setShowType(ShowType.Modal);
		fsp.setCustomParams(params);

		this.getView().showForm(fsp);
	}

	/**
	 * 处理树节点的点击事件
	 */
	@Override
	public void treeMenuClick(TreeNodeEvent evt) {
		// A click on "home" activates the main tab. Any other node must resolve to a menu of the
		// "appid" app with a bound form, and its form, parameters, name, open type and permission
		// item are then passed to MyOpenPageUtils.openApp. Every failure, whether a KDException or
		// any other exception, is logged and shown to the user as the same message.
		try {
			String appID = (String) this.getView().getFormShowParameter().getCustomParam(APPID);
			String checkedNodeID = evt.getNodeId().toString();
			JSONArray.parseArray(getPageCache().get("qingmenus"));
			/**
			 * 判断用户选择是否为呼出首页,如果为true则自动选中引导页,如果是false则选中子页
			 */
			if (null != checkedNodeID && checkedNodeID.equalsIgnoreCase("home")) {
				Tab tab = getView().getControl(SUBMAINTAB);
				tab.activeTab(APPMIANTAB);
				return;
			}

			AppMenuInfo menu = AppMetadataCache.getAppMenuInfo(appID, checkedNodeID);
			if (menu == null) {
				this.getView().showTipNotification(ResManager.loadKDString("查询菜单信息失败", "BizAppHomePlugin_9",
						BOS_PORTAL_PLUGIN));
				return;
			}
			String formId = menu.getFormId();
			if (kd.bos.dataentity.utils.StringUtils.isBlank(formId)) {
				this.getView().showTipNotification(ResManager.loadKDString("菜单未绑定对应的页面，请前往开发者门户菜单管理中设置。",
						"BizAppHomePlugin_10", BOS_PORTAL_PLUGIN));
				return;
			}
			Map<String, Object> map = new HashMap<>();
			map.put("view", getView());
			// 标准菜单,将formId映射成formnumber
			map.put("formnumber", formId);
			map.put("parametertype", menu.getParamType());
			// Menu params are parsed as a JSON object before being handed to the opener.
			map.put("parameter", JSONArray.parseObject(menu.getParams()));
			map.put("menuname", menu.getName());
			map.put("openType", menu.getOpenType());
			map.put("permItem", menu.getPermission());
			MyOpenPageUtils.openApp(appID, checkedNodeID, map, getView());
		} catch (KDException e) {

			String message = e.getMessage();
			logger.error(e);
			this.getView().showMessage(ResManager.loadKDString("菜单关联的表单数据异常，请联系管理员。",
					"MyBizAppHomePlugin_10", "occ-ocbmall-formplugin", new Object[0]));
		} catch (Exception ex) {

			logger.error(ex);
			this.getView().showMessage(ResManager.loadKDString("菜单关联的表单数据异常，请联系管理员。",
					"MyBizAppHomePlugin_10", "occ-ocbmall-formplugin", new Object[0]));
		}
	}

	/**
	 * Returns true only when the form's entity is among the cp_query entities, its type is
	 * occ_virtualoperation, and the nested parameter JSON sets checkpermission to true. Any
	 * missing piece or exception, including a null checkpermission that fails the boolean cast,
	 * yields false, which keeps the menu visible in getAppItems.
	 */
	private boolean isEnableOperatePermission(String formId, Map<String, Map> allCpQueryEntity) {
		try {
			String permissionEntityId = FormMetadataCache.getFormConfig(formId).getEntityTypeId();

			Map data = allCpQueryEntity.get(permissionEntityId);
			if (data == null) {
				return false;
			}
			String type = data.get("type").toString();
			if (!"occ_virtualoperation".equalsIgnoreCase(type)) {
				return false;
			}
			String parameterString = ((Map) data.get("parameter")).get("parameter").toString();
			Map<String, Object> paramMap = SerializationUtils.fromJsonString(parameterString, Map.class);

			boolean checkpermission = (boolean) paramMap.get("checkpermission");
			if (!checkpermission) {
				return false;
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			return false;
		}
		return true;
	}

	private Map<String, Map> getAllCpQueryEntity() {

		// Reads the cp_query rows of the given type from the metadata database and maps each
		// FNUMBER to its deserialized FDATA; if a number repeats, the later row replaces the
		// earlier one.
		SqlParameter[] params = new SqlParameter[2];

		params[0] = new SqlParameter(":FKEY", java.sql.Types.VARCHAR, "cp_query");
		params[1] = new SqlParameter(":FTYPE", java.sql.Types.BIGINT, 13);
		String sql = "select FNUMBER,FDATA from T_META_ENTITY where FKEY = ? and FTYPE = ?";
		return DB.query(DBRoute.meta, sql, params, new ResultSetHandler<Map<String, Map>>() {
			public Map<String, Map> handle(ResultSet rs) throws SQLException {
				Map<String, Map> entiyMap = new HashMap<>(16);
				while (rs.next()) {
					String number = rs.getString(1);
					Map data = SerializationUtils.fromJsonString(rs.getString(2), Map.class);
					entiyMap.put(number, data);
				}
				return entiyMap;
			}
		});
	}

	/**
	 * 显示消息数量
	 */
	@SuppressWarnings("unused")
	private void showMessageCount() {
		// Queues a badge-count refresh for the current user on a named thread-pool task.
		String userIdStr = RequestContext.get().getUserId();
		List<Long> userIds = new ArrayList<>();
		userIds.add(Long.valueOf(Long.parseLong(userIdStr)));

		// 获取消息数量
		ThreadPools.executeOnce("MainPagePlugin-updateBadgeCount",
				() -> MessageCenterServiceHelper.updateBadgeCount(userIds));
	}

	/**
	 * 显示消息中心
	 */
	private void showMessageCenter() {
		// The message center opens in a new browser page instead of a tab inside this home page.
		FormShowParameter formShowParameter = new FormShowParameter();
		formShowParameter.setFormId("wf_msg_center");
		formShowParameter.getOpenStyle().setShowType(ShowType.NewBrowserPage);
		getView().showForm(formShowParameter);
	}
}
