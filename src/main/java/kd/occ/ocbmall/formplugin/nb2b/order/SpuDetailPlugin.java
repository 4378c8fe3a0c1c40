/*
 * Product detail page for one SPU with a spec picker. Opening a new page reads the SPU id from the
 * show parameters and fills the login channel, currency, sales channel and org. It also builds a
 * label for every spec value inside numbered flex containers; a label is clickable only if an SPU
 * map of that SPU uses the value. Chosen values live in the page cache as a comma list of
 * "specId_valueId" strings, and every change is matched against the SPU maps to find one item
 * whose name, pictures, unit, price and description are then shown. The order and add-to-cart
 * operations read those model values back, either opening the sale order form, writing the cart
 * directly, or opening a unit/quantity dialog whose close result is handled in the callback.
 */
package kd.occ.ocbmall.formplugin.nb2b.order;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.ext.form.control.Video;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.Html;
import kd.bos.form.control.Image;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.form.Border;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Padding;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.control.LabelAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.occ.ocbase.business.b2b.B2BCartHelper;
import kd.occ.ocbase.business.b2b.B2BUserHelper;
import kd.occ.ocbase.business.b2b.OrderHelper;
import kd.occ.ocbase.common.entity.b2b.CartInfo;
import kd.occ.ocbase.common.model.BMallAppInfo;
import kd.occ.ocbase.common.util.StringUtils;
import kd.occ.ocbase.common.util.SysParamsUtil;
import kd.occ.ocdbd.common.util.PictureUtil;

public class SpuDetailPlugin extends AbstractFormPlugin {

	private static final String SPUSKUNAME = "spuskuname";
	
	private static final String IMAGEAP = "imageap";
	
	private static final String IMAGEAP1 = "imageap1";
	
	private static final String IMAGEAP2 = "imageap2";
	
	private static final String IMAGEAP3 = "imageap3";
	
	private static final String IMAGEAP4 = "imageap4";
	
	private static final String IMAGEAP5 = "imageap5";
	
	private static final String VIDEOAP = "videoap";
	
	private static final String BTN_VIDEO = "btn_video";
	
	private static final String ORDERCHANNELID = "orderchannelid";
	
	private static final String SALECHANNELID = "salechannelid";
	
	private static final String SALEORGID = "saleorgid";
	
	private static final String CURRENCYID = "currencyid";
	
	private static final String SPUID = "spuid";
	
	private static final String ITEMID = "itemid";
	
	private static final String THUMNAIL = "thumnail";
	
	private static final String UNITID = "unitid";
	
	private static final String MATERIELID = "materielid";
	
	private static final String PRICE = "price";
	
	private static final String OP_ADDCART = "addcart";

	private static final String OP_ORDER = "order";

	/**
	 * Spec row containers and spec id fields are keyed by this prefix plus a 1-based row index,
	 * e.g. spuspecflex1 and spuspecid1; spec value labels use their own prefix plus
	 * "specId_valueId".
	 */
	private static final String PREFIX_SPUSPECFLEX = "spuspecflex";
	
	private static final String PREFIX_SPUSPECID = "spuspecid";
	
	private static final String PREFIX_SPUSPECVALUE = "spuspecvalue";
	
	/**
	 * Style names understood by setClickedStyle; any other name falls back to the normal colours.
	 */
	private static final String SPUSTYLE_CLICKED = "clicked";
	
	private static final String SPUSTYLE_NORMAL = "normal";
	
	private static final String SPUSTYLE_UNABLE = "unable";
	
	/**
	 * Routes clicks on the five small pictures and the video button to click(); spec value labels
	 * are handled through onGetControl instead.
	 */
	@Override
	public void registerListener(EventObject e) {
		addClickListeners(new String[] { IMAGEAP1,IMAGEAP2,IMAGEAP3,IMAGEAP4,IMAGEAP5,BTN_VIDEO});
		super.registerListener(e);
	}
	
