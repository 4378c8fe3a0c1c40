/*
 * Drives the mall's demand order form. It fills the header and goods rows when the form opens,
 * narrows every lookup field, and reacts to edits by refreshing prices, quantities, exchange rates
 * and receipt balances. It also runs the promotion execute and revoke cycle. All methods share the
 * form's bill data model, reached through getBillData, billData and getModel, and a
 * DemandOrderAlgorithm created on first use that recomputes amounts after each change. Loading
 * runs onDataLoad (which calls initPageHeadData), then afterDataLoad, then afterBindData. Edits
 * pass through onDataChange, which first checks whether an executed promotion must be revoked,
 * then handles the field, and then runs the shared quantity-check, algorithm and sub-entry tail.
 * Save and submit pass through beforeOperation, which can turn a submit into a confirmation whose
 * callback submits. afterOperation then pushes recomputed values to the page and removes ordered
 * cart lines.
 */
package kd.occ.ocbmall.formplugin.b2b.order;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.BillStatus;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.form.IPageCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.cache.PageCache;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.occ.ocbase.business.helper.saleorder.SaleOrderBusinessHelper;
import kd.occ.ocbase.common.constants.BigDecimalConstants;
import kd.occ.ocbase.common.constants.PriceFetchParam;
import kd.occ.ocbase.common.constants.PriceFetchResult;
import kd.occ.ocbase.common.entity.PromotionDetailParams;
import kd.occ.ocbase.common.enums.Checked;
import kd.occ.ocbase.common.enums.DiscountTypeEnum;
import kd.occ.ocbase.common.enums.EnableStatusEnum;
import kd.occ.ocbase.common.enums.PayTypeEnum;
import kd.occ.ocbase.common.enums.PromotionDiscounTypeEnum;
import kd.occ.ocbase.common.enums.StatusEnum;
import kd.occ.ocbase.common.enums.channel.ChannelSupplyRelation;
import kd.occ.ocbase.common.status.Status;
import kd.occ.ocbase.common.util.BillTypeParameterHelper;
import kd.occ.ocbase.common.util.ChannelDeployUtil;
import kd.occ.ocbase.common.util.CommonUtils;
import kd.occ.ocbase.common.util.CustomerParamsUtil;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbase.common.util.OrderQuantityUtil;
import kd.occ.ocbase.common.util.OrgUtil;
import kd.occ.ocbase.common.util.PriceServiceUtil;
import kd.occ.ocbase.common.util.SaleOrderUtil;
import kd.occ.ocbase.common.util.StringUtils;
import kd.occ.ocbase.common.util.SysParamsUtil;
import kd.occ.ocbase.common.util.UserUtil;
import kd.occ.ocbmall.business.channel.CustomerHelper;
import kd.occ.ocbmall.business.channelauthorize.ChannelAuthHelper;
import kd.occ.ocbmall.business.item.ItemHelper;
import kd.occ.ocbmall.business.order.DemandOrderAlgorithm;
import kd.occ.ocbmall.business.order.DemandOrderAlgorithmForForm;
import kd.occ.ocbmall.business.order.OrderHelper;
import kd.occ.ocepfp.common.constant.Enums;
import kd.occ.ocepfp.common.entity.CallBackArgu;
import kd.occ.ocepfp.common.entity.ExtDynamicObject;
import kd.occ.ocepfp.common.entity.MessageBoxType;
import kd.occ.ocepfp.common.entity.OpenParam;
import kd.occ.ocepfp.common.entity.SelectedRow;
import kd.occ.ocepfp.common.util.BigDecimalUtil;
import kd.occ.ocepfp.common.util.CodeRuleUtil;
import kd.occ.ocepfp.common.util.CollectionUtil;
import kd.occ.ocepfp.common.util.DateUtil;
import kd.occ.ocepfp.common.util.LogUtil;
import kd.occ.ocepfp.common.util.StringUtil;
import kd.occ.ocepfp.core.form.event.ClickEvent;
import kd.occ.ocepfp.core.form.event.DataChangeEvent;
import kd.occ.ocepfp.core.form.event.LoadDataEvent;
import kd.occ.ocepfp.core.form.event.MessageCallBackEvent;
import kd.occ.ocepfp.core.form.event.SelectDataEvent;
import kd.occ.ocepfp.core.form.event.SelectionEvent;
import kd.occ.ocepfp.core.form.event.ToolbarClickEvent;
import kd.occ.ocepfp.core.form.plugin.ExtBillViewPlugin;
import kd.occ.ocepfp.core.servicehelper.ExtFormServiceHelper;
import kd.occ.ocepfp.core.servicehelper.userinfo.UserInfoHelper;

/**
 * @description: 要货订单单据UI 表单插件
 */
public class DemandOrderBillPlugin extends ExtBillViewPlugin  {
	/**
	 * Written to the header billsource field by initPageHeadDataCommon for every bill created
	 * through this form.
	 */
	private static final String billsource_pc = "1"; //// 单据来源（pc）
	/**
	 * Form key used for the code-rule check and for bill type parameter lookups in the header and
	 * F7 handlers.
	 */
	private static final String billform_ococ_b2b_order = "ocbsoc_saleorder";
	private static final String op_addentry = "addentry";
	/**
	 * Resource project passed to every ResManager.loadKDString call in this class so the localized
	 * message texts are found.
	 */
	private static final String FROM_CLASS_PATH = "occ-ocbmall-formplugin";

	/**
	 * Used by loadItemInfo to log the item, order channel and sale org ids when none of the
	 * requested items can be sold.
	 */
	protected static Log logger = LogFactory.getLog(DemandOrderBillPlugin.class);
	
	/**
	 * Always read through getAlgorithm, because it stays null until the first calculation is
	 * needed.
	 */
	private DemandOrderAlgorithm orderAlgo = null;
	
	/**
	 * Compared with a bill type's customerowner when choosing the bill type and the supplier
	 * filter. The same literal is also compared with billstatus when deciding whether the
	 * promotion buttons show.
	 */
	private static final String orgOrder = "A";  //下单类型 -供应方组织
	
	/**
	 * Compared with customerowner like orgOrder, and with the order channel's ordercontroltype,
	 * where a match locks the bill type field.
	 */
	private static final String channelOrder = "B";  //下单类型 -销售渠道

	/**
	 * Fields whose edit, once promotionupdatetime is set, makes changeToRevokePromotion reject the
	 * change and offer to revoke the promotion first.
	 */
	private static final List<String> promotionControl = Arrays.asList("orderdate", "supplierid", "itemid", "auxptyid", "qty", "alterqty", "ispresent");

	/**
	 * @description: 订单计算代数
	 */
	private DemandOrderAlgorithm getAlgorithm() {
		// Built once from the current view and bill data and then reused, so every event
		// recomputes against the same model instance.
		if (orderAlgo == null) {
			orderAlgo = new DemandOrderAlgorithmForForm(this.getView(), this.getBillData());
		}
		return orderAlgo;
	}

	/**
	 * Picks how the opened form is filled from its custom params. cartids takes priority over
	 * itemId, and both lock sale org and supplier because those come from the caller. A new bill
	 * (id 0) without either gets defaults from the login customer. An existing bill only refreshes
	 * display state.
	 */
	@Override
	public DynamicObject onDataLoad(LoadDataEvent event) {
		DynamicObject data = super.onDataLoad(event);  
		
		String cartIds = event.getCustomParam().getString("cartids");
		String itemId = event.getCustomParam().getString("itemId");
		if(StringUtil.isNotNull(cartIds)) {
			this.loadCartInfo(event, data, cartIds);
			this.view.disable("saleorgid", true);
			this.view.disable("supplierid", true);
		}else if(StringUtil.isNotNull(itemId)) {
			this.loadQuickOrderInfo(event, data, itemId);
			this.view.disable("saleorgid", true);
			this.view.disable("supplierid", true);
		}else if(data.getLong("id")==0) {
			this.loadDefaultData(event, data);
		} else {
			// A saved bill is expected to carry a bill type, since its id is read without a null
			// check.
			DynamicObject billtype = data.getDynamicObject("billtypeid");
			long billTypeId = billtype.getLong("id");
			DynamicObject billTypeParam = BillTypeParameterHelper.getBillTypeParameter(billform_ococ_b2b_order, billTypeId);
			if (billTypeParam != null) {
				// When the bill type's customer owner is "B", salesman and department are locked.
				if ("B".equals(billTypeParam.getString("customerowner"))) {
					this.view.disable("salerid", true);
					this.view.disable("departmentid", true);
				}
			}
			// Balances and the total view fields are recomputed from the loaded rows, because
			// onDataLoad fills nothing else for an existing bill.
			setAvailablebalance();
			setTotalAmount();	
		}
		return data;
	}
	
	/**
	 * Calls setAvailableBalance for every receipt row by index, and returns quietly when the
	 * receipt entry is absent. Row count 3 gives calls with 0, 1 and 2.
	 */
	protected void setAvailablebalance() {
		DynamicObjectCollection recentryEntry = this.billData.getEntryRowData("recentryentity");
		
		if (recentryEntry == null) {
			return;
		}
		for(int i = 0; i < recentryEntry.size(); i++) {
			setAvailableBalance(i);
		}
	}

	/**
	 * Runs after binding and sets field locks from the bill status. isAdd for the promotion
	 * buttons is true only when billstatus equals "A", the same literal orgOrder holds. For status
	 * A it also locks promotion-generated goods rows and adjusts receipt-row editing.
	 */
	@Override
	public void afterBindData(LoadDataEvent event) {
		this.disableFieldByBillStatus(this.getBillData().getString("billstatus"));		
		long saleorgid = this.getBillData().getLong("saleorgid_id");
		this.setPromotionBtnIsShow(saleorgid, orgOrder.equals(this.getBillData().getString("billstatus")));
		if(BillStatus.A.toString().equals(this.getBillData().getString("billstatus"))) {
			this.setEntryShow();//单据更新时如果是暂存状态根据商品明细如果是促销执行行则不能修改商品明细
			this.setRecEntryShow();
		}

		super.afterBindData(event);
	}

	/**
	 * First gathers the money account ids of goods-row line types whose offsettype is "1". Each
	 * receipt row then has its offset type locked when that type is "2" or its account is in the
	 * set. Used amount is locked under the same conditions, when the account supports items, or
	 * when the sale org's rec-use type is "0". Example: offset type "1", account not in the set,
	 * issupportitem false and rec-use "1" leave both fields editable.
	 */
	private void setRecEntryShow() {
		DynamicObjectCollection itemEntryColl = this.getBillData().getEntryRowData("goodslist");
		Set<Long> moneyaccountIdSet = new HashSet<>();
		if (itemEntryColl != null) {
			for(DynamicObject itemEntry : itemEntryColl) {
				DynamicObject orderLineType = itemEntry.getDynamicObject("orderlinetypeid");
				if (orderLineType != null && "1".equals(orderLineType.getString("offsettype"))) {
					moneyaccountIdSet.add(orderLineType.getLong("moneyaccountid_id"));
				}
			}
		}
		// The receipt entry is read without a null check, so this method expects it to exist.
		DynamicObjectCollection recEntryColl = getBillData().getEntryRowData("recentryentity");
		long saleOrgId = getBillData().getLong("saleorgid_id");
		int size = recEntryColl.size();
		for (int i = 0; i < size; i++) {
			DynamicObject receiptoffset = recEntryColl.get(i).getDynamicObject("receiptoffsetid");
			// Rows without an offset type are skipped and keep whatever editing state they already
			// had.
			if (receiptoffset == null) {
				continue;
			}
			String type = receiptoffset.getString("type");
			long moneyAcountId = recEntryColl.get(i).getLong("accounttypeid_id");
			DynamicObject accountDynObj = recEntryColl.get(i).getDynamicObject("accounttypeid");
			if ("2".equals(receiptoffset.getString("type")) || moneyaccountIdSet.contains(moneyAcountId)) {
				this.getView().disable("receiptoffsetid", true, i);
			} else {
				this.getView().disable("receiptoffsetid", false, i);
			}
			
			boolean isEnable = true;
			if ("2".equals(type) || moneyaccountIdSet.contains(moneyAcountId)
					|| DynamicObjectUtils.getBoolean(accountDynObj, "issupportitem")) {
				isEnable = false;
			}
			// The rec-use setting depends only on the header sale org, so every row in the loop
			// gets the same answer.
			String recUseTypeStr = CustomerParamsUtil.getRecUseType(saleOrgId);
			boolean flag = "0".equals(recUseTypeStr);
			this.getView().disable("usedamount", flag || !isEnable, i);
		}
	}

	/**
	 * Rows flagged ispromotion lose editing of item, unit, both quantities, present flag, line
	 * type and auxiliary property. Rows flagged ispresent only lose the line type. The counter
	 * gives the view row index, which matches the iteration order.
	 */
	private void setEntryShow() {
		DynamicObjectCollection itemEntry = this.getBillData().getEntryRowData("goodslist");
		if(itemEntry!=null && itemEntry.size()>0) {
			AtomicInteger rowIndex = new AtomicInteger();
			for (DynamicObject entryRowEntity : itemEntry) {
				int rowId = rowIndex.getAndIncrement();
				if(entryRowEntity.getBoolean("ispromotion")) {
					this.getView().disable("itemid", true, rowId);
					this.getView().disable("unitid", true, rowId);
					this.getView().disable("qty", true, rowId);
					this.getView().disable("alterqty", true, rowId);
					this.getView().disable("ispresent", true, rowId);
					this.getView().disable("orderlinetypeid", true, rowId);
					this.getView().disable("auxptyid", true, rowId);
				}
				if(entryRowEntity.getBoolean("ispresent")) {
					this.getView().disable("orderlinetypeid", true, rowId);
				}
			}
		}
	}

	/**
	 * Any status other than "A" locks both bill type and supplier. Under "A" the bill type is
	 * editable, and the supplier is locked only when isvaletorder is "1".
	 */
	public void disableFieldByBillStatus(String billStatus) {
		
		if (!"A".equals(billStatus)) {
			this.view.disable("billtypeid", true);
			this.view.disable("supplierid", true);
				}
		else {
			this.view.disable("billtypeid", false);
			if(this.getBillData().getString("isvaletorder").equals("1"))
			this.view.disable("supplierid", true);
				else
		    this.view.disable("supplierid", false);
			}
	}

	/**
	 * @description: 设置订单合计数据
	 */
	public void setTotalAmount() {
		// Sums qty, taxamount and promotiondiscount over all goods rows into the three view-only
		// total fields, and leaves them untouched when the entry is absent. Example: rows with qty
		// 2 and 3 and taxamount 10 and 15 give totalqtyview 5 and totalamountview 25.
		DynamicObjectCollection entryList = this.getBillData().getEntryRowData("goodslist");
		BigDecimal totalQty = BigDecimal.ZERO;
		BigDecimal totalAmount = BigDecimal.ZERO;
		BigDecimal totalPromotionDiscount = BigDecimal.ZERO;
		if (entryList != null) {
			for (DynamicObject entry : entryList) {
				totalQty = totalQty.add(entry.getBigDecimal("qty"));
				totalAmount = totalAmount.add(entry.getBigDecimal("taxamount"));
				totalPromotionDiscount = totalPromotionDiscount.add(entry.getBigDecimal("promotiondiscount"));
			}
			this.getBillData().updateValue("totalamountview", totalAmount);
			this.getBillData().updateValue("totalqtyview", totalQty);
			this.getBillData().updateValue("totalpromotionview", totalPromotionDiscount);
		}
	}

	/**
	 * For a new bill opened from a cart or a quick order, each goods row without a delivery
	 * sub-row gets one, copied from the row's item, alterqty, units and quantities. The sub-row is
	 * dated now, with the sale org as stock org plus the default warehouse and distribution mode.
	 */
	@Override
	public void afterDataLoad(LoadDataEvent event) {
		super.afterDataLoad(event);
		
		String cartIds = event.getCustomParam().getString("cartids");
		String itemId = event.getCustomParam().getString("itemId");
		if (event.getBillData().getLong("id") == 0 && (StringUtil.isNotNull(cartIds) || StringUtil.isNotNull(itemId))) {
			DynamicObjectCollection itemEntry = this.getBillData().getEntryRowData("goodslist");
			if (itemEntry != null && itemEntry.size() > 0) {
				for (DynamicObject entryRowEntity : itemEntry) {
					DynamicObjectCollection subEntries = entryRowEntity.getDynamicObjectCollection("subentryentity");
					// The size check keeps a rerun from adding a second sub-row to a row that
					// already has one.
					if(subEntries.size()==0) {
						DynamicObject subData = subEntries.addNew();
						subData.set("sub_itemid", entryRowEntity.getDynamicObject("itemid"));
						subData.set("sub_qty", entryRowEntity.get("alterqty"));
						subData.set("sub_unitid", entryRowEntity.get("unitid"));
						subData.set("sub_baseunitid", entryRowEntity.get("baseunitid"));
						subData.set("sub_baseqty", entryRowEntity.get("baseqty"));
						subData.set("sub_assistunitid", entryRowEntity.get("assistunitid"));
						subData.set("sub_assistqty", entryRowEntity.get("assistqty"));
						subData.set("sub_requestdate", new Date());
						subData.set("sub_stockorgid", this.getBillData().getDynamicObject("saleorgid"));
						long stockOrgId = this.getBillData().getLong("saleorgid_id");
						subData.set("sub_warehouseid", OrderHelper.getDefaultWarehouseId(stockOrgId));
						subData.set("sub_distributionmodeid", OrderHelper.getDefaultDistributionMode());
					}
				}
			}
		}
	}
	
