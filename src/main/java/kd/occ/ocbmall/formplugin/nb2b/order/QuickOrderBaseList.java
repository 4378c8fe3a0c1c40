/*
 * Builds the quick-order product list for the logged-in ordering channel and fills two entries
 * from it: cards in itemlist and rows in tableentry. refreshDataList is the entry point, run after
 * the "refresh" operation. It resolves the channel's supply authorization and composes an item
 * filter from the cached quick-search filters, the classid and searchtext show parameters and the
 * attention/common-use shortcut. It then fetches marketable goods, prices them in one batch call
 * and builds cards, and the table rows are copied from those cards with cart and assist-unit
 * quantities added. The supplier field on the model holds the chosen authorization; when it is
 * empty, one enabled authorization of the login channel is loaded and written back.
 */
package kd.occ.ocbmall.formplugin.nb2b.order;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.occ.ocbase.business.b2b.ItemBusinessHelper;
import kd.occ.ocbase.business.helper.UnitConvertHelper;
import kd.occ.ocbase.common.constants.PriceFetchParam;
import kd.occ.ocbase.common.constants.PriceFetchResult;
import kd.occ.ocbase.common.enums.Checked;
import kd.occ.ocbase.common.enums.channel.ChannelSupplyRelation;
import kd.occ.ocbase.common.util.PriceServiceUtil;
import kd.occ.ocbase.common.util.StringUtils;
import kd.occ.ocbase.common.util.SysParamsUtil;
import kd.occ.ocbase.formplugin.base.OcbaseFormPlugin;
import kd.occ.ocbmall.business.order.OrderHelper;
import kd.occ.ocbmall.formplugin.nb2b.order.entity.QuickSearchFilters;
import kd.occ.ocbmall.nb2b.business.user.UserInfoHelper;
import kd.occ.ocbmall.nb2b.common.entity.LoginInfo;
import kd.occ.ocepfp.common.entity.PageResult;

/**
 * Base form plugin for quick-order lists; subclasses reuse the protected field keys and the final
 * loading methods.
 */
public class QuickOrderBaseList extends OcbaseFormPlugin {
	// 分录标识
	protected static final String ITEMLIST = "itemlist";
	protected static final String TABLEENTRY = "tableentry";

	// 字段标识
	protected static final String THUMBNAIL = "thumbnail";
	protected static final String ITEMNUM = "itemnum";
	protected static final String ITEMNAME = "itemname";
	protected static final String ITEMID = "itemid";
	protected static final String ITEMPRICE = "itemprice";
	protected static final String QTY = "qty";
	protected static final String ASSISTQTY = "assistqty";
	protected static final String CARTQTY = "cartqty";
	protected static final String CURRENCYID = "currencyid";
	protected static final String UNITID = "unitid";
	protected static final String ASSISTUNITID = "assistunitid";

	protected static final String MATERIALID = "materialid";

	protected static final String SALEORGID = "saleorgid";
	protected static final String SALECHANNELID = "salechannelid";
	protected static final String ORDERCHANNELID = "orderchannelid";
	protected static final String ISCOMMONUSE = "iscommonuse";
	protected static final String ISATTENTION = "isattention";
	
	// 按钮标识
	protected static final String BTN_ADD = "btn_add";
	protected static final String BTN_REDUCE = "btn_reduce";
	protected static final String ADDCART = "addcart";
	protected static final String ADDCART_T = "addcart_t";
	protected static final String ALL = "all";
	protected static final String MYATTENTION = "myattention";
	protected static final String MYCOMMONUSE = "mycommonuse";
	/**
	 * Key of the supplier (channel authorization) field; supplier_id reads that reference's id
	 * through the ".id" path.
	 */
	protected static final String supplier = "supplier_plat_";
	protected static final String supplier_id = supplier + ".id";
	protected static final String brand = "brand_plat_";
	protected static final String label = "label_plat_";
	/**
	 * Filled lazily from the page cache by getQuickSearchFilters and then kept for the life of
	 * this plugin instance.
	 */
	private QuickSearchFilters quickSearchFilters;

	/**
	 * Returns the model's own itemlist collection, so loadDataList and getCardList both add cards
	 * to this same entry.
	 */
	public final DynamicObjectCollection getDataList() {
		return this.getModel().getDataEntity(true).getDynamicObjectCollection(ITEMLIST);
	}

