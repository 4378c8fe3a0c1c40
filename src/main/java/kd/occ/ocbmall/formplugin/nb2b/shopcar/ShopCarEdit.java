/*
 * Backs the shopping cart page: it loads the current user's cart records into the itemlist card
 * entry, one card per record, grouped by order channel, sales org and sales channel, with item
 * details, validity status, assist quantity and a batch-fetched price. Row selection drives the
 * select-all buttons, the per-group select buttons and the header totals. Deleting goes click,
 * then confirm dialog, then a delete or batchdelete form operation whose before-hook deletes the
 * ocepfp_cart records and whose after-hook drops the entry rows. Quantity edits are checked,
 * written back to the cart record and re-priced. The placeanorder operation opens the sales order
 * form for the selected rows of one supplier.
 */
package kd.occ.ocbmall.formplugin.nb2b.shopcar;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.occ.ocbase.business.b2b.B2BCartHelper;
import kd.occ.ocbase.business.b2b.B2BUserHelper;
import kd.occ.ocbase.business.b2b.ItemBusinessHelper;
import kd.occ.ocbase.business.helper.UnitConvertHelper;
import kd.occ.ocbase.common.constants.PriceFetchParam;
import kd.occ.ocbase.common.constants.PriceFetchResult;
import kd.occ.ocbase.common.entity.OrderQuantityResult;
import kd.occ.ocbase.common.enums.channel.ChannelSupplyRelation;
import kd.occ.ocbase.common.model.BMallAppInfo;
import kd.occ.ocbase.common.model.ShopCar;
import kd.occ.ocbase.common.util.CommonUtils;
import kd.occ.ocbase.common.util.OperationResultUtil;
import kd.occ.ocbase.common.util.OrderQuantityUtil;
import kd.occ.ocbase.common.util.PriceServiceUtil;
import kd.occ.ocbase.common.util.SysParamsUtil;
import kd.occ.ocbase.common.util.UserUtil;
import kd.occ.ocbase.formplugin.base.OcbaseFormPlugin;
import kd.occ.ocbmall.business.item.ItemHelper;
import kd.occ.ocbmall.business.order.OrderHelper;
import kd.occ.ocdbd.common.util.StringUtil;
import kd.occ.ocepfp.common.entity.Auxpty;
import kd.occ.ocepfp.core.service.auxpty.AuxptyHelper;

/**
 * @description: 购物车编辑页
 */
public class ShopCarEdit extends OcbaseFormPlugin implements RowClickEventListener, SelectRowsEventListener,ClickListener {
    /**
     * Keys of fields and controls on this form; for base data fields the id is read or written
     * through the key plus "_id", such as currency_id or saleorg_id.
     */
    private static final String ITEMLIST = "itemlist";
    private static final String ITEMNAME = "itemname";
    private static final String ITEMNUM = "itemnum";
    private static final String ITEMIMG = "itemimg";
    private static final String AUXPTY = "auxpty";
    private static final String STATUS = "status";
    private static final String QTY = "qty";
    private static final String ASSISTQTY = "assistqty";
    private static final String PRICE = "price";
    private static final String AMOUNT = "amount";
    private static final String CURRENCY = "currency";
    private static final String SALEORG = "saleorg";
    private static final String SALECHANNEL = "salechannel";
    /**
     * The two _ng fields hold display names; submit groups selected rows by these names, not by
     * ids.
     */
    private static final String ORDERCHANNEL_NG = "orderchannel_ng";
    private static final String SUPPLIER_NG = "supplier_ng";
    private static final String ORDERCHANNEL = "orderchannel";
    private static final String UNIT="unit";
    private static final String MATERIELID = "materielid";
    private static final String ASSISTUNIT = "assistunit";
    private static final String DELETE = "delete";
    private static final String BATCHDELETE = "batchdelete";
    private static final String TOTALQTY = "totalqty";
    private static final String TOTALASSISTQTY = "totalassistqty";
    private static final String TOTALAMOUNT = "totalamount";
    private static final String ITEMID = "itemid";
    private static final String AUXPTYID = "auxptyid";
    /**
     * Page-level select-all and select-none buttons; only one of the two is visible at a time.
     */
    private static final String SELECTALL_BTN = "selectall_btn";
    private static final String SELECTNOT_BTN = "selectnot_btn";
    /**
     * Per-card group buttons that select or unselect every row sharing the clicked row's group
     * key.
     */
    private static final String SELECTGROUPBTN = "selectallbtn";
    private static final String UNSELECTGROUPBTN = "unselectallbtn";
    /**
     * BTN_DELETE deletes the current card's row, DELETE_BTN deletes every selected row; each also
     * serves as its confirm callback id.
     */
    private static final String BTN_DELETE = "btn_delete";
    private static final String DELETE_BTN = "delete_btn";

