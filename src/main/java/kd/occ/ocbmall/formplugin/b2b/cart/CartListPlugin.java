/*
 * Builds the shopping cart screen for the current user and handles its actions. afterDataLoad
 * reads the user's cart records and groups them by order channel, sales org, sales channel and
 * supply relation. Each group gets one check of which goods can be sold and which have promotions.
 * Each group then adds one row per record to the goodslist entry. setPrice prices all rows in one
 * batch call. Click, toolbar and data-change handlers delete records, open the demand order view,
 * save quantity edits and keep the selected-row totals and the select-all flag current.
 */
package kd.occ.ocbmall.formplugin.b2b.cart;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.occ.ocbase.common.constants.PriceFetchParam;
import kd.occ.ocbase.common.constants.PriceFetchResult;
import kd.occ.ocbase.common.enums.channel.ChannelSupplyRelation;
import kd.occ.ocbase.common.util.PriceServiceUtil;
import kd.occ.ocbase.common.util.UserUtil;
import kd.occ.ocbmall.business.cart.CartHelp;
import kd.occ.ocbmall.business.order.OrderHelper;
import kd.occ.ocepfp.common.entity.Auxpty;
import kd.occ.ocepfp.common.entity.OpenParam;
import kd.occ.ocepfp.common.entity.SelectedRow;
import kd.occ.ocepfp.common.util.BigDecimalUtil;
import kd.occ.ocepfp.common.util.PictureUtil;
import kd.occ.ocepfp.common.util.StringUtil;
import kd.occ.ocepfp.core.form.event.ClickEvent;
import kd.occ.ocepfp.core.form.event.DataChangeEvent;
import kd.occ.ocepfp.core.form.event.LoadDataEvent;
import kd.occ.ocepfp.core.form.event.SelectAllEvent;
import kd.occ.ocepfp.core.form.event.ToolbarClickEvent;
import kd.occ.ocepfp.core.form.plugin.ExtBillViewPlugin;
import kd.occ.ocepfp.core.service.auxpty.AuxptyHelper;
import kd.occ.ocepfp.core.servicehelper.userinfo.UserInfoHelper;

public class CartListPlugin extends ExtBillViewPlugin {