	/**
	 * 加载商品数据，并设置商品卡片控件
	 * 
	 * @param clearBeforeLoadData 前清空数据
	 */
	protected final DynamicObjectCollection loadDataList(boolean clearBeforeLoadData) {
		// Same collection getCardList appends to; when clearBeforeLoadData is false the new cards
		// are added after the existing ones.
		DynamicObjectCollection itemList = this.getDataList();
		if (clearBeforeLoadData) {
			itemList.clear();
		}

		//当前登录用户
		LoginInfo loginInfo = UserInfoHelper.getLoginCustomerEntity(true);
		long orderChannelId = loginInfo.getChannelId();
		DynamicObject currentChannel = BusinessDataServiceHelper.loadSingle(orderChannelId, "ocdbd_channel");
		// If the channel cannot be loaded, currency and price channel fall back to 0 and are
		// passed on unchanged to pricing and the currency lookup.
		long currencyId = currentChannel != null ? currentChannel.getLong("currency_id") : 0;
		long priceChannelId = currentChannel != null ? currentChannel.getLong("pricechannel_id") : 0;

		DynamicObject channelAuth = getChannelAuthByFilter(getSupplierId());
		
		// 多计量
		String multiUnitOrder = SysParamsUtil.getMultiUnitOrder();
		boolean isSaleUnitOrder = "A".equals(multiUnitOrder);
		// Set before the early return below, so the flag is refreshed even when no goods are
		// queried.
		getModel().setValue("issaleunitorder", isSaleUnitOrder);
		
		// On this early return tableentry keeps its previous rows, while itemlist has been cleared
		// only if requested.
		if (channelAuth == null || orderChannelId == 0) {
			return itemList;// 没有授权关系、订货渠道、不进行查询
		}
		long saleOrgId = channelAuth.getLong("saleorg");
		long saleChannelId = channelAuth.getLong("salechannel");
		String supplyRelation = channelAuth.getString("supplyrelation");

		// May be null when no quick-search filter or page condition applies; it is handed on to
		// the status filter as is.
		QFilter filter = getItemQFiter();
		// 系统参数：商品状态控制过滤
		filter = ItemBusinessHelper.getItemStatusSysControlQFilter(saleOrgId, saleChannelId, orderChannelId, filter, "0");

		// Only the first page of at most 9999 goods is read.
		PageResult pageResult = OrderHelper.getMarketableGoodsPageResult(saleOrgId, saleChannelId, orderChannelId, filter, 1, 9999);
		DynamicObjectCollection items = pageResult.getPageDatas();
	
		// 设置商品列表卡片控件
		DynamicObjectCollection cardList = getCardList(items,orderChannelId,saleChannelId,saleOrgId,currencyId,priceChannelId);
		getTableList(cardList, saleOrgId, saleChannelId, orderChannelId, supplyRelation);
		return itemList;
	}

	
	/**
	 * Builds one price request per item using its order unit, with the sale channel as owner and
	 * the shared quick-order quantity, then prices all items in one batch call. As a side effect
	 * it fills itemIdPriceUqMap with item id to request unique key; the returned map is keyed by
	 * that unique key, so callers must look up in two steps. A repeated item id keeps the last
	 * key.
	 */
	private Map<String,PriceFetchResult> batchGetPirce(Map<Long,String>itemIdPriceUqMap,DynamicObjectCollection items,long saleChannelId,long saleOrgId,long currencyId,long priceChannelId,BigDecimal qty){
		List<PriceFetchParam> priceFetchParamList = new ArrayList<>(items.size());
		
		for (DynamicObject item : items) {
			long unitId = item.getLong("orderunit.id");
			PriceFetchParam priceFetchParam = OrderHelper.builderPriceFetchParam(saleOrgId, priceChannelId, item.getLong("id"), 0, unitId, currencyId);
			priceFetchParam.setOwnerId(saleChannelId);
			// Example: saleChannelId 0 gives SUPPLY_ORG, any positive id gives SUPPLY_CHANNEL.
			priceFetchParam.setChannelSupplyRelation(
					saleChannelId > 0 ? ChannelSupplyRelation.SUPPLY_CHANNEL : ChannelSupplyRelation.SUPPLY_ORG);
			priceFetchParam.setQty(qty);
			//拉取商品阶梯价
			if (SysParamsUtil.isDisplayladdyprice()) {
				priceFetchParam.setFetchLaddyPrice(true);
			}
			priceFetchParamList.add(priceFetchParam);
			itemIdPriceUqMap.put(item.getLong("id"), priceFetchParam.getParamUniKey());
		}
		
		return PriceServiceUtil.batchGetItemPrice(priceFetchParamList);
	}
	