    @Override
    public void registerListener(EventObject e) {
        CardEntry cardEntry = this.getControl(ITEMLIST);
        cardEntry.addRowClickListener(this);
        cardEntry.addSelectRowsListener(this);
        Button refreshBtn = this.getControl("refresh");
        refreshBtn.addClickListener(this);
        this.addClickListeners("submit","submit_btn",SELECTALL_BTN,SELECTNOT_BTN,SELECTGROUPBTN,UNSELECTGROUPBTN,BTN_DELETE,DELETE_BTN);
        super.registerListener(e);
    }

    @Override
    public void beforeBindData(EventObject e) {
        DynamicObjectCollection itemList = this.getModel().getDataEntity().getDynamicObjectCollection(ITEMLIST);
        // Only cart records of the logged-in user are loaded.
        QFilter filter = new QFilter("user", "=",  UserUtil.getCurrUserId());
        // Only these cart properties are loaded; the nested path brings the material's tax rate
        // along so each row can be priced tax-inclusive.
        String selectProperties = String.join(","
                ,"user","item","unit","qty"
                , "auxpty","orderchannel","saleorg","salechannel","currency","materiel","materiel.taxrate.taxrate");
        DynamicObject[] cartInfoList = BusinessDataServiceHelper.load("ocepfp_cart", selectProperties, filter.toArray());
        // With an empty cart the method returns before super.beforeBindData and refreshGroupView
        // run, so the entry stays empty.
        if (cartInfoList == null || cartInfoList.length == 0) {
            return;
        }
        // Order channel and item ids may repeat across records; both maps are keyed by id and are
        // looked up per record below.
        List<Long> orderChannelIds = Arrays.asList(cartInfoList).stream().map(r -> r.getLong("orderchannel_id")).collect(Collectors.toList());
        Map<Object, DynamicObject> orderChannelMap = BusinessDataServiceHelper.loadFromCache(orderChannelIds.toArray(), "ocdbd_channel");
        List<Long> itemIds = Arrays.asList(cartInfoList).stream().map(r -> r.getLong("item_id")).collect(Collectors.toList());
        Map<Object, DynamicObject> itemInfoMap = BusinessDataServiceHelper.loadFromCache(itemIds.toArray(), "ocdbd_iteminfo");

        // Group key joins the three ids, e.g. order channel 101, sales org 5, no sales channel
        // gives "101_5_0"; rows are then added group by group, so each group's rows sit next to
        // each other, which doSelectGroup and refreshGroupView depend on.
        Map<String, List<DynamicObject>> cartMap = Arrays.asList(cartInfoList).stream()
                .collect(Collectors.groupingBy(k -> (k.getLong("orderchannel_id") + "_" + k.getLong("saleorg_id") + "_" + k.getLong("salechannel_id")), Collectors.toList()));

        // Price requests from all groups are gathered here and sent in a single call from
        // setPrice.
        List<PriceFetchParam> priceFetchParamList = new ArrayList<>(cartInfoList.length);

        for (Map.Entry<String, List<DynamicObject>> cartEntry : cartMap.entrySet()) {
            // Splits the key back into its ids, e.g. "101_5_0" gives 101, 5 and 0.
            long orderChannelId = Long.parseLong(cartEntry.getKey().split("_")[0]);
            long saleOrgId = Long.parseLong(cartEntry.getKey().split("_")[1]);
            long saleChannelId = Long.parseLong(cartEntry.getKey().split("_")[2]);
            // Price channel comes from the order channel record; 0 when that channel is not found.
            long priceChannelId = orderChannelMap.get(orderChannelId) != null ? orderChannelMap.get(orderChannelId).getLong("pricechannel_id") : 0;

            // 获取可分销商品列表
            List<Long> itemIdList = cartEntry.getValue().stream().map(r -> r.getLong("item_id")).collect(Collectors.toList());
            // The user filter is replaced: from here the filter limits the query to this group's
            // items.
            filter = new QFilter("id", "in", itemIdList);
            filter = ItemBusinessHelper.getItemStatusSysControlQFilter(saleOrgId, saleChannelId, orderChannelId, filter, "0");
            // Items of this group that are currently sellable for this org and channel; it decides
            // each row's status text.
            List<Long> marketItemIds = OrderHelper.getMarketableGoodsId(saleOrgId, saleChannelId, orderChannelId, filter);
            String multiUnitOrder = SysParamsUtil.getMultiUnitOrder();
            // Sale-unit ordering is on only when the system parameter equals "A"; it is read for
            // each group, though the value does not depend on the group.
            boolean isSaleUnitOrder = "A".equals(multiUnitOrder);
            this.getModel().setValue("issaleunitorder",isSaleUnitOrder);
            for (DynamicObject cartInfo : cartEntry.getValue()) {
                DynamicObject dataObject = itemList.addNew();
                // The row id is the cart record id, which the delete operations and quantity
                // updates use to reach the record.
                dataObject.set("id", cartInfo.get("id"));
                long itemId = cartInfo.getLong("item_id");
                long unitId = cartInfo.getLong("unit_id");
                long auxptyId = cartInfo.getLong("auxpty_id");
                // Currency comes from the order channel, falling back to id 1 when the channel is
                // not in the map.
                long currencyId = orderChannelMap.get(orderChannelId) != null ? orderChannelMap.get(orderChannelId).getLong("currency_id") : 1;
                long materielId = 0;
                long assistUnitId = 0;
                // When the item is not found, name, number and image stay blank and material and
                // assist unit stay 0, which blocks the assist quantity step below.
                if (itemInfoMap.get(itemId) != null) {
                    dataObject.set(ITEMNAME, itemInfoMap.get(itemId).getString("name"));
                    dataObject.set(ITEMNUM, itemInfoMap.get(itemId).getString("number"));
                    dataObject.set(ITEMIMG, itemInfoMap.get(itemId).getString("thumbnail"));
                    materielId = itemInfoMap.get(itemId).getLong("material_id");
                    assistUnitId = itemInfoMap.get(itemId).getLong("assistunit_id");
                }
                dataObject.set("auxptyid_id",auxptyId);
                // An auxiliary property name is looked up only for a non-zero id.
                if (auxptyId != 0L) {
                    Auxpty auxpty = AuxptyHelper.getAuxptyName(auxptyId);
                    if (auxpty != null) {
                        dataObject.set(AUXPTY, auxpty.getAuxptyName());
                    }
                }
                // Status reads as effective when the item is in the sellable list, otherwise as
                // invalid; submit checks sellability again.
                dataObject.set(STATUS, marketItemIds.contains(itemId) ? ResManager.loadKDString("生效", "ShopCarEdit_0", "occ-ocbmall-formplugin") : ResManager.loadKDString("失效", "ShopCarEdit_1", "occ-ocbmall-formplugin"));
                dataObject.set(CURRENCY + "_id",currencyId);
                dataObject.set(UNIT + "_id",cartInfo.getLong("unit_id"));
                dataObject.set(QTY, cartInfo.getBigDecimal("qty"));
                dataObject.set(MATERIELID + "_id",materielId);
                dataObject.set(ASSISTUNIT + "_id",assistUnitId);
                // 处理辅助数量
                if (!isSaleUnitOrder && unitId != 0 && assistUnitId != 0 && materielId != 0 ) {
                    BigDecimal assistQty = UnitConvertHelper.calculateDestQty(cartInfo.getBigDecimal("qty"), materielId, unitId, assistUnitId);
                    dataObject.set(ASSISTQTY, assistQty);
                }
                dataObject.set(SALEORG + "_id", saleOrgId);
                dataObject.set(SALECHANNEL + "_id", saleChannelId);
                dataObject.set(ORDERCHANNEL + "_id", orderChannelId);
                // Both name fields get the order channel name here; setGroupFleid later replaces
                // the supplier name with the sales channel or sales org name.
                dataObject.set(ORDERCHANNEL_NG,orderChannelMap.get(orderChannelId) != null ? orderChannelMap.get(orderChannelId).getString("name") : "");
                dataObject.set(SUPPLIER_NG,orderChannelMap.get(orderChannelId) != null ? orderChannelMap.get(orderChannelId).getString("name") : "");
                dataObject.set("taxrate",cartInfo.getBigDecimal("materiel.taxrate.taxrate"));
                dataObject.set(ITEMID + "_id",itemId);
                String saleOrgName = cartInfo.getDynamicObject(SALEORG) != null ? cartInfo.getDynamicObject(SALEORG).getString("name") : "";
                // The supplier name shown on the card prefers the sales channel, then the sales
                // org, then an empty string.
                dataObject.set("gsuppliername",cartInfo.getDynamicObject(SALECHANNEL) != null ? cartInfo.getDynamicObject(SALECHANNEL).getString("name") : saleOrgName);
                dataObject.set("gorderchannelname",cartInfo.getDynamicObject(ORDERCHANNEL) != null ? cartInfo.getDynamicObject(ORDERCHANNEL).getString("name") : "");

                PriceFetchParam priceFetchParam = OrderHelper.builderPriceFetchParam(saleOrgId, priceChannelId, itemId, auxptyId, unitId, currencyId);
                priceFetchParam.setQty(dataObject.getBigDecimal(QTY));
                // The sales channel is the price owner; the supply relation is by channel when a
                // sales channel id is set, otherwise by org.
                priceFetchParam.setOwnerId(saleChannelId);
                priceFetchParam.setChannelSupplyRelation(saleChannelId > 0 ? ChannelSupplyRelation.SUPPLY_CHANNEL : ChannelSupplyRelation.SUPPLY_ORG);
                priceFetchParamList.add(priceFetchParam);
                // Stores the request's unique key on the row so setPrice can match the batch
                // result back to this row.
                dataObject.set("priceuq", priceFetchParam.getParamUniKey());
            }
            // Loads the referenced base data for the id fields just set; setGroupFleid and
            // setPrice read these references as objects.
            BusinessDataServiceHelper.loadRefence(itemList.toArray(), itemList.getDynamicObjectType());

        }

        // Names first, then prices, then the platform's binding, then group headers;
        // refreshGroupView reads the group keys of the finished rows.
        setGroupFleid();
        DynamicObjectCollection entryList = this.getModel().getEntryEntity(ITEMLIST);
        setPrice(entryList, priceFetchParamList);
        super.beforeBindData(e);
        refreshGroupView();

    }