    /**
     * Values written to each row's status field: "1" when the item is in the marketable list for
     * the row's channels, "0" otherwise; batchdelete removes only rows holding "0".
     */
    private static final String status_invalid = "0";
    private static final String status_effective = "1";
    /**
     * Key of the entry that holds one row per cart record; every read and write of rows goes
     * through it.
     */
    private static final String itementrys = "goodslist";
    /**
     * Comma-joined select list for the cart query; dotted paths pull names from referenced
     * records, and the last one reaches the tax rate through the item's material.
     */
    private static final String cartseletfield = String.join(",",
            "id",
            "user",
            "item",
            "unit",
            "qty",
            "auxpty",
            "orderchannel",
            "saleorg",
            "salechannel",
            "supplyrelation",
            String.join(".", "item", "name"),
            String.join(".", "item", "number"),
            String.join(".", "item", "modelnum"),
            String.join(".", "item", "thumbnail"),
            String.join(".", "unit", "name"), 
            String.join(".", "orderchannel", "name"),
            String.join(".", "saleorg", "name"), 
            String.join(".", "salechannel", "name"),
            String.join(".", "item", "material"), 
            String.join(".", "item", "material", "taxrate", "taxrate")
            );

    
    /**
     * Rows are built here rather than bound from a bill. Each cart record becomes an entry row
     * carrying display fields, hidden ids and a price key, and prices are filled in only after
     * every row exists.
     */
    @Override
    public void afterDataLoad(LoadDataEvent event) {
        // 当前用户为条件
        QFilter filter = new QFilter("user", "=", UserUtil.getCurrUserId());
        // Only records whose user equals the current user id are loaded.
        DynamicObjectCollection goodsEntitys = QueryServiceHelper.query("ocepfp_cart", cartseletfield,filter.toArray());
        
        // 根据购物车信息获取购物车商品的价格，需要根据订货渠道、销售组织、销售渠道、供货关系分类
        Map<String, List<DynamicObject>> ocitemsMap = goodsEntitys.stream().collect(Collectors.groupingBy(k -> {
            // Group key, e.g. order channel 11, sales org 22 and sales channel 33 give "11_22_33_"
            // followed by the supply relation text; it is split back on "_" below.
            return k.getLong("orderchannel") + "_" + k.getLong("saleorg") + "_"
                    + k.getLong("salechannel") + "_" + k.getString("supplyrelation");
        }, Collectors.toList()));

        // Row counter across all groups, used as the entry row index when showing the promotion
        // marker; it rises once per appended row, so it matches the position that row takes.
        int i = 0;
        // One price request per cart row, collected over every group and sent in a single batch by
        // setPrice.
        List<PriceFetchParam> priceFetchParamList = new ArrayList<>(goodsEntitys.size());
        for (Map.Entry<String, List<DynamicObject>> entry : ocitemsMap.entrySet()) {
            List<DynamicObject> items = entry.getValue();

            // Parts come back in the order they were joined: order channel, sales org, sales
            // channel, supply relation.
            String[] oc = entry.getKey().split("_");
            long orderChannelId = Long.parseLong(oc[0]);
            // The order channel record supplies the price channel used for pricing; when it cannot
            // be loaded, price channel 0 is passed on.
            DynamicObject orderChannel = BusinessDataServiceHelper.loadSingle(orderChannelId, "ocdbd_channel");
            // 订货渠道的价格渠道
            long priceChannelId = orderChannel != null ? orderChannel.getLong("pricechannel_id") : 0;
            long saleOrgId = Long.parseLong(oc[1]);
            long saleChannelId = Long.parseLong(oc[2]);
            String supplyRelation = oc[3];

            // 订货渠道最终客户的合同或客户
            DynamicObject customerEntity = UserInfoHelper.getCustomerEntryById(orderChannelId);
            // Defaults when the order channel has no customer entry: empty currency sign and
            // currency id 0. Amount precision is fixed at 2.
            String currencySign = "";
            long currencyId = 0L;
            int amtPrecision = 2;
            int pricePrecision = 2;
            if(customerEntity!=null){
                currencySign = customerEntity.getString(String.join(".","currency","sign"));
                currencyId = customerEntity.getLong("currency");
            }
            
            // 订货渠道，当前商品是否有效
            List<Long> itemIdList = items.stream().map(r -> r.getLong("item")).collect(Collectors.toList());
            // Replaces the user filter, which is no longer needed, with one limited to this
            // group's items.
            filter = new QFilter("id", "in", itemIdList);
            // Item ids sellable for this group's sales org, sales channel and order channel; each
            // row is marked effective or invalid against this list.
            List<Long> marketItemIdList = OrderHelper.getMarketableGoodsId(saleOrgId, saleChannelId,orderChannelId, filter);

            // 是否有促销
            HashSet<String> promotionItems = CartHelp.setPromotionLabel(orderChannelId, saleOrgId, saleChannelId,
                    supplyRelation, StringUtil.toList(StringUtil.join(itemIdList.toArray(), ",")));

            // Each cart record in the group becomes one new goodslist row.
            for (DynamicObject goodsEntity : items) {
                DynamicObject dataObject = getBillData().createNewEntryDynamicObject(itementrys);
                // The row keeps the cart record id; quantity saves and batch delete use it to
                // reach the stored record.
                dataObject.set("id",goodsEntity.getLong("id"));
                dataObject.set("itemname", goodsEntity.getString(String.join(".", "item", "name")));
                dataObject.set("itemnumber",goodsEntity.getString(String.join(".", "item", "number")));
                dataObject.set("modelnum",goodsEntity.getString(String.join(".", "item", "modelnum")));
                dataObject.set("itemid",goodsEntity.getString("item"));
                // The stored thumbnail path is turned into a server picture URL.
                dataObject.set("thumbnail",PictureUtil.getServerPictureUrl(goodsEntity.getString(String.join(".", "item", "thumbnail"))));
                dataObject.set("qty",goodsEntity.getBigDecimal("qty"));
                // The currency sign is kept on the row so setPrice and quantity edits can prefix
                // it to shown prices and amounts.
                dataObject.set("currencyname",currencySign);
                // 单位和数量精度
                int unitPrecision = 0;
                long unitId = goodsEntity.getLong("unit");
                
                // An auxiliary property id of 0 means none. Only non-zero ids are looked up, and
                // the name is set only when the lookup returns an object.
                long auxptyid = goodsEntity.getLong("auxpty");
                if (auxptyid != 0L) {
                    Auxpty auxpty = AuxptyHelper.getAuxptyName(auxptyid);
                    if (auxpty != null) {
                        dataObject.set("assistattr", auxpty.getAuxptyName());
                    }
                }
                // Pricing uses the price channel of the order channel, not the order channel
                // itself, plus item, auxiliary property, unit and currency.
                PriceFetchParam priceFetchParam = OrderHelper.builderPriceFetchParam(saleOrgId, priceChannelId, goodsEntity.getLong("item"),
                        auxptyid, unitId, currencyId);
                priceFetchParam.setQty(goodsEntity.getBigDecimal("qty"));
                priceFetchParam.setOwnerId(saleChannelId);
                // Only a value equal to the SUPPLY_CHANNEL value maps to that relation; any other
                // value, null included, is priced as SUPPLY_ORG.
                priceFetchParam.setChannelSupplyRelation(ChannelSupplyRelation.SUPPLY_CHANNEL.getValue().equals(goodsEntity.getString("supplyrelation"))
                        ? ChannelSupplyRelation.SUPPLY_CHANNEL : ChannelSupplyRelation.SUPPLY_ORG);
                priceFetchParamList.add(priceFetchParam);
                // The request's unique key is stored on the row; setPrice uses it to find this
                // row's result in the batch response.
                dataObject.set("priceuq",priceFetchParam.getParamUniKey());
                dataObject.set("taxrate",goodsEntity.getBigDecimal(String.join(".", "item", "material", "taxrate", "taxrate")));
                dataObject.set("unitname",goodsEntity.getString(String.join(".", "unit", "name")));
                // Marketability decides both the shown status text and the status code kept for
                // batch delete.
                if (marketItemIdList.contains(goodsEntity.getLong("item"))) {
                    dataObject.set("statusname",ResManager.loadKDString("有效", "CartListPlugin_0",
                            "occ-ocbmall-formplugin", new Object[0]));
                    dataObject.set("status",status_effective);
                } else {
                    dataObject.set("statusname",ResManager.loadKDString("失效", "CartListPlugin_1",
                            "occ-ocbmall-formplugin", new Object[0]));
                    dataObject.set("status",status_invalid);
                }
                // Unit precision is always 0 here.
                dataObject.set("unitPrecision",unitPrecision);
                dataObject.set("amtPrecision",amtPrecision);
                // Overwrites the quantity set above with its value scaled to amtPrecision, e.g. 3
                // becomes 3.00 at precision 2.
                dataObject.set("qty",BigDecimalUtil.setScale(goodsEntity.getBigDecimal("qty"), amtPrecision));
                // 补充隐藏字段信息：
                dataObject.set("orderchannelname",goodsEntity.getString(String.join(".", "orderchannel", "name")));
                // Ids are stored as strings; order creation reads them back with getLong.
                dataObject.set("orderchannelid",goodsEntity.getString("orderchannel"));
                dataObject.set("saleorgid",goodsEntity.getString("saleorg"));
                dataObject.set("saleorgname",goodsEntity.getString(String.join(".", "saleorg", "name")));
                dataObject.set("salechannelid",goodsEntity.getString("salechannel"));
                dataObject.set("supplyrelation",goodsEntity.getString("supplyrelation"));
                // The supplier shown is the sales channel name when supply is through a channel,
                // otherwise the sales org name.
                if (ChannelSupplyRelation.SUPPLY_CHANNEL.getValue().equals(goodsEntity.getString("supplyrelation"))) {
                    dataObject.set("supplier",goodsEntity.getString(String.join(".", "salechannel", "name")));
                }else {
                    dataObject.set("supplier",goodsEntity.getString(String.join(".", "saleorg", "name")));
                }
                // The promotion set holds item ids as strings, so the long id is turned into text
                // before the lookup.
                if (promotionItems.contains(goodsEntity.getLong("item") + "")) {
                    // Called with false for row i, so the promotion marker is left visible only on
                    // rows whose item has a promotion.
                    view.hide("promotion", false, i);
                }
                i++;
                // The row is appended after the marker call, at index i, before the counter moves
                // on.
                getBillData().addEntryRow(itementrys, dataObject);
            }

        }

        // 获取订货渠道商品的含税价格.
        DynamicObjectCollection entryList = getModel().getEntryRowData(itementrys);
        // Pricing runs last because it writes price and amount into the rows now held by the
        // model.
        setPrice(entryList,priceFetchParamList);
        
    }