	/**
	 * Fills the SPU part first, then copies the login channel and its currency, and the supply
	 * relation's sales channel and sales org, into the model; a missing record gives 0 rather than
	 * failing.
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		
		loadSpuInfo();
		
		long currentChannelId = B2BUserHelper.getLoginChannelId();
		if(currentChannelId != 0) {
			DynamicObject currentChannel = BusinessDataServiceHelper.loadSingle(currentChannelId, "ocdbd_channel");
			getModel().setValue(ORDERCHANNELID, B2BUserHelper.getLoginChannelId());
			getModel().setValue(CURRENCYID, currentChannel != null ? currentChannel.getLong("currency_id") : 0);
		}
		
		// The supply relation id is written even when it is 0; the related sales channel and org
		// are only looked up for a non-zero id.
		long supplyRelationId = B2BUserHelper.getLoginSupplyRelationId();
		getModel().setValue("supplyrelationid", supplyRelationId);
		if(supplyRelationId != 0) {
			DynamicObject supplyRelation = BusinessDataServiceHelper.loadSingle(supplyRelationId, "ocdbd_channel_authorize");
			getModel().setValue(SALECHANNELID, supplyRelation != null ? supplyRelation.getLong("salechannel_id") : 0);
			getModel().setValue(SALEORGID, supplyRelation != null ? supplyRelation.getLong("saleorg_id") : 0);
		}
		
		super.afterCreateNewData(e);
	}
	
	/**
	 * Reads the SPU id custom parameter, which must be a numeric string or Long.parseLong throws,
	 * and builds one row of spec value labels per spec entry of the SPU. Rows are numbered from 1
	 * in entry order, so the form must define a container and a spec id field for every spec row
	 * the SPU can have. A missing SPU record or an empty spec entry list stops after the name or
	 * earlier, leaving no labels.
	 */
	private void loadSpuInfo() {
		String spuIdStr = (String) getView().getFormShowParameter().getCustomParam(SPUID);
		if(StringUtils.isNotNull(spuIdStr)) {
			Long spuId = Long.parseLong(spuIdStr);
			getModel().setValue(SPUID, spuId);
			
			// Computed before the SPU is loaded so each label can be marked clickable as it is
			// built.
			Map<Long, Set<Long>> enableSpuSpecValueMap = getEnableSpuSpecValueMap(spuId);
			
			DynamicObject spuInfo = BusinessDataServiceHelper.loadSingle(spuId, "ocdbd_spu");
			if(spuInfo == null) {
				return;
			}
			
			getModel().setValue(SPUSKUNAME, spuInfo.getString("name"));
			if (BMallAppInfo.isFromMall(getView())) {
				getView().executeClientCommand("setCaption", new Object[] { spuInfo.getString("name") });
			}
			
			DynamicObjectCollection spuspec = spuInfo.getDynamicObjectCollection("entryentity_spec");
			if(spuspec == null || spuspec.isEmpty()) {
				return;
			}
			
			AtomicInteger atomicIndex = new AtomicInteger(1);
			for(DynamicObject spuspecentry : spuspec) {
				int index = atomicIndex.getAndIncrement();
				Container sourceContainer = (Container) getView().getControl(PREFIX_SPUSPECFLEX+index);
				
				String selectProperties = String.join(",", "id","name");
				QFilter filter = new QFilter("group", "=",spuspecentry.getLong("specid_id"));
				
				getModel().setValue(PREFIX_SPUSPECID+index,spuspecentry.getLong("specid_id"));
				// All values of this spec group are listed, not just the ones used by the SPU;
				// unused ones become grey, non-clickable labels.
				DynamicObject [] spuSpecValues = BusinessDataServiceHelper.load("ocdbd_spu_specvalue", selectProperties, filter.toArray());
				if(spuSpecValues == null || spuSpecValues.length == 0) {
					continue;
				}
				
				List<Map<String, Object>> sourceLabelList = new ArrayList<>(spuSpecValues.length);
				for(DynamicObject spuSpecValue : spuSpecValues) {

					long specId = spuspecentry.getLong("specid_id");
					long specValueId = spuSpecValue.getLong("id");
					boolean clickable = false;
					if(enableSpuSpecValueMap.get(specId) != null && enableSpuSpecValueMap.get(specId).contains(specValueId)) {
						clickable = true;
					}
					
					// Label key example: spec 12 and value 101 give spuspecvalue12_101, which
					// onGetControl later strips back to 12_101.
					String key = PREFIX_SPUSPECVALUE+specId+"_"+specValueId;
					ControlAp<?> fieldAp = getLabelField(key, spuSpecValue.getString("name"),clickable);
					sourceLabelList.add(fieldAp.createControl());
				}
				// Labels are created at run time and added to the container in one call per spec
				// row.
				sourceContainer.addControls(sourceLabelList);
			}
		}
	}
	