    /**
     * Prices every row from one batch call; a row with no result, or no price detail, gets price 0
     * and amount 0.
     */
    private void setPrice(DynamicObjectCollection datas, List<PriceFetchParam> priceFetchParamList) {
        // 批量获取商品价格
        Map<String, PriceFetchResult> priceMap = PriceServiceUtil.batchGetItemPrice(priceFetchParamList);

        for (DynamicObject entryObj : datas) {
            PriceFetchResult priceFetchResult = priceMap.get(entryObj.getString("priceuq"));
            BigDecimal taxRate = entryObj.getBigDecimal("taxrate");
            BigDecimal qty = entryObj.getBigDecimal(QTY);
            BigDecimal price = BigDecimal.ZERO;
            if (priceFetchResult != null) {
                // Converts the fetched price using the row's currency, quantity and tax rate; only
                // the actual tax-inclusive price is kept.
                Map<String , Object> priceDetailMap = kd.occ.ocbase.business.b2b.OrderHelper.getPriceMap(priceFetchResult, entryObj.getDynamicObject(CURRENCY), qty, taxRate, BigDecimal.ZERO, BigDecimal.ZERO);
                price = priceDetailMap != null ? (BigDecimal) priceDetailMap.get("actualtaxprice") : BigDecimal.ZERO;
            }
            entryObj.set(PRICE, price);
            // Amount is quantity times that price, e.g. 3 × 12.50 = 37.50.
            entryObj.set(AMOUNT, qty.multiply(price));
        }
    }

