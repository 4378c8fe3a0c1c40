/*
 * Drives the mall home-page header: the logo, the user avatar, badge counts on the cart and
 * attention icons, the order-channel and supplier pickers, the item-class menu and the search box.
 * afterBindData fills the parts that don't depend on the login and registers two client callbacks.
 * When they arrive in clientCallBack, they set the logged-in channel and supplier and load the
 * item-class menu. A change to the channel picks a supplier from the channel authorisations. A
 * change to either picker writes the pair back through B2BUserHelper.updateLoginInfo and reloads
 * the item-class menu. Opening the cart or the quick-order page, whether by search or by item
 * class, first checks the cp_query permission for the current user.
 */
package kd.occ.ocbmall.formplugin.nb2b.home;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.BadgeInfo;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Image;
import kd.bos.form.control.Search;
import kd.bos.form.control.Vector;
import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.form.control.events.SearchClickListener;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.query.QFilter;
import kd.bos.portal.model.BasLoginConfigParam;
import kd.bos.portal.service.IBasLoginConfigService;
import kd.bos.portal.service.impl.BasLoginConfigServiceImpl;
import kd.bos.portal.util.ImageUtil;
import kd.bos.portal.util.LoginConfigUtils;
import kd.bos.portal.util.LoginMCServiceUtil;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.JSONUtils;
import kd.occ.ocbase.business.b2b.B2BCartHelper;
import kd.occ.ocbase.business.b2b.B2BUserHelper;
import kd.occ.ocbase.business.b2b.ItemBusinessHelper;
import kd.occ.ocbase.common.enums.Checked;
import kd.occ.ocbase.common.helper.CUserHelper;
import kd.occ.ocbase.common.helper.PermHelper;
import kd.occ.ocbase.common.status.Status;
import kd.occ.ocbase.common.util.F7Utils;
import kd.occ.ocbase.common.util.StringUtils;
import kd.occ.ocbase.formplugin.base.OcbaseBasePlugin;
import kd.occ.ocbmall.business.item.ItemHelper;

public class HomeTopPlugin extends OcbaseBasePlugin implements BeforeF7SelectListener, SearchClickListener, SearchEnterListener {

    private static Log logger = LogFactory.getLog(HomeTopPlugin.class);

    public static final String IMAGE_URL = "imageUrl";

    public static final String PARENT_ID = "parentId";

    public static final String APPID = "appid";

    public static final String PORTAL_PLUGIN = "TestHomePlugin";

    public static final String BILL_FORM_ID = "billFormId";

    /**
     * This is the key under which the client actions showSlideBill and setSlideBillFormId receive
     * the form number of the slide panel.
     */
    public static final String FormId = "formId";

    public static final String BTN_Shopcar = "shopcar";

    public static final String SHOPCARPANEL = "shopcarpanel";

    public static final String ATTENTIONPANEL = "attentionpanel";

    public static final String BTN_personimg = "personimg";

    /**
     * Field key of the order-channel picker. The model reads its id through the suffix _id, as in
     * orderchannel_id.
     */
    public static final String ORDERCHANNEL = "orderchannel";

    public static final String SUPPLIER = "supplier";

    public static final String ENABLE = "enable";

    public static final String SEARCHCLICKPANEL ="searchclickpanel";

    @Override
    public void initialize() {
        super.initialize();
        // The serialized show parameter is stored in a session page cache whose id is ocbmall
        // followed by this page's id. afterBindData also writes the same value into this page's
        // own cache.
        SessionManager.getCurrent()
                .getPageCache("ocbmall" + this.getView().getPageId())
                .put(FormShowParameter.class.getSimpleName(), FormShowParameter.toJsonString(this.getView().getFormShowParameter()));
    }

    @Override
    public void registerListener(EventObject e) {
        // itemclass_ng is registered for clicks here, but selections in that menu are handled in
        // customEvent.
        this.addClickListeners(new String[]{SHOPCARPANEL,ATTENTIONPANEL
                ,BTN_personimg,"itemclass_ng","allitemclasspancel",SEARCHCLICKPANEL});
        this.addF7Listener(this, new String[]{ORDERCHANNEL, SUPPLIER});

        // 注册搜索事件
        Search search = this.getView().getControl("search");
        // Clicking the search icon does nothing by itself, because click(SearchClickEvent) is
        // empty. Searches run from the enter key and from the searchclickpanel click.
        search.addClickListener(this);
        search.addItemClickListener(this);
        search.addEnterListener(this);
    }