	/**
	 * 设置表格值
	 * 
	 * @param cardList
	 * @param saleOrgId
	 * @param saleChannelId
	 * @param orderChannelId
	 * @param supplyRelation
	 */
	private void getTableList(DynamicObjectCollection cardList, long saleOrgId, long saleChannelId, long orderChannelId,
			String supplyRelation) {
		DynamicObjectCollection itemList = getModel().getEntryEntity(TABLEENTRY);
		// The table is always rebuilt from scratch from the current cards.
		itemList.clear();
		// 获取购物车的数据
		List<String> itemIds = cardList.stream().map(r -> r.getLong("itemid_id") + "").distinct().collect(Collectors.toList());
		DynamicObjectCollection cartData = OrderHelper.getCartData(itemIds, orderChannelId, saleOrgId, saleChannelId,
				supplyRelation);
		// If the cart holds several rows for one item, the merge function keeps the first
		// quantity; items not in the cart get no entry and their cart quantity stays null.
		Map<Long, BigDecimal> cartDataMap = cartData.stream().collect(Collectors.toMap(k -> k.getLong("item"), v->v.getBigDecimal("qty"),(m1,m2)->m1));

		for (DynamicObject card : cardList) {
			// 创建表格数据
			DynamicObject dataObject = itemList.addNew();
			dataObject.set("itemid_t", card.get("itemid"));
			dataObject.set("itemnum_t", card.get("itemnum"));
			dataObject.set("itemname_t", card.get("itemname"));
			dataObject.set("thumbnail_t", card.get("thumbnail"));
			dataObject.set("qty_t", card.get("qty"));
			dataObject.set("cartqty_t", cartDataMap.get(card.get("itemid_id")));
			dataObject.set("itemprice_t", card.get("itemprice"));
			dataObject.set("unitid_t", card.get("unitid"));
			dataObject.set("assistunitid_t", card.get("assistunitid"));
			
			dataObject.set("materialid_t", card.get("materialid"));

			dataObject.set("saleorgid_t", card.get("saleorgid"));
			dataObject.set("salechannelid_t", card.get("salechannelid"));
			dataObject.set("orderchannelid_t", card.get("orderchannelid"));

			dataObject.set("iscommonuse_t", card.get("iscommonuse"));
			dataObject.set("isattention_t", card.get("isattention"));

			dataObject.set("currencyid_t", card.get("currencyid"));
			
			// Ids are read back from the row just filled through its "_id" properties.
			long unitId = dataObject.getLong("unitid_t_id");
			long assistUnitId = dataObject.getLong("assistunitid_t_id");
			long materialId = dataObject.getLong("materialid_t_id");
			BigDecimal qty = dataObject.getBigDecimal("qty_t");
			
			// Assist quantity is converted from qty with the material's unit conversion only when
			// unit, assist unit and material are all set; otherwise assistqty_t is left unset.
			if(unitId != 0 && assistUnitId !=0 && materialId != 0 ) {
				BigDecimal assistQty = UnitConvertHelper.calculateDestQty(qty, materialId, unitId,  assistUnitId);
				dataObject.set("assistqty_t",assistQty);
			}
		}

		// Resolves referenced data for all new rows in one call instead of one load per row.
		BusinessDataServiceHelper.loadRefence(itemList.toArray(), itemList.getDynamicObjectType());
	}