    // 设置供应商和订货渠道字段（从供应商和订货渠道字段获取到名称赋值到用来显示的字段  不变更供应商和订货渠道）
    private void setGroupFleid() {
        DynamicObjectCollection itemList = this.getModel().getDataEntity().getDynamicObjectCollection(ITEMLIST);
        if (itemList == null || itemList.isEmpty()) {
            return;
        }

        for (DynamicObject data : itemList) {
            // 订货渠道名称
            data.set(ORDERCHANNEL_NG,data.get(ORDERCHANNEL) != null ? data.getDynamicObject(ORDERCHANNEL).getString("name") : "");
            // A non-zero sales channel makes the channel the supplier; otherwise the sales org is
            // the supplier, or "" when it is not set.
            long saleChannelId = data.getLong(SALECHANNEL + "_id");
            String supplier = "";
            if (saleChannelId != 0) {
                supplier = data.getDynamicObject(SALECHANNEL).getString("name");
            }else {
                supplier = data.get(SALEORG) != null ? data.getDynamicObject(SALEORG).getString("name") : "";
            }
            data.set(SUPPLIER_NG,supplier);
        }

    }

    @Override
    public void afterBindData(EventObject e) {
        // Nothing is selected right after loading, so only the select-all button is shown.
        this.getView().setVisible(false, SELECTNOT_BTN);
        super.afterBindData(e);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        // Current row index of the card entry; only the group buttons use it, as they sit inside a
        // card.
        int index = this.getModel().getEntryCurrentRowIndex(ITEMLIST);
        switch (key) {
            case "refresh":
                this.getView().invokeOperation("refresh");
                // After the refresh operation the card entry state is cleared.
                CardEntry cardEntry = this.getControl(ITEMLIST);
                cardEntry.clearEntryState();
                break;
            case SELECTALL_BTN:
                CardEntry entry = this.getControl(ITEMLIST);
                DynamicObjectCollection data = this.getModel().getEntryEntity(ITEMLIST);
                if (data != null && !data.isEmpty()) {
                    // Selects every row, e.g. 3 rows give indexes {0, 1, 2}.
                    int[] rowIndex = new int[data.size()];
                    for (int i = 0; i < data.size(); i++) {
                        rowIndex[i] = i;
                    }
                    entry.selectRows(rowIndex, -1);
                }
                this.getView().setVisible(false, SELECTALL_BTN);
                this.getView().setVisible(true, SELECTNOT_BTN);
                // Every card then shows its unselect-group button instead of the select-group one.
                doShowGroupSelectBtn(true);
                setTotalQtyAmount();
                break;
            case SELECTNOT_BTN:
                CardEntry itemEntry = this.getControl(ITEMLIST);
                // An empty index array clears the selection.
                itemEntry.selectRows(new int[0], -1);
                this.getView().setVisible(true, SELECTALL_BTN);
                this.getView().setVisible(false, SELECTNOT_BTN);
                doShowGroupSelectBtn(false);
                setTotalQtyAmount();
                break;
            case SELECTGROUPBTN:
                CardEntry itemlist = this.getControl(ITEMLIST);
                // Swaps the two group buttons on the clicked card only, then changes the selection
                // for the whole group.
                itemlist.setChildVisible(Boolean.TRUE,index, UNSELECTGROUPBTN);
                itemlist.setChildVisible(Boolean.FALSE,index, SELECTGROUPBTN);
                doSelectGroup(index, true);
                setTotalQtyAmount();
                break;
            case UNSELECTGROUPBTN:
                CardEntry entry1 = this.getControl(ITEMLIST);
                entry1.setChildVisible(Boolean.FALSE,index, UNSELECTGROUPBTN);
                entry1.setChildVisible(Boolean.TRUE,index, SELECTGROUPBTN);
                doSelectGroup(index, false);
                setTotalQtyAmount();
                break;
            case BTN_DELETE:
                // Only asks here; the delete happens in confirmCallBack and the operation hooks.
                this.getView().showConfirm(ResManager.loadKDString("是否删除当前商品？", "ShopCarEdit_2", "occ-ocbmall-formplugin"), "", MessageBoxOptions.YesNo, ConfirmTypes.Default,
                        new ConfirmCallBackListener(BTN_DELETE, this), null, BTN_DELETE);
                break;
            case DELETE_BTN:
                CardEntry cardEntry1 = this.getControl(ITEMLIST);
                int[] selectRowIndex = cardEntry1.getSelectRows();
                // Batch delete needs a selection before asking; beforeDoOperation checks it again.
                if (selectRowIndex == null || selectRowIndex.length == 0) {
                    this.getView().showMessage(ResManager.loadKDString("请选择需要删除的数据进行删除。", "ShopCarEdit_3", "occ-ocbmall-formplugin"));
                    return;
                }
                this.getView().showConfirm(ResManager.loadKDString("是否删除所选商品？", "ShopCarEdit_4", "occ-ocbmall-formplugin"), "", MessageBoxOptions.YesNo, ConfirmTypes.Default,
                        new ConfirmCallBackListener(DELETE_BTN, this), null, DELETE_BTN);

                break;
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        String key = evt.getCallBackId();
        switch (key) {
            case BTN_DELETE:
                boolean isYes = evt.getResult() == MessageBoxResult.Yes;
                if (isYes) {
                    this.getView().invokeOperation(DELETE, CommonUtils.getOperateOption());
                }
                this.getView().invokeOperation("refresh");
                CardEntry cardEntry = this.getControl(ITEMLIST);
                cardEntry.clearEntryState();
                break;
            case DELETE_BTN:
                boolean isYes1 = evt.getResult() == MessageBoxResult.Yes;
                if (isYes1) {
                    this.getView().invokeOperation(BATCHDELETE, CommonUtils.getOperateOption());
                }
                this.getView().invokeOperation("refresh");
                CardEntry cardEntry1 = this.getControl(ITEMLIST);
                cardEntry1.clearEntryState();
                break;

        }
        super.confirmCallBack(evt);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        String opKey = ((AbstractOperate) args.getSource()).getOperateKey();
        switch (opKey) {
            case DELETE:
                int rowId = this.getModel().getEntryCurrentRowIndex(ITEMLIST);
                // The current row is the card whose delete button was clicked.
                DynamicObject rowData = this.getModel().getEntryEntity(ITEMLIST).get(rowId);
                long cartId = rowData.getLong("id");
                OperationResult result = OperationServiceHelper.executeOperate("delete", "ocepfp_cart", new Long[]{cartId}, CommonUtils.getOperateOption());
                if (!result.isSuccess()) {
                    this.getView().showMessage(OperationResultUtil.getErrorInfoMsg(result));
                    args.setCancel(true);
                }
                break;
            case BATCHDELETE:
                CardEntry cardEntry1 = this.getControl(ITEMLIST);
                int[] selectRowIndex = cardEntry1.getSelectRows();
                if(selectRowIndex == null || selectRowIndex.length == 0){
                    this.getView().showMessage(ResManager.loadKDString("请选择需要删除的数据进行删除。", "ShopCarEdit_3", "occ-ocbmall-formplugin"));
                    args.setCancel(true);
                    return;
                }
                DynamicObjectCollection itemList = this.getModel().getEntryEntity(ITEMLIST);
                Long[] deleteIds = new Long[selectRowIndex.length];
                for (int i = 0; i < selectRowIndex.length; i++) {
                    // Maps selected row indexes to cart ids, e.g. rows {0, 2} give the ids held by
                    // rows 0 and 2.
                    deleteIds[i] = itemList.get(selectRowIndex[i]).getLong("id");
                }
                OperationResult result1 = OperationServiceHelper.executeOperate("delete", "ocepfp_cart", deleteIds, CommonUtils.getOperateOption());
                if (!result1.isSuccess()) {
                    this.getView().showMessage(OperationResultUtil.getErrorInfoMsg(result1));
                    args.setCancel(true);
                }
                break;
            case "placeanorder":
                // Ordering only validates the selection and opens the order form; this path never
                // cancels the operation.
                submit();

                break;
        }
        super.beforeDoOperation(args);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        String opKey = evt.getOperateKey();
        switch (opKey) {
            case DELETE:
                int rowId = this.getModel().getEntryCurrentRowIndex(ITEMLIST);
                // Uses the current row index, the same row whose record beforeDoOperation deleted.
                this.getModel().deleteEntryRow(ITEMLIST, rowId);
                this.getView().updateView(ITEMLIST);
                setSelectStatus();
                B2BUserHelper.setShopCarBadgeInfo(this.getView());
                refreshGroupView();

                break;
            case BATCHDELETE:
                CardEntry cardEntry = this.getControl(ITEMLIST);
                int[] selectRowIndex = cardEntry.getSelectRows();
                if (selectRowIndex != null && selectRowIndex.length > 0) {
                    // Removes the rows still selected, the same indexes whose ids were deleted
                    // before the operation.
                    this.getModel().deleteEntryRows(ITEMLIST, selectRowIndex);
                    this.getView().updateView(ITEMLIST);
                    setSelectStatus();
                }
                B2BUserHelper.setShopCarBadgeInfo(this.getView());
                refreshGroupView();
                break;

        }

        super.afterDoOperation(evt);
    }


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        switch (key) {
            case QTY:
                // Only the first change entry is handled; row index and new value come from it.
                int rowId = e.getChangeSet()[0].getRowIndex();
                DynamicObject rowData = this.getModel().getEntryEntity(ITEMLIST).get(rowId);
                long unitId = rowData.getLong("unit_id");
                long assistUnitId = rowData.getLong("assistunit_id");
                long materielId = rowData.getLong("materielid_id");

                long saleOrgId = rowData.getLong(SALEORG + "_id");
                long orderChannelId = rowData.getLong(ORDERCHANNEL + "_id");

                long itemId = rowData.getLong("itemid_id");
                long auxptyId = rowData.getLong("auxptyid_id");
                long cartId = rowData.getLong("id");

                // 校验订货数量，不满足时改用建议数量并提示
                BigDecimal qty = (BigDecimal)e.getChangeSet()[0].getNewValue();
                // Checks the entered quantity against the ordering rules for this org, channel,
                // item, unit and auxiliary property, using the page cache.
                OrderQuantityResult orderQuantityResult = OrderQuantityUtil.calOrderQuantity(saleOrgId, orderChannelId, itemId, unitId, auxptyId, qty, this.getView().getPageCache());
                // When the check reports a problem, the suggested quantity replaces the entry, a
                // tip shows the message, and the change flag is off around the write.
                if (orderQuantityResult.isQuantity()) {
                    // 减少事件触发
                    triggerChangeEvent = false;
                    qty = orderQuantityResult.getSuggestQty();
                    setValue(QTY, orderQuantityResult.getSuggestQty());
                    triggerChangeEvent = true;
                    this.getView().showTipNotification(orderQuantityResult.getErrorMsg());
                }

                // The cart record is updated at once, so the quantity persists without a save.
                B2BCartHelper.updateCartQty(cartId, qty);
                BigDecimal price = rowData.getBigDecimal(PRICE);
                // Amount uses the row's stored price, e.g. 4 × 12.50 = 50.00; the price is not
                // fetched again.
                this.getModel().setValue(AMOUNT, qty.multiply(price), rowId);
                setTotalQtyAmount();
                // Assist quantity is recomputed only when unit, assist unit and material are all
                // known.
                if (unitId != 0 && assistUnitId != 0 && materielId != 0) {
                    BigDecimal assistQty = UnitConvertHelper.calculateDestQty(qty, materielId, unitId, assistUnitId);
                    setValue(ASSISTQTY, assistQty , false);
                }
                break;

            case ASSISTQTY:
                // Converts the assist quantity back into the main unit and sets it; that change
                // then runs the QTY branch, which checks, saves and reprices.
                int rowId1 = e.getChangeSet()[0].getRowIndex();
                BigDecimal assistQty1 = (BigDecimal)e.getChangeSet()[0].getNewValue();
                DynamicObject rowData1 = this.getModel().getEntryEntity(ITEMLIST).get(rowId1);
                long unitId1 = rowData1.getLong("unit_id");
                long assistUnitId1 = rowData1.getLong("assistunit_id");
                long materielId1 = rowData1.getLong("materielid_id");
                if (unitId1 != 0 && assistUnitId1 != 0 && materielId1 != 0 ) { // 计算辅助数量对应的数量
                    BigDecimal qty1 = UnitConvertHelper.calculateDestQty(assistQty1, materielId1, assistUnitId1, unitId1);
                    this.getModel().setValue(QTY, qty1);
                }
                break;

        }
        super.propertyChanged(e);
    }