	/**
	 * @description: 判断销售组织是否启动促销接口
	 */
	public void setPromotionBtnIsShow(long saleOrgId, boolean isAdd) {
		// Asks the ocdpm OpenPromotionService whether promotions are open for the org. Its answer
		// keeps a boolean under data, keyed by the org id as text. A failed call is logged and
		// counts as closed. A nonzero sale channel forces open. Execute and revoke need open and
		// isAdd, while the promotion tab and total view need only open.
		boolean isOpenPromotion = false;
		if (saleOrgId != 0) {
			try {
				List<Long> saleOrgIds = new ArrayList<Long>();
				saleOrgIds.add(saleOrgId);
				JSONObject result = (JSONObject) DispatchServiceHelper.invokeBizService("occ", "ocdpm", "OpenPromotionService", "queryOpenPromotion",
						new Object[]{saleOrgIds});
				// The key is the id in decimal text, so org 123 is looked up as "123".
				if(result != null && result.getJSONObject("data")!=null && result.getJSONObject("data").getBoolean(saleOrgId + "")) {
					isOpenPromotion = true;
				}
			} catch (Exception e) {
				LogUtil.info(this.getClass(), ResManager.loadKDString("调用促销是否开启接口失败","DemandOrderBillPlugin_0",FROM_CLASS_PATH), e);
			}
		}
		// A bill supplied through a sale channel shows the promotion controls whatever the service
		// answered.
		long salechannelId = this.billData.getLong("salechannelid_id");
		if (salechannelId != 0) {
			isOpenPromotion = true;
		}
		this.getView().hide("promotionexecutebtn", !isOpenPromotion || !isAdd);
		this.getView().hide("promotionrevokebtn", !isOpenPromotion || !isAdd);
		this.getView().hide("promotion_tab", !isOpenPromotion);
		this.getView().hide("totalpromotionview", !isOpenPromotion);
	}

	/**
	 * Uses the login customer's channel as order channel, preselects its first active vehicle with
	 * deliveryway "B", and reads sale org and sale channel from the channel authorization (both 0
	 * when none). It then runs initPageHeadData. With no login customer it only shows a message
	 * and leaves the header empty.
	 */
	public void loadDefaultData(LoadDataEvent event, DynamicObject data) {
		DynamicObject loginCustomer = UserInfoHelper.getLoginCustomerEntityNoCache();
		if(loginCustomer != null) {
			long orderChannelId = loginCustomer.getLong("channel");
			// queryVehicle returns an empty map when no vehicle matches, so get yields null and
			// the isEmpty check skips the preset.
			List<Long> vehicleIdList = this.queryVehicle(orderChannelId).get(orderChannelId);
			if(!CollectionUtils.isEmpty(vehicleIdList)) {
				this.getModel().updateValue("vehicleid", vehicleIdList.get(0));
				this.getModel().updateValue("deliveryway", "B");
			}
			long saleOrgId = 0;
			long saleChannelId = 0;
			DynamicObject channelAuth = ChannelAuthHelper.getChannelAuthByOrderChannelId(orderChannelId);
			if(channelAuth!= null) {
				saleOrgId = channelAuth.getLong("saleorg");
				saleChannelId = channelAuth.getLong("salechannel");	    
			}
			this.initPageHeadData(event, data,orderChannelId, saleOrgId, saleChannelId);
		}else {
			this.view.showMessage(ResManager.loadKDString("未设置用户渠道，请先设置用户渠道","DemandOrderBillPlugin_1",FROM_CLASS_PATH));
		}
	}
	
	/**
	 * @description: 装配快速订货物料信息
	 */
	public void loadQuickOrderInfo(LoadDataEvent event, DynamicObject data, String itemId) {
		// Builds a one-item list from the itemId, auxpty and qty params. The header is filled
		// first because loadItemInfo and the price fetch read sale org, price channel and currency
		// from the bill.
		long orderChannelId = event.getCustomParam().getLong("orderchannelid");
		long saleOrgId = event.getCustomParam().getLong("saleorgid");
		long saleChannelId = event.getCustomParam().getLong("salechannelid");
		this.initPageHeadData(event, data, orderChannelId, saleOrgId, saleChannelId);
		long auxptyid = event.getCustomParam().getLong("auxpty");
		BigDecimal qty = event.getCustomParam().getBigDecimal("qty");
		List<ExtDynamicObject> items = new ArrayList<ExtDynamicObject>();
		ExtDynamicObject item = new ExtDynamicObject();
		item.put("itemId", itemId);
		item.put("auxptyId", auxptyid);
		item.put("qty", qty);
		items.add(item);
		this.loadItemInfo(event, data, items, orderChannelId, saleOrgId, saleChannelId);
		
	}
	
	/**
	 * @description: 装配购物车物料信息
	 */
	public void loadCartInfo(LoadDataEvent event, DynamicObject data, String cartIds) {
		// Reads the carts named by the comma-separated ids and turns each into an item entry with
		// item, auxiliary property and quantity, for example "12,34" into ids 12 and 34. When no
		// cart row is found no goods rows are added, but the header is still filled.
		long orderChannelId = event.getCustomParam().getLong("orderchannelid");
		long saleOrgId = event.getCustomParam().getLong("saleorgid");
		long saleChannelId = event.getCustomParam().getLong("salechannelid");
		this.initPageHeadData(event, data,orderChannelId, saleOrgId, saleChannelId);
		QFilter qFilter = new QFilter("id", QCP.in,  CollectionUtil.convertToLong(Arrays.asList( cartIds.split(","))));
		DynamicObjectCollection cartInfos = OrderHelper.getCartData(qFilter);
		
		if(cartInfos!=null && !cartInfos.isEmpty()) {
			List<ExtDynamicObject> items = new ArrayList<ExtDynamicObject>();
			for(DynamicObject cart : cartInfos) {
				ExtDynamicObject item = new ExtDynamicObject();
				item.put("itemId", cart.getLong("item"));
				item.put("auxptyId", cart.getLong("auxpty"));
				item.put("qty", cart.getBigDecimal("qty"));
				items.add(item);
			}
			this.loadItemInfo(event, data, items, orderChannelId, saleOrgId,saleChannelId);
		}
	}
	
	/**
	 * @description: 填充界面默认值
	 */
	public void initPageHeadDataCommon(LoadDataEvent event, DynamicObject data) {
		// The bill number becomes editable only when the form has no code rule to generate it. The
		// rest stamps creation defaults: dates set to now, source pc, status saved, tax-inclusive
		// "1", sign, close and pay status "A", creator the current user, and modifytime cleared.
		if (!CodeRuleUtil.isHaveCodeRule(billform_ococ_b2b_order)) {
			this.view.disable("number", false);
	    }

		//初始化信息
		data.set("requestdate", new Date());
		data.set("orderdate", new Date());
		data.set("billsource", billsource_pc);
		data.set("sourceapply", "2");
		data.set("billstatus", Status.SAVED.toString());
		data.set("hastax", "1");//是否含税
		data.set("signstatus", "A");//签约
		data.set("closestatus", "A");//关闭
		data.set("paystatus", "A");//支付
		this.getBillData().updateValue("creator", UserUtil.getCurrUserId());//创建人
		data.set("createtime", new Date());
		data.set("modifytime", null);
		data.set("exratedate", new Date());
	}
	
	/**
	 * @description: 加载单头销售单数据
	 */
	public void initPageHeadData(LoadDataEvent event, DynamicObject data,long orderChannelId, long saleOrgId, long saleChannelId) {
		// The call order matters. Order channel first, which sets currency and receive data; then
		// sale org and channel; then supplier and supplyrelation from the authorization. The bill
		// type is chosen from these, followed by business type, settle org with exchange rate,
		// common defaults, receipt rows, salesman and department, and pay type.
		data.set("isvaletorder", "0");
		DynamicObject orderChannel = CustomerHelper.getCustomerInfoById(orderChannelId);
		if(orderChannel!=null) {
			this.getBillData().updateValue("orderchannelid",orderChannelId);
			// orderChannelChange sets the settlement currency here, which setExRateTable later
			// needs for the rate.
			this.orderChannelChange(orderChannelId);
		}
		this.getBillData().updateValue("saleorgid",saleOrgId);
		this.getBillData().updateValue("salechannelid",saleChannelId);
		
		//查找渠道授权,自动填充
		DynamicObject channelAuth = ChannelAuthHelper.getChannelAuth(orderChannelId, saleChannelId, saleOrgId);
		if(channelAuth != null) {
			long suplierid = channelAuth.getLong("id");
			this.getBillData().updateValue("supplierid",suplierid);
			data.set("supplyrelation", channelAuth.getString("supplyrelation"));
		}		
		
		//获取默认单据类型
		long orderbilltypeid = 0;
		if(orderChannel !=null) {
			orderbilltypeid = orderChannel.getLong("orderbilltype");
			if (orderbilltypeid != 0) {
				DynamicObject billTypeParam = BillTypeParameterHelper.getBillTypeParameterByConstants("ocbsoc_saleorder", orderbilltypeid);
				if (billTypeParam != null) {
					String bbcCustomerOwenr = billTypeParam.getString("customerowner");
					if (bbcCustomerOwenr.equalsIgnoreCase(orgOrder)
							&& ChannelSupplyRelation.SUPPLY_CHANNEL.getValue().equals(data.getString("supplyrelation"))) {
						orderbilltypeid = 100004L;
					} else if (bbcCustomerOwenr.equalsIgnoreCase(channelOrder)
							&& ChannelSupplyRelation.SUPPLY_ORG.getValue().equals(data.getString("supplyrelation"))) {
						orderbilltypeid = 100000L;
					}
				}
			}else {
				if(ChannelSupplyRelation.SUPPLY_CHANNEL.getValue().equals(data.getString("supplyrelation"))) {
					orderbilltypeid = 100004L;
				}else if(ChannelSupplyRelation.SUPPLY_ORG.getValue().equals(data.getString("supplyrelation"))) {
					orderbilltypeid = 100000L;
				}
			}
		}
		if (orderbilltypeid == 0) {
			orderbilltypeid = 100000L;
		}
		this.getBillData().updateValue("billtypeid", orderbilltypeid);
		this.setBusinessType(orderbilltypeid);
		
		if(orderChannel !=null) {
			String controlType = orderChannel.getString("ordercontroltype");
			// Order control type "B" locks the bill type; any other value leaves it editable.
			this.getView().disable("billtypeid", channelOrder.equals(controlType));
		}
		this.setSettleOrg(saleOrgId);
		
		this.initPageHeadDataCommon(event, data);
		// initRecentryEntry fills receipt rows only when none exist, so a prefilled entry is kept.
		this.initRecentryEntry();
		this.setDefaultSaleDept();
		this.setPayType();
	}

	/**
	 * Takes the first sales-org info row of the order channel that matches the current sale org,
	 * and copies its salesman and department before deriving the region. Nothing changes when no
	 * row matches.
	 */
	private void setDefaultSaleDept() {
		List<DynamicObject> channelSaleOrgInfoList = this.getChannelSaleOrgInfoList();
		if(channelSaleOrgInfoList!=null && channelSaleOrgInfoList.size()>0) {
			long salerId = channelSaleOrgInfoList.get(0).getLong("saler_id");
			long deptId =channelSaleOrgInfoList.get(0).getLong("department_id");
			this.getBillData().updateValue("salerid", salerId);
			this.getBillData().updateValue("departmentid", deptId);
			this.setDefaultRegionId();
		} 
	}
	
	/**
	 * Gets every superior org of the department in the "01" view. Among them it keeps orgs whose
	 * structure row has the configured org pattern, and orders by level descending with limit 1,
	 * taking the one with the largest level value. The region is cleared when none matches. A
	 * department id of 0 leaves the region untouched.
	 */
	private void setDefaultRegionId() {
		long deptId = this.getBillData().getLong("departmentid_id");
		long orgpatternId = SysParamsUtil.getOrgPatternId();
		if (deptId != 0) {
			long regionId = 0;
			List<Long> orgParentIdList = OrgUnitServiceHelper.getAllSuperiorOrgs("01", deptId);
			// An empty ancestor list skips the query, and regionId stays 0, which clears the
			// region below.
			if (orgParentIdList.size() > 0) {
				QFilter qFilter = new QFilter("org", QCP.in, orgParentIdList);
				qFilter = qFilter.and(new QFilter(String.join(".", "org", "orgpattern"), QCP.equals, orgpatternId));
				DynamicObjectCollection dynObjColl = QueryServiceHelper.query("bos_org_structure", "org", qFilter.toArray(), "level desc", 1);
				if (!CommonUtils.isNull(dynObjColl)) {
					regionId = dynObjColl.get(0).getLong("org");
				}
			}
			if (regionId != 0) {
				this.getBillData().updateValue("regionid", regionId);
			} else {
				this.getBillData().updateValue("regionid", null);
			}
		}
	}
	
	/**
	 * Runs only when there are no receipt rows. It adds one row per receipt offset of type "1" or
	 * "2" that is audited and enabled, ordered by createtime, carrying its id, money account and
	 * share flag. It then loads references so the rows resolve, and computes balances even when no
	 * offset was found.
	 */
	private void initRecentryEntry() {
		DynamicObjectCollection recentryEntry = this.getBillData().getEntryRowData("recentryentity");
		if(recentryEntry.isEmpty()) {
			QFilter qFilter = new QFilter("type", "in", new String[] { "1", "2" });
			qFilter = qFilter.and(new QFilter("status", QCP.equals, StatusEnum.AUDIT.getValue()));
			qFilter = qFilter.and(new QFilter("enable", QCP.equals, EnableStatusEnum.ENABLE.getValue()));
			DynamicObjectCollection offsetDynObjColl = QueryServiceHelper.query("ocdbd_receiptoffset", String.join(",", "moneyaccountid", "id", "isshareoffset"),
					qFilter.toArray(), "createtime");
			if (!CommonUtils.isNull(offsetDynObjColl)) {
				for (DynamicObject offsetDynObj : offsetDynObjColl) {
					DynamicObject data = this.getBillData().createNewEntryDynamicObject("recentryentity");
					data.set("receiptoffsetid_id", offsetDynObj.getLong("id"));
					data.set("accounttypeid_id", offsetDynObj.getLong("moneyaccountid"));
					data.set("isshareoffset", offsetDynObj.getBoolean("isshareoffset"));
					recentryEntry.add(data);
				}
				this.getBillData().updateValue("recentryentity", recentryEntry);
				// The rows were filled with ids only through the _id fields, so references are
				// loaded to make their objects readable.
				BusinessDataServiceHelper.loadRefence(recentryEntry.toArray(), recentryEntry.getDynamicObjectType());
			}
			this.setAvailablebalance();
		}
	}
	
	/**
	 * @description: 设置经营组织
	 */
	public void setSettleOrg(long saleOrgId) {
		// The company of the sale org becomes the settle org. It is 0 when the org is 0 or has no
		// company. The exchange rate table is then refreshed from that settle org.
		long settleorgid = 0;
		if(saleOrgId!=0) {
			Map<String, Object> map = OrgUnitServiceHelper.getCompanyByOrg(saleOrgId, false, true);
			if (!CollectionUtils.isEmpty(map)) {
				settleorgid = Long.parseLong(map.get("id").toString());
			}
		}
		this.getBillData().updateValue("settleorgid", settleorgid);
		
		setExRateTable(settleorgid);
	}
	
	/**
	 * Settle org 0 clears the rate table and base currency and sets the rate to 1. Otherwise the
	 * first accounting system of the settle org supplies the table and base currency. The rate is
	 * computed only when a settlement currency is set. When no accounting system exists or its
	 * table id is not positive, the method returns and earlier values stay.
	 */
	private void setExRateTable(long settleOrgId) {
		if (settleOrgId == 0) {
			this.getBillData().updateValue("exchangeratetable", 0L);
			this.getBillData().updateValue("exchangerate", 1);
			this.getBillData().updateValue("basecurrency", 0L);
		}
		else {
			DynamicObjectCollection accountingsys = QueryServiceHelper.query("bd_accountingsys_base", "id,exratetable,basecurrrency", new QFilter[] { new QFilter("baseacctorg", "=", settleOrgId) });
			if (CommonUtils.isNull(accountingsys))
				return;
			long exratetableId = accountingsys.get(0).getLong("exratetable");
			if (exratetableId <= 0)
				return;
			this.getBillData().updateValue("exchangeratetable", exratetableId);
			
			long basecurrencyId = accountingsys.get(0).getLong("basecurrrency");
			this.getBillData().updateValue("basecurrency", basecurrencyId);
			DynamicObject settleCurrency = this.getBillData().getDynamicObject("settlecurrency");
			if (settleCurrency != null) {
				setExchangeRate(settleCurrency.getLong("id"), basecurrencyId, exratetableId, new Date());
			}
		}
	}
	