    /**
     * 批量取价并计算含税单价和金额
     * 
     * @param datas
     * @param priceFetchParamList
     */
    private void setPrice(DynamicObjectCollection datas, List<PriceFetchParam> priceFetchParamList) {
        // 获取价格并计算
        Map<String, PriceFetchResult> priceMap = PriceServiceUtil.batchGetItemPrice(priceFetchParamList);

        // Each row is priced from the batch result under its stored price key.
        for (DynamicObject entryObj : datas) {
            PriceFetchResult priceFetchResult = priceMap.get(entryObj.getString("priceuq"));
            BigDecimal taxRate = entryObj.getBigDecimal("taxrate");
            BigDecimal qty = entryObj.getBigDecimal("qty");
            BigDecimal price = BigDecimal.ZERO;
            String unitName = entryObj.getString("unitname");
            int amtPrecision = entryObj.getInt("amtPrecision");
            int pricePrecision = 2;
            String currencySign = entryObj.getString("currencyname");
            // With no result for the key, the price stays zero, so price and amount show as zero.
            if (priceFetchResult != null) {
                // Only the actual tax-inclusive price is taken from the detail map; the row's
                // quantity and tax rate are passed in, and the two trailing arguments are zero.
                Map<String, Object> priceDetailMap = kd.occ.ocbase.business.b2b.OrderHelper.getPriceMap(priceFetchResult,
                        null, qty, taxRate, BigDecimal.ZERO, BigDecimal.ZERO);
                price = (priceDetailMap != null ? (BigDecimal) priceDetailMap.get("actualtaxprice") : BigDecimal.ZERO);
            }
            // The price is fixed at 2 decimals before any amount is derived, so amounts build on
            // the shown price.
            price = BigDecimalUtil.setScale(price,2);
            entryObj.set("price",BigDecimalUtil.setScale(price, amtPrecision));
            // Shown as sign, price and unit, e.g. "¥12.50/pcs" for a price of 12.5 with unit name
            // pcs.
            entryObj.set("price_show",currencySign + BigDecimalUtil.setScale(price, pricePrecision) + "/" + unitName);
            // Amount is price times quantity, e.g. 12.50 × 3.00 gives 37.5000, scaled to 37.50 at
            // amount precision 2.
            entryObj.set("amount",BigDecimalUtil.setScale(price.multiply(qty), amtPrecision));
            entryObj.set("amount_show",currencySign + BigDecimalUtil.setScale(price.multiply(qty), pricePrecision));
        }
    }