    /**
     * Shows select-none when every row is selected, select-all otherwise; with no rows and no
     * selection the counts are both 0, so select-none is shown.
     */
    public void setSelectStatus() {
        CardEntry cardEntry = this.getControl(ITEMLIST);
        int[] select = cardEntry.getSelectRows();
        DynamicObjectCollection itemList = this.getModel().getEntryEntity(ITEMLIST);
        if (select.length == itemList.size()) {
            this.getView().setVisible(false, SELECTALL_BTN);
            this.getView().setVisible(true, SELECTNOT_BTN);
        } else {
            this.getView().setVisible(true, SELECTALL_BTN);
            this.getView().setVisible(false, SELECTNOT_BTN);
        }
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        setSelectStatus();
        setTotalQtyAmount();
        RowClickEventListener.super.entryRowClick(evt);
    }

    /**
     * 设置总数量和总金额
     */
    private void setTotalQtyAmount() {
        CardEntry cardEntry = ((CardEntry)this.getView().getControl(ITEMLIST));
        int[] selectRows = cardEntry.getSelectRows();
        BigDecimal totalQty = BigDecimal.ZERO;
        BigDecimal totalAssistQty = BigDecimal.ZERO;
        BigDecimal totalAmount = BigDecimal.ZERO;
        // Totals cover only selected rows; with none selected all three are written as zero.
        if (selectRows != null && selectRows.length > 0) {
            DynamicObjectCollection data = this.getModel().getEntryEntity(ITEMLIST);
            for (int rowId : selectRows) {
                // Indexes beyond the current row count are skipped.
                if (data.size() > rowId) {
                    totalQty = totalQty.add(data.get(rowId).getBigDecimal(QTY));
                    totalAssistQty = totalAssistQty.add(data.get(rowId).getBigDecimal(ASSISTQTY));
                    totalAmount = totalAmount.add(data.get(rowId).getBigDecimal(AMOUNT));
                }
            }
        }
        // Quantities are shown without trailing zeros or exponent, e.g. 5.000 becomes "5" and
        // 100.00 becomes "100"; the amount is stored as a number.
        this.getModel().setValue(TOTALQTY, totalQty.stripTrailingZeros().toPlainString());
        this.getModel().setValue(TOTALASSISTQTY, totalAssistQty.stripTrailingZeros().toPlainString());
        this.getModel().setValue(TOTALAMOUNT, totalAmount);
    }

