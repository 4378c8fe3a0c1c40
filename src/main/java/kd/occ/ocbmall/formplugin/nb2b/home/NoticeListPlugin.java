/*
 * Shows the home-page notice card: the five newest channel announcements visible to the logged-in
 * user and channel, with links to each detail page and to a full list. Visibility is worked out in
 * memory. queryChannelAnnounIdList loads every audited, published, enabled announcement with its
 * user and channel entry rows, then keeps the ids whose user or channel scope matches the current
 * user number, login customer and that customer's authorized sale orgs. getData uses those ids to
 * fill the card entry, and the view-all click reuses the same ids as a list filter. Users without
 * query permission get no rows and no view-all label.
 */
package kd.occ.ocbmall.formplugin.nb2b.home;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Control;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.occ.ocbase.common.helper.PermHelper;
import kd.occ.ocbase.common.model.BMallAppInfo;
import kd.occ.ocbase.common.util.DateUtil;
import kd.occ.ocbase.common.util.UserUtil;
import kd.occ.ocbase.formplugin.base.OcbaseFormPlugin;
import kd.occ.ocbmall.nb2b.business.user.UserInfoHelper;

/**
 * 平台公告列表插件
 */
public class NoticeListPlugin extends OcbaseFormPlugin {
	/**
	 * Selecting fields of the userentity and channelentity entries yields one row per entry
	 * combination, which is why the visibility loop skips ids it has already accepted.
	 */
	private static final String SELECTFIELD = String.join(",", "id", "name",
			String.join(".", "group", "name"), "channelbutton", "userbutton", "usergroup", "channelgroup", String.join(".", "userentity", "usernumber"),
			String.join(".", "channelentity", "channel"), String.join(".", "channelentity", "saleorg"), "createtime");

	@Override
	public void registerListener(EventObject e) {
		this.addClickListeners("noticecard", "labelap");
		super.registerListener(e);
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		boolean isAuthorized = PermHelper.isAuthorized(RequestContext.get().getCurrUserId(),
				"ocbmall", "occbo_channelannoun_dp", "cp_query");
		if (!isAuthorized) {
			//没有查询权限，隐藏查看全部按钮
			this.setDisVisible("labelap");
			return;
		}
		getData();
	}

	public void getData() {
		// 通过实体标识获取实体类型
		DynamicObjectCollection itementry = this.getModel().getEntryEntity("noticeentry");
		DynamicObjectType entryType = itementry.getDynamicObjectType();

		List<Long> channelAnnounceIdList = queryChannelAnnounIdList();
		// The limit of 5 is applied in the query together with createtime desc, so the card shows
		// the five newest visible notices.
		DynamicObjectCollection channelAnnounceList = getChannelAnnounceList(channelAnnounceIdList,5);
		if (!CollectionUtils.isEmpty(channelAnnounceList)) {
			CardEntry cardEntry = (CardEntry) this.getControl("noticeentry");
			int i = 0;
			for (DynamicObject channelAnnounce : channelAnnounceList) {
				// 创建简报明细行
				DynamicObject newRowData = new DynamicObject(entryType);
				newRowData.set("ntitle", channelAnnounce.getString("name"));
				String detail = channelAnnounce.getString(String.join(".", "group", "name"));
				Date createTime = channelAnnounce.getDate("createtime");
				if (createTime != null) {
					detail += " " + DateUtil.toDate4yyyyMMStr(createTime, "yyyy-MM-dd HH:mm:ss");
				}
				newRowData.set("ndetail", detail);
				// Only the first, newest row gets the new-marker image; for every later row that
				// card's image child is hidden by its index.
				if(i==0) {
					// On the custom portal the icon path is resolved from the root; elsewhere the
					// client's full context path is prefixed.
					String contextPath = BMallAppInfo.isFromCustomOccPortal() ? "/" : RequestContext.get().getClientFullContextPath();
					newRowData.set("nimage", contextPath + "icons/pc/label/zjy_new_56_36.png");
				}
				else {
					cardEntry.setChildVisible(false, i, "nimage");
				}
				// The id stored on each row is what the noticecard click reads back to open the
				// detail page.
				newRowData.set("noticeid", channelAnnounce.getLong("id"));
				itementry.add(newRowData);
				i++;
			}
		}
	}

	private DynamicObjectCollection getChannelAnnounceList(List<Long> announceIdList,int top) {
		String selectFields = String.join(",", "id", "name", "createtime",String.join(".", "group", "name"));
		QFilter filter = new QFilter("id", QFilter.in, announceIdList);
		return QueryServiceHelper.query("occbo_channelannoun", selectFields, filter.toArray(), "createtime desc",top);
	}

	private DynamicObjectCollection getChannelAnnounceList() {
		// 只显示已审核、已发布、启用的 平台公告
		QFilter filter = new QFilter("status", QFilter.equals, "C");
		filter.and(new QFilter("publishstatus", QFilter.equals, "1"));
		filter.and(new QFilter("enable", QFilter.equals, "1"));
		return QueryServiceHelper.query("occbo_channelannoun", SELECTFIELD, filter.toArray(), "createtime desc");
	}

