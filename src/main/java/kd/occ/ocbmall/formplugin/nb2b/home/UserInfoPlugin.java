/*
 * Drives the mall's user-info panel. On new data and again after binding, it fills the form model
 * with the current user's name and avatar, the account name, and the logged-in channel and
 * supplier. It also handles logout and switching channel or supplier. Clicks on the logout button
 * and the two switch vectors go through click. Each switch opens a single-select list whose close
 * callback carries the same control key back to closedCallBack. The model field channelid is
 * shared state: switchSupply and the supplier filter read the value that initUserInfo or
 * switchChannel last wrote. Each switch ends by sending the new channel and supplier pair to
 * B2BUserHelper.updateLoginInfo.
 */
package kd.occ.ocbmall.formplugin.nb2b.home;

import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.Image;
import kd.bos.form.control.Vector;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.portal.util.ImageUtil;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.occ.ocbase.business.b2b.B2BUserHelper;
import kd.occ.ocbase.common.enums.Checked;
import kd.occ.ocbase.common.helper.CUserHelper;
import kd.occ.ocbase.common.model.BMallAppInfo;
import kd.occ.ocbase.common.util.StringUtils;

/**
 * 用户信息
 */
public class UserInfoPlugin extends AbstractFormPlugin {
	/**
	 * Field name of the enabled flag on bos_user, used so that only an enabled user is loaded.
	 */
	public static final String ENABLE = "enable";
	/* 按钮|切换渠道|切换供货方 */
	public static final String BTN_Logout = "btn_logout", Switch_supply = "switch_supply", Switch_channel = "switch_channel";

	@Override
	public void registerListener(EventObject e) {
		// The helpers below skip a control the form does not have, so registration does not fail
		// when a key is absent.
		this.addButtonClickListener(BTN_Logout);
		this.addVectorClickListener(Switch_supply);
		this.addVectorClickListener(Switch_channel);
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// Shares initUserInfo with afterBindData, so a new form and a rebound form show the same
		// values.
		this.initUserInfo();
	}

	/**
	 * 初始化用户信息
	 */
	public void afterBindData(EventObject e) {
		// Runs after each data binding, so values bound by the model are overwritten with the
		// current login state.
		this.initUserInfo();
	}

	/**
	 * 初始化用户信息
	 */
	private void initUserInfo() {
		// Looks up the logged-in user by id together with the enable filter, reading from the
		// cache and loading only the listed fields.
		Long userId = RequestContext.get().getCurrUserId();
		String selectFields = "id, name, picturefield, ispartjob, dpt, position,entryentity";
		QFilter idFilter = new QFilter("id", "=", userId);
		QFilter enableFilter = new QFilter(ENABLE, "=", Boolean.TRUE);
		QFilter[] filters = { idFilter, enableFilter };
		DynamicObject userObj = BusinessDataServiceHelper.loadSingleFromCache("bos_user", selectFields, filters);
		// When no enabled user matches, only the user field is set from the request's user name,
		// and the avatar, account and channel fields are left as they were.
		if (userObj == null) {
			this.getModel().getDataEntity().set("user", RequestContext.get().getUserName());
			return;
		}
		Image icon = this.getControl("icon");
		Map<Long, String> userAvatarPathMap = UserServiceHelper.getUserAvatarPath(Collections.singletonList(userId),
				true);
		String imgURL = userAvatarPathMap.get(userId);
		// An empty avatar path falls back to the bundled default person image.
		if (StringUtils.isEmpty(imgURL)) {
			icon.setUrl("/images/pc/emotion/default_person_82_82.png");
		} else {
			// The version marker is removed from the avatar path before it is set on the image
			// control.
			icon.setUrl(ImageUtil.removeVersion(imgURL));
		}

		this.getModel().getDataEntity().set("username", userObj.getString("name"));
		// 当前账套
		this.getModel().getDataEntity().set("account", this.getAccountName());
		// 当前登录的渠道信息
		DynamicObject currentChannel = B2BUserHelper.getLoginCustomerEntity(false);
		// With no login customer entity, the channel, channelid and supplyname fields keep their
		// previous values.
		if (currentChannel != null) {
			this.getModel().getDataEntity().set("channel", currentChannel.getString("channel.name"));
			// channelid is kept in the model because setSupplyFilter and switchSupply read it back
			// later.
			this.getModel().getDataEntity().set("channelid", currentChannel.get("channel.id"));
			this.getModel().getDataEntity().set("supplyname", currentChannel.getString("supplierid.name"));
		}
	}