    /**
     * Returns the selected row objects in selection order; empty when nothing is selected, and
     * indexes past the end are dropped.
     */
    private List<DynamicObject> getSelectRows() {
        List<DynamicObject> selectedRows = new ArrayList<>();
        CardEntry cardEntry = ((CardEntry)this.getView().getControl(ITEMLIST));
        int[] selectRows = cardEntry.getSelectRows();
        if (selectRows == null || selectRows.length == 0) {
            return selectedRows;
        }

        DynamicObjectCollection data = this.getModel().getEntryEntity(ITEMLIST);
        for (int row : selectRows) {
            if (data.size() > row) {
                selectedRows.add(data.get(row));
            }
        }
        return selectedRows;
    }

    private void submit() {
        List<DynamicObject> selectRows = getSelectRows();
        if (selectRows.isEmpty()) {
            this.getView().showMessage(ResManager.loadKDString("请选择要提交的商品.", "ShopCarEdit_5", "occ-ocbmall-formplugin"));
            return;
        }

        // Groups by displayed order channel and supplier names; rows from two suppliers, such as
        // "A_B" and "A_C", give two groups and are refused.
        Map<String, List<DynamicObject>> itemMap = selectRows.stream().collect(Collectors.groupingBy(k -> (k.getString(ORDERCHANNEL_NG) + "_" + k.getString(SUPPLIER_NG))));
        if (itemMap.size() != 1) {
            this.getView().showMessage(ResManager.loadKDString("请选择相同的订货渠道供货方的商品进行订货。", "ShopCarEdit_6", "occ-ocbmall-formplugin"));
            return;
        }

        List<String> cartIds = selectRows.stream().map(r -> r.getString("id")).collect(Collectors.toList());
        List<Long> itemIdList = selectRows.stream().map(r -> r.getLong("itemid_id")).collect(Collectors.toList());
        // All selected rows share one group, so the first row's ids stand for the whole order.
        long orderChannelId = selectRows.get(0).getLong(ORDERCHANNEL + "_id");
        long saleOrgId = selectRows.get(0).getLong(SALEORG + "_id");
        long saleChannelId = selectRows.get(0).getLong(SALECHANNEL + "_id");

        // 存在失效的商品就下单失败
        QFilter filter = new QFilter("id", "in", itemIdList);
        // Sellability is checked again at order time with the mall's status filter, so a card
        // shown as effective can still block the order.
        filter = ItemHelper.getItemStatusOcbmallQFilter(filter, saleOrgId);
        List<Long> marketItemIdList = OrderHelper.getMarketableGoodsId(saleOrgId, saleChannelId, orderChannelId, filter);
        // A single item missing from the sellable list aborts the whole order.
        boolean invalid = itemIdList.stream().anyMatch(r -> !marketItemIdList.contains(r));
        if (invalid) {
            this.getView().showMessage(ResManager.loadKDString("存在失效的商品，下单失败.", "ShopCarEdit_7", "occ-ocbmall-formplugin"));
            return;
        }

        ShopCar shopCar = new ShopCar();
        shopCar.setSaleOrgId(saleOrgId);
        shopCar.setSaleChannelId(saleChannelId);
        shopCar.setOrderChannelId(orderChannelId);
        // Cart ids go to the order form as one comma-separated string, e.g. "11,12".
        shopCar.setCartIds(StringUtil.join(cartIds.toArray(new String[0]), ","));

        // A show_type custom parameter on this page sets how the order form opens; without it the
        // mall's default for a new tab page is used.
        Integer custom_show_type = (Integer) getView().getFormShowParameter().getCustomParam("show_type");
        BillShowParameter openParam = new BillShowParameter();
        openParam.getOpenStyle().setShowType(custom_show_type == null ? BMallAppInfo.getShowType(ShowType.NewTabPage) : ShowType.forValue(custom_show_type));
        openParam.setFormId("ocbsoc_saleorder_dp"); // 订货入口单据
        openParam.setCustomParam("shopcarparam", shopCar.toParamString());
        // The order form opens with its permission check passed through.
        openParam.setHasRight(true);
        this.getView().showForm(openParam);
    }