    /**
     * Handles row buttons: deleting selected rows, one row or all invalid rows, and starting an
     * order from the selection. Early returns skip the call to the parent handler.
     */
    @Override
    protected void onClick(ClickEvent event) {
        String eventId = event.getId();
        switch (eventId) {
            // Deletes the cart records whose ids equal the primary keys of the selected rows;
            // nothing happens when no row is selected.
            case "delete": {
                List<SelectedRow> selectRows = event.getSelections(itementrys);
                List<DynamicObject> selectEntrys = getBillData().getEntryRowData(itementrys,selectRows);
                if (selectEntrys != null && selectEntrys.size() > 0) {
                    List<Object> ids = selectEntrys.stream().map(e -> e.getPkValue()).collect(Collectors.toList());
                    QFilter filter = new QFilter("id", "in", ids);
                    // The records are removed from storage. The refresh below reloads the view, so
                    // the rows are rebuilt from what remains.
                    DeleteServiceHelper.delete("ocepfp_cart", filter.toArray());
                    view.showToastMessage(ResManager.loadKDString("删除商品成功。",
                            "CartListPlugin_2", "occ-ocbmall-formplugin", new Object[0]));
                    // Runs the global action that updates the cart count shown elsewhere on the
                    // page.
                    getView().invokeGlobalAction("shopcar", "updateCartCount");
                    view.refresh();
                }

                break;
            }
            // Deletes only the record behind the row whose button was clicked.
            case "deletecart": {
                SelectedRow currentRow = event.getCurrentRow();
                DynamicObject currentItem = getBillData().getEntryRowData(itementrys,currentRow);
                if (currentItem!=null) {
                    QFilter filter = new QFilter("id", "=", currentItem.getPkValue());
                    DeleteServiceHelper.delete("ocepfp_cart", filter.toArray());
                    view.showToastMessage(ResManager.loadKDString("删除商品成功。",
                            "CartListPlugin_2", "occ-ocbmall-formplugin", new Object[0]));
                    getView().invokeGlobalAction("shopcar", "updateCartCount");
                    view.refresh();
                }
                break;
            }
            // Removes every row marked invalid at load time, whatever is selected.
            case "batchdelete": {
                DynamicObjectCollection itemList = getBillData().getEntryRowData(itementrys);
                if (itemList.size() > 0) {
                    // Only rows whose status is "0" are kept; ids are passed as strings.
                    List<String> needDeleteIds = itemList.stream().filter(r -> status_invalid.equals(r.get("status")))
                            .map(r -> r.getLong("id") + "").collect(Collectors.toList());
                    OrderHelper.deleteCartByIds(needDeleteIds, null);
                    view.showToastMessage(ResManager.loadKDString("批量删除失效商品成功。",
                            "CartListPlugin_3", "occ-ocbmall-formplugin", new Object[0]));
                    getView().invokeGlobalAction("shopcar", "updateCartCount");
                    view.refresh();
                }

                break;

            }
            // Same checks and target as the toolbar createorder action, started from a button on
            // the page.
            case "createorderbtn": {
                List<SelectedRow> selectRows = event.getSelections(itementrys);
                List<DynamicObject> selectEntrys = getBillData().getEntryRowData(itementrys,selectRows);
                if (selectEntrys != null && selectEntrys.size() > 0) {
                    // 判断订货渠道，销售组织，销售渠道是否相同，不能同时下单
                    Map<String, List<DynamicObject>> itemMap = selectEntrys.stream()
                            .collect(Collectors.groupingBy(k -> k.getLong("orderchannelid") + "_" + k.getLong("saleorgid")
                                    + "_" + k.getLong("salechannelid")));

                    // One order may cover only one order channel, sales org and sales channel;
                    // supply relation is not part of this key.
                    if (itemMap.size() != 1) {
                        view.showMessage(ResManager.loadKDString("请选择相同的订货渠道供货方的商品进行订货。",
                                "CartListPlugin_4", "occ-ocbmall-formplugin", new Object[0]));
                        return;
                    }
                    // Cart record ids of the selection, handed to the order view.
                    List<String> cartIds = selectEntrys.stream().map(r -> r.getString("id")).collect(Collectors.toList());
                    List<Long> itemIdList = selectEntrys.stream().map(r -> r.getLong("itemid")).collect(Collectors.toList());
                    long orderChannelId = selectEntrys.get(0).getLong("orderchannelid");
                    long saleOrgId = selectEntrys.get(0).getLong("saleorgid");
                    long saleChannelId = selectEntrys.get(0).getLong("salechannelid");
                    
                    // 订货渠道，当前商品是否有效
                    QFilter filter = new QFilter("id", "in", itemIdList);
                    List<Long> marketItemIdList = OrderHelper.getMarketableGoodsId(saleOrgId, saleChannelId, orderChannelId,filter);
                    // Marketability is checked again now rather than trusting the status stored at
                    // load; one item that is no longer sellable stops the order.
                    boolean invalid = itemIdList.stream().anyMatch(r -> !marketItemIdList.contains(r));
                    if (invalid) {
                        view.showMessage(
                                ResManager.loadKDString("存在失效的商品，下单失败。", "CartListPlugin_5",
                                        "occ-ocbmall-formplugin", new Object[0]));
                        return;
                    }
                    
                    OpenParam openParam = new OpenParam();
                    openParam.setTarget(OpenParam.OpenTarget.MainTab);
                    openParam.setViewId("ocepfp_demandorder");
                    openParam.addCustomParam("orderchannelid", orderChannelId + "");
                    openParam.addCustomParam("saleorgid", saleOrgId + "");
                    openParam.addCustomParam("salechannelid", saleChannelId + "");
                    // Cart ids go as one comma-joined string, e.g. "101,102".
                    openParam.addCustomParam("cartids", StringUtil.join(cartIds.toArray(new String[0]), ","));
                    getView().showView(openParam);
                }
                break;
            }
            default:
                break;
        }
        // Reached after every branch except the early returns on failed order checks.
        super.onClick(event);
    }