	/**
	 * Collects, over every SPU map row of the SPU, the set of value ids used for each spec id,
	 * e.g. maps {12:101, 13:205} and {12:102, 13:205} give 12→{101,102} and 13→{205}. An id of 0
	 * or no maps yields an empty map, so every label becomes unclickable.
	 */
	private Map<Long, Set<Long>> getEnableSpuSpecValueMap(Long spuId) {
		Map<Long, Set<Long>> enableSpuSpecValue = new HashMap<>();
		
		if(spuId != 0) {
			QFilter filter = new QFilter("spuid", "=",spuId);
			
			String selectProperties = String.join(",", "mapspecid","mapspecvalueid");
			DynamicObject [] spuMaps = BusinessDataServiceHelper.load("ocdbd_spu_map", selectProperties, filter.toArray());
			if(spuMaps != null) {
				for(DynamicObject spuMap : spuMaps) {
					DynamicObjectCollection entryEntity = spuMap.getDynamicObjectCollection("entryentity");
					if(entryEntity != null) {
						for(DynamicObject entry : entryEntity) {
							long specId = entry.getLong("mapspecid_id");
							long specValueId = entry.getLong("mapspecvalueid_id");
							if(enableSpuSpecValue.containsKey(specId)) {
								enableSpuSpecValue.get(specId).add(specValueId);
							}else {
								Set<Long> specValueList = new HashSet<>();
								specValueList.add(specValueId);
								enableSpuSpecValue.put(specId, specValueList);
							}
						}
					}
				}
			}
		}
		return enableSpuSpecValue;
	}
	
	/**
	 * For a spec value label key, toggles that value in the cached selection: a selected value is
	 * deselected and restyled normal. Otherwise any cached value whose string starts with the same
	 * spec id is dropped and restyled, and the new one is marked clicked, so a spec normally keeps
	 * one chosen value. The new selection is saved, then resolved to an item.
	 */
	@Override
	public void onGetControl(OnGetControlArgs e) {
		String key = e.getKey();
		if(key != null && key.startsWith(PREFIX_SPUSPECVALUE)) {
			
			List<String> selectKeyList= getSelectSpuSpecValue();
			String selectKey = key.replace(PREFIX_SPUSPECVALUE, "");
			if(selectKeyList.contains(selectKey)) { //删除已选中的规格值
				setClickedStyle(e.getKey(), SPUSTYLE_NORMAL);
				selectKeyList.remove(selectKey);
			}else { //添加新的选中规格值
				String sameKey = selectKeyList.stream().filter(r -> r.startsWith(selectKey.split("_")[0])).findFirst().orElse(null);
				if(sameKey != null) { //删除同一规格的，再添加新的
					selectKeyList.remove(sameKey);
					setClickedStyle(PREFIX_SPUSPECVALUE + sameKey, SPUSTYLE_NORMAL);
				}
				setClickedStyle(e.getKey(), SPUSTYLE_CLICKED);
				selectKeyList.add(selectKey);
			}
			setSelectSpuSpecValue(selectKeyList);
			
			//修改样式之后，重新选取对应的sku
			List<Long> selectId = selectKeyList.stream().map(r -> Long.parseLong(r.split("_")[1])).collect(Collectors.toList());
			long itemId = getItemIdBySpuSpecValueId(selectId);
			setItemInfo(itemId);
		}
	}
	