	/**
	 * Keeps only items that can be sold to this org, channel and order channel; duplicate ids keep
	 * the first match. Each kept item becomes a goods row with its units, default line type, tax
	 * rate, quantities, receive channel and address, then a price, a quantity check and a
	 * recalculation. rowId counts only the added rows from 0, so it addresses the right row only
	 * while goodslist starts empty.
	 */
	private void loadItemInfo(LoadDataEvent event, DynamicObject data, List<ExtDynamicObject> items, long orderChannelId, long saleOrgId, long saleChannelId) {
		List<Long> itemIds = items.stream().map(r -> {
			return r.getLong("itemId");
		}).collect(Collectors.toList());
		QFilter filter = new QFilter("id", QCP.in, itemIds);
		DynamicObjectCollection marketItems = OrderHelper.getMarketableGoods(saleOrgId, saleChannelId, orderChannelId, filter);//可销售物料列表查询
		Map<Long, DynamicObject> marketItemMap = marketItems.stream()
				.collect(Collectors.toMap(k -> k.getLong("id"), Function.identity(), (m1, m2) -> m1));
		
		// When none of the requested items is sellable, nothing is added and the ids are logged.
		if(marketItemMap==null ||marketItemMap.isEmpty()) {
			logger.error(" 商品不是可销商品:" + itemIds + "," +"订货渠道："+orderChannelId+",销售组织:"+ saleOrgId);
			return;
		}
		
		// The receive channel is the order channel's "orderchannel" value, and the address is that
		// channel's default delivery address. Both stay 0 when not found.
		long receiveChannelId = 0;
		long receiveAddressId =0;
		DynamicObject orderChannel = CustomerHelper.getCustomerInfoById(orderChannelId);
		if(orderChannel!=null) {
			receiveChannelId = orderChannel.getLong("orderchannel");
			DynamicObject receiceAddress = CustomerHelper.getDefaultDeliveryAddressByChannelId(receiveChannelId);
			if(receiceAddress!=null) {
				receiveAddressId = receiceAddress.getLong("id");
			}
		}
		
		AtomicInteger index = new AtomicInteger();
		
		for (ExtDynamicObject item : items) {
			long itemId = item.getLong("itemId");
			// Items missing from the sellable map are skipped without taking a row index, so the
			// index stays aligned with the added rows.
			if(!marketItemMap.containsKey(item.getLong("itemId"))) {
				continue;
			}
			int rowId = index.getAndIncrement();
			DynamicObject dataObject = this.getBillData().createNewEntryDynamicObject("goodslist");
			// Both the ordered quantity and the quantity take the cart or quick-order amount.
			BigDecimal alterQty =item.getBigDecimal("qty");
			BigDecimal qty =item.getBigDecimal("qty");
			long unitId = marketItemMap.get(itemId).getLong("orderunit.id");
			long baseUnitId = marketItemMap.get(itemId).getLong("baseunit.id");
			long assistunitId = marketItemMap.get(itemId).getLong("assistunit.id");
			long materialId = marketItemMap.get(itemId).getLong("material");
			long auxptyId = item.getLong("auxptyId");
			
			this.getBillData().addEntryRow("goodslist", dataObject);
			this.getBillData().updateValue("itemid", rowId, itemId);
			this.getBillData().updateValue("materialid", rowId, materialId);
			this.getBillData().updateValue("auxptyid", rowId, auxptyId);
			this.getBillData().updateValue("unitid", rowId, unitId);
			this.getBillData().updateValue("baseunitid", rowId, baseUnitId);
			this.getBillData().updateValue("assistunitid", rowId, assistunitId);
			
			// A default line type of 0 means none is configured, and the field is left empty.
			long defaultOrderLineTypeId = OrderHelper.getDefaultOrderLineType();
			if(defaultOrderLineTypeId!=0) {
				this.getBillData().updateValue("orderlinetypeid", rowId, defaultOrderLineTypeId);
			}
			this.setTaxrateTable(rowId, marketItemMap.get(itemId));
			dataObject.set("alterqty", alterQty);
			dataObject.set("qty", qty);
			this.setBaseQtyAndAssistQty(alterQty,qty, unitId, baseUnitId, assistunitId, materialId, rowId);
			this.getBillData().updateValue("receivechannel", rowId, receiveChannelId);
			this.getBillData().updateValue("receiveaddress", rowId, receiveAddressId);
			
			// The price is fetched after alterqty is set because the price request carries that
			// quantity. The quantity rule may then overwrite alterqty under strong control before
			// the algorithm recomputes amounts.
			this.fetchTaxPrice(rowId);
			this.checkOrderQuantity("alterqty",rowId);
			this.getAlgorithm().calByQty(rowId);
			this.getBillData().doFormula();
			this.setIsKneadPrice(rowId);
		}
	}
	
	/**
	 * 按结算币别重新计算汇率
	 */
	public void calcLocalAmount(long settleCurrencyId) {
		// Recomputes the rate for a new settlement currency using the current table and base
		// currency, dated now.
		long exratetableId = this.getBillData().getLong("exchangeratetable_id");
		long basecurrencyId = this.getBillData().getLong("basecurrency_id");
		setExchangeRate(settleCurrencyId, basecurrencyId, exratetableId, new Date());
	}
	
	/**
	 * Returns zero both when the row index has no row and when the field is null, so callers can
	 * do arithmetic without checks.
	 */
	protected BigDecimal getNullToZero(String key, int i) {
		DynamicObject rowData = this.getBillData().getEntryRowData("goodslist", i);
		if (rowData == null) {
			return BigDecimal.ZERO;
		}

		BigDecimal value = rowData.getBigDecimal(key);
		if (value == null) {
			return BigDecimal.ZERO;
		}
		return value;
	}

	public boolean hasTax() {
		return this.billData.getBoolean("hastax");
	}

	/**
	 * Equal currencies give 1 without a lookup. Otherwise the table rate for the date is used, and
	 * a missing or non-positive rate is replaced by 1. Example: the same currency id on both sides
	 * writes 1.
	 */
	private void setExchangeRate(long srcCurId, long targetCurId, long exRateTableId, Date date) {
		BigDecimal exchangeRate = BigDecimal.ZERO;
		if (srcCurId == targetCurId) {
			exchangeRate = BigDecimal.ONE;
		} else {
			exchangeRate = BaseDataServiceHelper.getExchangeRate(exRateTableId, srcCurId, targetCurId, date);
			if ((null == exchangeRate) || (BigDecimal.ZERO.compareTo(exchangeRate) >= 0)) {
				exchangeRate = BigDecimal.ONE;
			}
		}
		this.getBillData().updateValue("exchangerate", exchangeRate);
		this.getView().disable("exchangerate", exchangeRate.compareTo(BigDecimal.ZERO)==0);
	}
	
	/*
     * 单头订货渠道过滤条件
     */
    public QFilter getOrderChannelFilter() {
    	// Allows channels linked to the current sale org that also pass the user's owner
    	// authorization. When none are linked, the filter is id equal to 0.
    	Object saleOrgId = this.getBillData().getLong(String.join("_","saleorgid","id"));
    	Set<Long> channelIdSet = SaleOrderUtil.getOrderChannelIdBySaleOrg(saleOrgId);
    	if(!CommonUtils.isNull(channelIdSet)) {
    		QFilter filter = new QFilter("id", QCP.in, channelIdSet);
    		filter = filter.and(UserUtil.getAuthorizedCommonUserOwnersFilter());
            return filter;
    	}
    	return new QFilter("id", "=", 0);
    }
	
	/*
     * F7字段过滤条件
     */
    @Override
    protected void beforeQueryF7(SelectDataEvent event) {
    	// Adds a filter per lookup field. Some cases stop the lookup when a prerequisite is
    	// missing. The cases that stop with return (settle org, department, region, warehouse,
    	// supplier) skip super.beforeQueryF7, while those that stop with break (receive channel,
    	// receive address) still call it.
    	String eventId = event.getId();
		switch (eventId) {
		case "billtypeid"://单据类型  
			// Bill types come from the order channel's channelproperty; without an order channel
			// the id list is empty.
			DynamicObject orderChannel = this.getBillData().getDynamicObject("orderchannelid");
			List<Long> billTypeIds = new ArrayList<Long>();
			if(orderChannel!=null) {//借销售渠道查找授权，获取对应的渠道类型
				String channelProperty = orderChannel.getString("channelproperty");
				billTypeIds.addAll(ChannelAuthHelper.getBillTypeIdByChannelProperty(channelProperty));	    
			}
			event.getQueryFilter().addQFilter(new QFilter("id", QCP.in, billTypeIds) );
			break;
		case "orderchannelid"://订货渠道  过滤当前销售组织授权渠道与用户渠道数据权限相交部分
			event.getQueryFilter().addQFilter(this.getOrderChannelFilter());
			break;
		case "settleorgid"://结算组织
			// The settle org lookup offers only the single accounting org belonging to the sale
			// org.
			long saleOrgId = this.getBillData().getLong(String.join("_","saleorgid","id"));
			if (saleOrgId <= 0) {
				this.view.showMessage(ResManager.loadKDString("请先选择销售组织","DemandOrderBillPlugin_2",FROM_CLASS_PATH));
				event.setPreventDefault(true);
				return;
			}
			Set<Long> orgIds = new HashSet<Long>();
			long settleOrgId = OrgUtil.getAccountOrg2Org(saleOrgId);
			orgIds.add(settleOrgId);
			event.getQueryFilter().addQFilter(new QFilter("id", QCP.in, orgIds));
			break;
		case "receivechannel"://收货渠道
			long orderChannelId = this.getBillData().getLong(String.join("_", "orderchannelid", "id"));
			if(orderChannelId == 0) {
				this.getView().showMessage(ResManager.loadKDString("请先选择订货渠道。","DemandOrderBillPlugin_3",FROM_CLASS_PATH));
				event.setPreventDefault(true);
				break;
			}
			QFilter filter = getReceiveChannelFilter(orderChannelId);
			event.getQueryFilter().addQFilter(filter);
			break;
		case "receiveaddress": //收货地址
			// Addresses belong to the current goods row's receive channel and have status "C".
			DynamicObject receivechannel = ((DynamicObject) this.getBillData().getEntryRowData("goodslist", event.getCurrentRow().getRow(), "receivechannel"));
			if(receivechannel == null) {
				this.getView().showMessage(ResManager.loadKDString("请先选择收货渠道。","DemandOrderBillPlugin_4",FROM_CLASS_PATH));
				event.setPreventDefault(true);
				break;
			}
			QFilter addressFilter = new QFilter("orderchannel", "=", receivechannel.getLong("id"));
			addressFilter.and("status", "=", "C");
			event.getQueryFilter().addQFilter(addressFilter);		//收货地址为收货渠道
			break;
		case "itemid": 
			orderChannelId = this.getBillData().getLong(String.join("_", "orderchannelid", "id"));
			saleOrgId =this.getBillData().getLong(String.join("_","saleorgid","id"));
			long saleChannelId = this.getBillData().getLong(String.join("_", "salechannelid", "id"));
			// Items use the same sellable-goods filters that loadItemInfo and the itemid change
			// rely on.
			List<QFilter> filters = OrderHelper.getItemFilter(saleOrgId, saleChannelId, orderChannelId);
			event.getQueryFilter().addQFilters(filters);
			break;
		case "salerid"://业务员
			// Salesmen come from the order channel's sales-org info for the current org, with 0
			// ids removed. When none remain, no filter is added.
			List<DynamicObject> channelSaleOrgInfoList = this.getChannelSaleOrgInfoList();
			if(!CommonUtils.isNull(channelSaleOrgInfoList)) {
				Set<Long> salerIdSet = channelSaleOrgInfoList.stream().map(dynObj -> DynamicObjectUtils.getPkValue(dynObj, "saler")).collect(Collectors.toSet());
				salerIdSet.remove(0L);
				if(!CommonUtils.isNull(salerIdSet)) {
					event.getQueryFilter().addQFilter(new QFilter("id", "in", salerIdSet));
				}
			}
			break;
		case "departmentid": //部门
			DynamicObject saler = this.getBillData().getDynamicObject("salerid");
			if (saler == null) {
				this.getView().showToastMessage(ResManager.loadKDString("请先选择业务员。","DemandOrderBillPlugin_5",FROM_CLASS_PATH));
				event.setPreventDefault(true);
				return;
			}
			long salerId = saler.getLong("id");
			// Departments are limited to the orgs of the chosen salesman's positions. With no
			// positions, no filter is added.
			DynamicObjectCollection userPositionList = UserInfoHelper.getUserPositionByUserId(salerId);
			if (userPositionList != null && userPositionList.size() > 0) {
				List<Long> orgIdList = userPositionList.stream().map(r -> {
					return r.getLong("org");
				}).collect(Collectors.toList());
				event.getQueryFilter().addFilter("id", Enums.SqlCompareOperator.in, orgIdList);
			}
			break;
		case "regionid": //大区
			long deptId = this.getBillData().getLong("departmentid_id");
			if (deptId == 0) {
				this.getView().showToastMessage(ResManager.loadKDString("请先选择销售部门。","DemandOrderBillPlugin_6",FROM_CLASS_PATH));
				event.setPreventDefault(true);
				return;
			}
			// Regions are the department's superior orgs with the configured org pattern, the same
			// set setDefaultRegionId picks from.
			List<Long> orgParentIdList = OrgUnitServiceHelper.getAllSuperiorOrgs("01", deptId);
			QFilter regionFilter = new QFilter("id", QCP.in, orgParentIdList);
			regionFilter = regionFilter.and("orgpattern", QCP.equals, SysParamsUtil.getOrgPatternId());
			event.getQueryFilter().addQFilter(regionFilter);
			break;
		case "warehouseid": // 仓库
			if(this.getBillData().getDynamicObject("orderchannelid") == null) {
				this.view.showMessage(ResManager.loadKDString("请先选择订货渠道","DemandOrderBillPlugin_7",FROM_CLASS_PATH));
				event.setPreventDefault(true);
				return;
			}
			// Warehouses are limited to those owned by the order channel.
			event.getQueryFilter().addFilter("owner", Enums.SqlCompareOperator.equal, this.getBillData().getDynamicObject("orderchannelid").getLong("id"));
			break;
		case "accounttypeid":
			event.getQueryFilter().addFilter("accounttype",Enums.SqlCompareOperator.in, new String[]{"A","B"});
			break;
		case "receiptoffsetid": // 收款抵扣类型
			// Offset types "1", "3" and "4" are offered, excluding those already on a receipt row,
			// and they must be enabled and audited.
			QFilter qFilter = new QFilter("type", "in", new String[] { "1", "3", "4" });
			DynamicObjectCollection recEntityColl = this.getBillData().getEntryRowData("recentryentity");
			Set<Long> idSet = recEntityColl.stream().map(dynObj -> DynamicObjectUtils.getPkValue(dynObj, "receiptoffsetid")).collect(Collectors.toSet());
			if (!CommonUtils.isNull(idSet)) {
				qFilter.and(new QFilter("id", "not in", idSet));
			}
			
			event.getQueryFilter().addQFilter(qFilter);
			event.getQueryFilter().addQFilter(new QFilter("enable", QCP.equals, Checked.YES.toString()));
			event.getQueryFilter().addQFilter(new QFilter("status",  QCP.equals, Status.AUDITED.toString()));
		
			break;
		case "supplierid": //供货关系
			DynamicObject orderchannel = this.getBillData().getDynamicObject("orderchannelid");
			if(orderchannel == null) {
				this.view.showMessage(ResManager.loadKDString("请先选择订货渠道","DemandOrderBillPlugin_7",FROM_CLASS_PATH));
				event.setPreventDefault(true);
				return;
			}
			
			long billTypeId = this.getBillData().getLong(String.join("_", "billtypeid", "id"));
			if(billTypeId == 0) {
				this.view.showMessage(ResManager.loadKDString("请先选择单据类型","DemandOrderBillPlugin_8",FROM_CLASS_PATH));
				event.setPreventDefault(true);
				return;
			}
			
			// Authorizations of this order channel that are enabled. Owner "A" also requires
			// supply relation "A". Owner "B" requires relation "B" and an enabled sale channel. A
			// bill type without parameters adds neither condition.
			QFilter f7Filter = new QFilter("orderchannel", "=", orderchannel.getLong("id"));
			f7Filter.and("enable", "=", "1");
			DynamicObject billTypeParam = BillTypeParameterHelper.getBillTypeParameterByConstants(billform_ococ_b2b_order, billTypeId);
			if(billTypeParam != null) {
				String bbcCustomerOwenr = billTypeParam.getString("customerowner");
				if(bbcCustomerOwenr.equalsIgnoreCase(orgOrder)) {
					f7Filter.and("supplyrelation", "=", "A");
				}else if(bbcCustomerOwenr.equalsIgnoreCase(channelOrder)) {
					f7Filter.and("supplyrelation", "=", "B");
					f7Filter.and("salechannel.enable", "=", Checked.YES.toString());
				}
			}
			event.getQueryFilter().addQFilter(f7Filter);
			break;
		case "orderlinetypeid":
         // Line types must have offset type "2" or "0", or a money account that does not support
         // items. They must also be enabled and audited.
         QFilter accountFilter = QFilter.join("moneyaccountid", String.join(".", "ocdbd_incentiveaccount", "id"),
                 new QFilter(String.join(".", "ocdbd_incentiveaccount", "issupportitem"), QCP.equals, "0"));
         DynamicObjectCollection dynColl = QueryServiceHelper.query("ocdbd_orderlinetype", "moneyaccountid", accountFilter.toArray());
         QFilter qfilter = new QFilter("offsettype", "in", new String[] {"2", "0"});
         if (!CommonUtils.isNull(dynColl)) {
             Set<Long> accountIdSet = dynColl.stream().map(dynObj -> dynObj.getLong("moneyaccountid")).collect(Collectors.toSet());
             qfilter = qfilter.or(new QFilter("moneyaccountid", "in", accountIdSet));
         }
         qfilter.and(new QFilter("enable", QCP.equals, Checked.YES.toString()));
         qfilter.and(new QFilter("status", QCP.equals, Status.AUDITED.toString()));
         event.getQueryFilter().addQFilter(qfilter);
		 break;
		case "invoeicetakerid":
		// Both lookups show only enabled, audited records.
		case "vehicleid":
			QFilter enableFilter = new QFilter("enable", QCP.equals, Checked.YES.toString());
			enableFilter.and(new QFilter("status", QCP.equals, Status.AUDITED.toString()));
			event.getQueryFilter().addQFilter(enableFilter);
			break;
		default:
			break;
		}
		super.beforeQueryF7(event);
    }
    
    /**
     * Loads the order channel and keeps its "slaeorginfo" rows whose saleorginfonum matches the
     * current sale org. The list is empty when there is no order channel or no rows.
     */
    private List<DynamicObject> getChannelSaleOrgInfoList() {
		List<DynamicObject> channelSaleOrgInfoList = new ArrayList<DynamicObject>(16);
		long orderChannelId = this.getBillData().getLong("orderchannelid_id");	
		long saleOrgId = this.getBillData().getLong("saleorgid_id");
		if (orderChannelId != 0) {
			DynamicObject orderChannel = BusinessDataServiceHelper.loadSingle(orderChannelId, "ocdbd_channel");
			DynamicObjectCollection saleOrgInfoColl = orderChannel.getDynamicObjectCollection("slaeorginfo");
			if (!CommonUtils.isNull(saleOrgInfoColl)) {
				channelSaleOrgInfoList = saleOrgInfoColl.stream()
						.filter(dynObj -> DynamicObjectUtils.getPkValue(dynObj, "saleorginfonum")==saleOrgId)
						.collect(Collectors.toList());
			}
		}
		return channelSaleOrgInfoList;
	}
	