	/**
	 * 得到账套名称
	 * 
	 * @return
	 */
	private String getAccountName() {
		// Resolves the current request's account id; an unknown account gives an empty name
		// instead of null.
		Account account = AccountUtils.getAccountById(RequestContext.get().getAccountId());
		if (account != null) {
			return account.getAccountName();
		}
		return "";
	}

	@Override
	public void click(EventObject evt) {
		// Click events whose source is not a Control are ignored, so the cast below cannot fail.
		if (!(evt.getSource() instanceof Control)) {
			return;
		}
		Control c = (Control) evt.getSource();
		String key = c.getKey();
		switch (key) {
		case BTN_Logout:// 退出登录
			this.loginout();
			break;
		case Switch_channel:// 切换渠道
			this.showSwitchChannel();
			break;
		case Switch_supply:// 切换供货方
			this.showSwitchSupply();
			break;
		default:
			break;
		}
	}

	/**
	 * 销售方下拉框
	 */
	private void showSwitchChannel() {
		// As its trailing comment notes, the list is single-select, and switchChannel reads only
		// the first returned row.
		ListShowParameter parameter = ShowFormHelper.createShowListForm("ocdbd_channel", false, 0, true);// 单选
		// Shows the channel list in the tree-list F7 form instead of the default list form.
		parameter.setFormId("ocdbd_channeltreelistf7");
		parameter.setCaption(ResManager.loadKDString("切换渠道", "UserInfoPlugin_1", "occ-ocbmall-formplugin",
				new Object[0]));
		// The action id Switch_channel routes the chosen row to switchChannel through
		// closedCallBack.
		CloseCallBack closeCallBack = new CloseCallBack(this, Switch_channel);
		parameter.setCloseCallBack(closeCallBack);
		this.setChannelFilter(parameter);//过滤
		this.getView().showForm(parameter);
	}
	//渠道f7过滤
	private void setChannelFilter(ListShowParameter parameter) {
		// Adds to the list's own filter list in place, so only channels returned by
		// CUserHelper.getAuthorizedChannelIdList can be picked.
		List<QFilter> qFilters = parameter.getListFilterParameter().getQFilters();
		List<Long> channelIds = CUserHelper.getAuthorizedChannelIdList();
		qFilters.add(new QFilter("id", "in", channelIds));
	}
	/**
	 * 供货方下拉框
	 */
	private void showSwitchSupply() {
		// Lists channel authorization rows in the standard list F7, as a single selection.
		ListShowParameter parameter = ShowFormHelper.createShowListForm("ocdbd_channel_authorize", false, 0, true);// 单选
		parameter.setFormId("bos_listf7");
		parameter.setCaption(ResManager.loadKDString("切换供货方", "UserInfoPlugin_3", "occ-ocbmall-formplugin",
				new Object[0]));
		CloseCallBack closeCallBack = new CloseCallBack(this, Switch_supply);
		parameter.setCloseCallBack(closeCallBack);
		this.setSupplyFilter(parameter);	//供货方过滤
		this.getView().showForm(parameter);
	}
	//供货方f7过滤
	private void setSupplyFilter(ListShowParameter parameter) {
		List<QFilter> qFilters = parameter.getListFilterParameter().getQFilters();
		// Limits authorizations to those whose order channel is the channelid currently held in
		// the model.
		qFilters.add(new QFilter("orderchannel", "=", this.getModel().getValue("channelid")));//当前渠道
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent evt) {
		String key = evt.getActionId();
		Object returnData = evt.getReturnData();
		// Without return data neither switch runs, so the model and the login info stay unchanged.
		if (returnData == null) {
			return;
		}
		switch (key) {
		case Switch_channel:// 切换渠道
			this.switchChannel(returnData);
			break;
		case Switch_supply:// 切换供货方
			this.switchSupply(returnData);
			break;
		default:
			break;
		}
	}