    @Override
    public void afterBindData(EventObject e) {
        // The tenant login configuration is taken from the login-config service when that feature
        // is enabled, and from MC when the result is still empty. Any exception is only logged, so
        // configData can stay null and the default logo is used.
        String configData = null;
        try {
            // 判断是否启用登录配置
            boolean isEnableLoginConfig = LoginConfigUtils.isEnableLoginConfig();
            if (isEnableLoginConfig) {
                IBasLoginConfigService basLoginConfigService = new BasLoginConfigServiceImpl();
                BasLoginConfigParam basLoginConfigParam = new BasLoginConfigParam();
                basLoginConfigParam.setIsSynCommon("0");
                basLoginConfigParam.setLocaleid("zh_CN");
                basLoginConfigParam.setKey("_tenant_login_config_values_");
                BasLoginConfigParam loginConfigParam = basLoginConfigService.get(basLoginConfigParam);
                configData = loginConfigParam.getValue();
            }
            if (StringUtils.isEmpty(configData)) {
                // 从MC获取
                configData = LoginMCServiceUtil.getMcData("_tenant_login_config_values_");
            }
            logger.info("configData:" + configData);
        } catch (Exception ex) {
            logger.error(ex.getMessage());
        }
        String tabImg = "";
        String lefttoplogoimg ="";
        if (StringUtils.isNotNull(configData)) {
            // tabimg and lefttoplogoimg come from the configuration JSON. When the JSON parses to
            // null, both fall back to empty strings.
            Map<String, String> dataMap = SerializationUtils.fromJsonString(configData, Map.class);
            tabImg = dataMap != null ? dataMap.get("tabimg") : "";
            lefttoplogoimg = dataMap != null ? dataMap.get("lefttoplogoimg") : "";
        }
        Image logo = this.getView().getControl("homelogo");
        // With no configured logo image, the bundled default logo path is used.
        logo.setUrl(StringUtils.isNotNull(lefttoplogoimg) ? ImageUtil.getFullImageUrl(lefttoplogoimg) : "kingdee/drp/p/staticweb/img/logo2.png");

        //显示头像
        Long userId = RequestContext.get().getCurrUserId();
        Image icon = (Image) this.getControl(BTN_personimg);
        // The avatar lookup asks only for the current user. A missing or empty path shows the
        // default person image.
        Map<Long, String> userAvatarPathMap = UserServiceHelper.getUserAvatarPath(Collections.singletonList(userId), true);
        String imgURL = userAvatarPathMap.get(userId);
        if (StringUtils.isEmpty(imgURL)) {
            icon.setUrl("/images/pc/emotion/default_person_82_82.png");
        }else{
            icon.setUrl(ImageUtil.getFullImageUrl(imgURL));
        }

        Vector shopCart = this.getView().getControl(BTN_Shopcar);
        BadgeInfo badgeInfo = new BadgeInfo();
        // Both badges show counts that are fetched each time the data is bound: the cart count
        // here and the attention count below.
        badgeInfo.setCount(B2BCartHelper.getShopCarCount());
        shopCart.setBadgeInfo(badgeInfo);

        Vector attention = this.getView().getControl("attention");
        BadgeInfo attentionBadgeInfo = new BadgeInfo();
        attentionBadgeInfo.setCount(ItemBusinessHelper.getAttentionCount());
        attention.setBadgeInfo(attentionBadgeInfo);

        // Registers this page as its own main page in the session.
        SessionManager.getCurrent().putMainPageId(this.getView().getPageId(), this.getView().getPageId());
        this.getPageCache().put(FormShowParameter.class.getSimpleName(), FormShowParameter.toJsonString(this.getView().getFormShowParameter()));

        // Channel, supplier and item-class loading is left to these callbacks, which arrive
        // through clientCallBack after binding.
        this.getView().addClientCallBack("loadmaindata");
        this.getView().addClientCallBack("loadmoredata");
    }