    /**
     * Allows the order channel itself and channels of the same legal entity channel. When a
     * company channel is set, it also allows that channel and channels under it. Example: legal
     * channel 5 and company 0 give id equals the order channel or legalchannel equals 5. Without
     * an order channel the filter "1 = 0" is returned.
     */
    private QFilter getReceiveChannelFilter(long orderChannelId) {
    	DynamicObject orderChannel = CustomerHelper.getCustomerInfoById(orderChannelId);
    	if(orderChannelId == 0 || orderChannel == null) {
    		return new QFilter("1", "=", "0");
    	}
    	long legalchannelId = orderChannel.getLong("legalchannel"); //所属法律实体
    	QFilter filter = new QFilter("id", "=", orderChannelId);
    	if(legalchannelId > 0) {
    		filter = filter.or(new QFilter("legalchannel", QCP.equals, legalchannelId));
     	}
    	long companychannelId = orderChannel.getLong("companychannel");  //所属子公司
    	if(companychannelId > 0) {
    		filter = filter.or(new QFilter("id", "=", companychannelId)).or(new QFilter("companychannel", "=", companychannelId));
    	}
    	return filter;
    }
	/**
	 * Returns false and shows a prompt with callback key "revokepromotion" when a field in
	 * promotionControl changes after a promotion ran. Otherwise returns true.
	 */
	private boolean changeToRevokePromotion(DataChangeEvent event) {
		String eventId = event.getId();
		Date promotionupdatetime = this.getBillData().getDate("promotionupdatetime");//判断是否执行过促销
		if (promotionControl.contains(eventId) && promotionupdatetime != null) {
			String message = ResManager.loadKDString("检测到已执行促销，如需变动订单内容需要先撤销原有促销，确认撤销吗？", "DemandOrderBillPlugin_9", FROM_CLASS_PATH);
			CallBackArgu callBackArgu = new CallBackArgu("revokepromotion");
			this.getView().showMessage(message, callBackArgu);
			return false;
		}
		return true;
	}
	
    /**
     * A blocked change is put back to its old value, on the row for entry fields and on the header
     * otherwise. Allowed changes go through the per-field switch and then the shared tail. The
     * supplier case returns early for an unchanged id, skipping the tail and super.
     */
    @Override
    protected void onDataChange(DataChangeEvent event) {
    	String eventId = event.getId();
		boolean checkPromotion = changeToRevokePromotion(event);
		if (!checkPromotion) {
			if (event.getRow() >= 0) {
				this.getBillData().updateValue(eventId, event.getRow(), event.getOldValue());
			} else {
				this.getBillData().updateValue(eventId, event.getOldValue());
			}
			event.setPreventDefault(true);
			return;
		}
		boolean isPresent;
    	switch(eventId) {
    	// Updates the business type. When the old and new types differ in customerowner, the
    	// supplier is cleared and sale org, sale channel, relation and all goods rows are reset,
    	// since allowed suppliers depend on the owner.
    	case "billtypeid":
    		DynamicObject billType = (DynamicObject) event.getValue();
			long billTypeId = 0;
			String customerowner = "";
			if (billType != null) {
				billTypeId = billType.getLong("id");
				DynamicObject billTypeParam = BillTypeParameterHelper.getBillTypeParameterByConstants(billform_ococ_b2b_order, billTypeId);
				customerowner = billTypeParam != null ? billTypeParam.getString("customerowner") : "";
			}
			this.setBusinessType(billTypeId);
			
			String customerowner_old = "";
			DynamicObject billType_old = (DynamicObject) event.getOldValue();
			if (billType_old != null) {
				long billTypeId_old = billType_old.getLong("id");
				DynamicObject billTypeParam_old = BillTypeParameterHelper.getBillTypeParameterByConstants(billform_ococ_b2b_order, billTypeId_old);
				customerowner_old = billTypeParam_old != null ? billTypeParam_old.getString("customerowner") : "";
			}
			if (!customerowner.equals(customerowner_old)) {
				this.billData.updateValue("supplierid", 0L);
				this.resetValueBySupplierChange();
			}
    		break;
    	// Only non-present rows are refreshed. A nonzero item resets the quantities and amounts,
    	// then loads material, units, tax rate and price from the sellable record. A cleared item
    	// zeroes prices and recomputes. The auxiliary property is cleared either way, and the
    	// knead-price flag is recomputed for every row.
    	case "itemid":
    		DynamicObject item = (DynamicObject) event.getValue();
			long itemId = 0;
			if (item != null) {
				itemId = item.getLong("id");	
			}
			int rowId = event.getRow();
			isPresent = this.getBillData().getEntryRowData("goodslist", rowId).getBoolean("ispresent");
			if(!isPresent) {
				if (itemId != 0) {
					this.setDefalutItemData(rowId);	
					long orderChannelId = this.getBillData().getLong(String.join("_", "orderchannelid", "id"));
					long saleOrgId =this.getBillData().getLong(String.join("_","saleorgid","id"));
					long saleChannelId =this.getBillData().getLong(String.join("_", "salechannelid", "id"));
					long currencyId =this.getBillData().getLong(String.join("_","settlecurrency","id"));
					QFilter filter = new QFilter("id", QCP.in, itemId);
					DynamicObjectCollection marketItems = OrderHelper.getMarketableGoods(saleOrgId, saleChannelId, orderChannelId, filter);//可销售物料列表查询
					if(marketItems!=null && marketItems.size()>0) {
						DynamicObject itemInfo = marketItems.get(0);
						this.getBillData().updateValue("materialid", rowId, itemInfo.getLong("material"));
						// The auxiliary property is editable only when the item's material uses
						// auxiliary properties.
						this.getView().disable("auxptyid", !itemInfo.getBoolean("material.isuseauxpty"),rowId);
						this.getBillData().updateValue("unitid", rowId, itemInfo.getLong("orderunit.id"));
						this.getBillData().updateValue("baseunitid", rowId, itemInfo.getLong("baseunit.id"));
						this.getBillData().updateValue("assistunitid", rowId, itemInfo.getLong("assistunit.id"));
								
						this.setTaxrateTable(rowId, itemInfo);
							
						this.fetchTaxPrice(rowId);
						this.getAlgorithm().calByEntryChange("taxprice",rowId);
					}
						
				}
				else {
					this.getBillData().updateValue("materialid", rowId, 0L);
					this.getBillData().updateValue("unitid", rowId, 0L);
					this.getBillData().updateValue("baseunitid", rowId, 0L);
					this.getBillData().updateValue("assistunitid", rowId, 0L);
					this.getBillData().updateValue("taxprice", rowId, BigDecimal.ZERO);
					this.getBillData().updateValue("actualtaxprice", rowId, BigDecimal.ZERO);
					this.getBillData().updateValue("pricediscount", rowId, BigDecimal.ZERO);
					this.getBillData().updateValue("discountrate", rowId, BigDecimal.ZERO);
					this.getBillData().updateValue("price", rowId, BigDecimal.ZERO);
					this.getAlgorithm().calByPriceAndTax(rowId);
				}
				this.getBillData().updateValue("auxptyid", rowId, 0L);
			}
			this.setIsKneadPrice(rowId);
			break;
    	case "auxptyid" :
    	// A new unit or auxiliary property fetches a new price and recomputes the row from the tax
    	// price.
    	case "unitid"://单位
    		fetchTaxPrice(event.getRow());
    		this.getAlgorithm().calByEntryChange("taxprice",event.getRow());
    		break;
    	// The other quantities are derived first, and then the price is refetched because the
    	// price request carries alterqty.
    	case "alterqty": //下单数量
    		this.getAlgorithm().calQtysByReqQty(event.getRow());
    		this.fetchTaxPrice(event.getRow());
    		break;
    	// A present row gets zero price, tax and discounts before recomputing; otherwise the price
    	// is fetched again. The line type is set to one of two fixed ids depending on the flag,
    	// and it is locked while the row is a present.
    	case "ispresent": // 赠品
    		isPresent =(boolean) event.getValue();
    		if(isPresent){
    			this.getBillData().updateValue("price", event.getRow(), BigDecimal.ZERO);
    			this.getBillData().updateValue("taxprice", event.getRow(), BigDecimal.ZERO);
    			this.getBillData().updateValue("taxrateid", event.getRow(), BigDecimal.ZERO);
    			this.getBillData().updateValue("taxrate", event.getRow(), BigDecimal.ZERO);
    			this.getBillData().updateValue("unitdiscount", event.getRow(), BigDecimal.ZERO);
    			this.getBillData().updateValue("recdiscount", event.getRow(), BigDecimal.ZERO);
    			this.getBillData().updateValue("pricediscount", event.getRow(), BigDecimal.ZERO);
    			this.getBillData().updateValue("discountamount", event.getRow(), BigDecimal.ZERO);
    			this.getAlgorithm().calByPriceAndTax(event.getRow());
    		}else {
    			this.fetchTaxPrice(event.getRow());
				this.getAlgorithm().calByEntryChange("taxprice",event.getRow());
    		}
    		long orderLindeType = 1275450144497713152L;
    		if(isPresent) {
    			orderLindeType = 1275450424601722880L;
    		}
    		this.getView().disable("orderlinetypeid", isPresent, event.getRow());
    		this.getBillData().updateValue("orderlinetypeid", event.getRow(), orderLindeType);
    		break;
    	// A negative price is replaced by 1, so -5 becomes 1; zero and positive prices stay.
    	case "price": //订货价
    		BigDecimal price = BigDecimalUtil.toBigDecimal(event.getValue());
    		if(price.compareTo(BigDecimal.ZERO) < 0) {
    			price = BigDecimal.ONE;
    			this.getBillData().updateValue("price", event.getRow(), price);
    		}
    		break;
    	case "salerid": //业务员
			// The department becomes the org of the salesman's first position, or 0 when there is
			// none. A cleared salesman leaves the department as it was.
			DynamicObject saler = (DynamicObject) event.getValue();
			if (saler != null) {
				long salerId = saler.getLong("id");
				DynamicObjectCollection userPositionList = UserInfoHelper.getUserPositionByUserId(salerId);
				if (userPositionList != null && userPositionList.size() > 0) {
					this.getBillData().updateValue("departmentId", userPositionList.get(0).getLong("org"), true);
				}else {
					this.getBillData().updateValue("departmentId", (long)0, true);
				}
			}
			break;
    	case "departmentid":
    		this.setDefaultRegionId();
    		break;
    	case "orderchannelid": //订货渠道
    		long orderChannelId = 0;
			DynamicObject newValue =(DynamicObject) event.getValue();
			if(newValue != null){
				orderChannelId = newValue.getLong("id");
			}
    		this.orderChannelChange(orderChannelId);
    		break;
    	case "receivechannel": //收货渠道
    		// The receive address becomes the new receive channel's default delivery address, or 0
    		// when none exists or the channel is cleared.
    		long receivechannel = 0;
    		newValue =(DynamicObject) event.getValue();
			if(newValue != null){
				receivechannel = newValue.getLong("id");
			}
			long receiveAddressId = 0;
			if(receivechannel!=0) {
				DynamicObject deliveryAddress = CustomerHelper.getDefaultDeliveryAddressByChannelId(receivechannel);
				if(deliveryAddress!=null) {
					receiveAddressId = deliveryAddress.getLong("id");
				}
			}
			this.getBillData().updateValue("receiveaddress", event.getRow(), receiveAddressId);
			break;
    	case "supplierid": //供货关系
    		DynamicObject supplierObj = (DynamicObject) event.getValue();
    		DynamicObject oldSupplierObj = (DynamicObject) event.getOldValue();
    		// Re-selecting the same supplier id returns at once, so no recalculation runs.
    		if(oldSupplierObj != null && supplierObj != null && oldSupplierObj.getLong("id") == supplierObj.getLong("id")) {
    			return;
    		}
    		// A positive supplier id takes sale org and channel from its authorization and
    		// refreshes balances. Otherwise the dependent header values and goods rows are reset.
    		// Either way the salesman and department defaults are recomputed for the new org.
    		if (supplierObj != null &&supplierObj.getLong("id")>0) {
    			this.supplierChange(supplierObj);
    			this.setAvailablebalance();
    		} else {
    			this.resetValueBySupplierChange();
    		}
    		this.setDefaultSaleDept();
    		break;
    	case "settlecurrency"://结算币别
    		DynamicObject settlecurrency = (DynamicObject) event.getValue();
    		long settleCurrencyId = 0;
    		if(settlecurrency!=null) {
    			settleCurrencyId = settlecurrency.getLong("id");
    		}
    		// The rate is rebuilt from the header's current table and base currency, dated now.
    		long exratetableId = this.getBillData().getLong("exchangeratetable_id");
    		long basecurrencyId = this.getBillData().getLong("basecurrency_id");
    		setExchangeRate(settleCurrencyId, basecurrencyId, exratetableId, new Date());
    		break;
    	case "billstatus": //单据状态
    		String billStatus = (String)event.getValue();
    		disableFieldByBillStatus(billStatus);
    		break;
    	case "receiptoffsetid": //收款抵扣类型
    		// Copies the offset type's share flag and money account to the row; clearing the
    		// offset type clears both.
    		DynamicObject receiptoffset = (DynamicObject)event.getValue();
    		boolean isshareoffset = false;
    		DynamicObject accounttypeid = null;
    		if(receiptoffset!=null) {
    			isshareoffset = receiptoffset.getBoolean("isshareoffset");
    			accounttypeid = receiptoffset.getDynamicObject("moneyaccountid");
    		}
    		this.getBillData().updateValue("isshareoffset", event.getRow(), isshareoffset);
    		this.getBillData().updateValue("accounttypeid", event.getRow(), accounttypeid);
    		break;
    	case "accounttypeid": //收款类型
    		// A money account may only be chosen after the row has an offset type. Otherwise the
    		// change is blocked and the method returns before the tail.
    		DynamicObject accountTypeDynObj = (DynamicObject)event.getValue();
    		DynamicObject rowReceiptoffset = this.billData.getEntryRowData("recentryentity").get(event.getRow()).getDynamicObject("receiptoffsetid");
    		if (rowReceiptoffset == null) {
    			this.view.showMessage(ResManager.loadKDString("请先选择收款抵扣类型。","DemandOrderBillPlugin_10",FROM_CLASS_PATH));
    			event.setPreventDefault(true);
    			return;
    		}
    		setAvailableBalance(event.getRow());
    		break;
    	case "usedamount": //抵扣金额
    		// The value arrives as text. It must lie between 0 and the row's available balance,
    		// inclusive. Example: balance 100 and input 120 shows the message, writes 0 and blocks
    		// the change.
    		BigDecimal usedAmount = new BigDecimal((String) event.getValue());
    		BigDecimal availablebalance = (BigDecimal) this.billData.getEntryRowData("recentryentity", event.getRow(), "availablebalance");
    		if (usedAmount.compareTo(BigDecimal.ZERO) < 0) {
    			this.view.showMessage(ResManager.loadKDString("抵扣金额不能小于0。","DemandOrderBillPlugin_11",FROM_CLASS_PATH));
    			this.billData.updateValue("usedamount", event.getRow(), BigDecimal.ZERO);
    			event.setPreventDefault(true);
    			return;
    		} else if (usedAmount.compareTo(availablebalance) > 0) {
    			this.view.showMessage(ResManager.loadKDString("抵扣金额不能大于可用余额。","DemandOrderBillPlugin_12",FROM_CLASS_PATH));
    			this.billData.updateValue("usedamount", event.getRow(), BigDecimal.ZERO);
    			event.setPreventDefault(true);
    			return;
    		}
    		break;
    	case "orderlinetypeid": //行类型
   		   	// Picking the line type id paired with the present flag sets ispresent through
   		   	// updateEntryValue. Receipt amounts and receipt-row locks are then recomputed because
   		   	// the offset accounts may have changed.
   		   	DynamicObject orderLineType = (DynamicObject)event.getValue();
   		   	long orderLineTypeId = 0;
   		   	if(orderLineType!=null) {
   		   		orderLineTypeId = orderLineType.getLong("id");
   		   	}
   		   	if(orderLineTypeId == 1275450424601722880L) {//赠品
   		   		this.getBillData().updateEntryValue("ispresent", event.getRow(), true, true);
   		   	}
   		   	this.getAlgorithm().calRecentryEntity();
   		   	this.setRecEntryShow();
   		   	break;
    	case "invoicetype"://发票类型
    		this.setFeildMustInputByInvoiceType();
    		break;
    	case "invoeicetakerid"://收票人
    		DynamicObject invoeicetaker = (DynamicObject) event.getValue();
    		String invoicephone = "";
    		if(invoeicetaker != null) {
    			invoicephone = invoeicetaker.getString("phone");
    		}
    		this.getBillData().updateValue("invoicephone", invoicephone);
    		break;
    	case "vehicleid": //运输车辆
    		DynamicObject vehicle = (DynamicObject) event.getValue();
    		if(vehicle != null) {
    			this.getModel().updateValue("deliveryway", "B");
    		}
    		break;
    	}
    	// Shared tail for every field that reached it: quantity rule, algorithm reaction to the
    	// event, and first sub-row sync.
    	this.checkOrderQuantity(event.getId(), event.getRow());
    	this.getAlgorithm().calByChange(event);
    	this.setSubEntry(event.getId(), event.getRow());
		super.onDataChange(event);
    }
    
    /**
     * Invoice taker, phone and address are required when an invoice type is set and is not "2".
     * Otherwise all three are cleared, and taker and address are locked.
     */
    private void setFeildMustInputByInvoiceType() {
    	String invoiceType = this.getBillData().getString("invoicetype");
		boolean flag = !StringUtils.isEmpty(invoiceType) && !"2".equals(invoiceType);
		this.getView().setRequired(this.getView().getPageId(), "invoeicetakerid", flag);
		this.getView().setRequired(this.getView().getPageId(), "invoicephone", flag);
		this.getView().setRequired(this.getView().getPageId(), "invoiceaddress", flag);
		
		this.getView().disable("invoeicetakerid", !flag);
		this.getView().disable("invoiceaddress", !flag);
		if (!flag) {
			this.getBillData().updateValue("invoeicetakerid", null);
			this.getBillData().updateValue("invoicephone", "");
			this.getBillData().updateValue("invoiceaddress", "");
		}
	}
    