	/**
	 * Resets item, name (back to the SPU name) and price to zero first, so a selection that
	 * matches no item (id 0) leaves a cleared item rather than the previous one. With a found item
	 * it shows the item's name, thumbnail, five pictures, order unit, material, description and a
	 * price.
	 */
	private void setItemInfo(long itemId) {
		
		getModel().setValue(ITEMID, itemId == 0 ? null :  itemId);
		DynamicObject spu = (DynamicObject)getModel().getValue(SPUID);
		getModel().setValue(SPUSKUNAME, spu != null ? spu.getString("name") :  "");
		getModel().setValue(PRICE, BigDecimal.ZERO);
		
		if(itemId == 0) {
			return;
		}
		
		DynamicObject itemInfo = BusinessDataServiceHelper.loadSingle(itemId, "ocdbd_iteminfo");
		if(itemInfo != null) {
			getModel().setValue(SPUSKUNAME, itemInfo.getString("name"));
			getModel().setValue(THUMNAIL, itemInfo.getString("thumbnail"));
			Image imageap = (Image)getControl(IMAGEAP);
			if(imageap != null) {
				imageap.setUrl(PictureUtil.getServerPictureUrl(itemInfo.getString("thumbnail")));
			}
			
			
			setPicture(itemInfo.getString("picture1"),"picture1",IMAGEAP1);
			setPicture(itemInfo.getString("picture2"),"picture2",IMAGEAP2);
			setPicture(itemInfo.getString("picture3"),"picture3",IMAGEAP3);
			setPicture(itemInfo.getString("picture4"),"picture4",IMAGEAP4);
			setPicture(itemInfo.getString("picture5"),"picture5",IMAGEAP5);
			
			long unitId = itemInfo.getLong("orderunit_id");
			getModel().setValue(UNITID, unitId);
			getModel().setValue(MATERIELID, itemInfo.getLong("material_id"));
			
			// Price channel comes from the order channel record, not from the model; a missing
			// record uses 0.
			long orderChannelId = (long)getModel().getValue(ORDERCHANNELID+"_id");
			DynamicObject orderChannel = BusinessDataServiceHelper.loadSingle(orderChannelId, "ocdbd_channel");
			long priceChannelId = orderChannel != null ? orderChannel.getLong("pricechannel_id") : 0;
			long saleChannelId = (long)getModel().getValue(SALECHANNELID+"_id");
			long saleOrgId = (long)getModel().getValue(SALEORGID+"_id");
			long currencyId = (long)getModel().getValue(CURRENCYID+"_id");
			//获取价格
			BigDecimal price = OrderHelper.getActualTaxPrice(saleOrgId, priceChannelId, saleChannelId, itemId, 0, unitId, currencyId, BigDecimal.ONE);
			getModel().setValue(PRICE, price);
			
			//商品详细信息
			Html htmlap = getView().getControl("htmlap");
			htmlap.setConent(itemInfo.getString("description_tag"));
		}
	}
	
	/**
	 * Stores the picture path in the model field so click() can later show it in the main image,
	 * and loads it into the named image control.
	 */
	private void setPicture(String url,String picture,String img) {
		getModel().setValue(picture,url);
		Image imageap = (Image)getControl(img);
		imageap.setUrl(PictureUtil.getServerPictureUrl(url));
	}
	