    @Override
    public void click(EventObject evt) {
        // Every registered click control is treated as a Control. Keys not listed in the switch
        // are ignored.
        String key = ((Control) evt.getSource()).getKey();
        switch (key){
            // 购物车
            case SHOPCARPANEL:
                // Without cp_query permission on ocbmall_shopcar, an error is shown and the cart
                // is not opened.
                boolean isAuthorized = PermHelper.isAuthorized(RequestContext.get().getCurrUserId(), getAppId(), "ocbmall_shopcar", "cp_query");
                if (!isAuthorized) {
                    getView().
                            showErrorNotification(ResManager.loadKDString("无购物车权限，请联系管理员","HomeTopPlugin_0","occ-ocbmall-formplugin"));
                    return;
                }
                FormShowParameter fsp = new FormShowParameter();
                fsp.setFormId("ocbmall_shopcar");
                fsp.setAppId("ocbmall");
                fsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                this.getView().showForm(fsp);
                break;
            // 个人信息入口
            case BTN_personimg:
                IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
                Map<String, Object> actionParams = new HashMap(1);
                actionParams.put(FormId, "ocbmall_userinfo");
                // The user-info form opens as a client slide panel rather than as a page.
                proxy.addAction("showSlideBill", actionParams);
                break;
            case "allitemclasspancel":
                IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
                Map<String, Object> actionParamMap = new HashMap(1);
                actionParamMap.put(FormId, "ocbmall_itemclass");
                clientViewProxy.addAction("showSlideBill", actionParamMap);
                break;
            case ATTENTIONPANEL:
                FormShowParameter parameter = new FormShowParameter();
                parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                parameter.setHasRight(true);
                parameter.setAppId("ocbmall");
                parameter.setFormId("ocbmall_quickorder");
                // The quick-order page opened from the attention icon gets the flag isfrommaintop
                // and is marked as already authorised through setHasRight(true).
                parameter.setCustomParam("isfrommaintop","true");
                this.getView().showForm(parameter);
                break;
            case SEARCHCLICKPANEL:// 点击搜索按钮
                Search search = this.getView().getControl("search");
                // Uses whatever text is in the search box at the moment of the click, and doSearch
                // ignores it when empty.
                this.doSearch(search.getSearchKey());
                break;
            default:
                break;
        }

    }

    public void loadMainData() {
        // Fills the pickers from the channel and supply relation recorded at login. The channel
        // goes through this plugin's setValue with false, and the supplier goes straight through
        // the model.
        long currentChannelId = B2BUserHelper.getLoginChannelId();
        setValue("orderchannel",currentChannelId,false);
        long supplierId = B2BUserHelper.getLoginSupplyRelationId();
        this.getModel().setValue(SUPPLIER,supplierId);
    }

    public void loadMoreData() {
        IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
        List<Map<String, Object>> param = new ArrayList();
        Map<String, Object> userinfo = new HashMap(1);
        userinfo.put("dc", "right");
        userinfo.put(FormId, "ocbmall_userinfo");
        param.add(userinfo);
        // Registers ocbmall_userinfo as the slide form on the right side, the same form the avatar
        // click shows.
        proxy.addAction("setSlideBillFormId", param);

        CustomControl itemClassMenu = (CustomControl) this.getControl("itemclass_ng");
        // Loads the item-class menu data. propertyChanged reloads it after each channel or
        // supplier change.
        itemClassMenu.setData(ItemHelper.getItemClassTreeNodeList());
    }

    @Override
    public void clientCallBack(ClientCallBackEvent e) {
        if ("loadmaindata".equals(e.getName())) {
            this.loadMainData();
        } else if ("loadmoredata".equals(e.getName())) {
            this.loadMoreData();
        }
    }