    /**
     * Handles toolbar actions: ordering from the selection, opening the quick order view and
     * closing this view.
     */
    @Override
    protected void onToolbarClick(ToolbarClickEvent event) {
        String eventId = event.getId();
        switch (eventId) {
            // Selected rows must share order channel, sales org and sales channel and all be
            // sellable before the demand order view opens.
            case "createorder": {
                // 1. 只能选择同一个订货渠道，同一个销售组织，同一个销售渠道，同时进行订货
                List<SelectedRow> selectRows = event.getSelections(itementrys);
                List<DynamicObject> selectEntrys = getBillData().getEntryRowData(itementrys,selectRows);
                if (selectEntrys != null && selectEntrys.size() > 0) {
                    // 判断订货渠道，销售组织，销售渠道是否相同，不能同时下单
                    Map<String, List<DynamicObject>> itemMap = selectEntrys.stream()
                            .collect(Collectors.groupingBy(k -> k.getLong("orderchannelid") + "_" + k.getLong("saleorgid")
                                    + "_" + k.getLong("salechannelid")));

                    if (itemMap.size() != 1) {
                        view.showMessage(ResManager.loadKDString("请选择相同的订货渠道供货方的商品进行订货。",
                                "CartListPlugin_4", "occ-ocbmall-formplugin", new Object[0]));
                        return;
                    }
                    List<String> cartIds = selectEntrys.stream().map(r -> r.getString("id")).collect(Collectors.toList());
                    List<Long> itemIdList = selectEntrys.stream().map(r -> r.getLong("itemid")).collect(Collectors.toList());
                    long orderChannelId = selectEntrys.get(0).getLong("orderchannelid");
                    long saleOrgId = selectEntrys.get(0).getLong("saleorgid");
                    long saleChannelId = selectEntrys.get(0).getLong("salechannelid");
                    
                    // 订货渠道，销售渠道，当前商品是否有效
                    QFilter filter = new QFilter("id", "in", itemIdList);
                    List<Long> marketItemIdList = OrderHelper.getMarketableGoodsId(saleOrgId, saleChannelId, orderChannelId,filter);
                    boolean invalid = itemIdList.stream().anyMatch(r -> !marketItemIdList.contains(r));
                    if (invalid) {
                        view.showMessage(
                                ResManager.loadKDString("存在失效的商品，下单失败。", "CartListPlugin_5",
                                        "occ-ocbmall-formplugin", new Object[0]));
                        return;
                    }
                    OpenParam openParam = new OpenParam();
                    openParam.setTarget(OpenParam.OpenTarget.MainTab);
                    openParam.setViewId("ocepfp_demandorder");
                    openParam.addCustomParam("orderchannelid", orderChannelId + "");
                    openParam.addCustomParam("saleorgid", saleOrgId + "");
                    openParam.addCustomParam("salechannelid", saleChannelId + "");
                    openParam.addCustomParam("cartids", StringUtil.join(cartIds.toArray(new String[0]), ","));
                    getView().showView(openParam);
                }

                break;
            }
            // Opens the quick order view in a main tab to add more goods.
            case "selectgoods": {
                OpenParam openParam = new OpenParam();
                openParam.setTarget(OpenParam.OpenTarget.MainTab);
                openParam.setViewId("ocepfp_quickorder");
                getView().showView(openParam);
                break;
            }
            // Closes this cart view.
            case "exit": {
                getView().closeView();
                break;
            }
            default:
                break;
        }
        super.onToolbarClick(event);
    }