	/**
	 * 拼接列表卡片数据
	 * 
	 * @param items
	 * @param orderChannelId
	 * @param saleChannelId
	 * @param saleOrgId
	 * @param priceChannelId 
	 * @param currencyId 
	 * @return
	 */
	private DynamicObjectCollection getCardList(DynamicObjectCollection items, long orderChannelId, long saleChannelId,
			long saleOrgId, long currencyId, long priceChannelId) {
		DynamicObjectCollection itemList = this.getDataList();
		
		// Both id lists are queried once and then used for the per-item common-use and attention
		// flags below.
		List<Long> attentionItemIds = ItemBusinessHelper.queryAttentionItemIds("ocdbd_item_attention", "itemid");
		List<Long> commonUseIds = ItemBusinessHelper.queryAttentionItemIds("ocdbd_item_commonuse", "itemid");

		// System default quantity, used both as the pricing quantity and as the card's initial
		// qty.
		int qty = SysParamsUtil.getQuickOrderQty();
		
		Map<Long,String>itemIdPriceUqMap = new HashMap<>();
		// 获取商品报价
		Map<String, PriceFetchResult> priceMap = batchGetPirce(itemIdPriceUqMap, items, saleChannelId, saleOrgId, currencyId, priceChannelId, new BigDecimal(qty));
		
		//结算币种
		DynamicObject settleCurrency = BusinessDataServiceHelper.loadSingle(currencyId, "bd_currency");
		
		for (DynamicObject item : items) {
			// Two-step lookup: item id to request key, then key to price result; a missing result
			// leaves the price at zero.
			PriceFetchResult priceFetchResult = priceMap.get(itemIdPriceUqMap.get(item.getLong("id")));
			BigDecimal taxRate = item.getBigDecimal("material.taxrate.taxrate");
			taxRate = taxRate == null ? BigDecimal.ZERO : taxRate;
			BigDecimal price = BigDecimal.ZERO;
			if (priceFetchResult != null) {
				// A zero quantity is replaced by one for the price calculation, e.g. qty 0 is
				// priced as 1; the tax-inclusive actual price is taken from the returned map.
				Map<String, Object> priceDetailMap = kd.occ.ocbase.business.b2b.OrderHelper.getPriceMap(priceFetchResult, settleCurrency, BigDecimal.ZERO.equals(new BigDecimal(qty)) ? BigDecimal.ONE : new BigDecimal(qty), taxRate,
						BigDecimal.ZERO, BigDecimal.ZERO);
				price = priceDetailMap != null ? (BigDecimal) priceDetailMap.get("actualtaxprice") : BigDecimal.ZERO;
			} 
			
			// 系统参数：订单录入商品时，是否允许商品价格为0
			if (!SysParamsUtil.isItemPricePermitZero() && price.compareTo(BigDecimal.ZERO) == 0) {
				continue;
			}
			
			DynamicObject dataObject = itemList.addNew();
			
			long unitId = item.getLong("orderunit.id");
			long assistUnitId = item.getLong("assistunit.id");
			
			dataObject.set("thumbnail", item.getString("thumbnail"));
			dataObject.set("itemnum", item.getString("number"));
			dataObject.set("itemname", item.getString("name"));
			dataObject.set("qty", new BigDecimal(qty));
			dataObject.set("unitid_id", unitId);
			dataObject.set("assistunitid_id", assistUnitId);
			dataObject.set("currencyid_id", currencyId);
			dataObject.set("materialid_id", item.getLong("material"));
			dataObject.set("taxrate", taxRate);
			dataObject.set("saleorgid_id", saleOrgId);
			dataObject.set("salechannelid_id", saleChannelId);
			dataObject.set("orderchannelid_id", orderChannelId);
			dataObject.set("itemid_id", item.getLong("id"));// 商品id
			dataObject.set("pricesplit", "/"); // 价格分隔符
			dataObject.set("iscommonuse", commonUseIds.contains(item.getLong("id")));// 是否常用
			dataObject.set("isattention", attentionItemIds.contains(item.getLong("id")));// 是否关注

			// The price request key is stored on the card so it can be matched to the batch
			// pricing result.
			dataObject.set("priceuq", itemIdPriceUqMap.get(item.getLong("id")));
			dataObject.set("itemprice", price);
		}

		BusinessDataServiceHelper.loadRefence(itemList.toArray(), itemList.getDynamicObjectType());

		return itemList;
	}


	/**
	 * 刷新查询条件后的数据
	 */
	public final void refreshDataList() {
		// Reloads after clearing; the returned collection is the model's itemlist itself.
		DynamicObjectCollection dataList = loadDataList(true);
		this.getModel().setValue(ITEMLIST, dataList);
		this.getView().updateView(ITEMLIST);
		// Both entries are redrawn because loadDataList rebuilds the table as well as the cards.
		this.getView().updateView(TABLEENTRY);
	}

	// 获取渠道授权关系
	private DynamicObject getChannelAuthByFilter(Long supplier) {

		// Selects the authorization by id and requires it to be enabled; queryOne yields null when
		// none matches, which stops loadDataList.
		QFilter filter = new QFilter("id", "=", supplier);
		filter.and("enable", "=", Checked.YES.toString());
		
		return QueryServiceHelper.queryOne("ocdbd_channel_authorize",
				String.join(",", "id", "saleorg", "salechannel", "supplyrelation"), filter.toArray());
	}