	/**
	 * Order opens the sale order entry form in a new main tab, passing ids, unit, quantity and a
	 * fixed auxptyid of "0" as string parameters, and marks the call as coming from this detail
	 * page. Add to cart does nothing when no item is chosen.
	 */
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs evt) {
		String key = evt.getOperateKey();
		switch (key) {
		case OP_ORDER:
			BillShowParameter openParam = new BillShowParameter();
			openParam.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			openParam.setFormId("ocbsoc_saleorder_dp");
			
			long  saleOrgId = (long)getModel().getValue(SALEORGID+"_id");
			long saleChannelId = (long)getModel().getValue(SALECHANNELID+"_id");
			long orderChannelId = (long)getModel().getValue(ORDERCHANNELID+"_id");
			long itemId = (long)getModel().getValue(ITEMID+"_id");
			long unitId = (long)getModel().getValue(UNITID+"_id");
			BigDecimal qty = (BigDecimal)getModel().getValue("qty");
			openParam.setCustomParam(SALEORGID,saleOrgId+"");
			openParam.setCustomParam("salechannelid",saleChannelId+"");
			openParam.setCustomParam("orderchannelid",orderChannelId+"");
			openParam.setCustomParam("itemid",itemId+"");
			openParam.setCustomParam("unitid",unitId+"");
			openParam.setCustomParam("auxptyid","0");
			openParam.setCustomParam("qty",qty.toPlainString());
			//是否从商品详情页面跳转
			openParam.setCustomParam("isfromitemdetail","true");
			openParam.setHasRight(true);
			getView().showForm(openParam);
			break;
		case OP_ADDCART:
			List<CartInfo> cartInfoList = createCartInfo();
			if (cartInfoList.isEmpty()) {
				break;
			}

			String multiUnitOrder = SysParamsUtil.getMultiUnitOrder();

			// Only the parameter value "A" writes the cart directly; any other value sends the
			// first cart line to the unit/quantity dialog and returns at once, skipping the base
			// afterDoOperation call.
			if(!"A".equals(multiUnitOrder)) {
				selectUnitQty(cartInfoList.get(0));
				return;
			}
			
			// After a direct write the cart badge is refreshed and a success notice is shown.
			B2BCartHelper.updateCartInfo(cartInfoList);
			B2BUserHelper.setShopCarBadgeInfo(getView());
			getView().showSuccessNotification(ResManager.loadKDString("成功加入购物车！", "SpuDetailPlugin_0", "occ-ocbmall-formplugin", new Object[0]));
			break;
		}
		super.afterDoOperation(evt);
	}
	
	/**
	 * Builds at most one cart line from the current model values; with no item chosen (item id 0)
	 * the list is empty and the caller stops.
	 */
	private List<CartInfo> createCartInfo() {
		List<CartInfo> cartInfoList = new ArrayList<CartInfo>();
		
		long  saleOrgId = (long)getModel().getValue(SALEORGID+"_id");
		long saleChannelId = (long)getModel().getValue(SALECHANNELID+"_id");
		long orderChannelId = (long)getModel().getValue(ORDERCHANNELID+"_id");
		long itemId = (long)getModel().getValue(ITEMID+"_id");
		long unitId = (long)getModel().getValue(UNITID+"_id");
		long currencyId = (long)getModel().getValue(CURRENCYID+"_id");
		BigDecimal qty = (BigDecimal)getModel().getValue("qty");
		BigDecimal price = (BigDecimal)getModel().getValue(PRICE);
		if(itemId != 0) {
			CartInfo cartInfo = new CartInfo();
			cartInfo.setSaleOrgId(saleOrgId);
			cartInfo.setSaleChannelId(saleChannelId);
			cartInfo.setOrderChannelId(orderChannelId);
			cartInfo.setItemId(itemId);
			cartInfo.setQty(qty);
			cartInfo.setUnitId(unitId);
			cartInfo.setOp(OP_ADDCART);
			cartInfo.setCurrencyId(currencyId);
			cartInfo.setPrice(price);
			cartInfoList.add(cartInfo);
		}
		return cartInfoList;
	}
	
	/**
	 * Opens the unit/quantity dialog modally with the cart line at index "0"; its close is
	 * reported to closedCallBack under the add-to-cart action id.
	 */
	private void selectUnitQty(CartInfo cart) {
		FormShowParameter parameter = new FormShowParameter();
		parameter.setFormId("ocdma_selectunitqty");
		// 设置弹出页面打开方式
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		parameter.setCustomParam("cartInfo", cart);
		parameter.setCustomParam("index", "0");
		parameter.setCloseCallBack(new CloseCallBack(this, OP_ADDCART));
		// 展示窗口
		getView().showForm(parameter);
	}

	/**
	 * Treats non-empty return data from the add-to-cart dialog as success: the mall cart badge is
	 * refreshed only when the page runs in the mall, and the success notice is shown in either
	 * case.
	 */
	@Override
	public void closedCallBack(ClosedCallBackEvent evt) {
		String actionId = evt.getActionId();
		if (OP_ADDCART.equals(actionId)) {
			String returnData = (String)evt.getReturnData();
			if(StringUtils.isNotNull(returnData)) {
				if (BMallAppInfo.isFromMall(getView())) {
					B2BUserHelper.setMallShopCarBadgeInfo(getView(), false);
				}
				getView().showSuccessNotification(ResManager.loadKDString("成功加入购物车！", "SpuDetailPlugin_0", "occ-ocbmall-formplugin", new Object[0]));
			}
		}
		
		super.closedCallBack(evt);
	}
	
	/**
	 * A thumbnail click maps its key to the matching picture field, e.g. imageap3 to picture3,
	 * hides the video and shows that picture in the main image and the thumbnail field. The video
	 * button does the reverse and starts playback.
	 */
	@Override
	public void click(EventObject evt) {
		String key = ((Control)evt.getSource()).getKey();
		switch (key) {
		case IMAGEAP1:
		case IMAGEAP2:
		case IMAGEAP3:
		case IMAGEAP4:
		case IMAGEAP5:
			String pictureControl = key.replace(IMAGEAP, "picture");
			
			getView().setVisible(false,VIDEOAP);
			getView().setVisible(true,IMAGEAP);
			getModel().setValue(THUMNAIL,getModel().getValue(pictureControl));
			
			Image imageap = (Image)getControl(IMAGEAP);
			imageap.setUrl(PictureUtil.getServerPictureUrl((String)getModel().getValue(pictureControl)));
			break;
		case BTN_VIDEO:
			getView().setVisible(true,VIDEOAP);
			getView().setVisible(false,IMAGEAP);
			Video videoCtl = (Video)getView().getControl(VIDEOAP);
			videoCtl.play();
			break;
		default:
			break;
		}
	
		super.click(evt);
	}
	
	/**
	 * 通過spu規格值獲取sku
	 */
	private long getItemIdBySpuSpecValueId(List<Long> selectId) {
		if(selectId == null || selectId.isEmpty()) {
			return 0;
		}

		long spuId = (long)getModel().getValue(SPUID+"_id");
		
		QFilter filter = new QFilter("spuid", "=",spuId);
		filter.and("entryentity.mapspecvalueid", "=",selectId.get(0));
		
		String selectProperties = String.join(",", "spuid","itemid","materielid","entryentity.mapspecvalueid");
		DynamicObject [] spuItemInfo = BusinessDataServiceHelper.load("ocdbd_spu_map", selectProperties, filter.toArray());
		if(spuItemInfo != null && spuItemInfo.length > 0) {
			for(DynamicObject spuItem : spuItemInfo) {
				DynamicObjectCollection entryEntity = spuItem.getDynamicObjectCollection("entryentity");
				if(entryEntity != null && ! entryEntity.isEmpty()) {
					// Counts the map's entry values that are not selected; zero means the map is
					// fully covered by the selection.
					long count = entryEntity.stream().filter(r -> !selectId.contains(r.getLong("mapspecvalueid_id"))).count();
					if(count == 0) {
						return spuItem.getLong("itemid_id");
					}
				}
			}
		}
		return 0;
	}
	
	/**
	 * Wrapped in a new ArrayList because Arrays.asList is fixed-size and onGetControl adds and
	 * removes entries.
	 */
	private List<String> getSelectSpuSpecValue(){
		
		String selectIdStr = getView().getPageCache().get("selectspuspecvalueid");
		if(StringUtils.isNotNull(selectIdStr)) {
			return new ArrayList<String>(Arrays.asList(selectIdStr.split(",")));
		}
		return new ArrayList<String>();
	}
	
	/**
	 * Saves the selection as a comma-joined string under the same page cache key that
	 * getSelectSpuSpecValue reads.
	 */
	private void setSelectSpuSpecValue(List<String> selectKeyList) {
		getView().getPageCache().put("selectspuspecvalueid",StringUtils.join(",",selectKeyList.toArray()));
	}
	
	/**
	 * Builds the design-time label for one spec value; non-clickable labels get grey text and a
	 * grey border so users can tell the values this SPU does not use.
	 */
	private ControlAp<?> getLabelField(String key, String name, boolean clickable) {
		LabelAp labelAp = new LabelAp();

		labelAp.setClickable(clickable);
		labelAp.setKey(key);
		labelAp.setId(key);

		labelAp.setName(new LocaleString(name));

		labelAp.setFontSize(14);
		if (!clickable) {
			labelAp.setForeColor("#d9d9d9");
		}

		labelAp.setStyle(getFilterStyle(clickable));

		labelAp.setRadius("2px");

		labelAp.setWidth(new LocaleString("90px"));
		labelAp.setHeight(new LocaleString("30px"));
		labelAp.setAutoTextWrap(true);
		labelAp.setTextAlign("center");

		labelAp.setAlignSelf("center");
		return labelAp;
	}
	
	/**
	 * Initial border: dark grey for clickable labels, light grey for others, same on all four
	 * sides.
	 */
	private Style getFilterStyle(boolean clickable) {
		Style style = new Style();
		Margin margin = new Margin();
		margin.setLeft("2px");
		margin.setRight("10px");
		margin.setBottom("0px");
		style.setMargin(margin);

		Padding padding = new Padding();
		padding.setTop("5px");
		style.setPadding(padding);

		Border border = new Border();

		String borderStyle = "1px solid #999999";
		if (!clickable) {
			borderStyle = "1px solid #d9d9d9";
		}

		border.setBottom(borderStyle);
		border.setLeft(borderStyle);
		border.setRight(borderStyle);
		border.setTop(borderStyle);

		style.setBorder(border);
		return style;
	}	
	
	/**
	 * Sends a metadata update for one label at run time: the clicked style uses the theme colour,
	 * the unable style light grey, anything else black text with a dark grey border. The border
	 * string is put under all four side keys of a border map nested in the style, and the text
	 * colour is sent beside it.
	 */
	private void setClickedStyle(String key, String styleType){
		Map<String,Object> uiParam = new HashMap<>();

		// 字体颜色
		String foreColor = "#000000";
		// 边框样式
		String borderColor = "#999999";
		
		if(SPUSTYLE_CLICKED.equals(styleType)) {
			foreColor = "themeColor";
			borderColor = "themeColor";
		}else if(SPUSTYLE_UNABLE.equals(styleType)){
			foreColor = "#d9d9d9";
			borderColor = "#d9d9d9";
		}
		
		Map<String,Object> border = new HashMap<>();
		String borderStyle = "1px_solid_";
		border.put("b", borderStyle + borderColor);
		border.put("l", borderStyle + borderColor);
		border.put("r", borderStyle + borderColor);
		border.put("t", borderStyle + borderColor);
		
		Map<String,Object> style = new HashMap<>();
		style.put("b", border);
		
		uiParam.put("s", style);
		// 设置字体样式
		uiParam.put("fc", foreColor);

		this.getView().updateControlMetadata(key, uiParam);
		
	}
	
}