    /**
     * Reacts to quantity edits on a row and to the select-all checkbox.
     */
    @Override
    protected void onDataChange(DataChangeEvent event) {
        String eventId = event.getId();

        switch (eventId) {
            // Recomputes the edited row's amount, saves the new quantity to the cart record and
            // refreshes the totals.
            case "qty": {
                DynamicObject currentRow = getBillData().getEntryRowData(itementrys,event.getRow());
                int amtPrecision = currentRow.getInt("amtPrecision");
                BigDecimal price = currentRow.getBigDecimal("price");
                BigDecimal qty = currentRow.getBigDecimal("qty");
                
                // 小于等于0，设置为1
                if (qty.compareTo(BigDecimal.ZERO) <= 0) {
                    // A quantity of zero or less becomes 1 and is written back to the row, so it
                    // is never saved or priced as zero.
                    qty = BigDecimal.ONE;
                    getBillData().updateValue("qty", event.getRow(), qty);
                }
                // Uses the price stored at load, e.g. price 12.50 and quantity 4 give an amount of
                // 50.00.
                BigDecimal amount = BigDecimalUtil.setScale(price.multiply(qty),amtPrecision);
                String currencySign = currentRow.getString("currencyname");
                getBillData().updateValue("amount", event.getRow(), amount);
                // The shown amount is the sign followed by the scaled amount; the cart record's
                // quantity is updated by id after this.
                getBillData().updateValue("amount_show", event.getRow(), currencySign + amount);
                // 修改数据
                OrderHelper.updateCartQtyById(currentRow.getLong("id"), qty);
                
                // Totals cover only the currently selected rows, so an edit on an unselected row
                // leaves them unchanged.
                List<SelectedRow> selectRows = event.getSelections(itementrys);
                countTotalQtyAndAmount(getBillData().getEntryRowData(itementrys,selectRows));
                break;
            }
            // The checkbox value selects or clears every row; totals then cover all rows, or fall
            // back to zero.
            case "selectall":{
                Boolean selectall =(Boolean) event.getValue();
                getView().setSelectAll(itementrys, selectall);
                if (selectall) {
                    DynamicObjectCollection dataList =getBillData().getEntryRowData(itementrys);
                    countTotalQtyAndAmount(dataList);
                }else {
                    countTotalQtyAndAmount(null);
                }
                
                break;
            }
            default:
                break;
        }
    }