    /**
     * Requests a price for the row's item, unit, auxiliary property and alterqty using the price
     * channel, sale org and settlement currency. A present row only records the standard price.
     * Other rows get operation mode, sale attribute and stock type from the result only where
     * empty and positive, then price discount and tax price.
     */
    private void fetchTaxPrice(int rowId) {
    	long priceChannelId = this.getBillData().getLong(String.join("_", "pricechannelid", "id"));
		long saleOrgId =this.getBillData().getLong(String.join("_","saleorgid","id"));
		long currencyId =this.getBillData().getLong(String.join("_","settlecurrency","id"));
		
		DynamicObject entryRow = this.getBillData().getEntryRowData("goodslist", rowId);
		long itemId = entryRow.getLong(String.join("_", "itemid", "id"));
		long unitId = entryRow.getLong(String.join("_", "unitid", "id"));
		long auxptyId = entryRow.getLong(String.join("_", "auxptyid", "id"));
		BigDecimal qty = entryRow.getBigDecimal("alterqty");
		PriceFetchResult priceFetchResult = this.getPriceFetchResult(saleOrgId, priceChannelId,
				itemId, auxptyId, unitId, currencyId, qty);

		BigDecimal priceDiscount = getPriceDiscount(priceFetchResult);
		BigDecimal taxPrice = getPrice(priceFetchResult);
		boolean isPresent = entryRow.getBoolean("ispresent");
		if (isPresent) {
			this.billData.updateValue("standardprice", rowId, taxPrice);
		}else {
			if(priceFetchResult.getBusinessType() > 0 && this.getBillData().getEntryRowData("goodslist", rowId).getDynamicObject("operationmodeid") == null) {
				this.getBillData().updateValue("operationmodeid", rowId, priceFetchResult.getBusinessType());
			}
			if(priceFetchResult.getItemSaleAttr()>0 && this.getBillData().getEntryRowData("goodslist", rowId).getDynamicObject("saleattrid") == null) {
				this.getBillData().updateValue("saleattrid", rowId, priceFetchResult.getItemSaleAttr());
			}
			if(priceFetchResult.getStoreTypeId()>0 && this.getBillData().getEntryRowData("goodslist", rowId).getDynamicObject("stocktype") == null) {
				this.getBillData().updateValue("stocktype", rowId, priceFetchResult.getStoreTypeId());	
			}
			this.billData.updateValue("pricediscount", rowId, priceDiscount);
			this.billData.updateValue("taxprice", rowId, taxPrice);
		}
    }
    
    /**
     * Reads the row's money account; without one the balance is 0. With a sale channel set, settle
     * org and customer are zeroed so the balance is looked up by channel only. The result is
     * written to availablebalance of that row.
     */
    private void setAvailableBalance(int rowIndex) {
		DynamicObject recEntry = this.getBillData().getEntryRowData("recentryentity", rowIndex);
		long accountId = 0;
		if (recEntry != null) {
			accountId = recEntry.getLong("accounttypeid_id");
		}
		BigDecimal availableBalanceAmount = BigDecimal.ZERO;
		if (accountId > 0) {
			long settleOrgId = this.billData.getLong("settleorgid_id");
			long channelId = this.billData.getLong("balancechannelid_id");
			long saleChannelId = this.billData.getLong("salechannelid_id");
			long customerId = 0;
			if (this.getModel().getDynamicObject("balancechannelid") != null) {
				customerId = this.getModel().getDynamicObject("balancechannelid").getLong("customer_id");
			}
			long settleCurrencyId = this.billData.getLong("settlecurrency_id");
			if(saleChannelId!=0) {
				settleOrgId = 0;
				customerId = 0 ;
			}
			availableBalanceAmount = SaleOrderBusinessHelper.getAvailableBalanceAmount(settleOrgId, customerId, channelId, saleChannelId, settleCurrencyId, accountId);
		}
		this.billData.updateValue("availablebalance", rowIndex, availableBalanceAmount);
	}
    
    /**
     * 订货数量控制
     */
    private void checkOrderQuantity(String key, int index) {
		// Only ordered-quantity changes are checked. The message comes back as text, then "&",
		// then the suggested quantity. Under strong control the suggestion is written back, and
		// the message is shown in both modes. Example: "...&12" writes 12.
		switch (key) {
		case "alterqty": // 下单数量
			String errorMsg = this.getOrderQuantityMsg(index);
			if (StringUtil.isNotNull(errorMsg)) {
				BigDecimal entryqty = new BigDecimal(errorMsg.split("&")[1]);
				errorMsg = errorMsg.split("&")[0];
				if (SysParamsUtil.isOrderQuantityStrongControl() ) {
					this.getBillData().updateValue("alterqty", index, entryqty, true);
				}
				this.getView().showMessage(errorMsg);
			}
			break;
		}

	}
    
    /**
     * Returns "" for rows without item, promotion rows, rows whose material needs an auxiliary
     * property that is missing, and rows without a rule. Otherwise it checks the minimum and then
     * the multiple. Example: min 5, multiple 4, input 3 raises to 5, which leaves remainder 1, so
     * the suggestion is (1+1)×4 = 8 and the result ends in "&8".
     */
    private String getOrderQuantityMsg(int index) {
		// Row numbers in the message are one-based, so index 0 is shown as row 1.
		int rowindex = index + 1;
		String errorHead = MessageFormat.format(ResManager.loadKDString("第{0}行商品批准数量需","DemandOrderBillPlugin_13",FROM_CLASS_PATH), rowindex);
		DynamicObject rowData = this.getBillData().getEntryRowData("goodslist", index);
		DynamicObject item = rowData.getDynamicObject("itemid");
		if(item == null) {
			return "";
		}
		boolean isPromotionEntry = rowData.getBoolean("ispromotion");
		if(isPromotionEntry) {//促销赠品
			return "";
		}
		DynamicObject unitDyObj = rowData.getDynamicObject("unitid");
		String unitTips = "";
		long unitId = 0L;
		if(unitDyObj != null) {
			// The unit name, when present, is shown in parentheses after each quantity in the
			// message.
			unitTips = "(" + unitDyObj.getString("name") + ")";
			unitId = unitDyObj.getLong("id");
		}

		PageCache pageCache = this.getPageCache();
		DynamicObject auxPtyDynObj = rowData.getDynamicObject("auxptyid");
		DynamicObject materialDynObj = rowData.getDynamicObject("materialid");
		if(materialDynObj!=null) {
			DynamicObject material = ItemHelper.getMaterialInfo(materialDynObj.getLong("id"));
			boolean hasattr= material.getBoolean("isuseauxpty");
			if(hasattr && auxPtyDynObj==null) {
				return "";
			}
		}
		
		long itemId = item.getLong("id");
		long auxPtyId = rowData.getLong("auxptyid_id");
		long saleOrgId = this.getBillData().getLong("saleorgid_id");
		long orderChannelId = this.getBillData().getLong("orderchannelid_id");
		// The rule is looked up by sale org, order channel, item, unit and auxiliary property,
		// with the form's page cache passed along.
		Map<String,BigDecimal> orderQuantity = OrderQuantityUtil.getOrderQuantityRlue(saleOrgId, orderChannelId, itemId, unitId, auxPtyId, (IPageCache) pageCache);
		if(orderQuantity == null) {
			return "";
		}
		
		boolean isLessThanMinQty = false;
		boolean isAccordOrderQuantity = true;
		BigDecimal entryqty = rowData.getBigDecimal("alterqty");
		BigDecimal qty = orderQuantity.get("qty").stripTrailingZeros();
		BigDecimal minqty = orderQuantity.get("minqty").stripTrailingZeros();
		StringBuffer errorMessage = new StringBuffer();
		// Below the minimum, the suggestion starts from the minimum, so the multiple check below
		// is applied to that raised value.
		if(entryqty.compareTo(minqty)<0) {
			isLessThanMinQty = true;
			entryqty = minqty;
			errorMessage.append(ResManager.loadKDString("大于","DemandOrderBillPlugin_14",FROM_CLASS_PATH)).append(minqty.toPlainString()).append(unitTips).append('。');
		}
		
		// A zero or negative multiple disables the multiple check. Example: min 5, multiple 0,
		// input 3 returns a minimum-only message ending in "&5" without a suggestion sentence.
		if(qty.compareTo(BigDecimal.ZERO)>0) {
			BigDecimal[] result = entryqty.divideAndRemainder(qty);
			BigDecimal intpart = result[0];
			BigDecimal remainder = result[1];
			if(remainder.compareTo(BigDecimal.ZERO)>0) {
				isAccordOrderQuantity = false;
				// Rounds up to the next multiple; 10 with multiple 4 gives quotient 2 and
				// remainder 2, so 12.
				entryqty = intpart.add(BigDecimal.ONE).multiply(qty).stripTrailingZeros();
				if(isLessThanMinQty) {
					errorMessage.append('且');
				}
				errorMessage.append(MessageFormat.format(ResManager.loadKDString("为{0}{1}的倍数。","DemandOrderBillPlugin_15",FROM_CLASS_PATH), qty.toPlainString(), unitTips));
			}
		}
		if (StringUtil.isNotNull(errorMessage)) {
			if(!isAccordOrderQuantity) {
				errorMessage.append(ResManager.loadKDString("当前购买数量建议为","DemandOrderBillPlugin_16",FROM_CLASS_PATH)).append(entryqty.toPlainString());
			}
			StringBuilder messageBuilder = new StringBuilder();
			messageBuilder.append(errorHead).append(errorMessage).append('&').append(entryqty);
			return messageBuilder.toString();
		} else {
			return "";
		}
	}
    
	/**
	 * Clears sale org, sale channel, supply relation and every goods row, since rows priced for
	 * one supplier no longer apply.
	 */
	private void resetValueBySupplierChange() {
		this.billData.updateValue("saleorgid", 0);
		this.billData.updateValue("salechannelid", 0);
		this.billData.updateValue("supplyrelation", "");
		this.clearEntryRow("goodslist");
	}
	
	/**
	 * The row's tax rate id and percentage come from the material's tax rate on the sellable-goods
	 * record.
	 */
	private void setTaxrateTable(int rowIndex, DynamicObject itemInfo) {
		this.getBillData().updateValue("taxrateid", rowIndex, itemInfo.getLong("material.taxrate.id"));
		this.getBillData().updateValue("taxrate", rowIndex, itemInfo.getBigDecimal("material.taxrate.taxrate"));
	}
	