    /**
     * 分组全选/全不选
     * @param row 当前操作的分组行
     * @param isSelect 是否选中此分组
     */
    private void doSelectGroup(Integer row, boolean isSelect) {
        // Reads the group key from the clicked row by its ids, the same key as in beforeBindData.
        DynamicObjectCollection itemList = this.getModel().getEntryEntity(ITEMLIST);
        DynamicObject groupData = itemList.get(row);
        String groupKey = groupData.getLong("orderchannel_id") + "_" + groupData.getLong("saleorg_id") + "_" + groupData.getLong("salechannel_id");

        CardEntry cardEntry = this.getControl(ITEMLIST);
        // Starts from the current selection, so rows of other groups keep their state.
        List<Integer> allSelectionRows = Arrays.stream(cardEntry.getSelectRows()).boxed().collect(Collectors.toList());
        // Scans from the clicked row to the end; as each group's rows are adjacent and its buttons
        // show on its first row, this reaches the whole group.
        while (row < itemList.size()) {
            DynamicObject rowData = itemList.get(row);
            String rowGroupKey = rowData.getLong("orderchannel_id") + "_" + rowData.getLong("saleorg_id") + "_" + rowData.getLong("salechannel_id");
            if (groupKey.equals(rowGroupKey)) {
                if (isSelect) {
                    if (!allSelectionRows.contains(row)) {
                        allSelectionRows.add(row);
                    }
                }else {
                    // The row is an Integer, so this removes that value from the list, not the
                    // element at that position.
                    allSelectionRows.remove(row);
                }
            }
            row++;
        }
        // Applying the merged list replaces the card entry's whole selection.
        cardEntry.selectRows(allSelectionRows.stream().mapToInt(Integer::valueOf).toArray(), -1);
    }