	@Override
	public void click(EventObject evt) {
		Control control = (Control) evt.getSource();
		String key = control.getKey();
		switch (key) {
			case "noticecard":
				// The clicked card is taken as the current row of noticeentry, and that row's
				// noticeid field supplies the id.
				int rowIndex = this.getModel().getEntryCurrentRowIndex("noticeentry");
				long noticeId = (long) this.getModel().getValue("noticeid", rowIndex);
				FormShowParameter openParam = new FormShowParameter();
				if (BMallAppInfo.isFromCustomOccPortal()) {
					openParam.getOpenStyle().setShowType(ShowType.NewTabPage);
				}
				else{
					openParam.setAppId("ocbmall");
					openParam.getOpenStyle().setShowType(ShowType.MainNewTabPage);
				}
				openParam.setFormId("ocbmall_noticedetail");
				// The id is passed as a string because the detail page reads noticeid with a
				// String cast and parses it.
				openParam.setCustomParam("noticeid", noticeId+"");
				this.getView().showForm(openParam);
				break;
			case "labelap":
				ListShowParameter parameter = new ListShowParameter();
				parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
				parameter.setAppId("ocbmall");
				parameter.setBillFormId("occbo_channelannoun_dp");
				// The list is opened with rights granted, but the filter limits it to the same
				// visible ids the card uses, so view-all can show more than five notices but none
				// outside the user's scope.
				parameter.setHasRight(true);
				List<Long> ids = queryChannelAnnounIdList();
				QFilter filter = new QFilter("id", QCP.in, ids);
				ListFilterParameter listFilterParameter = new ListFilterParameter();
				listFilterParameter.setFilter(filter);
				parameter.setListFilterParameter(listFilterParameter);
				this.getView().showForm(parameter);
				break;
		}
		super.click(evt);
	}

	/**
	 * 查询当前登录渠道可见的渠道发布公告
	 */
	private List<Long> queryChannelAnnounIdList() {
		List<Long> channelAnnounIdList = new ArrayList<>();
		DynamicObjectCollection channelAnnounceList = getChannelAnnounceList();
		if (!CollectionUtils.isEmpty(channelAnnounceList)) {
			// The user number, login customer and sale orgs are looked up once, outside the loop,
			// and only when at least one announcement exists.
			String userNum = UserUtil.getUserInfo().getString("number");
			//当前登录渠道
			long customerId = UserInfoHelper.getLoginCustomerId();
			List<Long> saleorgIds=getChannelAuthorizeSaleOrgIds(customerId);
			for (DynamicObject channelAnnounce : channelAnnounceList) {
				// 过滤重复的渠道公告
				long channelAnnounceId = channelAnnounce.getLong("id");
				// A notice that fails on one entry row may still be accepted on a later row; once
				// it is accepted, its remaining rows are skipped.
				if (channelAnnounIdList.contains(channelAnnounceId))
					continue;
				boolean publishByUser = channelAnnounce.getBoolean("userbutton");// 按人员发布
				boolean publishByChannel = channelAnnounce.getBoolean("channelbutton");// 按渠道发布
				boolean isAllUser = channelAnnounce.getString("usergroup").equals("1");// 全部人员
				String channelgroup = channelAnnounce.getString("channelgroup");//渠道范围

				// A notice published neither by user nor by channel is never shown.
				if (!(publishByUser || publishByChannel)) {
					continue;
				}
				// 指定人员
				if (publishByUser && !isAllUser) {
					// With a named user list, the row's entry user number must equal the login
					// user number; for example, a row for user A is skipped while user B is logged
					// in.
					String entryusernumber = channelAnnounce.getString(String.join(".", "userentity", "usernumber"));
					if (!StringUtils.equals(entryusernumber, userNum)) {
						continue;
					}
				}

				// 指定渠道
				if (publishByChannel && !StringUtils.equals(channelgroup, "1")) {
					// Channel group 1 passes without entry checks. Group 2 needs the entry channel
					// to equal the login customer id, and group 3 needs the entry sale org to be
					// among the customer's authorized sale orgs. Any other value passes.
					long entrychannelid = channelAnnounce.getLong(String.join(".", "channelentity", "channel"));
					long entrysaleorgid = channelAnnounce.getLong(String.join(".", "channelentity", "saleorg"));
					if ((StringUtils.equals(channelgroup, "2") && entrychannelid != customerId)||
							(StringUtils.equals(channelgroup, "3") && !saleorgIds.contains(entrysaleorgid))){
						continue;
					}
				}
				// Reaching here means every enabled scope check passed, so with both user and
				// channel publishing on, the row satisfied both.
				channelAnnounIdList.add(channelAnnounceId);
			}
		}
		return channelAnnounIdList;
	}

	/**
	 * 获取渠道对应的销售组织
	 */
	private List<Long> getChannelAuthorizeSaleOrgIds(Long channelId) {
		List<Long> channelSaleOrgIds = new ArrayList<>();
		// Authorizations are matched on orderchannel with enable set to 1; a sale org that appears
		// twice is kept twice, which does not change the contains test.
		QFilter channelFilter = new QFilter("orderchannel", QFilter.equals, channelId);
		channelFilter.and("enable", QFilter.equals, "1");
		DynamicObjectCollection channelSaleOrgs = QueryServiceHelper.query("ocdbd_channel_authorize"
				, "name,saleorg", channelFilter.toArray()
		);
		for (DynamicObject channelSaleOrg : channelSaleOrgs) {
			channelSaleOrgIds.add(channelSaleOrg.getLong("saleorg"));
		}
		return channelSaleOrgIds;
	}

}