	/**
	 * Only ordered-quantity changes matter here. The row's first delivery sub-row is created with
	 * defaults when missing; otherwise only its quantity follows alterqty. Other sub-rows are left
	 * alone here.
	 */
	private void setSubEntry(String key, int rowId) {
		switch(key) {
		case "alterqty": //下单数量
			DynamicObject entryRowEntity = this.getBillData().getEntryRowData("goodslist", rowId);
			DynamicObjectCollection subEntries = entryRowEntity.getDynamicObjectCollection("subentryentity");
			if(subEntries.size()==0) {
				DynamicObject subData = subEntries.addNew();
				subData.set("sub_itemid", entryRowEntity.getDynamicObject("itemid"));
				subData.set("sub_qty", entryRowEntity.getBigDecimal("alterqty"));
				subData.set("sub_unitid", entryRowEntity.get("unitid"));
				subData.set("sub_baseunitid", entryRowEntity.get("baseunitid"));
				subData.set("sub_baseqty", entryRowEntity.get("baseqty"));
				subData.set("sub_assistunitid", entryRowEntity.get("assistunitid"));
				subData.set("sub_assistqty", entryRowEntity.get("assistqty"));
				subData.set("sub_requestdate", new Date());
				subData.set("sub_stockorgid", this.getBillData().getDynamicObject("saleorgid"));
				long stockOrgId = this.getBillData().getLong("saleorgid_id");
				subData.set("sub_warehouseid", OrderHelper.getDefaultWarehouseId(stockOrgId));
				subData.set("sub_distributionmodeid", OrderHelper.getDefaultDistributionMode());
			}else {
				subEntries.get(0).set("sub_qty", entryRowEntity.getBigDecimal("alterqty"));
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * A non-zero policy price wins over the item price. Example: policy 0 and item 20 give 20.
	 */
	private BigDecimal getPrice(PriceFetchResult result) {
		BigDecimal price = BigDecimal.ZERO;
		if(result.getPolicyPrice().compareTo(BigDecimal.ZERO) == 0) {
			price = result.getItemPrice();
		}else {
			price = result.getPolicyPrice();
		}
		return price;
	}
	
	/**
	 * For rate-type discounts the base price, policy or item as in getPrice, is multiplied by
	 * discount/100 and rounded half up to two places. Other types use the discount amount as is.
	 * Example: item price 20 and rate 15 give 15/100 = 0.15 and 20 × 0.15 = 3.00.
	 */
	private BigDecimal getPriceDiscount(PriceFetchResult result) {
		BigDecimal priceDiscount= BigDecimal.ZERO;
		int amountPrecision = 2;
		if(DiscountTypeEnum.DISRATE.getValue().equals(result.getDiscountType())) {
			if(result.getPolicyPrice().compareTo(BigDecimal.ZERO) == 0) {
				priceDiscount = result.getItemPrice().multiply(result.getDiscount().divide(BigDecimalConstants.ONEHUNDRED, (result.getDiscount().scale() + 2), BigDecimal.ROUND_HALF_UP)).setScale(amountPrecision, BigDecimal.ROUND_HALF_UP);
			}else {
				priceDiscount = result.getPolicyPrice().multiply(result.getDiscount().divide(BigDecimalConstants.ONEHUNDRED, (result.getDiscount().scale() + 2), BigDecimal.ROUND_HALF_UP)).setScale(amountPrecision, BigDecimal.ROUND_HALF_UP);
			}
		}else {
			priceDiscount = result.getDiscount();
		}
		return priceDiscount;
	}
	
	/**
	 * A null or non-positive quantity is sent as 1, so the price request always has a positive
	 * quantity. When a sale channel supplies the bill, the channel becomes the price owner with
	 * channel supply relation.
	 */
	private PriceFetchResult getPriceFetchResult(long saleOrgId,long priceChannelId,long itemId,long auxptyId,long unitId,long currencyId,BigDecimal qty) {
		if(qty == null || qty.compareTo(BigDecimal.ZERO)<=0) {
			qty = BigDecimal.ONE;
		}
		PriceFetchParam params = kd.occ.ocbase.business.b2b.OrderHelper.builderPriceFetchParam(saleOrgId, priceChannelId, itemId, auxptyId, unitId, currencyId, qty);
		long salechannelId = this.getModel().getLong("salechannelid_id");
		if(salechannelId!=0) {
			params.setChannelSupplyRelation(ChannelSupplyRelation.SUPPLY_CHANNEL);
			params.setOwnerId(salechannelId);
		}
		return PriceServiceUtil.getItemPrice(params);
	}
	
	/**
	 * Without an authorization, sale org, sale channel and relation are cleared and the supplier
	 * stays. Relation "A" clears the sale channel and shows the org name; "B" sets the sale
	 * channel and shows its name. Sale org, settle org and promotion controls then follow the
	 * authorization, and the goods rows are cleared.
	 */
	private void supplierChange(DynamicObject supplierObj) {
		long supplierId = supplierObj.getLong("id");
		DynamicObject channelAuth = ChannelAuthHelper.getChannelAuthById(supplierId);
		if (channelAuth == null) {

			this.billData.updateValue("saleorgid", 0);
			this.billData.updateValue("salechannelid", 0);
			this.billData.updateValue("supplyrelation", "");
			return;
		}
		String name = "";
		String supplyrelation = channelAuth.getString("supplyrelation");
		this.billData.updateValue("supplyrelation", supplyrelation);
		if ("A".equals(supplyrelation)) {
			name = channelAuth.getString("saleorg.name");
			this.billData.updateValue("salechannelid", 0);
		} else if ("B".equals(supplyrelation)) {
			name = channelAuth.getString("salechannel.name");
			this.billData.updateValue("salechannelid", channelAuth.get("salechannel"));
		}
		this.billData.updateValue("saleorgid", channelAuth.get("saleorg"));
		this.setSettleOrg(channelAuth.getLong("saleorg"));
		this.setPromotionBtnIsShow(channelAuth.getLong("saleorg"), true);

		// The supplier object's name is replaced with the org or channel name before being written
		// back, so the field displays that name.
		supplierObj.set("name", name);
		this.billData.updateValue("supplierid", supplierObj);
		this.clearEntryRow("goodslist");
	}
	
	/**
	 * @description: 删除分录所有行记录
	 */
	public void clearEntryRow(String entryId) {
		// Collects every index from 0 to count-1 and deletes them in one call. An empty entry
		// passes an empty list.
		int rowCount = this.billData.getEntryRowData(entryId).getRowCount();
		List<Integer> rows = new ArrayList<>(rowCount);
		for (int i = 0; i < rowCount; i++) {
			rows.add(i);
		}
		this.billData.delEntryRow(entryId, rows);
	}
	
	/**
	 * @description: 订货渠道更改事件
	 */
	public void orderChannelChange(long orderChannelId) {
		// A nonzero channel sets the settlement currency from the channel. Clearing it also clears
		// bill type and business type and unlocks the bill type. Receive channel and address
		// defaults, the first vehicle and salesman data are refreshed. Every goods row loses its
		// item and material and takes the new receive data.
		if (orderChannelId != 0) {
			DynamicObject orderChannel = CustomerHelper.getCustomerInfoById(orderChannelId);
			this.getBillData().updateValue("settlecurrency", orderChannel.getLong("currency"));
		} else {
			this.getBillData().updateValue("settlecurrency", 0L);
			this.getBillData().updateValue("billtypeid", 0L);
			this.getBillData().updateValue("businesstypeid", 0L);
			this.getView().disable("billtypeid", false);
		}
		
		//收货渠道
		long receiveChannelId = 0;
		long receiveAddressId =0;
		DynamicObject orderChannel = CustomerHelper.getCustomerInfoById(orderChannelId);
		if(orderChannel!=null) {
			receiveChannelId = orderChannel.getLong("orderchannel");
			DynamicObject receiceAddress = CustomerHelper.getDefaultDeliveryAddressByChannelId(receiveChannelId);
			if(receiceAddress!=null) {
				receiveAddressId = receiceAddress.getLong("id");
			}
		}
		
		// Only a channel with at least one matching vehicle changes the vehicle. A channel without
		// one keeps the previous vehicle and delivery way.
		List<Long> vehicleIdList = this.queryVehicle(orderChannelId).get(orderChannelId);
		if(!CollectionUtils.isEmpty(vehicleIdList)) {
			this.getModel().updateValue("vehicleid", vehicleIdList.get(0));
			this.getModel().updateValue("deliveryway", "B");
		}
		
		DynamicObjectCollection entrydata = this.getBillData().getEntryRowData("goodslist");
		if(entrydata != null && entrydata.size()>0) {
			AtomicInteger index = new AtomicInteger();
			for (DynamicObject entry : entrydata) {
				int rowid = index.getAndIncrement();
				this.billData.updateValue("itemid", rowid, null);
				this.billData.updateValue("materialid", rowid, null);
				this.billData.updateValue("receiveaddress", rowid, null);
				this.billData.updateValue("receivechannel", rowid, receiveChannelId);
				this.billData.updateValue("receiveaddress", rowid, receiveAddressId);
			}
		}
		this.setDefaultSaleDept();
		this.setPayType();
	}

	/**
	 * Starts from charge-sales. A supplier marked only-cash overrides everything. Otherwise a
	 * non-empty pay type on the order channel is used.
	 */
	protected void setPayType() {
		String payType = PayTypeEnum.CHARGE_SALES.getFlagStr();
		//优先级：供货关系优先于订货渠道,仅现结优先于其他支付方式
		long supplierId = this.getModel().getLong("supplierid_id");
		DynamicObject supplier = supplierId == 0
				? null
				: BusinessDataServiceHelper.loadSingle(supplierId, "ocdbd_channel_authorize");
		long orderChannelId = this.getModel().getLong("orderchannelid_id");
		DynamicObject orderChannel = orderChannelId == 0
				? null
				: BusinessDataServiceHelper.loadSingle(orderChannelId, "ocdbd_channel");
		if(supplier!=null && supplier.getBoolean("onlycash")) {
			payType = PayTypeEnum.ONLY_CASH.getFlagStr();
		}else if(orderChannel!=null && StringUtil.isNotNull(orderChannel.getString("paytype"))) {
			payType = orderChannel.getString("paytype");			
		}
		this.getModel().updateValue("paytype", payType);
	}

	/**
	 * Zeros the row's quantities, base and assist units, tax rate, discount and amounts so values
	 * from the previous item do not carry over.
	 */
	private void setDefalutItemData(int rowId) {
    	this.billData.updateValue("alterqty", rowId, BigDecimal.ZERO);
    	this.billData.updateValue("qty", rowId, BigDecimal.ZERO);
		this.billData.updateValue("baseunitid", rowId, 0L);
		this.billData.updateValue("alterbaseqty", rowId, BigDecimal.ZERO);
		this.billData.updateValue("baseqty", rowId, BigDecimal.ZERO);
		
		this.billData.updateValue("assistunitid", rowId, 0L);
		this.billData.updateValue("alterassistqty", rowId, BigDecimal.ZERO);
		this.billData.updateValue("assistqty", rowId, BigDecimal.ZERO);
		
		this.billData.updateValue("taxrate", rowId, BigDecimal.ZERO);
		this.billData.updateValue("discountamount", rowId, BigDecimal.ZERO);
		
		this.billData.updateValue("taxamount", rowId, BigDecimal.ZERO);
		this.billData.updateValue("tax", rowId, BigDecimal.ZERO);
		this.billData.updateValue("amount", rowId, BigDecimal.ZERO);
    }
	
	/**
	 * Unit, base unit, assist unit and material ids are reread from the row when it exists,
	 * overriding the passed ones. Base quantities are converted from the order unit and fall back
	 * to qty when conversion gives 0 or an id is missing. Assist quantities stay 0 in that case.
	 */
	private void setBaseQtyAndAssistQty(BigDecimal alterQty,BigDecimal qty,long unitId,long baseUnitId,
			long assistUnitId,long materialId,int rowId) {
		DynamicObject rowData = this.getBillData().getEntryRowData("goodslist", rowId);
		if (rowData != null) {
			DynamicObject unit = rowData.getDynamicObject("unitid");
			unitId = unit != null ? unit.getLong("id") : 0;
			DynamicObject baseUnit = rowData.getDynamicObject("baseunitid");
			baseUnitId = baseUnit != null ? baseUnit.getLong("id") : 0;
			DynamicObject assistUnit = rowData.getDynamicObject("assistunitid");
			assistUnitId = assistUnit != null ? assistUnit.getLong("id") : 0;
			DynamicObject material = rowData.getDynamicObject("materialid");
			materialId = material != null ? material.getLong("id") : 0;
		}
		
		BigDecimal alterBaseQty = BigDecimal.ZERO;
		BigDecimal baseQty = BigDecimal.ZERO;
		if(unitId!=0 && baseUnitId!=0 && materialId!=0) {
			alterBaseQty = OrderHelper.unitConvert(alterQty, baseUnitId, unitId, materialId);
			baseQty = OrderHelper.unitConvert(qty, baseUnitId, unitId, materialId);
		}
		this.billData.updateValue("alterbaseqty", rowId, alterBaseQty.compareTo(BigDecimal.ZERO) == 0? qty : alterBaseQty);
		this.billData.updateValue("baseqty", rowId, baseQty.compareTo(BigDecimal.ZERO) == 0? qty : baseQty);
		
		BigDecimal alterAssistQty = BigDecimal.ZERO;
		BigDecimal assistQty = BigDecimal.ZERO;
		if(unitId!=0 && assistUnitId!=0 && materialId!=0) {
			alterAssistQty = OrderHelper.unitConvert(alterQty, assistUnitId, unitId, materialId);
			assistQty = OrderHelper.unitConvert(qty, assistUnitId, unitId, materialId);
		}
		this.billData.updateValue("alterassistqty", rowId, alterAssistQty);
		this.billData.updateValue("assistqty", rowId, assistQty);
	}
	
	/** 
 	* @description: 设置经营类型
 	*/
	public void setBusinessType(long billTypeId) {
		// Ids of 0 or below are ignored. A bill type without parameters sets business type 0. A
		// parameter without a business type leaves the field unchanged.
		if (billTypeId <= 0) {
			return;
		}

		DynamicObject billTypeParam = BillTypeParameterHelper.getBillTypeParameterByConstants(billform_ococ_b2b_order, billTypeId);
		if (billTypeParam != null) {
			DynamicObject businesstype = billTypeParam.getDynamicObject("businesstype");
			if (businesstype != null) {
				this.getBillData().updateValue("businesstypeid", businesstype.getPkValue());
			}
			
		} else {
			this.getBillData().updateValue("businesstypeid", 0L);
		}
	}
	
	/**
	 * promotionupdatetime is turned into date text and parsed back, dropping its time part, and
	 * written straight into the data object. Every goods row then takes the header request date.
	 */
	private void setEntryRequestDate(){
		DynamicObjectCollection rowDatas = this.billData.getEntryRowData("goodslist");
		Date requestDate = this.billData.getDate("requestdate");
		Date promotionDate = this.billData.getDate("promotionupdatetime"); 
		if (promotionDate != null) {
			String promotionDateStr =  DateUtil.toDateStr(promotionDate);
			this.getBillData().getDataObject().set("promotionupdatetime", DateUtil.toDate4yyyyMMdd(promotionDateStr));
		}
		AtomicInteger index = new AtomicInteger();
		for(DynamicObject rowData : rowDatas) {
			int rowId = index.getAndIncrement();
			this.getBillData().updateEntryValue("entryrequestdate", rowId, requestDate);
		}
	}
    
	/**
	 * Blocks adding or deleting goods rows after a promotion ran. Before save or submit it stamps
	 * request dates and copies every sub-row from its parent row. It blocks deleting the receipt
	 * row of offset type "2". A submit on status A can be diverted into the promotion
	 * confirmation. A submit that passes saves first and is blocked when the save fails.
	 */
	@Override
	protected void beforeOperation(SelectionEvent event, DynamicObject[] dataObjects) {
		String eventId = event.getId();
		switch(eventId) {
		case "addentry":
		case "delentry":
			Date promotionupdatetime = this.getBillData().getDate("promotionupdatetime");//判断是否执行过促销
			if (promotionupdatetime != null) {
				String message = ResManager.loadKDString("检测到已执行促销，如需变动订单内容需要先撤销原有促销，确认撤销吗？", "DemandOrderBillPlugin_9", FROM_CLASS_PATH);
				CallBackArgu callBackArgu = new CallBackArgu("revokepromotion");
				this.getView().showMessage(message, MessageBoxType.YesNO, callBackArgu);
				event.setPreventDefault(true);
				return;
			}
			break;
		case "save":
		case "submit" :
		case "bottomsubmit" :
			this.setEntryRequestDate();
			if( dataObjects != null && dataObjects.length > 0) {
				for(DynamicObject dataObject : dataObjects) {
					DynamicObjectCollection itemEntry = dataObject.getDynamicObjectCollection("goodslist");
					if (itemEntry != null && itemEntry.size() > 0) {
						for(int i = 0; i < itemEntry.size();i++) {
							DynamicObject entryRowEntity = itemEntry.get(i);

							// Every sub-row is overwritten from its parent row, so quantities,
							// units and receive data match the goods row at save time.
							DynamicObjectCollection subEntries = entryRowEntity.getDynamicObjectCollection("subentryentity");
							if(subEntries!=null && subEntries.size()>0) {
								for(DynamicObject subData : subEntries) {
									subData.set("sub_itemid", entryRowEntity.getDynamicObject("itemid"));
									subData.set("sub_qty", entryRowEntity.get("alterqty"));
									subData.set("sub_unitid", entryRowEntity.get("unitid"));
									subData.set("sub_baseunitid", entryRowEntity.get("baseunitid"));
									subData.set("sub_baseqty", entryRowEntity.get("baseqty"));
									subData.set("sub_assistunitid", entryRowEntity.get("assistunitid"));
									subData.set("sub_assistqty", entryRowEntity.get("assistqty"));
									subData.set("sub_stockorgid", this.getBillData().getDynamicObject("saleorgid"));
									long stockOrgId = this.getBillData().getLong("saleorgid_id");
									subData.set("sub_warehouseid", OrderHelper.getDefaultWarehouseId(stockOrgId));
									subData.set("sub_addressid",  entryRowEntity.get("entryaddressid"));
									subData.set("sub_detailaddress",  entryRowEntity.get("entryconsigneeaddress"));
									subData.set("sub_contactname",  entryRowEntity.get("entryconsigneename"));
									subData.set("sub_telephone", entryRowEntity.get("entryconsigneephone"));
									subData.set("sub_receivechannelid", entryRowEntity.get("receivechannel"));
								}
							}
						}
					}
				}
			}
			break;
		case "delentry1":
			List<SelectedRow> selections = event.getSelections();
			if( dataObjects != null && dataObjects.length > 0) {
				for(DynamicObject dataObject : dataObjects) {
					DynamicObjectCollection recentryEntry = dataObject.getDynamicObjectCollection("recentryentity");
					for (SelectedRow curRow : selections) {
						DynamicObject receiptoffset = recentryEntry.get(curRow.getRow()).getDynamicObject("receiptoffsetid");
						if (receiptoffset != null && receiptoffset.getString("type").equals("2")) {
							this.view.showMessage(ResManager.loadKDString("不能删除预付款默认行。","DemandOrderBillPlugin_17",FROM_CLASS_PATH));
	    					event.setPreventDefault(true);
	    					return;
						}
					}
				}
			}
			break;
		}
		
		// The promotion service is asked only for status A submits that have not run a promotion.
		// A failed call counts as closed and lets the submit continue.
		if (BillStatus.A.toString().equals(this.getBillData().getString("billstatus")) && ("submit".equals(eventId) || "bottomsubmit".equals(eventId))) {//订单提交前判断促销明细是否有数据
			Date promotionupdatetime = this.getBillData().getDate("promotionupdatetime");
			long saleOrgId = this.getBillData().getLong("saleorgid_id");
			
			boolean isOpenPromotion = false;
			if (saleOrgId != 0 && promotionupdatetime == null) {
				try {
					List<Long> saleOrgIds = new ArrayList<Long>();
					saleOrgIds.add(saleOrgId);
					JSONObject result = (JSONObject) DispatchServiceHelper.invokeBizService("occ", "ocdpm",
							"OpenPromotionService", "queryOpenPromotion", new Object[] { saleOrgIds });
					if (result != null && result.getJSONObject("data") != null
							&& result.getJSONObject("data").getBoolean(saleOrgId + "")) {
						isOpenPromotion = true;
					}
				} catch (Exception e) {
					LogUtil.info(this.getClass(),
							ResManager.loadKDString("调用促销是否开启接口失败", "DemandOrderBillPlugin_0", FROM_CLASS_PATH), e);
				}
			}

			if (isOpenPromotion && promotionupdatetime == null) {
				String message = ResManager.loadKDString(
						"检测到当前订单无促销结果，确认是否跳过促销匹配环节直接提交订单？温馨提示：促销匹配请点击商品明细左上方按钮“促销执行”。",
						"DemandOrderBillPlugin_18", FROM_CLASS_PATH);
				// The confirm prompt carries the "submit" callback key, and onMessageCallBack
				// performs the submit when the user agrees.
				CallBackArgu callBackArgu = new CallBackArgu("submit");
				this.getView().showMessage(message, callBackArgu);
				event.setPreventDefault(true);
				return;
			}
		}
		if ("submit".equals(eventId) || "bottomsubmit".equals(eventId)) {
			// Submit first saves the data objects under the view's form id; only a failed save
			// stops the submit here.
			OperationResult operationResult = ExtFormServiceHelper.executeOperate(this.getView().getExtCtx(), event.getViewId(), "save",
					dataObjects);
			if (!operationResult.isSuccess()) {
				event.setOperationResult(operationResult);
				StringBuilder errorMessage = new StringBuilder();
				errorMessage.append(operationResult.getMessage()).append("\r\n");// 操作错误信息
				List<ValidateResult> validateResultList = operationResult.getValidateResult().getValidateErrors();// 获取数据校验结果
				for (ValidateResult validateResult : validateResultList) {
					for (OperateErrorInfo operateErrorInfo : validateResult.getAllErrorInfo()) {
						// A warning-level entry restarts the message buffer, so only messages from
						// that entry on are shown.
						if (operateErrorInfo.getLevel().equals(ErrorLevel.Warning)) {
							errorMessage = new StringBuilder();
						}
						errorMessage.append(operateErrorInfo.getMessage()).append("\r\n");// 校验错误信息
					}
				}
				this.getView().showMessage(errorMessage.toString());
				event.setPreventDefault(true);
			}
		}
		
		super.beforeOperation(event, dataObjects);
	}

	/**
	 * "queryamount" opens the flow record list for the row's account, passing the settle org under
	 * the key saleorgid. "refreshbalance" recomputes the current row's balance.
	 */
	@Override
	protected void onClick(ClickEvent event) {
		String eventId = event.getId();
		switch (eventId) {
		case "queryamount": // 查看金额
			SelectedRow currentRow = event.getCurrentRow();
			DynamicObject currentRecEntry = this.getModel().getEntryRowData("recentryentity",currentRow);
			if(currentRecEntry != null) {
				long accountTypeId = currentRecEntry.getLong("accounttypeid_id");
				long balanceChannelId = this.getModel().getLong("balancechannelid_id");
				long saleOrgId =  this.getModel().getLong("settleorgid_id");
				long saleChannelId =  this.getModel().getLong("salechannelid_id");
				OpenParam openParam = new OpenParam();
				openParam.setTarget(OpenParam.OpenTarget.MainTab);
				openParam.setViewId("ocepfp_flowrecordlist");
				openParam.addCustomParam("orderchannelid", balanceChannelId + "");
				openParam.addCustomParam("saleorgid", saleOrgId + "");
				openParam.addCustomParam("salechannelid", saleChannelId + "");
				openParam.addCustomParam("accountTypeid", accountTypeId + "");
				this.getView().showView(openParam);
			}
			break;
		case "refreshbalance": // 刷新
			setAvailableBalance(event.getCurrentRow().getRow());
			break;
		}
		
		super.onClick(event);
	}

	
    /**
     * Promotion execution requires a saved bill. When a promotion already ran, the user must first
     * confirm a rerun through the "promotionexecute" callback. Revoke works only after a
     * promotion. The supplement popup needs balance channel, settle org and currency, and returns
     * early without super when any is 0. The promotion paths always prevent the default action.
     */
    @Override
    protected void onToolbarClick(ToolbarClickEvent event) {
    	String eventId = event.getId();
    	//执行促销
		switch (eventId) {
		case "promotionexecutebtn":
			if(this.getBillData().getLong("id") == 0) {
				this.getView().showMessage(ResManager.loadKDString("执行促销前请先保存订单","DemandOrderBillPlugin_19",FROM_CLASS_PATH));
    			event.setPreventDefault(true); 
    			break;
			}
			
			if(this.getBillData().getDate("promotionupdatetime")!=null) {
				String message = ResManager.loadKDString("已执行了促销政策，再次执行促销将清空当前执行的促销政策并重新计算， 请确认是否继续？", "DemandOrderBillPlugin_20", FROM_CLASS_PATH);
				CallBackArgu callBackArgu = new CallBackArgu("promotionexecute");
				this.getView().showMessage(message, MessageBoxType.YesNO, callBackArgu);
				event.setPreventDefault(true);
				break;
			}
			
			boolean result = this.excutePromotion(this.getBillData().getDataObject());
			if (!result) {
				event.setPreventDefault(true); 
				break;
			}
			this.view.showToastMessage(ResManager.loadKDString("执行促销成功！","DemandOrderBillPlugin_21",FROM_CLASS_PATH)); 
			event.setPreventDefault(true); 
			break;
		case "promotionrevokebtn": //清除促销
			Date promotionUpdateTime = this.getBillData().getDate("promotionupdatetime");
			if(promotionUpdateTime!=null) {
				this.excuteRevokePromotion();
				this.view.showToastMessage(ResManager.loadKDString("撤销促销成功！","DemandOrderBillPlugin_22",FROM_CLASS_PATH)); 
				event.setPreventDefault(true); 
				break;
			}
			this.getView().showMessage(ResManager.loadKDString("订单未执行任何促销， 无法清除。","DemandOrderBillPlugin_23",FROM_CLASS_PATH));
			event.setPreventDefault(true); 
			break;
		case "additemsupplementbtn": // 补差
			DynamicObject balanceChannel = this.getBillData().getDynamicObject("balancechannelid");
			long channelId = 0;
			if(balanceChannel!=null) {
				channelId = balanceChannel.getLong("id");
			}
			long customerId = 0;
			if(balanceChannel!=null) {
				customerId = balanceChannel.getLong("customer_id");
			}
			long orgId = this.getBillData().getLong("settleorgid_id");
			long setCurrencyId = this.getBillData().getLong("settlecurrency_id");
			if(channelId==0 || orgId==0 || setCurrencyId==0) {
				this.getView().showMessage(ResManager.loadKDString("需要先填写结算组织、订货渠道、结算币别信息，请检查。", "DemandOrderBillPlugin_24", FROM_CLASS_PATH));
				return;
			}
			OpenParam openParam = new OpenParam();
			openParam.setTarget(OpenParam.OpenTarget.Pop);
			openParam.setViewId("ocepfp_selectsupplement");
			openParam.addCustomParam("channelid", channelId + "");
			openParam.addCustomParam("customerid", customerId + "");
			openParam.addCustomParam("orgid", orgId + "");
			openParam.addCustomParam("setcurrencyid", setCurrencyId + "");
			openParam.setParentInfo(this.getView().getViewId(), this.getView().getPageId(), "saleorgid");
			openParam.setHeight("600px");
			this.getView().showView(openParam);
			break;
		}
    	
        super.onToolbarClick(event);
    }
    
    /**
	 * @description: 撤销促销
	 */
	private void excuteRevokePromotion() {
		// Clears the promotion time and result rows. It deletes goods rows flagged ispromotion,
		// and on the others zeroes the promotion discount and restores a positive saved price
		// discount before recomputing. Rows are deleted after the loop so the indices stay valid
		// during iteration.
		this.getBillData().updateValue("promotionupdatetime", null);
		this.getBillData().delEntryAllRow("promotion_entry");
		
		DynamicObjectCollection itemEntry = this.getBillData().getEntryRowData("goodslist");
		if (itemEntry != null) {
			List<Integer> needDeleteRows = new ArrayList<>();
			AtomicInteger index = new AtomicInteger(0);
			for (DynamicObject item : itemEntry) {
				int rowId = index.getAndIncrement();
				if (item.getBoolean("ispromotion")) {
					needDeleteRows.add(rowId);
					continue;
				}
				this.getBillData().updateValue("promotiondiscount", rowId, BigDecimal.ZERO, true);
				if (BigDecimal.ZERO.compareTo(item.getBigDecimal("oldpricediscount")) < 0) {
					this.getBillData().updateValue("pricediscount", rowId, item.getBigDecimal("oldpricediscount"), true);
				}
				this.getAlgorithm().calByEntryChange("promotiondiscount", rowId);
				this.getAlgorithm().calStandardPriceAndAmount(rowId);
			}
			this.getBillData().delEntryRow("goodslist", needDeleteRows);
		}
		this.getAlgorithm().calRecentryEntity();
		this.getBillData().updateFormData();
	}
	
	/**
	 * @description: 促销执行方法
	 * @param dataObject 表单数据
	 * @return 是否已直接完成促销执行
	 */
	private boolean excutePromotion(DynamicObject dataObject) {
		// Revokes earlier results first so they do not stack, then saves the bill and asks the
		// promotion service using the saved id. No result shows a message. When a choice is
		// needed, a selection popup opens and false is returned. Otherwise the results are applied
		// and stamped with the current time.
		this.excuteRevokePromotion();
		String resultMsg = this.beforePromotionexecute(dataObject);
		if (StringUtil.isNotNull(resultMsg)) {
			this.getView().showMessage(resultMsg);
			return false;
		}
		// The primary key is read after the save, which assigns it for a new bill.
		long orderId = (Long) dataObject.getPkValue();
		//调用促销接口
		List<PromotionDetailParams> promotionDetailList = OrderHelper.calculateBillPromotion(orderId);
		if (promotionDetailList == null || promotionDetailList.size() == 0) {
			this.getView().showMessage(ResManager.loadKDString("无可匹配的促销政策!","DemandOrderBillPlugin_25",FROM_CLASS_PATH));
			return false;
		}
		boolean isCreateWindow = this.isCreateWindowForPromotion(promotionDetailList);
		// 判断是否需要创建促销选择界面
		if (isCreateWindow) {
			OpenParam openParam = new OpenParam();
			openParam.setTarget(OpenParam.OpenTarget.Pop);
			openParam.setViewId("ocepfp_selectpromotion");
			openParam.setParentInfo(this.getView().getViewId(),this.getView().getPageId(), "saleorgid");
			openParam.addCustomParam("orderid", orderId + "");
			openParam.setHeight("600px");
			this.getView().showView(openParam);
			return false;
		}
		//创建表头促销分录
		this.createPromotionEntry(promotionDetailList);
		this.getBillData().updateValue("promotionupdatetime", TimeServiceHelper.now());
		this.getBillData().updateFormData();
		return true;
	}
	
	/**
	 * A choice window is needed when any row of type "B" has a positive surcharge price, a
	 * between-group type other than the fixed id, or an in-group type equal to the other fixed id.
	 */
	private boolean isCreateWindowForPromotion(List<PromotionDetailParams> promotionDetailList) {
		if(promotionDetailList == null || promotionDetailList.size() == 0) {
			return false;
		}
		List<PromotionDetailParams> searchList = promotionDetailList.stream().filter(r-> 
		("B".equals(r.getRowType()) && ((r.getGexPrice() != null && BigDecimal.ZERO.compareTo(r.getGexPrice()) < 0) 
				|| 1102930993175991296L != r.getTypeBetGroupId() || 1102930620486668288L == r.getTypeInGroupId()))
		).collect(Collectors.toList());
		
		if(searchList.size()>0) {
			return true;
		}else {
			return false;
		}
	}
	
	/**
	 * Saves through the platform "save" operation. It returns the operation message plus every
	 * validation message, each on its own line, or "" on success.
	 */
	private String beforePromotionexecute(DynamicObject dataObject) {
		OperateOption option = OperateOption.create();
		OperationResult operationResult = OperationServiceHelper.executeOperate("save", "ocepfp_demandorder",
				new DynamicObject[] { dataObject }, option);
		if (!operationResult.isSuccess()) {
			StringBuilder errorMessage = new StringBuilder();
			errorMessage.append(operationResult.getMessage()).append("\r\n");// 操作错误信息
			List<ValidateResult> validateResultList = operationResult.getValidateResult().getValidateErrors();// 获取数据校验结果
			for (ValidateResult validateResult : validateResultList) {
				for (OperateErrorInfo operateErrorInfo : validateResult.getAllErrorInfo()) {
					errorMessage.append(operateErrorInfo.getMessage()).append("\r\n");// 校验错误信息
				}
			}
			return errorMessage.toString();
		}
		return "";
	}
	
	/**
	 * Callbacks with any result other than "1" return before super. "promotionexecute" reruns the
	 * promotion, "revokepromotion" revokes it, and "submit" submits the bill and runs the same
	 * after-submit refresh as the operation path.
	 */
	@Override
	public void onMessageCallBack(MessageCallBackEvent event) {
		
		if(!"1".equals(event.getResult())) {
			return;
		}
		String eventId = event.getActionKey();
		switch (eventId) {
		case "promotionexecute":
			boolean isSuceess = this.excutePromotion(this.getBillData().getDataObject());
			if (isSuceess) { 
				this.getView().showToastMessage(ResManager.loadKDString("促销执行成功。","DemandOrderBillPlugin_26",FROM_CLASS_PATH));
			}
			break;
		case "revokepromotion":
			this.excuteRevokePromotion();
			break;
		case "submit":
			//执行提交操作
	    	OperationResult operationResult = ExtFormServiceHelper.executeOperate(this.getView().getExtCtx(), 
					"ocepfp_demandorder", "submit", new DynamicObject[] {this.getBillData().getDataObject()});
			
			event.setOperationResult(operationResult);
			if(!operationResult.isSuccess()) {
				StringBuilder errorMessage = new StringBuilder();
				errorMessage.append(operationResult.getMessage()).append("\r\n");//操作错误信息
				List<ValidateResult> validateResultList = operationResult.getValidateResult().getValidateErrors();//获取数据校验结果
				for(ValidateResult validateResult : validateResultList) {
					for(OperateErrorInfo operateErrorInfo : validateResult.getAllErrorInfo()) {
						errorMessage.append(operateErrorInfo.getMessage()).append("\r\n");//校验错误信息
					}
				}
				this.getView().showMessage(errorMessage.toString());
				return;
			}
			this.getView().showToastMessage(ResManager.loadKDString("提交成功!","DemandOrderBillPlugin_27",FROM_CLASS_PATH));
			// After a successful submit the status becomes "B", and afterSaveAndSubmit then locks
			// fields for that status.
			this.getBillData().updateValue("billstatus", "B");
			this.afterSaveAndSubmit(eventId, event.getCustomParam().getString("cartids"), new DynamicObject[] {this.getBillData().getDataObject()}, operationResult.isSuccess());
			break;
		}
		super.onMessageCallBack(event);
	}
    
    /**
	 * @description: 创建促销结果分录
	 */
	private void createPromotionEntry (List<PromotionDetailParams> promotionDetailList) {
		// Builds the promotion result rows first. It then adds present rows to the goods list and
		// applies each row's deduction, capped by its amount. The capped totals are spread back
		// over the result rows.
		if(promotionDetailList != null && promotionDetailList.size() > 0) {
			DynamicObjectCollection dataList = new DynamicObjectCollection();
			this.getBillData().updateValue("promotion_entry", dataList);
			Map<Long, BigDecimal> promotionDeductamountMap = this.setPromotionEntry(dataList, promotionDetailList);

			DynamicObjectCollection itemEntry = this.getBillData().getEntryRowData("goodslist");
			this.addPromotionItem(itemEntry, dataList);
			Map<Long, BigDecimal> actualPromotionDeductamountMap = this.setActualPromotionDeductToEntry(promotionDeductamountMap, itemEntry);
			this.setActualPromotionDeduct(actualPromotionDeductamountMap);
		}
	}

	
	/**
	 * Maps each detail to a result row. Condition "A" fills quantity thresholds, and other
	 * conditions fill amount thresholds. A row needs a present choice when its surcharge price is
	 * positive or its in-group type is the fixed id. Positive planned deductions are summed per
	 * order entry id. Example: two details for entry 9 with 10 and 5 give 9 → 15.
	 */
	private Map<Long, BigDecimal> setPromotionEntry(DynamicObjectCollection dataList, List<PromotionDetailParams> promotionDetailList) {
		DynamicObjectCollection entryData = this.getBillData().getEntryRowData("promotion_entry");
		Map<Long, BigDecimal> promotionDeductamountMap = new HashMap<>();
		for(PromotionDetailParams promotionDetail : promotionDetailList) {
			DynamicObject promotionData = this.getBillData().createNewEntryDynamicObject("promotion_entry");
			promotionData.set(String.join("_", "promotionpolicyid", "id"), promotionDetail.getId());  // 促销政策ID
			promotionData.set(String.join("_", "pmt_itemid", "id"), promotionDetail.getItemId());  //赠品物料ID &促销使用_物料id
			promotionData.set(String.join("_", "pmt_auxptyid", "id"), promotionDetail.getAuxptyId());  //辅助属性ID &促销使用_辅助属性id
			promotionData.set(String.join("_", "promotiongroupno", "id"), promotionDetail.getGroupId()); //执行促销条件组号ID
			promotionData.set("pmt_ispresent", "B".equals(promotionDetail.getRowType()));
			promotionData.set(String.join("_", "pmt_unitid", "id"), promotionDetail.getUnitId()); //赠品单位 &促销使用_单位id
			if("A".equals(promotionDetail.getProCondition())) {
				promotionData.set("achieveqty", promotionDetail.getAchieveScalar()); //达标数量
				promotionData.set("billachieveqty", promotionDetail.getWholeAchieveScalar()); //整单达标数量
			}else {
				promotionData.set("achieveamount", promotionDetail.getAchieveScalar());  //达标金额
				promotionData.set("billachieveamount", promotionDetail.getWholeAchieveScalar());  //整单达标金额
			}
			promotionData.set("pricediscountamount", promotionDetail.getPriceDiscountAmount());  //改价折扣后金额
			promotionData.set("promotionprice", promotionDetail.getPromotionPrice());  //促销价
			promotionData.set("promotiondiscountamount", promotionDetail.getTotalAmount());  //促销折扣后金额
			promotionData.set("discountrate", promotionDetail.getDiscount());  //折扣率
			promotionData.set("billdiscountrate", promotionDetail.getWholeDiscountRate());  //整单折扣率
			promotionData.set("planedeductamount", promotionDetail.getDeductAmount());  //可抵扣商品货款金额
			//促销赠品数量
			promotionData.set("presentqty", promotionDetail.getGiftQty());
			promotionData.set("presentsumamount", BigDecimal.ZERO);  //促销赠品合计
			promotionData.set("orderentryid", promotionDetail.getDetailId()); //订单分录ID
			promotionData.set(String.join("_", "presentgroupno", "id"), promotionDetail.getPgGroupNo()); //促销赠品明细表体 组ID
			promotionData.set(String.join("_", "betweengrouptype", "id"), promotionDetail.getTypeBetGroupId()); //整单赠品-组间选择类型ID
			promotionData.set(String.join("_", "ingrouptype", "id"), promotionDetail.getTypeInGroupId()); //整单赠品-组内选择类型ID
			promotionData.set("presentprice", promotionDetail.getGexPrice()); //加价购价格
			if ((promotionDetail.getGexPrice() != null && BigDecimal.ZERO.compareTo(promotionDetail.getGexPrice()) < 0) || 1102930620486668288L == promotionDetail.getTypeInGroupId()) {
				promotionData.set("selectpresent", "1");
			}
			promotionData.set("resultseq", promotionDetail.getResultSeq());
			long detailId = promotionDetail.getDetailId();
			if(BigDecimal.ZERO.compareTo(promotionData.getBigDecimal("planedeductamount")) < 0) {
				if(promotionDeductamountMap.containsKey(detailId)) {
					promotionDeductamountMap.put(detailId, promotionDeductamountMap.get(detailId).add(promotionData.getBigDecimal("planedeductamount")));
				}else {
					promotionDeductamountMap.put(detailId, promotionData.getBigDecimal("planedeductamount"));
				}
			}
			dataList.add(promotionData);
		}
		// References are loaded so the rows' _id fields resolve to objects before they are written
		// to the entry.
		BusinessDataServiceHelper.loadRefence(dataList.toArray(), entryData.getDynamicObjectType());
		this.billData.updateValue("promotion_entry", dataList);
		return promotionDeductamountMap;
	}
	
	/**
	 * For each present result row, adds a goods row with id 0 that carries item, auxiliary
	 * property, unit, base unit and present quantity. It is marked as a promotion row and given
	 * the fixed line type. A zero surcharge price makes it a present; otherwise the planned
	 * deduction becomes its promotion discount.
	 */
	private void addPromotionItem(DynamicObjectCollection itemEntry, DynamicObjectCollection dataList) {
		List<Long> itemIds = dataList.stream().filter(r->r.getBoolean("pmt_ispresent")).map(r->{
			return r.getLong(String.join("_","pmt_itemid", "id"));
		}).collect(Collectors.toList());
		
		if(itemIds == null || itemIds.size() == 0) {
			return;
		}
		Map<Long, DynamicObject> itemMap = ItemHelper.getItemInfoMap(itemIds);
		
		for(DynamicObject data : dataList) {
			if(!data.getBoolean("pmt_ispresent")) {
				continue;
			}
			DynamicObject item = this.getBillData().createNewEntryDynamicObject("goodslist");
			item.set("id", 0L);
			item.set(String.join("_", "itemid", "id"), data.getLong(String.join("_", "pmt_itemid", "id")));
			item.set(String.join("_", "auxptyid", "id"), data.getLong(String.join("_", "pmt_auxptyid", "id")));
			item.set(String.join("_", "unitid", "id"), data.getLong(String.join("_", "pmt_unitid", "id")));
			if(itemMap != null && itemMap.containsKey(data.getLong(String.join("_","pmt_itemid", "id")))) {
				item.set(String.join("_", "baseunitid", "id"), itemMap.get(data.getLong(String.join("_","pmt_itemid", "id"))).getLong("baseunit"));
			}
			item.set("qty", data.getBigDecimal("presentqty"));
			item.set("alterqty", data.getBigDecimal("presentqty"));
			item.set("ispromotion",true);
			item.set(String.join("_", "orderlinetypeid", "id"), 1275450424601722880L);//赠品
			if(BigDecimal.ZERO.compareTo(data.getBigDecimal("presentprice")) == 0) {
				item.set("ispresent", true);
			} else {
				item.set("promotiondiscount", data.getBigDecimal("planedeductamount"));
			}
			itemEntry.add(item);
		}
	}
	
	/**
	 * Locks promotion rows, then handles each saved row that has a planned deduction. It keeps the
	 * old price discount and computes the row's total price discount for customer or company
	 * modes. It lets getDiscountType pick which discount applies, and caps the promotion deduction
	 * by the row amount. A second pass fills promotion rows' quantities, receive data from the
	 * first row, material and sub-row.
	 */
	private Map<Long, BigDecimal> setActualPromotionDeductToEntry(Map<Long, BigDecimal> promotionDeductamountMap, DynamicObjectCollection itemEntry){
		AtomicInteger index = new AtomicInteger(0);
		String discountType = ChannelDeployUtil.getPromotionType();
		boolean isSelectPromotionDiscount = false;
		boolean isSelectPriceDiscount = true;
		boolean isTax = this.getBillData().getBoolean("hastax");
		Map<Long, BigDecimal> actualPromotionDeductAmountMap = new HashMap<Long, BigDecimal>();
		for (DynamicObject item : itemEntry) {
			int rowId = index.getAndIncrement();
			if (item.getBoolean("ispromotion")) {
				this.getView().disable("itemid", true, rowId);
				this.getView().disable("auxptyid", true, rowId);
				this.getView().disable("unitid", true, rowId);
				this.getView().disable("qty", true, rowId);
				this.getView().disable("alterqty", true, rowId);
				this.getView().disable("ispresent", true, rowId);
				this.getView().disable("orderlinetypeid", true, rowId);
			}
			// Rows added for presents have id 0, so only saved rows match the map, which is keyed
			// by order entry id.
			if (promotionDeductamountMap.containsKey(item.getLong("id"))) { //存在促销抵扣的分录
				BigDecimal taxamount = item.getBigDecimal("taxamount");
				BigDecimal promotiondiscount = promotionDeductamountMap.get(item.getLong("id"));
				BigDecimal priceDiscount = BigDecimal.ZERO;
				this.getBillData().updateEntryValue("oldpricediscount", rowId, item.getBigDecimal("pricediscount"));
				if (PromotionDiscounTypeEnum.CUSOMTER_PROMOTIONDISCOUNT.getValue().equals(discountType)
						|| PromotionDiscounTypeEnum.COMPANY_PROMOTIONDISCOUNT.getValue().equals(discountType)) {
					if (isTax) {
						// Tax-inclusive: quantity × unit price discount to four places, so 10 × 2
						// gives 20.0000.
						priceDiscount = item.getBigDecimal("alterqty").multiply(item.getBigDecimal("pricediscount")).setScale(4, BigDecimal.ROUND_HALF_UP);
					} else {
						BigDecimal taxRate = item.getBigDecimal("taxrate");
						// Without tax the unit discount is grossed up by the rate. With rate 13:
						// 13/100 = 0.13, then 2 × 1.13 = 2.26, then 10 × 2.26 = 22.6000.
						taxRate = taxRate.divide(BigDecimalConstants.ONEHUNDRED, taxRate.scale() + 2, BigDecimal.ROUND_HALF_UP);
						BigDecimal taxPrice = (item.getBigDecimal("pricediscount")).multiply(BigDecimalConstants.ONE.add(taxRate));
						priceDiscount = item.getBigDecimal("alterqty").multiply(taxPrice).setScale(4, BigDecimal.ROUND_HALF_UP);
					}
				}
				boolean[] selectDiscount = getDiscountType(discountType, priceDiscount, promotiondiscount);
				isSelectPromotionDiscount = selectDiscount[0];
				isSelectPriceDiscount = selectDiscount[1];
				if (isSelectPromotionDiscount) {
					// The cap is the row amount, plus the price discount when that is kept.
					// Example: amount 100, kept price discount 20 and planned 150 give min(120,
					// 150) = 120. A non-positive cap or planned amount gives 0.
					BigDecimal taxAmount = isSelectPriceDiscount ? taxamount.add(priceDiscount) : taxamount;
					if (taxAmount.compareTo(BigDecimal.ZERO) > 0 && promotiondiscount.compareTo(BigDecimal.ZERO) > 0) {
						promotiondiscount = kd.occ.ocbase.common.util.BigDecimalUtil.min(taxAmount, new BigDecimal[] { promotiondiscount });
					} else {
						promotiondiscount = BigDecimal.ZERO;
					}
				} else {
					promotiondiscount = BigDecimal.ZERO;
				}

				if (!isSelectPriceDiscount) {
					this.getBillData().updateEntryValue("pricediscount", rowId, null);
				}
				actualPromotionDeductAmountMap.put(item.getLong("id"), promotiondiscount);
				this.getBillData().updateEntryValue("promotiondiscount", rowId, promotiondiscount);
				this.getAlgorithm().calByEntryChange("promotiondiscount", rowId);
				this.getAlgorithm().calStandardPriceAndAmount(rowId);
			}
			// Receipt amounts are recomputed after each row, so later rows see updated totals.
			this.getAlgorithm().calRecentryEntity();
		}
		BusinessDataServiceHelper.loadRefence(itemEntry.toArray(), itemEntry.getDynamicObjectType());
		AtomicInteger rowIndex = new AtomicInteger();
		// Promotion rows take the receive channel and address of the first goods row.
		long receivechannelId = itemEntry.get(0).getLong("receivechannel_id");
		long receiveaddressId = itemEntry.get(0).getLong("receiveaddress_id");
		for (DynamicObject item : itemEntry) {
			int rowId = rowIndex.getAndIncrement();
			if (item.getBoolean("ispromotion")) {
				this.getAlgorithm().calQtysByReqQty(rowId);
				this.getBillData().updateValue("receivechannel", rowId, receivechannelId);
				this.getBillData().updateValue("receiveaddress", rowId, receiveaddressId);
			}
			if (item.getDynamicObject("itemid") != null) {
				item.set("materialid", item.getDynamicObject("itemid").getDynamicObject("material"));
			}
			if (item.getBoolean("ispromotion")) {
				this.setSubEntry("alterqty", rowId);
			}
		}
		this.getBillData().updateValue("goodslist", itemEntry);
		return actualPromotionDeductAmountMap;
	}
	
	/**
	 * Spreads each order entry's actual deduction over its result rows in order, giving each at
	 * most its planned amount. Example: actual 120 with planned 100 and 50 gives 100 and then 20,
	 * leaving 0.
	 */
	private void setActualPromotionDeduct(Map<Long, BigDecimal> actualPromotionDeductAmountMap) {
		DynamicObjectCollection promotionList = this.getBillData().getEntryRowData("promotion_entry");
		if (promotionList != null && promotionList.size() > 0) {
			AtomicInteger index = new AtomicInteger(0);
			for (DynamicObject promotion : promotionList) {
				int rowId = index.getAndIncrement();
				long orderEntryId = promotion.getLong("orderentryid");
				if (actualPromotionDeductAmountMap.containsKey(orderEntryId)) {
					BigDecimal actualPromotionDeductAmountTotal = actualPromotionDeductAmountMap.get(orderEntryId);
					BigDecimal planeAmount = promotion.getBigDecimal("planedeductamount");
					BigDecimal actualAmount = BigDecimal.ZERO;
					if (actualPromotionDeductAmountTotal.compareTo(BigDecimal.ZERO) > 0
							&& planeAmount.compareTo(BigDecimal.ZERO) > 0) {
						if (planeAmount.compareTo(actualPromotionDeductAmountTotal) <= 0) {
							actualAmount = planeAmount;
						} else {
							actualAmount = actualPromotionDeductAmountTotal;
						}
						this.getBillData().updateEntryValue("actualdeductamount", rowId, actualAmount);
						actualPromotionDeductAmountMap.put(orderEntryId, actualPromotionDeductAmountTotal.subtract(actualAmount));
					}
				}
			}
		}
	}
	
	
	/**
	 * Returns the pair [use promotion discount, use price discount]. The plain promotion mode uses
	 * only the promotion discount, and the combined mode or an empty type uses both. The customer
	 * mode keeps the price discount when it exceeds the planned deduction, and the company mode
	 * keeps it when it is smaller. Example: price 20 and planned 15 give price for customer and
	 * promotion for company. Unknown types give both false.
	 */
	private boolean[] getDiscountType(String discountType, BigDecimal priceDiscount,BigDecimal planeDeductAmount) {
		boolean[] select = new boolean[2];

		boolean isSelectPromotionDiscount = false;
		boolean isSelectPriceDiscount = false;
		if (PromotionDiscounTypeEnum.PROMOTIONDISCOUNT.getValue().equals(discountType)) {
			isSelectPromotionDiscount = true;
			isSelectPriceDiscount = false;
		} else if (PromotionDiscounTypeEnum.PROMOTION_PRICEDISCOUNT.getValue().equals(discountType) || "".equals(discountType)) {
			isSelectPromotionDiscount = true;
			isSelectPriceDiscount = true;
		} else if (PromotionDiscounTypeEnum.CUSOMTER_PROMOTIONDISCOUNT.getValue().equals(discountType)) {
			if (priceDiscount.compareTo(planeDeductAmount) > 0) {
				isSelectPromotionDiscount = false;
				isSelectPriceDiscount = true;
			} else {
				isSelectPromotionDiscount = true;
				isSelectPriceDiscount = false;
			}
		} else if (PromotionDiscounTypeEnum.COMPANY_PROMOTIONDISCOUNT.getValue().equals(discountType)) {
			if (priceDiscount.compareTo(planeDeductAmount) < 0) {
				isSelectPromotionDiscount = false;
				isSelectPriceDiscount = true;
			} else {
				isSelectPromotionDiscount = true;
				isSelectPriceDiscount = false;
			}
		}

		select[0] = isSelectPromotionDiscount;
		select[1] = isSelectPriceDiscount;
		return select;
	}

	/**
	 * 订单保存和提交动作
	 * @param cartIds 购物车id，多个id逗号分隔
	 */
	private void afterSaveAndSubmit(String eventId, String cartIds, DynamicObject[] dataObjects, boolean success) {
		// Pushes the used amounts and receipt totals to the page. For events other than save it
		// also pushes rec discounts and recomputes price discounts. After a successful order from
		// the cart it deletes those cart lines and refreshes the cart count. It ends by refreshing
		// locks, balances and promotion controls.
		List<String> itemIds = new ArrayList<String>();
		if( dataObjects != null && dataObjects.length > 0) {
			for(DynamicObject dataObject : dataObjects) {
				DynamicObjectCollection itemEntry = dataObject.getDynamicObjectCollection("goodslist");  
				List<String> ids = itemEntry.stream().map(r->{
					return r.getString(String.join("_", "itemid", "id"));
				}).collect(Collectors.toList());
				itemIds.addAll(ids);
				DynamicObjectCollection recentryEntry = dataObject.getDynamicObjectCollection("recentryentity");  
				if(recentryEntry.size()>0) {
					for(int rowIndex = 0; rowIndex < recentryEntry.size(); rowIndex++) {
						// Used amounts are read by index from the form's bill data, not from the
						// passed objects.
						BigDecimal usedAmount = (BigDecimal) this.billData.getEntryRowData("recentryentity", rowIndex, "usedamount");
						this.view.updateFrontValue("usedamount", rowIndex, usedAmount);
					}
				}
				this.view.updateFrontValue("sumrecamount", this.getBillData().getBigDecimal("sumrecamount"));
				this.view.updateFrontValue("sumunrecamount", this.getBillData().getBigDecimal("sumunrecamount"));
				if (itemEntry != null && itemEntry.size() > 0) {
					for(int i = 0; i < itemEntry.size();i++) {
						if(!eventId.equals("save")) {
							BigDecimal recDiscount = (BigDecimal) this.billData.getEntryRowData("goodslist", i, "recdiscount");
							this.view.updateFrontValue("recdiscount", i, recDiscount);
							this.getAlgorithm().calByPriceDiscount(i);
						}
					}
				} 
			}
		}
		if(StringUtil.isNotNull(cartIds) &&success) {
			// Only cart lines whose item appears in the order are deleted, along with the cart ids
			// passed in.
			OrderHelper.deleteCartByIds(Arrays.asList(cartIds.split(",")), itemIds);
			this.getView().invokeGlobalAction("shopcar", "updateCartCount");//更新购物车数量
		}
		
		this.disableFieldByBillStatus(this.billData.getString("billstatus"));
		this.setAvailablebalance();
		long saleorgid = this.getBillData().getLong("saleorgid_id");
		this.setPromotionBtnIsShow(saleorgid, orgOrder.equals(this.getBillData().getString("billstatus")));
	}

	/**
	 * Save and submit refresh through afterSaveAndSubmit, and a goods-row delete recomputes
	 * receipt and total fields. Unsubmit reopens editing: it refreshes rec discounts, formulas,
	 * balances, promotion controls shown as add mode, and promotion and receipt-row locks.
	 */
	@Override
 	protected void afterOperation(SelectionEvent event, DynamicObject[] dataObjects, boolean success) {
		String eventId = event.getId();
		switch(eventId) {
		case "save":
		case "submit" :
		case "bottomsubmit":
			this.afterSaveAndSubmit(eventId, event.getCustomParam().getString("cartids"), dataObjects, success);
			break;
		case "delentry":
			this.getAlgorithm().calRecentryEntity();
			this.getAlgorithm().calTotalFields();
			break;
		case "unsubmit":
			this.disableFieldByBillStatus(this.billData.getString("billstatus"));
			for( DynamicObject dataObject : dataObjects) {
				DynamicObjectCollection itemEntry = dataObject.getDynamicObjectCollection("goodslist");
				if (itemEntry != null && itemEntry.size() > 0) {
					for(int i = 0; i < itemEntry.size();i++) {
						this.view.updateFrontValue("recdiscount", i, itemEntry.get(i).getBigDecimal("recdiscount"));
						this.getAlgorithm().calByPriceDiscount(i);
					}
				}
			}
			this.getBillData().doFormula();
			this.setAvailablebalance();
			long saleorgid = this.getBillData().getLong("saleorgid_id");
			this.setPromotionBtnIsShow(saleorgid, true);
			this.setEntryShow();
			this.setRecEntryShow();
			break;
		}
		super.afterOperation(event, dataObjects,success);
	}

	/**
	 * The row index is seq minus 1. A new goods row gets the order channel's receive channel and
	 * its default address, the default line type and the knead-price flag. A new receipt row has
	 * used amount locked when the sale org's rec-use type is "0".
	 */
	@Override
	protected void afterAddEntry(SelectionEvent event, DynamicObject rowDataObject) {
		super.afterAddEntry(event, rowDataObject);
		String operation = event.getId();
		switch (operation) {
		case "addentry":
		case "itemid":
			long orderChannelId = this.getBillData().getLong(String.join("_", "orderchannelid", "id"));
			//收货渠道
			int rowid = rowDataObject.getInt("seq") - 1; 
			DynamicObject orderChannel = CustomerHelper.getCustomerInfoById(orderChannelId);
			if(orderChannel!=null) {
				long deliveryChannel = orderChannel.getLong("orderchannel");
				this.getBillData().updateValue("receivechannel", rowid, deliveryChannel);
				if(deliveryChannel!=0) {
					DynamicObject deliveryAddress = CustomerHelper.getDefaultDeliveryAddressByChannelId(deliveryChannel);
					if(deliveryAddress!=null) {
						this.getBillData().updateValue("receiveaddress", rowid, deliveryAddress.getLong("id"));
					}
				}
				
			}
			long defaultOrderLineTypeId = OrderHelper.getDefaultOrderLineType();
			if(defaultOrderLineTypeId!=0) {
				this.getBillData().updateValue("orderlinetypeid", rowid, defaultOrderLineTypeId);
			}
			this.setIsKneadPrice(rowid);
			break;
		case "addentry1":
			rowid = rowDataObject.getInt("seq") - 1; 
			long saleOrgId = this.getBillData().getLong(String.join("_", "saleorgid", "id"));
			
			String recUseTypeStr = CustomerParamsUtil.getRecUseType(saleOrgId);
			boolean flag = "0".equals(recUseTypeStr);
			if (flag) {
				this.getView().disable("usedamount", true, rowid);
			}
			break;
		}
		
	}
	
	/**
	 * The knead-price flag comes from the sale org and the row's item, and a row without an item
	 * is passed as null.
	 */
	private void setIsKneadPrice(int rowIndex) {
		long saleOrgId = this.getBillData().getLong(String.join("_", "saleorgid", "id"));
		DynamicObject entryRow = this.getBillData().getEntryRowData("goodslist", rowIndex);
		DynamicObject itemDynObj = entryRow.getDynamicObject("itemid");
		boolean isKneadPrice = OrderHelper.getIsKneadPrice(saleOrgId, itemDynObj);
		this.getBillData().updateValue("iskneadprice", rowIndex, isKneadPrice);
	}
	
	/**
	 * Finds vehicles of status "C" that are enabled and linked to the channel, grouped by channel
	 * id. Because only one channel is queried the map has at most one key, and it is empty when
	 * nothing matches.
	 */
	protected Map<Long, List<Long>> queryVehicle(long orderChannelId) {
		DynamicObjectCollection resultCol = QueryServiceHelper.query("ocdbd_vehicle", "id,channelentryentity.channelid", 
				new QFilter("channelentryentity.channelid", QCP.equals, orderChannelId)
				.and("status", QCP.equals, "C").and("enable", QCP.equals, Checked.YES.toString()).toArray());
		if(!CollectionUtils.isEmpty(resultCol)) {
			return resultCol.stream().collect(Collectors.groupingBy(r -> { return r.getLong("channelentryentity.channelid"); }, Collectors.mapping(r -> { return r.getLong("id"); }, Collectors.toList())));
		}
		
		return new HashMap<Long, List<Long>>(0);
	}
}