	private QFilter getItemQFiter() {
		// Starts from the cached quick-search filter, which may be null; each later condition is
		// ANDed on or becomes the filter itself.
		QFilter filter = this.getQuickSearchFilters().getFilters();
		String searchCondition = "";// 搜索条件

		// 商品分类
		String classid = (String) this.getView().getFormShowParameter().getCustomParam("classid");
		if (StringUtils.isNotEmpty(classid)) {
			// classid is parsed as a long, so a non-numeric value throws NumberFormatException.
			DynamicObject itemClass = BusinessDataServiceHelper.loadSingle(Long.parseLong(classid), "mdr_item_class",
					"fullname");
			if (itemClass != null) {
				searchCondition = itemClass.getString("fullname");
				// The class full name is shown with its levels separated, e.g. "A.B" becomes "A >
				// B".
				searchCondition = searchCondition.replace(".", " > ");

				// 根据商品分类过滤
				QFilter itemClassIdFilter = new QFilter(String.join(".", "itemclassentity", "goodsclasssid"), "=",
						Long.parseLong(classid));
				if (filter != null) {
					filter = filter.and(itemClassIdFilter);
				} else {
					filter = itemClassIdFilter;
				}
			}
		}

		// 前端名称检索
		String searchText = (String) this.getView().getFormShowParameter().getCustomParam("searchtext");
		if (StringUtils.isNotEmpty(searchText)) {
			// Search text replaces the class path as the displayed condition and matches name,
			// number, barcode or search key by full-text like.
			searchCondition = searchText;

			// 前端检索过滤
			QFilter searchTextFilter = new QFilter("name", "ftlike", "%" + searchText + "%")
					.or("number", "ftlike", "%" + searchText + "%")
					.or("barcodenumber", "ftlike", "%" + searchText + "%")
					.or("searchkey", "ftlike", "%" + searchText + "%");

			if (filter != null) {
				filter = filter.and(searchTextFilter);
			} else {
				filter = searchTextFilter;
			}
		}

		// 显示搜索区域
		if (StringUtils.isNotNull(searchCondition)) {
			this.getView().setVisible(true, "searchpanel");
			// The shown condition is wrapped in double quotes, e.g. "shoes".
			this.getModel().setValue("searchtext", "\"" + searchCondition + "\"");
		} else {
			this.getView().setVisible(false, "searchpanel");
		}

		// 搜索栏快捷操作
		String btnKey = this.getView().getPageCache().get("customfilter");
		QFilter btnFilter = null;
		if (MYATTENTION.equals(btnKey)) {
			btnFilter = new QFilter("id", "in",
					ItemBusinessHelper.queryAttentionItemIds("ocdbd_item_attention", "itemid"));
		} else if (MYCOMMONUSE.equals(btnKey)) {
			btnFilter = new QFilter("id", "in",
					ItemBusinessHelper.queryAttentionItemIds("ocdbd_item_commonuse", "itemid"));
		}

		if (btnFilter != null) {
			if (filter != null) {
				filter = filter.and(btnFilter);
			} else {
				filter = btnFilter;
			}
		}

		return filter;
	}

	// 获取当前登录用户对应的供货关系
	protected final QFilter getSupplierFilter() {
		// 用户登录信息
		LoginInfo loginInfo = UserInfoHelper.getLoginCustomerEntity(true);

		// Authorizations of the login channel whose enable flag is set.
		QFilter filter = new QFilter("orderchannel", "=", loginInfo.getChannelId());
		filter.and("enable", "=", Checked.YES.toString());
		return filter;
	}

	protected final Long getSupplierId() {
		Long supplierId = getModel().getDataEntity().getLong(supplier_id);
		// A value of 0 means no supplier is chosen yet, so a default is loaded and stored.
		if(supplierId==0) {
			supplierId=initSupplierId();
		}
		return supplierId;
	}

	protected final Long initSupplierId() {
		// Loads one enabled authorization of the login channel and writes it to the supplier
		// field, so later calls read it from the model; 0 is returned when none exists.
		DynamicObject defaultSupplier = BusinessDataServiceHelper.loadSingle("ocdbd_channel_authorize",
				String.join(",", "id", "name", "saleorg", "saleorg.name", "salechannel", "salechannel.name",
						"supplyrelation", "isdefault"),
				getSupplierFilter().toArray());
		setValue(supplier, defaultSupplier);
		return defaultSupplier == null ? 0 : defaultSupplier.getLong("id");
	}

	public QuickSearchFilters getQuickSearchFilters() {
		// Loaded from the page cache on first use only.
		if (this.quickSearchFilters == null) {
			this.quickSearchFilters = QuickSearchFilters.get(this.getPageCache());
		}
		return this.quickSearchFilters;
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs anEvent) {
		String actionId = anEvent.getOperateKey();
		// Only the refresh operation reloads the lists; the base handler runs afterwards in every
		// case.
		if ("refresh".equals(actionId)) {
			refreshDataList();
		}
		super.afterDoOperation(anEvent);
	}
}