    /**
     * 操作全选后，设置卡片分录控制全选/全不选按钮显隐
     */
    private void doShowGroupSelectBtn(boolean isSelectAll) {
        DynamicObjectCollection itemList = this.getModel().getEntryEntity(ITEMLIST);
        CardEntry cardEntry = this.getControl(ITEMLIST);
        for (int i = 0; i < itemList.size(); i++) {
            cardEntry.setChildVisible(!isSelectAll,i, SELECTGROUPBTN);
            cardEntry.setChildVisible(isSelectAll,i, UNSELECTGROUPBTN);
        }
    }

    /**
     * 根据字段处理组头的显示隐藏
     */
    private void refreshGroupView() {
        // Lays out group headers: in portals other than the custom OCC one, the first row of each
        // group hides only its unselect button, keeping the header and select button, while later
        // rows hide the whole group panel.
        DynamicObjectCollection itemList = this.getModel().getEntryEntity(ITEMLIST);
        CardEntry cardEntry = this.getControl(ITEMLIST);
        String groupKey = null;
        // From the custom OCC portal every row takes the else branch, so no group panel is shown.
        boolean isFromOcc = BMallAppInfo.isFromCustomOccPortal();
        for (int i = 0; i < itemList.size(); i++) {
            DynamicObject rowData = itemList.get(i);
            String rowGroupKey = rowData.getLong("orderchannel_id") + "_" + rowData.getLong("saleorg_id") + "_" + rowData.getLong("salechannel_id");
            // A new group starts when the key differs from the previous row's, e.g. keys A, A, B
            // make rows 0 and 2 headers and hide row 1's panel.
            if (!isFromOcc && (groupKey == null || !groupKey.equalsIgnoreCase(rowGroupKey))) {
                cardEntry.setChildVisible(Boolean.FALSE, i, UNSELECTGROUPBTN);
            }else {
                cardEntry.setChildVisible(Boolean.FALSE, i, "grouppanel");
            }
            groupKey = rowGroupKey;
        }
        // Pushes the visibility changes to the client in one view update.
        this.getView().updateView(ITEMLIST);
    }
}
