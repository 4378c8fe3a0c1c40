/*
 * Drives a quick-order mall list page that shows items as cards or as a table, lets the user add
 * items to the cart, and marks or unmarks them as common-use or attention items. Every lifecycle
 * and click handler except listener registration and F7 filtering returns at once unless the page
 * is opened from the custom portal. Loading and refresh go through the base list, and the brand,
 * label and supplier fields feed search filters before each refresh. The customfilter page-cache
 * key is written both on page creation and by the all, myattention and mycommonuse operations.
 */
package kd.occ.ocbmall.formplugin.nb2b.order;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.occ.ocbase.business.b2b.B2BCartHelper;
import kd.occ.ocbase.business.b2b.B2BUserHelper;
import kd.occ.ocbase.business.b2b.ItemBusinessHelper;
import kd.occ.ocbase.common.entity.b2b.CartInfo;
import kd.occ.ocbase.common.enums.Checked;
import kd.occ.ocbase.common.model.BMallAppInfo;
import kd.occ.ocbase.common.util.F7Utils;
import kd.occ.ocbase.common.util.StringUtils;
import kd.occ.ocbase.common.util.SysParamsUtil;
import kd.occ.ocbmall.formplugin.nb2b.order.entity.QuickSearchFilters;
import kd.occ.ocbmall.nb2b.common.constant.CheckBox;

public class QuickOrderList extends QuickOrderBaseList implements BeforeF7SelectListener{
	/**
	 * Rows of a multi-basedata value hold the selected record's id under this property.
	 */
	private static final String item_basedataid_id = "fbasedataid_id";
	private static final String VECTORAP_CARD = "vectorap_card";
	private static final String VECTORAP_TABLE = "vectorap_table";
	private static final String CARDVIEW = "cardview";
	private static final String TABLEVIEW = "tableview";
	private static final String THUMBNAILPANELAP = "thumbnailpanelap";
	private static final String COMMONUSEPANEL = "commonusepanel";		//列表常用
	private static final String ATTENTIONPANEL = "attentionpanel"; 		//列表关注
	
	@Override
	public void registerListener(EventObject e) {
		// Only these three fields get extra F7 filtering in beforeF7Select.
		addF7Listener(this, new String[] { "supplier_plat_", "brand_plat_", "label_plat_" });
		// Keys ending in _t belong to the table layout; click uses that suffix to choose which
		// entry's current row to read.
		addClickListeners(new String[] { VECTORAP_CARD, VECTORAP_TABLE, THUMBNAILPANELAP, COMMONUSEPANEL, ATTENTIONPANEL,
				//列表，卡片
				"commonuse_no_label", "commonuse_no_logo", "commonuse_no", 
				"commonuse_yes_label", "commonuse_yes_logo", "commonuse_yes",
				//列表，表格
				"commonuse_no_label_t", "commonuse_no_logo_t", "commonuse_no_t", 
				"commonuse_yes_label_t", "commonuse_yes_logo_t", "commonuse_yes_t",				
				//列表，卡片
				"attention_no_label", "attention_no_logo", "attention_no", 
				"attention_yes_label", "attention_yes_logo", "attention_yes",
				//列表，表格
				"attention_no_label_t", "attention_no_logo_t", "attention_no_t", 
				"attention_yes_label_t", "attention_yes_logo_t", "attention_yes_t"
		});
	}