    /**
     * The fixed app number used for every permission check in this class.
     */
    public String getAppId() {
        return "ocbmall";
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String key = evt.getProperty().getName();
        switch (key) {
            case ORDERCHANNEL:
                List<Long> channelIds =  CUserHelper.getAuthorizedChannelIdList();
                // The channel picker offers only the channels the current user is authorised for.
                F7Utils.addF7Filter(evt, new QFilter("id","in",channelIds));
                break;
            case SUPPLIER:
                // The supplier picker is limited to records of the selected channel with an
                // enabled sale organisation. It also needs either no sale channel, where
                // salechannel is 0, or a sale channel that is audited and enabled.
                long orderChannelId = (long) this.getModel().getValue("orderchannel_id");
                F7Utils.addF7Filter(evt,new QFilter("orderchannel","=",orderChannelId));
                F7Utils.addF7Filter(evt, new QFilter("saleorg.enable","=", Checked.YES.toString()));
                F7Utils.addF7Filter(evt, new QFilter("salechannel","=",0L
                        ).or(new QFilter("salechannel.status","=",Status.AUDITED.toString()).and("salechannel.enable","=", Checked.YES.toString())));
                break;
            default:
                break;
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e, String key) {
        switch (key) {
            case ORDERCHANNEL:
                // Only the first entry of the change set is read.
                DynamicObject orderChannel = (DynamicObject)e.getChangeSet()[0].getNewValue();
                DynamicObject oldValue = (DynamicObject)e.getChangeSet()[0].getOldValue();
                if (orderChannel != null) {
                    long supplierId = 0L;
                    QFilter filter = new QFilter("orderchannel", "=", orderChannel.getLong("id"));
                    filter.and("enable", "=", Checked.YES.toString());
                    filter.and("saleorg.enable", "=", Checked.YES.toString());
                    // This uses the same conditions as the supplier picker filter, plus enable on
                    // the authorisation itself.
                    filter.and(new QFilter("salechannel", "=", 0L).or(new QFilter("salechannel.status", "=", Status.AUDITED.toString()).and("salechannel.enable", "=", Checked.YES.toString())));
                    String params = String.join(",", "id", "salechannel", "saleorg");
                    // Sorting by isdefault in descending order puts a default authorisation first,
                    // so that one becomes the supplier.
                    DynamicObject[] channelAuthArray = BusinessDataServiceHelper.load("ocdbd_channel_authorize", params, filter.toArray(), "isdefault desc ");
                    if (channelAuthArray != null && channelAuthArray.length != 0) {
                        // When no authorisation matches, the supplier field is left as it was, but
                        // updateLoginInfo below is still called with supplier 0.
                        supplierId = (Long)channelAuthArray[0].get("id");
                        setValue(SUPPLIER,supplierId,false);
                    }
                    // 更新用户登录信息
                    B2BUserHelper.updateLoginInfo(orderChannel.getLong("id"),supplierId);
                }else{
                    // Clearing the channel puts the previous channel back instead of leaving the
                    // picker empty.
                    this.getModel().setValue(ORDERCHANNEL,oldValue);
                }
                CustomControl itemClassMenu = (CustomControl) this.getControl("itemclass_ng");
                itemClassMenu.setData(ItemHelper.getItemClassTreeNodeList());

                break;
            case SUPPLIER:
                DynamicObject supplier = (DynamicObject) e.getChangeSet()[0].getNewValue();
                // A cleared supplier is recorded as 0 in the login info.
                long supplierId = 0L;
                if (supplier != null) {
                    supplierId = supplier.getLong("id");
                }
                long orderChannelId = (long)this.getModel().getValue(ORDERCHANNEL+"_id");
                // 更新用户登录信息
                B2BUserHelper.updateLoginInfo(orderChannelId,supplierId);
                
                CustomControl classMenu = (CustomControl) this.getControl("itemclass_ng");
                classMenu.setData(ItemHelper.getItemClassTreeNodeList());
                break;
            default:
                break;
        }

        // The base handler runs after the channel or supplier handling.
        super.propertyChanged(e, key);
    }

    @Override
    public void search(SearchEnterEvent evt) {
        this.doSearch(evt.getText());
    }

    /**
     * Blank text is ignored. Otherwise the quick-order page opens in a new main tab with the text
     * as searchtext, but only if the user has cp_query permission on ocbmall_quickorder.
     */
    private void doSearch(String searchtext) {
        if (StringUtils.isNull(searchtext)) {
            return;
        }
        boolean isAuthorized = PermHelper.isAuthorized(RequestContext.get().getCurrUserId(), getAppId(), "ocbmall_quickorder", "cp_query");
        if (!isAuthorized) {
            getView().
                    showErrorNotification(ResManager.loadKDString("无快速订货权限，请联系管理员","HomeTopPlugin_1","occ-ocbmall-formplugin"));
            return;
        }
        FormShowParameter fsp = new FormShowParameter();
        fsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        fsp.setFormId("ocbmall_quickorder");
        fsp.setAppId("ocbmall");
        fsp.setCustomParam("searchtext", searchtext);
        this.getView().showForm(fsp);
    }

    @Override
    public void click(SearchClickEvent searchClickEvent) {
    }

    @Override
    public void customEvent(CustomEventArgs e) {
        if ("itemclass_ng".equalsIgnoreCase(e.getKey())) {
            try {
                // The menu sends its event arguments as JSON with the selected node id under
                // value. An empty value does nothing, and a parse failure is rethrown as an
                // unchecked exception.
                Map<String, String> data = JSONUtils.cast(e.getEventArgs(), Map.class);
                if (StringUtils.isNotEmpty(data.get("value"))) {
                    this.showQuickOrderByItemClassId(data.get("value"));
                }

            } catch (IOException ex) {
                throw new RuntimeException(ex);
            }
        }
    }

    /**
     * Applies the same permission check as doSearch and passes the item class to the quick-order
     * page as classid.
     */
    private void showQuickOrderByItemClassId(String nodeId) {
        // 判断是否有快速订货的权限
        boolean isAuthorized = PermHelper.isAuthorized(RequestContext.get().getCurrUserId(), getAppId(), "ocbmall_quickorder", "cp_query");
        if (!isAuthorized) {
            getView().showErrorNotification(ResManager
                    .loadKDString("无快速订货权限，请联系管理员", "HomeTopPlugin_1", "occ-ocbmall-formplugin"));
            return;
        }
        FormShowParameter fsp = new FormShowParameter();
        fsp.setAppId("ocbmall");
        fsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        fsp.setFormId("ocbmall_quickorder");
        fsp.setCustomParam("classid", nodeId);
        this.getView().showForm(fsp);

    }
}