	/**
	 * 切换渠道
	 * 
	 * @param returnData
	 */
	private void switchChannel(Object returnData) {
		// Only the first selected row is used; its primary key must be a Long, or the cast below
		// throws.
		ListSelectedRowCollection selected = (ListSelectedRowCollection) returnData;
		ListSelectedRow selectChannel = selected.get(0);
		this.getModel().setValue("channel", selectChannel.getName());
		this.getModel().setValue("channelid", selectChannel.getPrimaryKeyValue());
		saveCurrentChannel((Long) selectChannel.getPrimaryKeyValue());
	}

	/**
	 * 保存当前渠道
	 * 
	 * @param channelId
	 */
	private void saveCurrentChannel(long channelId) {
		// Stays 0 when the channel has no enabled authorization, and 0 is then sent as the
		// supplier id.
		long supplierId = 0L;
		// 查询渠道的授权供货方
		QFilter filter = new QFilter("orderchannel", "=", channelId);
		filter.and("enable", "=", Checked.YES.toString());
		String params = String.join(",", "id", "name", "salechannel", "saleorg");
		// Sorting on isdefault in descending order puts the default authorization first. For
		// example, if a channel has a non-default and a default authorization, the default one is
		// at index 0 and is the one chosen.
		DynamicObject[] channelAuthArray = BusinessDataServiceHelper.load("ocdbd_channel_authorize", params,
				filter.toArray(), "isdefault desc ");
		// 如果供货方为空,只传递渠道id,供货方id传递为0
		if (channelAuthArray != null && channelAuthArray.length != 0) {
			// The id taken is the authorization row's own id, the same kind of key that
			// switchSupply passes from the supplier list.
			supplierId = (Long) channelAuthArray[0].get("id");
			this.getModel().setValue("supplyname", channelAuthArray[0].getString("name"));
		}
		// Stores the new channel with its picked supplier, or with 0, as the login context.
		B2BUserHelper.updateLoginInfo(channelId, supplierId);
	}

	/**
	 * 切换供货方
	 * 
	 * @param returnData
	 */
	private void switchSupply(Object returnData) {
		ListSelectedRowCollection selected = (ListSelectedRowCollection) returnData;
		ListSelectedRow selectSupply = selected.get(0);
		this.getModel().setValue("supplyname", selectSupply.getName());
		long supplierId = (Long) selectSupply.getPrimaryKeyValue();
		// Pairs the chosen authorization id with the channel already held in the model's
		// channelid.
		B2BUserHelper.updateLoginInfo(this.getModel().getDataEntity().getLong("channelid"), supplierId);
	}

	/**
	 * 退出登录
	 */
	private void loginout() {
		 IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
		 Map<String, String> mpURL = new HashMap<String, String>();
	      
		 String redirect = "redirect=index.html?formId=b2b_main";
		 String logoutUrl = "auth/logout.do"; 

		 // From the custom portal, a client openUrl action with openStyle 0 calls logout without a
		 // redirect. Otherwise the view opens logout with a redirect back to the b2b_main index
		 // page.
		 if (BMallAppInfo.isFromCustomOccPortal()){
			 mpURL.put("url", logoutUrl);
			 mpURL.put("openStyle", "0");
			 proxy.addAction("openUrl", mpURL);
		 }else {
			 getView().openUrl(logoutUrl + "?" + redirect);
		 }
	}

	/** 以下为通用方法 */

	private void addButtonClickListener(String key) {
		Button button = this.getControl(key);
		if (button != null) {
			button.addClickListener(this);
		}
	}

	private void addVectorClickListener(String key) {
		Vector vector = this.getControl(key);
		if (vector != null) {
			vector.addClickListener(this);
		}
	}

}