	@Override
	public void click(EventObject evt) {
		if (!BMallAppInfo.isFromCustomOccPortal()) {
			return;
		}
		String key = ((Control) evt.getSource()).getKey();	
		switch (key) {
		case VECTORAP_CARD:
			// Card and table views are exclusive, so each button shows one and hides the other.
			getView().setVisible(Boolean.TRUE, new String[] { CARDVIEW });
			getView().setVisible(Boolean.FALSE, new String[] { TABLEVIEW });
			break;
		case VECTORAP_TABLE:
			getView().setVisible(Boolean.FALSE, new String[] { CARDVIEW });
			getView().setVisible(Boolean.TRUE, new String[] { TABLEVIEW });
			break;
		case THUMBNAILPANELAP:{
			int index = this.getModel().getEntryCurrentRowIndex("itemlist");
			DynamicObject data = this.getModel().getEntryRowEntity("itemlist", index);
			FormShowParameter fsp = new FormShowParameter();
			fsp.getOpenStyle().setShowType(ShowType.NewTabPage);
			fsp.setFormId("ocbmall_itemdetail");
			// The detail page gets the clicked card row's item, channels, org, currency, unit and
			// quantity so it opens in the same sales context.
			fsp.setCustomParam("itemid", data.getLong("itemid.id"));
			fsp.setCustomParam("orderchannelid", data.getLong("orderchannelid.id"));
			fsp.setCustomParam("salechannelid", data.getLong("salechannelid.id"));
			fsp.setCustomParam("saleorgid", data.getLong("saleorgid.id"));
			fsp.setCustomParam("currencyid", data.getLong("currencyid.id"));
			fsp.setCustomParam("unitid", data.getLong("unitid.id"));
			fsp.setCustomParam("qty", data.getBigDecimal("qty"));
			getView().showForm(fsp);
			break;
		}
		default:
		}
		
		// The prefix match also catches commonusepanel, so a panel click toggles the current card
		// row as well.
		if (key.startsWith("commonuse")){
			int index = 0;
			// The index comes from tableentry for table keys but is then used to read itemlist, so
			// both entries must keep matching row positions.
			if ( key.contains("_t") ){
				index = this.getModel().getEntryCurrentRowIndex("tableentry");
			} else {
				index = this.getModel().getEntryCurrentRowIndex("itemlist");
			}
			DynamicObject data = this.getModel().getEntryRowEntity("itemlist", index);
			long itemId = data.getLong("itemid.id");
			boolean isCommonUse = data.getBoolean("iscommonuse");
			// The stored record is changed first, then both the card flag and the table flag are
			// flipped so the two layouts agree.
			setAttention("ocdbd_item_commonuse", "itemid", itemId, !isCommonUse);
			setValue("iscommonuse", Boolean.valueOf(!isCommonUse), index);
			setValue("iscommonuse_t", Boolean.valueOf(!isCommonUse), index);
		}
		if (key.startsWith("attention")){
			int index = 0;
            if(key.contains("_t")){
            	index = getModel().getEntryCurrentRowIndex("tableentry");
            } else {
            	index = getModel().getEntryCurrentRowIndex("itemlist");
            }
            DynamicObject data = getModel().getEntryRowEntity("itemlist", index);
            long itemId = data.getLong("itemid.id");
            boolean isAttention = data.getBoolean("isattention");
            setAttention("ocdbd_item_attention", "itemid", itemId, !isAttention);
            setValue("isattention", Boolean.valueOf(!isAttention), index);
            setValue("isattention_t", Boolean.valueOf(!isAttention), index);
            // The attention badge is refreshed here because the attention count may have changed;
            // common-use changes do not touch it.
            B2BUserHelper.setAttentionBadgeInfo(getView());
		}

		super.click(evt);
	}
	
	/**
	 * Adds a record only when none exists for the item, so repeated clicks make no duplicates.
	 * Unmarking deletes it without checking first.
	 */
	private void setAttention(String formId, String itemKey, long itemId, boolean isAttention) {
		List<Long> attentionIds = ItemBusinessHelper.queryAttentionItemIds(formId, itemKey, Collections.singletonList(Long.valueOf(itemId)));
		if (isAttention && attentionIds.isEmpty()) {
			ItemBusinessHelper.saveItemAttention(Collections.singletonList(itemId), formId, itemKey);
		}
		if (!isAttention){
			ItemBusinessHelper.deleteItemAttention(Collections.singletonList(itemId), formId, itemKey);
		}
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		if (!BMallAppInfo.isFromCustomOccPortal()) {
			return;
		}
		// A zero id means no supplier relation for the login, so the base class chooses an initial
		// supplier instead.
		long supplierId = B2BUserHelper.getLoginSupplyRelationId();
		if (supplierId == 0L) {
			initSupplierId();
		} else {
			setValue("supplier_plat_", Long.valueOf(supplierId));
		}
		String isfrommaintop = (String) this.getView().getFormShowParameter().getCustomParam("isfrommaintop");
		/**
		 *  是否从头部菜单进入 
		 */
		if (StringUtils.isNotNull(isfrommaintop)){ 
			this.getPageCache().put("customfilter", "myattention");
		}		
	}