    /**
     * Picking a single row clears the select-all checkbox and recomputes totals for the current
     * selection.
     */
    @Override
    protected void onRowSelected(SelectAllEvent event) {
        // 主动选择单行的时候，全选去掉
        getBillData().updateValue("selectall", false);
        // When the event reports every row selected, the view's select-all state is switched off
        // to match the cleared checkbox.
        if (event.isAllSelected()) {
            getView().setSelectAll(itementrys, false);
        }
        List<SelectedRow> selectRows = event.getSelections(itementrys);
        DynamicObjectCollection selectDatas =getBillData().getEntryRowData(itementrys,selectRows);
        countTotalQtyAndAmount(selectDatas);
        super.onRowSelected(event);
    }

    /**
     * Keeps the select-all checkbox in step with the grid's select-all control and sets totals for
     * all rows, or zero.
     */
    @Override
    protected void onRowSelectedAll(SelectAllEvent event) {
        if (event.isAllSelected()) {
            DynamicObjectCollection dataList = getBillData().getEntryRowData(itementrys);
            countTotalQtyAndAmount(dataList);
            getBillData().updateValue("selectall", true);
        } else {
            countTotalQtyAndAmount(null);
            getBillData().updateValue("selectall", false);
        }

        super.onRowSelectedAll(event);
    }

    /**
     * Sums quantity and amount of the given rows into the totalqty and totalamount fields.
     */
    private void countTotalQtyAndAmount(List<DynamicObject> dataList){
        BigDecimal totalQty = BigDecimal.ZERO;
        BigDecimal totalAmount = BigDecimal.ZERO;
        // A null or empty list gives zero totals, which is how deselecting everything clears them.
        if (dataList!=null && dataList.size()>0) {
            for (DynamicObject data : dataList) {
                totalQty = totalQty.add(data.getBigDecimal("qty"));
                totalAmount = totalAmount.add(data.getBigDecimal("amount"));
            }
        }
        // Both totals are written every time, overwriting earlier values.
        getBillData().updateValue("totalqty", totalQty);
        getBillData().updateValue("totalamount", totalAmount);
    }
}