	@Override
	public void beforeBindData(EventObject e) {
		if (!BMallAppInfo.isFromCustomOccPortal()) {
			return;
		}
		// Data is loaded before binding so the first render already has rows.
		loadDataList(false);
		getView().setVisible(false, new String[] { TABLEVIEW });	//打开页面默认卡片列表形式显示
	}
	
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		if (!BMallAppInfo.isFromCustomOccPortal()) {
			return;
		}
		String key = e.getProperty().getName();
		// The boolean result is ignored; non-search properties just fall through.
		doIfSearchParamChanged(key);
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent event) {
		String key = event.getProperty().getName();
		switch (key) {
		case "supplier_plat_":
			F7Utils.addF7Filter(event, getSupplierFilter());
			break;
		case "brand_plat_":
			// Brands and labels are limited to enabled records, compared with the string form of
			// Checked.YES.
			F7Utils.addF7Filter(event, new QFilter("enable", QCP.equals, Checked.YES.toString()));
			break;
		case "label_plat_":
			F7Utils.addF7Filter(event, new QFilter("enable", QCP.equals, Checked.YES.toString()));
			break;
		default:
		}
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs evt) {
		if (!BMallAppInfo.isFromCustomOccPortal()) {
			return;
		}
		String key = ((AbstractOperate) evt.getSource()).getOperateKey();
		switch (key) {
		case "addcart": {
			int index = getModel().getEntryCurrentRowIndex("itemlist");
			DynamicObject data = getModel().getEntryRowEntity("itemlist", index);
			
			// Any multi-unit setting other than A sends the user to choose unit and quantity
			// first. The cart is then filled through the addcart close callback.
			String multiUnitOrder = SysParamsUtil.getMultiUnitOrder();
			if (!"A".equals(multiUnitOrder)) {
				// 配置下单单位
				final FormShowParameter parameter = new FormShowParameter();
				parameter.setFormId("ocdma_selectunitqty");
				parameter.getOpenStyle().setShowType(ShowType.Modal);
				parameter.setCustomParam("itemid", data.getLong("itemid_id"));
				parameter.setCloseCallBack(new CloseCallBack(this, "addcart"));
				getView().showForm(parameter);
				// Returning here skips super.beforeDoOperation for this path.
				return;
			}
			
			List<DynamicObject> datas = new ArrayList<>();
			datas.add(data);
			// An empty suffix makes createCartInfo read card fields such as saleorgid_id and qty.
			List<CartInfo> cartInfoList = createCartInfo(datas, "");
			B2BCartHelper.updateCartInfo(cartInfoList);
			B2BUserHelper.setShopCarBadgeInfo(getView());
			getView().showSuccessNotification(
					ResManager.loadKDString("成功加入购物车！", "QuickOrderList_0", "occ-ocbmall-formplugin", new Object[0]));
			break;
		}
		case "addcart_t": {			//添加购物车，表格
			int index = getModel().getEntryCurrentRowIndex("tableentry");
			DynamicObject data = getModel().getEntryRowEntity("tableentry", index);
			List<DynamicObject> datas = new ArrayList<>();
			datas.add(data);
			List<CartInfo> cartInfoList = createCartInfo(datas, "_t");	
			B2BCartHelper.updateCartInfo(cartInfoList);
			// The row's in-cart quantity is raised locally instead of being reloaded, for example
			// 2 in cart plus qty 3 gives 5.
			BigDecimal cartQty = (BigDecimal)getModel().getValue("cartqty_t", index);
			BigDecimal qty = (BigDecimal)getModel().getValue("qty_t", index);
			getModel().setValue("cartqty_t", cartQty.add(qty), index);
			B2BUserHelper.setShopCarBadgeInfo(getView());
			getView().showSuccessNotification(
					ResManager.loadKDString("成功加入购物车！", "QuickOrderList_0", "occ-ocbmall-formplugin", new Object[0]));
			break;
		}
		case "all": 
		case "myattention": 
		case "mycommonuse": {
			// The operation key itself becomes the filter value, then the list reloads with it.
			getView().getPageCache().put("customfilter", key);
			refreshDataList();
			break;
		}

		default:
		}
		super.beforeDoOperation(evt);
	}

	
	/*
	 * 
	 * 查询过滤器改变时刷新列表
	 * @param key
	 * @return	如果key不是查询参数，则返回 false
	 */
	private boolean doIfSearchParamChanged(String key) {
		// Matching ignores case, but the switch below is case-sensitive, so a differently cased
		// key would refresh without changing any filter.
		boolean isSearch = key.equalsIgnoreCase("brand_plat_")		//品牌
				|| key.equalsIgnoreCase("label_plat_")				//标签
				|| key.equalsIgnoreCase("supplier_plat_");			//供应商
		if (!isSearch) {
			return false;
		}
		// Supplier changes add no filter here; only the refresh applies them. Brand and label
		// replace their own filter entry and submit before the refresh.
		switch (key) {
			case "brand_plat_":{
				QuickSearchFilters quickSearchFilters = getQuickSearchFilters();
				quickSearchFilters.addFilter("brand_plat_",getBrandQFilter());
				quickSearchFilters.submit();
				break;
			}
			case "label_plat_":{
				QuickSearchFilters quickSearchFilters = getQuickSearchFilters();
				quickSearchFilters.addFilter("label_plat_",getLabelQFilter());
				quickSearchFilters.submit();
				break;
			}
		}
		refreshDataList();
		return true;
	}
	
	private QFilter getBrandQFilter() {
		MulBasedataDynamicObjectCollection brandSelect = (MulBasedataDynamicObjectCollection)getModel().getValue("brand_plat_");
		// Null means no brand restriction for the caller's filter set.
		if(brandSelect == null || brandSelect.isEmpty()){
			return null;
		}
		// For example, selecting brands 11 and 12 yields itembrands in (11, 12).
		List<Long> brandIds = brandSelect.stream().map(r -> r.getLong(item_basedataid_id)).collect(Collectors.toList());
		return new QFilter("itembrands",QCP.in,brandIds);
	}
	
	private QFilter getLabelQFilter() {
		MulBasedataDynamicObjectCollection labelList = (MulBasedataDynamicObjectCollection) this.getModel().getValue("label_plat_");
		// Labels are mapped to items: enabled labels among the selected ones are queried, and the
		// item on each of their entry rows is collected.
		if (labelList != null && !labelList.isEmpty()) {
			QFilter filter = new QFilter("id", QCP.in, labelList.stream().map(r -> r.getLong(item_basedataid_id)).toArray());
			filter.and("enable", QCP.equals, CheckBox.Yes.getValue());
			// One result row comes back per label entry, so an item under two selected labels
			// appears twice in the id list. This does not change the in filter.
			DynamicObjectCollection itemLabels = QueryServiceHelper.query("ocdbd_item_label", "entryentity.item", filter.toArray());
			if (itemLabels != null) {
				List<Long> itemIds = itemLabels.stream().map(r -> r.getLong("entryentity.item")).collect(Collectors.toList());
				// If no enabled label matches, the list is empty and the filter matches no item id
				// rather than every item.
				return new QFilter("id", QCP.in, itemIds);
			}
			return null;
		}
		return null;
	}


	/**
	 * The suffix picks the layout's field set. With _t it reads fields such as saleorgid_t_id,
	 * itemid_t_id and qty_t; with an empty suffix it reads saleorgid_id and qty.
	 */
	private List<CartInfo> createCartInfo(List<DynamicObject> datas, String suffix) {
		if (datas == null || datas.isEmpty()) {
			return new ArrayList<>(0);
		}
		List<CartInfo> cartInfoList = new ArrayList<>(datas.size());
		for (DynamicObject data : datas) {
			CartInfo cartInfo = new CartInfo();
			cartInfo.setSaleOrgId(data.getLong("saleorgid" + suffix + "_" + "id"));
			cartInfo.setSaleChannelId(data.getLong("salechannelid" + suffix + "_" + "id"));
			cartInfo.setOrderChannelId(data.getLong("orderchannelid" + suffix + "_" + "id"));
			
			cartInfo.setItemId(data.getLong("itemid" + suffix + "_" + "id"));
			cartInfo.setQty(data.getBigDecimal("qty" + suffix));
			cartInfo.setUnitId(data.getLong("unitid" + suffix + "_" + "id"));
			// Every entry is tagged as an addcart operation for B2BCartHelper.updateCartInfo.
			cartInfo.setOp("addcart");
			cartInfoList.add(cartInfo);
		}
		return cartInfoList;
	}

}
