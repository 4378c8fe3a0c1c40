/*
 * Drives the edit form of a channel stock-out bill. On load it fills the header and goods rows in
 * one of two ways: from sale-order lines named in the custom parameters, or, for a new bill, from
 * the logged-in customer's channel. Field-change handlers cascade values down the bill. The out
 * channel drives order channel, org, currency and each row's warehouse, owner and keeper; the item
 * drives units and storage defaults; quantity and unit changes recompute base, auxiliary and
 * serial quantities. Lookups are filtered by the current header and row values. Toolbar actions
 * validate rows and serial numbers, and bill-type and order-channel changes wait for a yes/no
 * answer handled in onMessageCallBack.
 */
package kd.occ.ocbmall.formplugin.b2b.stock;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.occ.ocbase.common.enums.Checked;
import kd.occ.ocbase.common.enums.StatusEnum;
import kd.occ.ocbase.common.status.Status;
import kd.occ.ocbase.common.util.ItemNSaleControlUtil;
import kd.occ.ocbase.common.util.StringUtils;
import kd.occ.ocbmall.business.botp.BotpHelper;
import kd.occ.ocbmall.business.channel.CustomerHelper;
import kd.occ.ocbmall.business.item.ItemHelper;
import kd.occ.ocbmall.business.stock.InChannelHelper;
import kd.occ.ocbmall.business.stock.OutChannelHelper;
import kd.occ.ocepfp.common.constant.Enums;
import kd.occ.ocepfp.common.entity.CallBackArgu;
import kd.occ.ocepfp.common.entity.MessageBoxType;
import kd.occ.ocepfp.common.entity.SelectedRow;
import kd.occ.ocepfp.common.enums.SnStatusEnum;
import kd.occ.ocepfp.common.util.StringUtil;
import kd.occ.ocepfp.core.form.event.DataChangeEvent;
import kd.occ.ocepfp.core.form.event.LoadDataEvent;
import kd.occ.ocepfp.core.form.event.MessageCallBackEvent;
import kd.occ.ocepfp.core.form.event.SelectDataEvent;
import kd.occ.ocepfp.core.form.event.SelectionEvent;
import kd.occ.ocepfp.core.form.event.ToolbarClickEvent;
import kd.occ.ocepfp.core.form.plugin.ExtBillViewPlugin;
import kd.occ.ocepfp.core.form.view.base.BillFormData;
import kd.occ.ocepfp.core.form.view.base.ExtBillView;
import kd.occ.ocepfp.core.servicehelper.userinfo.UserInfoHelper;

/**
 * Holds no row state of its own apart from the quantity limit. Every handler reads and writes
 * through getBillData() and locks or unlocks fields through the inherited view, so later handlers
 * depend on the values that earlier handlers wrote into the bill.
 */
public class StockOutEditPlugin extends ExtBillViewPlugin {
    /**
     * Upper bound compared against every computed quantity before it is written: 12 integer digits
     * and 9 decimals. A result above it shows a precision message and cancels the triggering
     * event. Values already written by earlier steps stay in place.
     */
    private BigDecimal MAX_QTY = new BigDecimal("999999999999.999999999");

    /**
     * Key of the goods-list entry grid. Row reads, row updates and row deletions go through it,
     * while the conversion methods near the end read the "goodslist" collection by its literal
     * key.
     */
    private static final String entryId = "goodslist";

    /**
     * Chooses between two load paths. A non-empty saleOrderId custom parameter builds the bill
     * from that sale order. Otherwise a bill whose id is 0 (not yet saved) gets defaults from the
     * login customer. An existing bill opened without a sale order passes through unchanged.
     */
    @Override
    public DynamicObject onDataLoad(LoadDataEvent event) {
        DynamicObject data = super.onDataLoad(event);
        Date currentDate = new Date();

        // The same parameter is read again in afterBindData and push. Those steps only act on the
        // sale-order path, so all three must see the same custom parameters.
        String saleOrderIdFromDowmStream = event.getCustomParam().getString("saleOrderId");

        if (StringUtils.isNotEmpty(saleOrderIdFromDowmStream)) {
            // If the sale order cannot be loaded, targerEntry stays null and itemList stays empty,
            // so no conversion runs. The toolbar is still switched to the sale-order layout below.
            DynamicObject saleOrder = BusinessDataServiceHelper.loadSingle(saleOrderIdFromDowmStream, "ocbsoc_saleorder");

            final DynamicObjectCollection collection;

            List<DynamicObject> targerEntry = null;

            if (saleOrder != null) {
                collection = saleOrder.getDynamicObjectCollection("itementry");
                // entryIds is a comma-separated list of sale-order entry ids. Duplicates are
                // dropped and each itementry row is matched by its id as a string. For example,
                // "11,12,11" selects the entries whose ids are 11 and 12.
                String[] entryIds = event.getCustomParam().getString("entryIds").split(",");
                List<String> entryList = Arrays.asList(entryIds).stream().distinct().collect(Collectors.toList());

                targerEntry = collection.stream().filter(m -> entryList.contains(m.getString("id"))).collect(Collectors.toList());
            }


            //收集所选销售订单分录的子分录
            int size = targerEntry == null ? 0 : targerEntry.size();
            // Flattens the sub-entries of every chosen sale-order line into one list. A chosen
            // line without sub-rows contributes nothing. If no line contributes, the conversion
            // below is skipped.
            List<DynamicObject> itemList = new ArrayList<>(size);
            if (targerEntry != null && targerEntry.size() > 0) {
                for (DynamicObject saleOrderEnrty : targerEntry) {
                    final DynamicObjectCollection sbuEnrty = saleOrderEnrty.getDynamicObjectCollection("subentryentity");
                    itemList.addAll(sbuEnrty.stream().collect(Collectors.toList()));
                }
            }

            // The head must be copied before the entries. initPageEntryDataFromDowmOrder reads
            // data.get("outchannelid") for each row's owner and keeper, and that value is set by
            // initPageHeadDataFromDowmOrder.
            if (itemList.size() > 0) {
                DynamicObject target = BotpHelper.botpToChannelOutbill(itemList, saleOrderIdFromDowmStream, targerEntry);
                initPageHeadDataFromDowmOrder(event, data, target);
                initPageEntryDataFromDowmOrder(event, data, target);
            }
            // Runs whether or not any rows were produced. The form therefore shows the confirm-out
            // layout for every sale-order load.
            setViewDisableAndHide(data);
        } else {
            // An id of 0 marks a bill that has never been saved, so defaults are applied only to
            // new bills and never overwrite a stored one.
            if (data.getLong("id") == 0) {
                DynamicObject loginCustomer = UserInfoHelper.getLoginCustomerEntityNoCache();
                if (loginCustomer != null) {
                    // The login customer's "channel" becomes the out channel. Every other header
                    // default below is derived from this id.
                    Long presetoutChannelId = loginCustomer.getLong("channel");
                    getBillData().updateValue("outchannelid", presetoutChannelId);
                    //预置及受影响的字段初始化
                    Long presetOrderChannelId = OutChannelHelper.getOrderChannelId(presetoutChannelId);
                    Long SaleOrgID = InChannelHelper.getSaleOrg(presetoutChannelId);
                    if (presetOrderChannelId > 0)
                        getBillData().updateValue("orderchannelid", presetOrderChannelId);
                    if (SaleOrgID > 0)
                        getBillData().updateValue("org", SaleOrgID);

                    // The sell-org channel depends on both the out channel and the org resolved
                    // just above. That org id is passed even when it came back as 0.
                    Long sellOrgChannelId = InChannelHelper.getsellOrgChannelId(presetoutChannelId, SaleOrgID);
                    if (sellOrgChannelId > 0) {
                        getBillData().updateValue("saleorgchannelid", sellOrgChannelId);
                    }
                    // The out date defaults to the moment the form loaded. It is set directly on
                    // the data object, unlike the other header fields.
                    data.set("outdate", currentDate);
                    //初始化单据类型
                    Long id = OutChannelHelper.getDefaultBillTypeId();
                    if (id > 0) {
                        getBillData().updateValue("billtypeid", id);
                        //设置出库方向
                        setOutWay(id);
                    }
                    //币别
                    Long currency_id = OutChannelHelper.getCurrencyID(presetoutChannelId);
                    if (currency_id > 0) {
                        getBillData().updateValue("currencyid", currency_id);
                        view.disable("currencyid", true);
                    }
                }
                // Status "A" is the only status that confirm-out accepts. The bill type stays
                // editable while the bill is new.
                getBillData().updateValue("billstatus", "A");
                view.disable("billtypeid", false);

                // In this branch the id is still 0, so the bill type is not locked here. It is
                // locked later in afterOperation once a save assigns an id.
                setBillHeadUnEditable();
                // Rows can already exist at this point, so each one gets its owner, keeper, lot
                // lock and derived-field locks.
                setEntityValueAfterLoad();
            }
        }

        return data;
    }

    /**
     * The confirm-out button is hidden for statuses "B" and "C", and for "A" when no sale order id
     * is present. Because && binds tighter than ||, a status "A" bill opened from a sale order
     * keeps the button, and so does any other status value.
     */
    @Override
    public void afterBindData(LoadDataEvent event) {
        super.afterBindData(event);
        DynamicObject data = this.getBillData().getDataObject();
        String saleOrderIdFromDowmStream = event.getCustomParam().getString("saleOrderId");
        String billstatus = data.getString("billstatus");
        if ("B".equals(billstatus) || "C".equals(billstatus) || "A".equals(billstatus) && StringUtils.isEmpty(saleOrderIdFromDowmStream))
            this.getView().hide("confirmout", true);
        // Only bills built from a sale order get their item and unit columns locked and their
        // location and lot state recomputed.
        if (!StringUtils.isEmpty(saleOrderIdFromDowmStream))
            this.setEntryViewDisableAndHide(data);//由销售订单生成出库单时控制分录字段
    }

    /**
     * Applies the three row initialisers to each existing row in order: owner and keeper first,
     * then the lot lock, then the fixed locks.
     */
    private void setEntityValueAfterLoad() {
        DynamicObjectCollection rowCollection = this.getBillData().getEntryRowData(entryId);
        for (int i = 0; i < rowCollection.size(); i++) {
            setOwnerAndKeeper(i);
            setLotDisableStatusByItem(i);
            setEntryElementUnEdit(i);
        }
    }

    /**
     * Locks columns whose values come from elsewhere. Dates come from the lot, base and auxiliary
     * quantities from setMultiQuantities, and the auxiliary unit from the item.
     */
    private void setEntryElementUnEdit(int rowIndex) {
        //商品品名无论何时都不可编辑
        view.disable("itemname", true, rowIndex);
        //生产日期
        view.disable("productdate", true, rowIndex);
        //失效日期
        view.disable("expirydate", true, rowIndex);
        view.disable("basequantity", true, rowIndex);
        view.disable("auxptyunitid", true, rowIndex);
        view.disable("auxquantity", true, rowIndex);
        view.disable("projectid", true, rowIndex);
    }

    /**
     * Acts only on rows with an item and only while the bill has the SAVED status. Otherwise the
     * lot fields keep whatever lock state they already had.
     */
    private void setLotDisableStatusByItem(int rowIndex) {
        //根据商品启用状态控制批号是否可编辑
        DynamicObject itemObj = (DynamicObject) this.getBillData().getEntryRowData(entryId, rowIndex, "itemid");
        //先判断商品是否存在，不存在则返回
        if (itemObj == null || itemObj.getPkValue() == null)
            return;
        //单据状态必须是已暂存
        if (!Status.SAVED.toString().equals(this.getBillData().getString("billstatus"))) {
            return;
        }

        // Both the lot reference and the typed lot number follow the item's lot setting. An item
        // without lot control locks both; one with lot control unlocks both.
        boolean isEnableLot = InChannelHelper.whetherEnableLot(itemObj.getLong("id"));
        view.disable("lotid", !isEnableLot, rowIndex);
        view.disable("lotnumber", !isEnableLot, rowIndex);
    }

    /**
     * Sets owner and keeper to the out-channel object itself, and both type fields to that
     * object's entity type name, then locks all four. With no out channel the row is left
     * untouched.
     */
    private void setOwnerAndKeeper(int rowIndex) {
        DynamicObject OutChannel = this.getBillData().getDynamicObject("outchannelid");
        if (null != OutChannel) {
            IDataEntityType type = OutChannel.getDataEntityType();
            //所属类型
            this.getBillData().updateEntryValue("ownertype", rowIndex, type.getName());
            view.disable("ownertype", true, rowIndex);
            //所属组织
            this.getBillData().updateEntryValue("ownerid", rowIndex, OutChannel);
            view.disable("ownerid", true, rowIndex);
            //保管者类型
            this.getBillData().updateEntryValue("keepertype", rowIndex, type.getName());
            view.disable("keepertype", true, rowIndex);
            //保管者
            this.getBillData().updateEntryValue("keeperid", rowIndex, OutChannel);
            view.disable("keeperid", true, rowIndex);
        }
    }

    /**
     * Locks the bill type only when the bill already has a positive id.
     */
    private void setBillHeadUnEditable() {
        //单据字段按条件锁定
        DynamicObject data = this.getBillData().getDataObject();
        // 单据已暂存
        long id = data.getLong("id");
        if (id > 0) {
            // 单据类型不可编辑
            view.disable("billtypeid", true);
        }
    }


    /**
     * Restricts the lookup list opened from each field. Missing prerequisites show a message and
     * cancel the lookup through setPreventDefault.
     */
    @Override
    protected void beforeQueryF7(SelectDataEvent event) {
        super.beforeQueryF7(event);
        String eventId = event.getId();
        // The index of the grid row whose cell opened the lookup. The unit, warehouse and location
        // cases use it to read that row.
        int currentRow = event.getCurrentRow().getRow();

        //获取出库渠道、要货渠道、销售组织
        DynamicObject OutChannel = this.getBillData().getDynamicObject("outchannelid");
        // Missing header references become 0 rather than null, so the cases below compare ids
        // against 0.
        Long outChannel_id = (OutChannel != null) ? OutChannel.getLong("id") : 0L;

        DynamicObject orderChannel = this.getBillData().getDynamicObject("orderchannelid");
        Long orderChannel_id = (orderChannel != null) ? orderChannel.getLong("id") : 0L;

        DynamicObject saleOrg = this.getBillData().getDynamicObject("org");
        Long org_id = (saleOrg != null) ? saleOrg.getLong("id") : 0L;
        QFilter auxptyFilter = null;
        switch (eventId) {
            case "billtypeid":
                // Offers only the bill types registered for the channel out-bill form.
                event.getQueryFilter().addFilter("id", Enums.SqlCompareOperator.in, InChannelHelper.filterBillTypeByBillFormId("ococic_channeloutbill"));
                break;
            case "outchannelid":
                // Out channels are limited to the helper's range and to invcontrolmode "A". The
                // order-channel case applies the same mode filter.
                event.getQueryFilter().addFilter("id", Enums.SqlCompareOperator.in, OutChannelHelper.getOutChannelFilterRage());
                event.getQueryFilter().addFilter("invcontrolmode", Enums.SqlCompareOperator.equal, "A");
                break;
            case "orderchannelid":
                // The order-channel range depends on the out channel, so the lookup is refused
                // until one is chosen.
                if (null == OutChannel) {
                    this.view.showMessage(ResManager.loadKDString("请先选择出库渠道", "StockOutEditPlugin_0", "occ-ocbmall-formplugin", new Object[0]));
                    event.setPreventDefault(true);
                    return;
                }
                event.getQueryFilter().addFilter("id", Enums.SqlCompareOperator.in, OutChannelHelper.getOrderChannelFilterRage(outChannel_id));
                event.getQueryFilter().addFilter("invcontrolmode", Enums.SqlCompareOperator.equal, "A");
                break;
            case "itemid":
                // The item lookup is refused while no out channel is set. Otherwise getItemFilter
                // supplies the full set of conditions.
                if (outChannel_id == 0) {
                    this.view.showMessage(ResManager.loadKDString("请先选择销售组织", "StockOutEditPlugin_1", "occ-ocbmall-formplugin", new Object[0]));
                    event.setPreventDefault(true);
                    return;
                }

                // addQFilters appends the returned list as a whole. The fallback list from
                // getItemFilter is applied the same way.
                List<QFilter> filters = getItemFilter();
                event.getQueryFilter().addQFilters(filters);
                break;
            case "unitid":
                // Without an item on the row, the unit lookup is cancelled without a message.
                if (!whetherItemChoose(currentRow)) {
                    event.setPreventDefault(true);
                    return;
                }
                break;
            // The warehouse lookup needs an out channel first and then an item on the row. It
            // lists only the out channel's warehouses.
            case "stockid":
                if (null == OutChannel) {
                    this.view.showMessage(ResManager.loadKDString("请先选择出库渠道", "StockOutEditPlugin_0", "occ-ocbmall-formplugin", new Object[0]));
                    event.setPreventDefault(true);
                    return;
                }

                if (!whetherItemChoose(currentRow)) {
                    this.view.showMessage(ResManager.loadKDString("请先选择商品", "StockOutEditPlugin_2", "occ-ocbmall-formplugin", new Object[0]));
                    event.setPreventDefault(true);
                    return;
                }

                //只显示出库渠道相关的仓库
                event.getQueryFilter().addFilter("id", Enums.SqlCompareOperator.in, OutChannelHelper.getWareHouseIDFilters(outChannel_id));
                break;
            case "stockaddrid":
                //如果没有选择仓库
                Long warehouseId = 0L;
                // The location list depends on the row's warehouse, so the lookup is refused until
                // one is chosen.
                DynamicObject warehouse = (DynamicObject) this.getBillData().getEntryRowData(entryId, currentRow, "stockid");
                if (warehouse == null) {
                    this.view.showMessage(ResManager.loadKDString("请选择仓库", "StockOutEditPlugin_3", "occ-ocbmall-formplugin", new Object[0]));
                    event.setPreventDefault(true);
                    return;
                } else {//按仓库过滤库位
                    warehouseId = warehouse.getLong("id");
                    event.getQueryFilter().addFilter("id", Enums.SqlCompareOperator.in, InChannelHelper.getLocationIdFilter(warehouseId));
                }
                break;
            case "materielid":
                //如果没有选择商品
                int currentRowIndex = event.getCurrentRow().getRow();
                // Only requires an item on the row; no extra filter is added for materials.
                DynamicObject itemObj = (DynamicObject) this.getBillData().getEntryRowData(entryId, currentRowIndex, "itemid");
                if (itemObj == null) {
                    this.view.showMessage(ResManager.loadKDString("请先选择商品", "StockOutEditPlugin_2", "occ-ocbmall-formplugin", new Object[0]));
                    event.setPreventDefault(true);
                    return;
                }
                break;
            case "lotid":
                // 根据所选商品及辅助属性过滤批号
                int rowId = event.getCurrentRow().getRow();
                // Matches lots by the row's item id and auxiliary property id together, so
                // changing either value changes the offered lots.
                DynamicObject itemEntry = this.getBillData().getEntryRowData(entryId, rowId);

                QFilter filter = new QFilter("itemid", "=", itemEntry.getLong("itemid_id"));
                filter.and("auxptyid", "=", itemEntry.getLong("auxptyid_id"));

                event.getQueryFilter().addQFilter(filter);
                break;
            case "serialid":

                // The serial lookup locates its row through the "goodsList" grid's current
                // selection instead of the event row. With no selection it stops with a message.
                SelectedRow selectRowsSubmit = event.getCurrentRow("goodsList");
                if (selectRowsSubmit == null) {
                    this.view.showMessage(ResManager.loadKDString("请先选择分录行数据", "StockOutEditPlugin_4", "occ-ocbmall-formplugin", new Object[0]));
                    event.setPreventDefault(true);
                    return;
                }
                DynamicObject rowObj = this.getBillData().getEntryRowData(entryId, selectRowsSubmit.getRow());
                if (null == rowObj) {
                    this.view.showMessage(ResManager.loadKDString("请先选择分录行数据", "StockOutEditPlugin_4", "occ-ocbmall-formplugin", new Object[0]));
                    event.setPreventDefault(true);
                    break;
                }
                DynamicObject itemOb = rowObj.getDynamicObject("itemid");
                if (null == itemOb) {
                    this.view.showMessage(ResManager.loadKDString("请先选择商品", "StockOutEditPlugin_2", "occ-ocbmall-formplugin", new Object[0]));
                    event.setPreventDefault(true);
                    break;
                }
                QFilter itemFilter = new QFilter("itemid", "=", itemOb.getPkValue());
                event.getQueryFilter().addQFilter(itemFilter);
                // The serial lookup stacks four conditions: item, auxiliary property, stock status
                // and lot number.
                auxptyFilter = new QFilter("auxptyid", "=", rowObj.getLong("auxptyid_id"));
                event.getQueryFilter().addQFilter(auxptyFilter);
                String outdirection = this.getBillData().getString("outdirection");
                QFilter snFilter;
                // With direction "1" only serials in stock are offered. With any other direction,
                // including an empty one, only serials not in stock are offered.
                if ("1".equals(outdirection)) {
                    snFilter = new QFilter("snstatus", "=", SnStatusEnum.INSTOCK.getValue());
                } else {
                    snFilter = new QFilter("snstatus", "!=", SnStatusEnum.INSTOCK.getValue());
                }
                event.getQueryFilter().addQFilter(snFilter);
                // Restricts the serials to those recorded under the row's typed lot number.
                QFilter lotFilter = new QFilter("lotnum", "=", rowObj.get("lotnumber"));
                event.getQueryFilter().addQFilter(lotFilter);
            default:
                break;
        }
    }

    /**
     * Builds the item-lookup conditions in two ways. Without an order channel, items are taken
     * from the channel inventory accounts of the current org and out channel, and must also be
     * enabled and audited. With an order channel the sale-control utility decides. For example,
     * accounts listing items 5 and 9 offer only those of 5 and 9 that are enabled and audited.
     */
    private List<QFilter> getItemFilter() {
        // String.join builds keys such as "org_id", which read the stored reference id directly
        // without loading the object.
        long saleOrgId = this.getBillData().getLong(String.join("_", "org", "id"));
        long saleChannelId = this.getBillData().getLong(String.join("_", "outchannelid", "id"));
        long orderChannelId = this.getBillData().getLong(String.join("_", "orderchannelid", "id"));
        List<QFilter> filters = new ArrayList<>(16);
        if (orderChannelId == 0) {
            List<QFilter> channelinvaccFilters = new ArrayList<>(16);
            channelinvaccFilters.add(new QFilter("saleorgid", "=", saleOrgId));
            channelinvaccFilters.add(new QFilter("channelid", "=", saleChannelId));
            // The query fetches only "itemid.id". Collecting the ids into a set removes items that
            // appear in several account rows.
            DynamicObjectCollection itemIds = QueryServiceHelper.query("ococic_channelinvacc", "itemid.id", channelinvaccFilters.toArray(new QFilter[0]));
            Set<Long> itemIdsSet = itemIds.stream().map(item -> item.getLong("itemid.id")).collect(Collectors.toSet());
            filters.add(new QFilter("id", "in", itemIdsSet));
            filters.add(new QFilter("enable", "=", "1"));
            filters.add(new QFilter("status", "=", StatusEnum.AUDIT.getValue()));
        } else {
            // This replaces the list built above. The result may be null, which the check below
            // handles.
            filters = ItemNSaleControlUtil.getItemFilterBySaleChannel(saleOrgId, saleChannelId, orderChannelId);
        }

        // A null result becomes a single id = 0 condition, so the lookup still gets a filter list
        // instead of nothing.
        if (filters == null) {
            filters = Arrays.asList(new QFilter("id", "=", 0L).toArray());
        }
        return filters;
    }

    /**
     * True only when the row's item id is positive. An empty row yields 0 and fails.
     */
    private boolean whetherItemChoose(Integer currentRow) {
        boolean status = false;
        Long itemid = getItemIdFormEntryRow(currentRow);
        if (itemid > 0) {
            status = true;
        }

        return status;
    }

    /**
     * Returns 0 rather than null when the row has no item, so callers can compare with > 0.
     */
    protected Long getItemIdFormEntryRow(int rowIndex) {
        Long itemId = 0L;
        DynamicObject itemObj = (DynamicObject) this.getBillData().getEntryRowData(entryId, rowIndex, "itemid");
        if (null != itemObj) {
            itemId = itemObj.getLong("id");
        }
        return itemId;
    }

    /**
     * Receives the answers to the yes/no prompts raised in onDataChange. A result of "1" is
     * treated as yes. The ids travel as strings in the "messageback" map built from the
     * CallBackArgu.
     */
    @Override
    public void onMessageCallBack(MessageCallBackEvent event) {
        super.onMessageCallBack(event);
        switch (event.getActionKey()) {
            case "confirmBillTypeChange":
                if ("1".equals(event.getResult())) {
                    // On yes, the new type's direction is applied first. Then the order channel is
                    // reset to 0 and every row is deleted, because rows built under the old type
                    // no longer fit.
                    long billTypeId = Long.parseLong(((HashMap<String, String>) event.getEventParam().get("messageback")).get("billTypeId"));
                    setOutWay(billTypeId);
                    //清空订货渠道
                    this.getBillData().updateValue("orderchannelid", 0L);
                    //清除所有明细行
                    clearAllEntryRows();
                } else {
                    // On no, the previous bill type id is written back. When the old value was
                    // empty this writes 0.
                    long oldBillTypeId = Long.parseLong(((HashMap<String, String>) event.getEventParam().get("messageback")).get("oldBillTypeId"));
                    this.getBillData().updateValue("billtypeid", oldBillTypeId);
                }
                break;
            case "confirmOrderChannelChange":
                if ("1".equals(event.getResult())) {
                    clearAllEntryRows();
                }
                break;
        }
    }

    /**
     * Deletes rows from the last index down, so the indexes still to be deleted stay valid. With 3
     * rows it deletes 2, then 1, then 0.
     */
    private void clearAllEntryRows() {
        DynamicObjectCollection entry = this.getBillData().getEntryRowData(entryId);
        if (entry != null && entry.size() > 0) {
            for (int i = entry.size() - 1; i >= 0; i--) {
                this.getBillData().delEntryRow(entryId, i);
            }
        }
    }

    /**
     * Reacts after a field value changes. The row index is only meaningful for the entry-grid
     * cases.
     */
    @Override
    protected void onDataChange(DataChangeEvent event) {
        String eventId = event.getId();
        int row = event.getRow();

        switch (eventId) {
            // A changed or cleared out channel first recomputes the header, then resets every row
            // from 0 to size-1. A cleared channel passes id 0, so the per-row defaults are skipped
            // but the clearing still happens.
            case "outchannelid":
                DynamicObject outchannel = (DynamicObject) event.getValue();
                long outchannel_id = outchannel == null ? 0L : outchannel.getLong("id");
                changeBillHeadData(outchannel_id);
                DynamicObjectCollection itemList = this.getBillData().getEntryRowData(entryId);
                int RowNum = itemList.size();
                changeRowValueAfterInchannelIdChange(outchannel_id, 0, RowNum);
                break;
            // Prompts only when the id really changed and rows exist. The new channel is already
            // in the bill; answering no keeps both it and the rows.
            case "orderchannelid":
                DynamicObject orderChannel = (DynamicObject) event.getValue();
                long orderChannelId = 0L;
                if (orderChannel != null) {
                    orderChannelId = orderChannel.getLong("id");
                }

                DynamicObject oldOrderChannel = (DynamicObject) event.getOldValue();
                long oldOrderChannelId = 0L;
                if (oldOrderChannel != null) {
                    oldOrderChannelId = oldOrderChannel.getLong("id");
                }
                DynamicObjectCollection entries = this.getBillData().getEntryRowData(entryId);
                if (orderChannelId != oldOrderChannelId && entries != null && entries.size() > 0) {
                    CallBackArgu callBackArgu = new CallBackArgu();
                    callBackArgu.setActionKey("confirmOrderChannelChange");
                    callBackArgu.put("orderChannelId", String.valueOf(orderChannelId));
                    callBackArgu.put("oldOrderChannelId", String.valueOf(oldOrderChannelId));

                    getView().showMessage(ResManager.loadKDString("要货渠道发生变更，是否删除分录？","StockOutEditPlugin_5","occ-ocbmall-formplugin",new Object[0])
                            , MessageBoxType.YesNO, callBackArgu);
                }
                break;
            // A bill-type change asks for confirmation only when the id differs. The clean-up or
            // revert happens later in onMessageCallBack.
            case "billtypeid":
                DynamicObject billType = (DynamicObject) event.getValue();
                long id = billType == null ? 0L : billType.getLong("id");

                DynamicObject oldBillType = (DynamicObject) event.getOldValue();
                long oldId = oldBillType == null ? 0L : oldBillType.getLong("id");
                if (id != oldId) {
                    CallBackArgu callBackArgu = new CallBackArgu();
                    callBackArgu.setActionKey("confirmBillTypeChange");
                    callBackArgu.put("billTypeId", String.valueOf(id));
                    callBackArgu.put("oldBillTypeId", String.valueOf(oldId));

                    getView().showMessage(ResManager.loadKDString("单据类型切换，将清除单据信息，是否确认切换？","StockOutEditPlugin_6","occ-ocbmall-formplugin",new Object[0]),
                            MessageBoxType.YesNO, callBackArgu);
                }

                break;
            // Order matters here. The row is cleared before the new item's defaults are written,
            // so values from the old item cannot survive. The serial sub-rows are removed last.
            // Running the clear after the defaults would wipe the new unit.
            case "itemid":
                DynamicObject item = (DynamicObject) this.getBillData().getEntryRowData(entryId, row, "itemid");
                long itemId = item == null ? 0L : item.getLong("id");
                clearRowValueAfterItemIdChange(row);
                changeRowValueAfterItemIdChange(itemId, row);
                clearAllSubEntryRows(row);
                break;
            // Serial quantities are recomputed after setMultiQuantities because they read the base
            // quantity that step just wrote.
            case "quantity":
                //根据比例计算商品数量
                setMultiQuantities(row, event);

                // 序列号计算
                setSerialNumberUnitAndQty(row, event);
                break;
            // A unit change zeroes the derived quantities, re-applies the unit setup when a
            // positive quantity exists, and then converts again from the new unit.
            case "unitid":
                clearPreQty(row);
                //重置商品单位
                resetQuantities(row);
                //根据比例计算商品数量
                setMultiQuantities(row, event);
                break;

            // The location is reset first. A warehouse with locations gets its default location;
            // otherwise the location is locked and cleared. A cleared warehouse uses id 0.
            case "stockid":
                this.getBillData().updateValue("stockaddrid", row, null);
                DynamicObject warehouseId = (DynamicObject) event.getValue();
                long warehouseId_id = warehouseId == null ? 0L : warehouseId.getLong("id");
                if (whetherEnableLocationByWarehouseId(warehouseId_id)) {
                    setLocationIdByWarehouseId(warehouseId_id, row);
                } else {
                    view.disable("stockaddrid", true, row);
                    getBillData().updateValue("stockaddrid", row, null);
                }
                break;
            // The lot number is copied from the chosen lot, or cleared. reloadLotId may then
            // resolve a typed number to a lot, and enableDateStatus fills and locks the dates from
            // the result.
            case "lotid":
                DynamicObject lot = (DynamicObject) event.getValue();
                long lotId = 0;
                String lotNumber = "";
                if (lot != null) {
                    lotNumber = lot.getString("number");
                    lotId = lot.getLong("id");
                    this.getBillData().updateValue("lotnumber", row, lotNumber);
                } else {
                    this.getBillData().updateValue("lotnumber", row, null);
                }
                // 未选中批号资料但填写了批号时，按批号查找批号资料
                lotId = reloadLotId(row, lotId, lotNumber);
                enableDateStatus(row, lotId, lotNumber);
                break;
            // Both date fields share this check. It only warns when the product date is after the
            // expiry date; the entered value is neither reverted nor cancelled.
            case "productdate":
            case "expirydate":
                Object productDate = this.getBillData().getEntryRowData(entryId).get(row).get("productdate");
                Object validToDate = this.getBillData().getEntryRowData(entryId).get(row).get("expirydate");
                if (productDate != null && validToDate != null) {
                    if (((Date) productDate).after((Date) validToDate)) {
                        this.view.showMessage(ResManager.loadKDString("生产日期大于有效期至，请重新输入。", "StockOutEditPlugin_7", "occ-ocbmall-formplugin", new Object[0]));
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * With a lot id, the dates come from the lot's date record if one is found. Without a lot id,
     * both dates are cleared.
     */
    private void enableDateStatus(int row, long lotId, String lotNumber) {
        if (lotId != 0) {
            DynamicObject lotDateData = InChannelHelper.getLotDateCollection(lotId);
            if (lotDateData != null) {
                this.getBillData().updateValue("productdate", row, lotDateData.get("ococic_lotdate.productdate"));
                this.getBillData().updateValue("expirydate", row, lotDateData.get("ococic_lotdate.expiredate"));
            }
        } else {
            this.getBillData().updateValue("productdate", row, null);
            this.getBillData().updateValue("expirydate", row, null);
        }
        String outDirection = this.getBillData().getString("outdirection");
        // Dates become editable only for a manual lot: no lot record, direction "2" and a
        // non-empty typed number. For example, direction "2" with a number that matched no lot
        // clears and unlocks both dates; every other combination locks them.
        if (lotId == 0 && "2".equals(outDirection) && StringUtils.isNotEmpty(lotNumber)) {
            this.view.disable("productdate", false, row);
            this.view.disable("expirydate", false, row);
        } else {
            this.view.disable("productdate", true, row);
            this.view.disable("expirydate", true, row);
        }
    }

    /**
     * Zeroes the base, auxiliary and serial quantities so that no value computed under the
     * previous unit remains.
     */
    private void clearPreQty(int row) {
        //出库数量清空
        this.getBillData().updateValue("basequantity", row, BigDecimal.ZERO);
        this.getBillData().updateValue("auxquantity", row, BigDecimal.ZERO);
        this.getBillData().updateValue("snquantity", row, BigDecimal.ZERO);
    }

    /**
     * Collects every index of the row's serial sub-rows, 0 to n-1, and deletes them in one call.
     * An empty sub-entry gives an empty list.
     */
    private void clearAllSubEntryRows(int row) {
        DynamicObject entryRowEntity = this.getBillData().getEntryRowData(entryId, row);
        DynamicObjectCollection subEntries = entryRowEntity.getDynamicObjectCollection("subentryentity");
        int rowCount = subEntries.getRowCount();
        List<Integer> rows = new ArrayList<>(rowCount);
        for (int i = 0; i < rowCount; i++) {
            rows.add(i);
        }
        this.getBillData().delEntryRow("subentryentity", rows);
    }

    /**
     * Runs only when no lot is chosen but a number was typed, and only for bill types whose
     * getInWay is true. It loads lots by item and number and writes the first match into lotid. In
     * every other case the incoming id is returned unchanged.
     */
    private long reloadLotId(int row, long lotId, String lotNumber) {
        if (lotId == 0 && !StringUtil.isNull(lotNumber)) {
            //仅出库方向为"1"的单据类型按批号查找
            DynamicObject billType = this.getBillData().getDynamicObject("billtypeid");
            if (!OutChannelHelper.getInWay(billType.getLong("id"))) {
                return lotId;
            }
            long itemid = 0L;
            DynamicObject itemObj = (DynamicObject) this.getBillData().getEntryRowData(entryId, row, "itemid");
            if (itemObj == null) {
                return lotId;
            }
            itemid = itemObj.getLong("id");

            QFilter itemidFilter = new QFilter("itemid", "=", itemid);
            QFilter numberFilter = new QFilter("number", "=", lotNumber);
            // Matches on item and number only, without the auxiliary property. When several lots
            // match, the first one returned wins.
            DynamicObject[] result = BusinessDataServiceHelper.load("ococic_lot", "id", new QFilter[]{itemidFilter, numberFilter});
            if (result != null && result.length >= 1) {
                this.getBillData().updateValue("lotid", row, result[0].getLong("id"));
                return result[0].getLong("id");
            }
        }
        return lotId;
    }

    /**
     * Maps the bill type to a direction: getInWay false gives "2" and true gives "1". The field is
     * then locked, so it changes only through the bill type.
     */
    private void setOutWay(Long billTypeId) {
        //设置出库方向
        if (!OutChannelHelper.getInWay(billTypeId)) {
            this.getBillData().updateValue("outdirection", "2");
        } else {
            this.getBillData().updateValue("outdirection", "1");
        }
        // 出库方向不可编辑
        this.view.disable("outdirection", true);
    }

    private void setSerialNumberUnitAndQty(int i, DataChangeEvent event) {//设置商品在序列号类型中的序列号单位
        //根据基本单位数量换算序列号数量
        DynamicObject itemObject = (DynamicObject) this.getBillData().getEntryRowData(entryId, i, "itemid");
        if (itemObject == null) {
            return;
        }
        // Serial enablement is read from the item master, while the serial unit below is read from
        // the row's item reference.
        DynamicObject itemInfo = ItemHelper.getItemInfoById(itemObject.getLong("id"));
        final DynamicObject entryRowEntity = this.getBillData().getEntryRowData(entryId, i);
        //如果启用了序列号，则商品的序列号单位有可能更新，在此处处理数量的业务
        if (itemInfo != null && Checked.YES.toString().equals(itemInfo.getString("enableserial"))) {
            // A serial unit of 0 means none is maintained. The else branch then clears the unit,
            // zeroes the quantity and locks it.
            long serialUnitId = itemObject.getLong("serialunit");
            // 已维护序列号单位
            if (serialUnitId != 0) {
                this.getBillData().updateValue("snunitid", i, serialUnitId);
                DynamicObject material = entryRowEntity.getDynamicObject("materielid");
                Long materialId = (material != null ? (Long) material.getPkValue() : 0L);
                BigDecimal baseQty = entryRowEntity.getBigDecimal("basequantity");
                // The base quantity is checked before conversion and the converted serial quantity
                // after it. Each check shows its own message and cancels the event.
                if (baseQty != null && MAX_QTY.compareTo(baseQty) < 0) {
                    this.view.showMessage(ResManager.loadKDString("数量超出精度限制，请确认", "StockOutEditPlugin_8", "occ-ocbmall-formplugin", new Object[0]));
                    event.setPreventDefault(true);
                    return;
                }
                // A missing base quantity is treated as zero, so the conversion still runs and
                // yields the helper's result for 0.
                if (null == baseQty) {
                    baseQty = BigDecimal.ZERO;
                }
                DynamicObject baseUnit = entryRowEntity.getDynamicObject("baseunitid");
                Long baseUnitId = (baseUnit != null ? (Long) baseUnit.getPkValue() : 0L);
                // Converts from the row's base unit to the serial unit through the row's material.
                // Missing material or base unit references pass 0.
                BigDecimal serialQty = InChannelHelper.calculateDestQty(baseQty, materialId, baseUnitId, serialUnitId);
                if (MAX_QTY.compareTo(serialQty) < 0) {
                    this.view.showMessage(ResManager.loadKDString("序列号数量超出精度限制，请确认", "StockOutEditPlugin_9", "occ-ocbmall-formplugin", new Object[0]));
                    event.setPreventDefault(true);
                    return;
                }
                this.getBillData().updateValue("snquantity", i, serialQty);
            } else {
                this.getBillData().updateValue("snunitid", i, null);
                this.getBillData().updateValue("snquantity", i, 0);
                this.view.disable("snquantity", true, i);
            }
        }
    }

    private void relLotNumberSpace(int row) {
        //清除批号中的空格
        DynamicObject rowObj = this.getBillData().getEntryRowData(entryId, row);
        String lotNumber = rowObj.getString("lotnumber");
        if (lotNumber != null) {
            //去除批号中的空格
            lotNumber = lotNumber.replaceAll("\u3000", " ").trim();
            this.getBillData().updateValue("lotnumber", row, lotNumber);
        }
    }

    /**
     * Acts only when the quantity is positive and a unit is set. It re-applies that unit through
     * setItemUnits, which also refreshes the base and auxiliary units from the item.
     */
    private void resetQuantities(int rowIndex) {
        DynamicObject currentRowInfo = this.getBillData().getEntryRowData(entryId, rowIndex);

        BigDecimal qty = currentRowInfo.getBigDecimal("quantity");
        if (null != qty && BigDecimal.ZERO.compareTo(qty) < 0) {
            DynamicObject currentItem = currentRowInfo.getDynamicObject("itemid");
            DynamicObject currentUnit = currentRowInfo.getDynamicObject("unitid");

            if (null == currentUnit)
                return;

            if (null != currentUnit)
                setItemUnits(currentItem, rowIndex, currentUnit);
        }
    }

    /**
     * Converts the entered quantity into the other units of measure. The quantity is truncated to
     * the unit's precision, rejected if negative, and then converted to the base unit. The
     * auxiliary and serial quantities are both derived from the base quantity. Each result is
     * checked against MAX_QTY, and the first failure stops the chain, leaving earlier results
     * written.
     */
    private void setMultiQuantities(int rowIndex, DataChangeEvent event) {
        DynamicObject selectedRow = this.getBillData().getEntryRowData(entryId, rowIndex);
        DynamicObject itemObj = (DynamicObject) this.getBillData().getEntryRowData(entryId, rowIndex, "itemid");
        if (itemObj == null) {
            this.getView().showMessage(ResManager.loadKDString("请先选择商品", "StockOutEditPlugin_2", "occ-ocbmall-formplugin", new Object[0]));
            event.setPreventDefault(true);
            return;
        }

        BigDecimal qty = BigDecimal.ZERO;
        // An empty quantity counts as zero. The zero is still written back and converted, so the
        // derived quantities become the conversion of 0.
        if (this.getBillData().getEntryRowData(entryId, rowIndex, "quantity") != null) {
            qty = (BigDecimal) this.getBillData().getEntryRowData(entryId, rowIndex, "quantity");
        }

        // Precision defaults to 2 decimals when no unit is set, otherwise the unit's own precision
        // applies. With precision 2, 3.456 becomes 3.45 because RoundingMode.DOWN truncates.
        int qtyPrecision = 2;
        DynamicObject unitId = (DynamicObject) this.getBillData().getEntryRowData(entryId, rowIndex, "unitid");
        if (unitId != null && unitId.getLong("id") != 0) {
            qtyPrecision = unitId.getInt("precision");
        }

        // The truncated value is written before the sign check. A negative input such as -1.239
        // therefore stays in the row as -1.23 while the message is shown.
        this.getBillData().updateValue("quantity", rowIndex, qty.setScale(qtyPrecision, RoundingMode.DOWN));
        qty = qty.setScale(qtyPrecision, RoundingMode.DOWN);
        if (BigDecimal.ZERO.compareTo(qty) > 0) {
            this.getView().showMessage(ResManager.loadKDString("商品数量不能为负数,请检查.", "StockOutEditPlugin_10", "occ-ocbmall-formplugin", new Object[0]));
            event.setPreventDefault(true);
            return;
        }

        Long materielId = InChannelHelper.getMaterialId(itemObj.getLong("id"));
        DynamicObject srcUnitObj = (DynamicObject) this.getBillData().getEntryRowData(entryId, rowIndex, "unitid");
        Long srcUnitId = 0L;
        if (srcUnitObj != null) {
            srcUnitId = srcUnitObj.getLong("id");
        }

        // 基础单位数量
        long baseUnitId = InChannelHelper.getBaseunitId(itemObj.getLong("id"));
        BigDecimal baseQty = BigDecimal.ZERO;
        // Converts from the row's unit to the item's base unit through the item's material. For
        // example, 2 boxes of 12 pieces each give 24 base units.
        baseQty = InChannelHelper.calculateDestQty(qty, materielId, srcUnitId, baseUnitId);
        if (MAX_QTY.compareTo(baseQty) < 0) {
            this.getView().showMessage(ResManager.loadKDString("数量超出精度限制，请确认数量", "StockOutEditPlugin_11", "occ-ocbmall-formplugin", new Object[0]));
            event.setPreventDefault(true);
            return;
        }
        this.getBillData().updateValue("basequantity", rowIndex, baseQty);
        // 辅助单位数量
        long assistantUnitId = InChannelHelper.getAssistUnit(itemObj.getLong("id"));
        BigDecimal assistantQty = BigDecimal.ZERO;
        // The auxiliary quantity is derived from the base quantity, not from the entered one. A
        // null result skips the limit check and is written as is.
        assistantQty = InChannelHelper.calculateDestQty(baseQty, materielId, baseUnitId, assistantUnitId);
        if (assistantQty != null && MAX_QTY.compareTo(assistantQty) < 0) {
            this.getView().showMessage(ResManager.loadKDString("数量超出精度限制，请确认数量", "StockOutEditPlugin_11", "occ-ocbmall-formplugin", new Object[0]));
            event.setPreventDefault(true);
            return;
        }
        this.getBillData().updateValue("auxquantity", rowIndex, assistantQty);
        // 序列号单位数量
        Long serialUnitId = InChannelHelper.getSerialUnit(itemObj.getLong("id"));
        // The serial quantity gets the same null-tolerant check. For serial-enabled items
        // setSerialNumberUnitAndQty may overwrite it straight afterwards.
        BigDecimal serialQty = InChannelHelper.calculateDestQty(baseQty, materielId, baseUnitId, serialUnitId);
        if (serialQty != null && MAX_QTY.compareTo(serialQty) < 0) {
            this.getView().showMessage(ResManager.loadKDString("数量超出精度限制，请确认数量", "StockOutEditPlugin_11", "occ-ocbmall-formplugin", new Object[0]));
            event.setPreventDefault(true);
            return;
        }
        this.getBillData().updateValue("snquantity", rowIndex, serialQty);
    }

    /**
     * With no unit it only unlocks the unit column. With both a unit and an item, it writes the
     * unit, sets and locks the base unit, and writes the auxiliary unit between an unlock and a
     * relock.
     */
    private void setItemUnits(DynamicObject currentItem, int rowIndex, DynamicObject stockUnit) {
        if (stockUnit == null) {
            //如果商品在本渠道出货单位为空，则解锁本渠道的出货单位
            view.disable("unitid", false, rowIndex);
        }
        if (null != stockUnit && null != currentItem) {
            Long stockunit4ItemPKValue = (Long) stockUnit.getPkValue();
            this.getBillData().updateValue("unitid", rowIndex, stockunit4ItemPKValue);

            // 基础单位
            Long baseunit4ItemPkValue = InChannelHelper.getBaseunitId(currentItem.getLong("id"));
            this.getBillData().updateValue("baseunitid", rowIndex, baseunit4ItemPkValue);
            this.view.disable("baseunitid", true, rowIndex);

            // 辅助单位
            view.disable("auxptyunitid", false, rowIndex);
            Long assisunit4ItemPkValue = InChannelHelper.getAssistUnit(currentItem.getLong("id"));
            this.getBillData().updateValue("auxptyunitid", rowIndex, assisunit4ItemPkValue);
            view.disable("auxptyunitid", true, rowIndex);
        }
    }

    /**
     * First copies material, sale unit, base, auxiliary and serial units, and the lot lock from
     * the item master. Then, when an out channel exists, it fills owner, keeper, warehouse,
     * location and stock status and type for the row.
     */
    private void changeRowValueAfterItemIdChange(long itemId, int rowIndex) {
        DynamicObject itemInfo = ItemHelper.getItemInfoById(itemId);
        if (itemInfo != null) {
            this.getBillData().updateValue("materielid", rowIndex, itemInfo.getLong("material"));
            this.getBillData().updateValue("unitid", rowIndex, itemInfo.getLong("saleunit"));
            this.getBillData().updateValue("baseunitid", rowIndex, itemInfo.getLong("baseunit"));
            this.getBillData().updateValue("auxptyunitid", rowIndex, itemInfo.getLong("assistunit"));
            this.getBillData().updateValue("snunitid", rowIndex, itemInfo.getLong("serialunit"));

            // Only the lot reference is locked or unlocked here. The typed lot number follows
            // setLotDisableStatusByItem elsewhere.
            boolean isEnableLot = itemInfo.getBoolean("enablelot");
            view.disable("lotid", !isEnableLot, rowIndex);
        }

        //所属组织、保管者..类型和ID
        DynamicObject OutChannel = this.getBillData().getDynamicObject("outchannelid");
        // Without an out channel the storage fields cleared earlier stay empty, because every
        // default below is keyed by the channel.
        if (OutChannel == null) {
            return;
        }

        Long outchannel_id = OutChannel.getLong("id");
        //所属组织
        setOwnerId(outchannel_id, rowIndex);
        //保管者
        setKeeperId(outchannel_id, rowIndex);
        //仓库
        setWarehouseByChannelId(outchannel_id, rowIndex);
        // The warehouse id is fetched from the channel again rather than read from the row. It is
        // the same id setWarehouseByChannelId wrote when it was positive.
        Long warehouseId = OutChannelHelper.getWareHouseID(outchannel_id);

        //库位
        if (whetherEnableLocationByWarehouseId(warehouseId)) {
            //重置库位
            this.getBillData().updateValue("stockaddrid", rowIndex, null);
            // The location is reset before the default is applied, so a warehouse without a
            // default location leaves it empty.
            setLocationIdByWarehouseId(warehouseId, rowIndex);
        } else {
            view.disable("stockaddrid", true, rowIndex);
        }
        //库存状态
        setStockStatusId(rowIndex);
        //库存类型
        setStockTypeId(rowIndex);
    }

    /**
     * Decides whether location fields apply for a warehouse. Callers pass 0 for a missing
     * warehouse.
     */
    private boolean whetherEnableLocationByWarehouseId(Long warehouseId) {
        return InChannelHelper.whetherEnableWarehouseLocation(warehouseId);
    }

    /**
     * Clears every value that depends on the previous item: unit, lot, dates, quantity, storage
     * fields, owner, keeper and project. The serial sub-rows are removed separately by
     * clearAllSubEntryRows.
     */
    private void clearRowValueAfterItemIdChange(int row) {
        this.getBillData().updateValue("unitid", row, null);

        this.getBillData().updateValue("lotid", row, null);

        this.getBillData().updateValue("lotnumber", row, null);

        this.getBillData().updateValue("productdate", row, null);

        this.getBillData().updateValue("expirydate", row, null);

        this.getBillData().updateValue("quantity", row, null);

        this.getBillData().updateValue("stockid", row, null);

        this.getBillData().updateValue("stockaddrid", row, null);
        //库存状态
        this.getBillData().updateValue("stockstatusid", row, null);
        //库存类型
        this.getBillData().updateValue("stocktypeid", row, null);
        // 所属组织
        this.getBillData().updateValue("ownerid", row, null);
        // 保管者
        this.getBillData().updateValue("keeperid", row, null);
        //项目号
        this.getBillData().updateValue("projectid", row, null);
    }

    /**
     * Resets rows fromRow to RowNum-1. The out-channel change passes 0 and the row count to cover
     * every row. Add-entry passes size-1 and size, so with 3 rows only the row at index 2 is
     * touched.
     */
    private void changeRowValueAfterInchannelIdChange(Long outchannel_id, int fromRow, int RowNum) {
        if (RowNum > 0) {
            for (int i = fromRow; i < RowNum; i++) {
                //清空仓库相关字段
                clearOutChannelRelatedValue(i);
                //重置仓库
                setWarehouseByChannelId(outchannel_id, i);
                // The location is defaulted only when the row now has a warehouse that enables
                // locations. There is no else branch here, so the lock state of the location
                // column is left as it was.
                DynamicObject warehouse = (DynamicObject) this.getBillData().getEntryRowData(entryId, i, "stockid");
                //启用库位
                if (warehouse != null && InChannelHelper.whetherEnableWarehouseLocation(warehouse.getLong("id"))) {
                    setLocationIdByWarehouseId(warehouse.getLong("id"), i);
                }
                //库存状态更新
                setStockStatusId(i);
                //库存类型更新
                setStockTypeId(i);
                //所属组织更新、保管者更新
                setOwnerId(outchannel_id, i);
                setKeeperId(outchannel_id, i);
            }
        }
    }

    /**
     * Writes the keeper only for a positive channel id. After clearOutChannelRelatedValue, a zero
     * id leaves the keeper empty.
     */
    private void setKeeperId(Long outchannel_id, int row_id) {
        if (outchannel_id > 0) {
            this.getBillData().updateValue("keeperid", row_id, outchannel_id);
        }
    }

    private void setOwnerId(Long outchannel_id, int row_id) {
        if (outchannel_id > 0) {
            this.getBillData().updateValue("ownerid", row_id, outchannel_id);
        }
    }

    /**
     * Unlike the channel-based defaults, stock type and status are written unconditionally with
     * whatever the helpers return.
     */
    private void setStockTypeId(int row_id) {
        this.getBillData().updateValue("stocktypeid", row_id, InChannelHelper.getStockType());

    }

    private void setStockStatusId(int row_id) {
        this.getBillData().updateValue("stockstatusid", row_id, InChannelHelper.getStockStatus());
    }

    /**
     * A channel without a default warehouse leaves the stock field as the caller left it; in the
     * reset loop that means cleared.
     */
    private void setWarehouseByChannelId(Long outchannel_id, int row_id) {
        Long default_warehouseId = OutChannelHelper.getWareHouseID(outchannel_id);
        if (default_warehouseId > 0) {
            this.getBillData().updateValue("stockid", row_id, default_warehouseId);
        }
    }

    /**
     * Writes and unlocks the location only when the warehouse has a default. Otherwise the lock
     * state is left as the caller set it.
     */
    private void setLocationIdByWarehouseId(long warehouseId, int row_id) {
        long default_locationId = InChannelHelper.getDefaultLocationId(warehouseId);
        if (default_locationId > 0) {
            this.getBillData().updateValue("stockaddrid", row_id, default_locationId);
            //解锁
            view.disable("stockaddrid", false, row_id);
        }
    }

    /**
     * Clears the storage, ownership and lot values through updateEntryValue before the row is
     * re-defaulted from the new channel.
     */
    private void clearOutChannelRelatedValue(int row) {
        this.getBillData().updateEntryValue("stockid", row, null);
        this.getBillData().updateEntryValue("stockaddrid", row, null);
        this.getBillData().updateEntryValue("stockstatusid", row, null);
        this.getBillData().updateEntryValue("stocktypeid", row, null);
        this.getBillData().updateEntryValue("ownerid", row, null);
        this.getBillData().updateEntryValue("keeperid", row, null);
        this.getBillData().updateEntryValue("lotid", row, null);
        this.getBillData().updateEntryValue("lotnumber", row, null);
    }

    /**
     * The order channel is reset to 0 and then set again only if the new out channel provides one.
     * Org, sale-org channel and currency are written and locked only when resolved; unresolved
     * ones keep their previous values.
     */
    private void changeBillHeadData(long outchannel_id) {
        //清空订货渠道
        this.getBillData().updateValue("orderchannelid", 0L);

        Long orderChannelId = OutChannelHelper.getOrderChannelId(outchannel_id);
        Long SaleOrgID = InChannelHelper.getSaleOrg(outchannel_id);
        if (orderChannelId > 0)
            this.getBillData().updateValue("orderchannelid", orderChannelId);
        if (SaleOrgID > 0) {
            this.getBillData().updateValue("org", SaleOrgID);
            view.disable("org", true);
        }
        Long sellOrgChannelId = InChannelHelper.getsellOrgChannelId(outchannel_id, SaleOrgID);
        if (sellOrgChannelId > 0) {
            this.getBillData().updateValue("saleorgchannelid", sellOrgChannelId);
            view.disable("saleorgchannelid", true);
        }
        Long currency_id = OutChannelHelper.getCurrencyID(outchannel_id);
        if (currency_id > 0) {
            this.getBillData().updateValue("currencyid", currency_id);
            view.disable("currencyid", true);
        }
    }

    @Override
    protected void onToolbarClick(ToolbarClickEvent event) {
        super.onToolbarClick(event);
        DynamicObject data = this.getBillData().getDataObject();
        switch (event.getId()) {
            // Confirm-out checks, in order: status "A", at least one row, and serial numbers on
            // every row. It then pushes the sale order into a target bill and confirms it. A
            // KDBizException message is shown and the view stays open; on success the view closes.
            case "confirmout":
                //只有暂存可以确认出库
                String billStatus = data.getString("billstatus");
                if (!kd.bos.dataentity.utils.StringUtils.equals("A", billStatus)) {
                    this.getView().showMessage(ResManager.loadKDString("只有暂存状态的渠道出库单才能确认发货","StockOutEditPlugin_17","occ-ocbmall-formplugin",new Object[0]));
                    return;
                }
                // Row count is checked before the serial loop, so an empty bill is cancelled with
                // the add-a-row message.
                DynamicObjectCollection entrysList = this.getBillData().getEntryRowData(entryId);
                int size = entrysList.size();
                if (size < 1) {
                    this.view.showMessage(ResManager.loadKDString("请至少添加一条分录", "StockOutEditPlugin_18", "occ-ocbmall-formplugin", new Object[0]));
                    event.setPreventDefault(true);
                    return;
                }
                // Stops at the first row whose check returns text and shows that text. Rows after
                // it are not examined.
                for (int i = 0; i < size; i++) {//如果启用了序列号，则当新增分录时，该序列号不应为空，且和其对应的序列号单据体的序列号对应
                    String errorMsg = checkSNisNull(i, event);
                    if (StringUtils.isNotEmpty(errorMsg)) {
                        getView().showMessage(errorMsg);
                        return;
                    }
                }
                // push returns the target built from the sale order with the form's edits
                // overlaid. It is only called after all rows have passed the serial check.
                DynamicObject target = this.push(event);
                try {
                    BotpHelper.confirmOutStockOperation(target);
                } catch (KDBizException e) {
                    getView().showMessage(e.getMessage());
                    return;
                }
                getView().showMessage(ResManager.loadKDString("出库成功","StockOutEditPlugin_19","occ-ocbmall-formplugin",new Object[0]));
                getView().closeView();
                break;
            // Defaults the newly added last row from the current out channel.
            case "addentry":
                setDefaultValueAfterAddentry();break;
            // Save-and-new only requires at least one row; it runs no serial check.
            case "saveandmore":
                DynamicObjectCollection itemListSaveAdd = this.getBillData().getEntryRowData(entryId);
                int RowSizeSaveAdd = itemListSaveAdd.size();
                if (RowSizeSaveAdd < 1) {
                    this.view.showMessage(ResManager.loadKDString("请至少添加一条子分录", "StockOutEditPlugin_12", "occ-ocbmall-formplugin", new Object[0]));
                    event.setPreventDefault(true);
                    return;
                }
                break;
            // Save checks every row through checkSNExist. Any failing row cancels the save through
            // setPreventDefault, and the loop still visits the remaining rows.
            case "save":
                DynamicObjectCollection itemList = this.getBillData().getEntryRowData(entryId);
                int RowSize = itemList.size();
                if (RowSize < 1) {
                    this.view.showMessage(ResManager.loadKDString("请至少添加一条子分录", "StockOutEditPlugin_12", "occ-ocbmall-formplugin", new Object[0]));
                    event.setPreventDefault(true);
                    return;
                }
                for (int i = 0; i < RowSize; i++) {//如果启用了序列号，则当新增分录时，该序列号不应为空，且和其对应的序列号单据体的序列号对应
                    checkSNExist(i, event);
                }
                break;
            // Submit applies the same row-count and serial checks as save.
            case "submit":
                DynamicObjectCollection itemLists = this.getBillData().getEntryRowData(entryId);
                int RowSizes = itemLists.size();
                if (RowSizes < 1) {
                    this.view.showMessage(ResManager.loadKDString("请至少添加一条子分录", "StockOutEditPlugin_12", "occ-ocbmall-formplugin", new Object[0]));
                    event.setPreventDefault(true);
                    return;
                }
                for (int i = 0; i < RowSizes; i++) {//如果启用了序列号，则当新增分录时，该序列号不应为空，且和其对应的序列号单据体的序列号对应
                    checkSNExist(i, event);
                }
                break;
            // Quick out-bill first looks for rows without an item and stops at the first one,
            // reporting it one-based. The serial loop still runs afterwards, and checkSNExist also
            // flags rows without an item.
            case "quickoutbill":
                DynamicObjectCollection itemListq = this.getBillData().getEntryRowData(entryId);
                int RowSizeq = itemListq.size();
                if (RowSizeq < 1) {
                    this.view.showMessage(ResManager.loadKDString("请至少添加一条子分录", "StockOutEditPlugin_12", "occ-ocbmall-formplugin", new Object[0]));
                    event.setPreventDefault(true);
                    return;
                }

                for (int i = 0; i < RowSizeq; i++) {
                    //先判断商品是否存在，不存在则提示
                    DynamicObject itemObj = (DynamicObject) this.getBillData().getEntryRowData(entryId, i, "itemid");
                    if (itemObj == null) {
                        this.view.showMessage(MessageFormat.format(ResManager.loadKDString("分录{0}行，商品编码为空，请检查","StockOutEditPlugin_13","occ-ocbmall-formplugin",new Object[0]), i + 1));
                        event.setPreventDefault(true);
                        break;
                    }
                }
                for (int i = 0; i < RowSizeq; i++) {//如果启用了序列号，则当新增分录时，该序列号不应为空，且和其对应的序列号单据体的序列号对应
                    checkSNExist(i, event);
                }
                break;
            // Adding serial sub-rows needs a selected row with a non-negative index, an item, and
            // a non-zero serial unit for that item. With no selection at all it returns without
            // cancelling the event.
            case "addserialentry":
                SelectedRow selectRowsSubmit = event.getCurrentRow("goodsList");
                if (selectRowsSubmit == null) {
                    return;
                }
                int rowId = selectRowsSubmit.getRow();
                if (rowId < 0) {
                    this.view.showMessage(ResManager.loadKDString("请先选定一行分录", "StockOutEditPlugin_14", "occ-ocbmall-formplugin", new Object[0]));
                    event.setPreventDefault(true);
                    return;
                }
                //先判断商品是否存在，不存在则提示
                DynamicObject itemObj = (DynamicObject) this.getBillData().getEntryRowData(entryId, rowId, "itemid");
                if (itemObj == null) {
                    this.view.showMessage(ResManager.loadKDString("请先选定分录行中的商品", "StockOutEditPlugin_15", "occ-ocbmall-formplugin", new Object[0]));
                    event.setPreventDefault(true);
                    return;
                }
                // A serial unit id of 0 is taken to mean the item is not serial-managed, so the
                // add is refused.
                if (InChannelHelper.getSerialUnit(itemObj.getLong("id")).equals(0L)) {
                    this.view.showMessage(ResManager.loadKDString("商品未启用序列号，不允许添加", "StockOutEditPlugin_16", "occ-ocbmall-formplugin", new Object[0]));
                    event.setPreventDefault(true);
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * A row with no data is skipped. A row without an item is rejected. A serial-managed row needs
     * at least one sub-row, and each sub-row needs a non-empty serial number. Messages count rows
     * from 1, so index 0 is reported as row 1.
     */
    private void checkSNExist(int i, ToolbarClickEvent event) {
        DynamicObject rowEntity = this.getBillData().getEntryRowData(entryId, i);
        if (rowEntity == null) {
            return;
        }
        DynamicObject itemid = (DynamicObject) rowEntity.get("itemid");
        if (null == itemid) {
            this.view.showMessage(MessageFormat.format(ResManager.loadKDString("第{0}行，商品编码不存在", "StockOutEditPlugin_20", "occ-ocbmall-formplugin", new Object[0]), i + 1));
            event.setPreventDefault(true);
            return;
        }
        // A positive serial unit id marks the item as serial-managed; 0 or a negative id skips the
        // serial checks.
        Long serialId = InChannelHelper.getSerialUnit(itemid.getLong("id"));
        // 序列号单位大于0视为启用了序列号
        if (serialId.compareTo(0L) > 0) {
            DynamicObjectCollection subRowObj = rowEntity.getDynamicObjectCollection("subentryentity");
            if (subRowObj.size() == 0) {
                this.view.showMessage(MessageFormat.format(ResManager.loadKDString("第{0}行，商品已启用序列号，请填写序列号","StockOutEditPlugin_21","occ-ocbmall-formplugin",new Object[0]), i + 1));
                event.setPreventDefault(true);
                return;
            }
            // Stops at the first empty serial number, reporting both the parent row and the
            // sub-row one-based. Index 2, sub-index 0 becomes row 3, sub-row 1.
            for (int j = 0; j < subRowObj.size(); j++) {
                DynamicObject SNObject = subRowObj.get(j);
                if (this.isNull(SNObject.getString("serialnumber"))) {
                    this.view.showMessage(MessageFormat.format(ResManager.loadKDString("第{0}行分录，对应的序列号单据体，第{1}行序列号为空，请检查",
                            "StockOutEditPlugin_22","occ-ocbmall-formplugin",new Object[0]), i + 1, j + 1));
                    event.setPreventDefault(true);
                    return;
                }
            }
        }
    }

    /**
     * True for null and for an empty String, StringBuffer, List, Collection, array or Map; false
     * for anything else. Only length is tested, so a string of one space counts as not empty.
     */
    private boolean isNull(Object o) {
        if (o == null) {
            return true;
        }
        if (o instanceof String && ((String) o).length() == 0) {
            return true;
        }
        if (o instanceof StringBuffer && ((StringBuffer) o).length() == 0) {
            return true;
        }
        if (o instanceof List && ((List) o).size() == 0) {
            return true;
        }
        if (o instanceof Collection && ((Collection) o).size() == 0) {
            return true;
        }
        if (o instanceof Object[] && ((Object[]) o).length == 0) {
            return true;
        }
        if (o instanceof Map && ((Map) o).size() == 0) {
            return true;
        }
        return false;
    }

    /**
     * Loads the id and enable flag of the first lot matching item, number and auxiliary property.
     * Returns null when none matches.
     */
    private DynamicObject lotEnableStatus(String lotnumber, long itemid, long auxptyid) {
        QFilter itemidFilter = new QFilter("itemid", "=", itemid);
        QFilter numberFilter = new QFilter("number", "=", lotnumber);
        QFilter auxptyFilter = new QFilter("auxptyid", "=", auxptyid);
        DynamicObject[] result = BusinessDataServiceHelper.load("ococic_lot", "id,enable", new QFilter[]{itemidFilter, numberFilter, auxptyFilter});
        if (null != result && result.length > 0) {
            return result[0];
        } else {
            return null;
        }
    }

    /**
     * Same three-part match as lotEnableStatus, but it only reports whether any lot exists.
     */
    private boolean validateLotsNumberExist(String lotnumber, long itemid, long auxptyid) {
        QFilter itemidFilter = new QFilter("itemid", "=", itemid);
        QFilter numberFilter = new QFilter("number", "=", lotnumber);
        QFilter auxptyFilter = new QFilter("auxptyid", "=", auxptyid);
        DynamicObject[] result = BusinessDataServiceHelper.load("ococic_lot", "id", new QFilter[]{itemidFilter, numberFilter, auxptyFilter});
        if (null != result && result.length > 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * A new row is defaulted only when an out channel is already chosen. Only the last row is
     * touched, because the range passed is size-1 to size.
     */
    private void setDefaultValueAfterAddentry() {
        //如果用户已经选择了出库渠道
        long outChannel_id = this.getBillData().getLong("outchannelid_id");
        //获取行数
        if (outChannel_id > 0) {
            DynamicObjectCollection itemList = this.getBillData().getEntryRowData(entryId);
            int RowNum = itemList.size();
            // Relies on the new row being appended at the end of the goods list.
            changeRowValueAfterInchannelIdChange(outChannel_id, RowNum - 1, RowNum);
        }
    }

    /**
     * Re-applies locks after an operation according to the resulting status. A bill with no status
     * is left alone.
     */
    @Override
    protected void afterOperation(SelectionEvent event, DynamicObject[] dataObjects, boolean isSuccess) {
        DynamicObject data = this.getBillData().getDataObject();
        String billStatus = data.getString("billstatus");// 单据状态
        if (billStatus == null) {
            return;
        }
        final DynamicObjectCollection rowObjCollection = this.getBillData().getEntryRowData(entryId);
        switch (billStatus) {
            case "A":
                String eventId = event.getId();
                long id = data.getLong("id");
                // After the first successful save the bill has an id, so the bill type is locked.
                if (id > 0 && eventId.equals("save")) {
                    this.view.disable("billtypeid", true);
                }
                // Operations that return the bill to status "A" unlock the gift flag and recompute
                // the location and lot locks for every row.
                if (eventId.equals("unsubmit") || eventId.equals("unaudit") || eventId.equals("quickoutbillreverse")) {
                    for (int i = 0; i < rowObjCollection.size(); i++) {
                        DynamicObject warehouse = (DynamicObject) this.getBillData().getEntryRowData(entryId, i, "stockid");
                        if (warehouse == null || !whetherEnableLocationByWarehouseId(warehouse.getLong("id"))) {
                            view.disable("stockaddrid", true, i);
                        }
                        //是否赠品
                        view.disable("ispresent", Boolean.FALSE, i);
                        //批号
                        setLotDisableStatusByItem(i);
                    }
                }
                break;
            // For "B" and "C" the bill type and each row's dates, location and lot are locked
            // together.
            case "B":
            case "C":
                this.view.disable("billtypeid", true);
                for (int i = 0; i < rowObjCollection.size(); i++) {
                    view.disable("productdate", true, i);
                    view.disable("expirydate", true, i);
                    view.disable("stockaddrid", true, i);
                    view.disable("lotid", true, i);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Copies the converted header onto the form data, sets the out date to now and locks it, and
     * resets the status to "A".
     */
    public void initPageHeadDataFromDowmOrder(LoadDataEvent event, DynamicObject data, DynamicObject target) {
        data.set("billtypeid", target.get("billtypeid"));
        data.set("outchannelid", target.get("outchannelid"));
        data.set("orderchannelid", target.get("orderchannelid"));
        data.set("outdate", new Date());
        data.set("org", target.get("org"));
        data.set("saleorgchannelid", target.get("saleorgchannelid"));
        data.set("outdirection", target.getString("outdirection"));
        data.set("billstatus", "A");
        // The currency is read from the target's out-channel object rather than from a currency
        // field on the target.
        data.set("currencyid", target.getDynamicObject("outchannelid").get("currency"));
        this.getView().disable("outdate", true);
    }

    /**
     * Adds one new goods row per billentry row of the target, built from the entry grid's own type
     * so the form accepts it. Existing rows are kept.
     */
    public void initPageEntryDataFromDowmOrder(LoadDataEvent event, DynamicObject data, DynamicObject target) {
        DynamicObjectCollection goodslist = data.getDynamicObjectCollection(entryId);
        DynamicObjectType type = goodslist.getDynamicObjectType();
        final DynamicObjectCollection billentry = target.getDynamicObjectCollection("billentry");
        for (DynamicObject enrty : billentry) {
            // Several keys are renamed on the way: "itemid.name" to "itemname", "snunit" to
            // "snunitid" and "present" to "ispresent".
            DynamicObject dynamicObject = new DynamicObject(type);
            dynamicObject.set("itemid", enrty.get("itemid"));
            dynamicObject.set("materielid", enrty.get("materielid"));
            dynamicObject.set("itemname", enrty.get("itemid.name"));
            dynamicObject.set("auxptyid", enrty.get("auxptyid"));
            dynamicObject.set("modelnum", enrty.get("itemid.modelnum"));
            dynamicObject.set("unitid", enrty.get("unitid"));

            dynamicObject.set("sendqty", enrty.get("sendqty"));
            dynamicObject.set("quantity", enrty.get("quantity"));

            dynamicObject.set("baseunitid", enrty.get("baseunitid"));
            dynamicObject.set("basequantity", enrty.get("basequantity"));

            dynamicObject.set("auxptyunitid", enrty.get("auxptyunitid"));
            dynamicObject.set("auxquantity", enrty.get("auxquantity"));

            dynamicObject.set("snunitid", enrty.get("snunit"));
            dynamicObject.set("snquantity", enrty.get("snquantity"));

            dynamicObject.set("stockstatusid", enrty.get("stockstatusid"));
            dynamicObject.set("stocktypeid", enrty.get("stocktypeid"));
            // Owner and keeper come from the header's out channel set just before, not from the
            // converted entry.
            dynamicObject.set("ownerid", data.get("outchannelid"));
            dynamicObject.set("ownertype", enrty.get("ownertype"));
            dynamicObject.set("keeperid", data.get("outchannelid"));
            dynamicObject.set("keepertype", enrty.get("keepertype"));

            dynamicObject.set("stockid", enrty.getDynamicObject("stockid"));
            dynamicObject.set("stockaddrid", enrty.get("stockaddrid"));

            // The source and main bill links are kept on each row. epfpOutbillconverToOcocicTarger
            // later matches rows to target entries by srcbillentryid.
            dynamicObject.set("srcbillentity", enrty.get("srcbillentity"));
            dynamicObject.set("srcbillnumber", enrty.get("srcbillnumber"));
            dynamicObject.set("srcbillentryseq", enrty.get("srcbillentryseq"));
            dynamicObject.set("srcbillentryid", enrty.get("srcbillentryid"));
            dynamicObject.set("srcbillid", enrty.get("srcbillid"));

            dynamicObject.set("mainbillentity", enrty.get("mainbillentity"));
            dynamicObject.set("mainbillnumber", enrty.get("mainbillnumber"));
            dynamicObject.set("mainbillentryseq", enrty.get("mainbillentryseq"));
            dynamicObject.set("mainbillid", enrty.get("mainbillid"));
            dynamicObject.set("mainbillentryid", enrty.get("mainbillentryid"));

            dynamicObject.set("ispresent", enrty.get("present"));
            goodslist.add(dynamicObject);
        }
    }

    /**
     * Rebuilds the target from the sale order named in the custom parameters, using the same entry
     * selection as onDataLoad, then overlays the form's edits. Returns null when there is no sale
     * order id or the helper returns null.
     */
    public DynamicObject push(ToolbarClickEvent event) {
        DynamicObject data = this.getBillData().getDataObject();
        String saleOrderIdFromDowmStream = event.getCustomParam().getString("saleOrderId");
        if (StringUtils.isNotEmpty(saleOrderIdFromDowmStream)) {
            DynamicObject saleOrder = BusinessDataServiceHelper.loadSingle(saleOrderIdFromDowmStream, "ocbsoc_saleorder");
            final DynamicObjectCollection collection;
            List<DynamicObject> targerEntry = null;
            if (saleOrder != null) {
                collection = saleOrder.getDynamicObjectCollection("itementry");
                String[] entryIds = event.getCustomParam().getString("entryIds").split(",");
                List<String> entryList = Arrays.asList(entryIds).stream().distinct().collect(Collectors.toList());
                targerEntry = collection.stream().filter(m -> entryList.contains(m.getString("id"))).collect(Collectors.toList());
            }
            // Unlike onDataLoad, the push runs even when no sub-rows were collected.
            List<DynamicObject> itemList = new ArrayList<>(1);
            if (targerEntry != null && targerEntry.size() > 0) {
                for (DynamicObject saleOrderEnrty : targerEntry) {
                    final DynamicObjectCollection sbuEnrty = saleOrderEnrty.getDynamicObjectCollection("subentryentity");
                    itemList.addAll(sbuEnrty.stream().collect(Collectors.toList()));
                }
            }
            DynamicObject target = BotpHelper.PushChannelOutBill(itemList, saleOrderIdFromDowmStream, targerEntry);
            if (target != null) {
                //自该处进行数据转换操作
                epfpOutbillconverToOcocicTarger(data, target);
                return target;
            }
        }
        return null;
    }

    /**
     * Writes the user's edits from the form data onto the pushed target. It throws when either
     * entry collection is missing, drops target entries whose source line is no longer on the
     * form, and then copies row by row.
     */
    public void epfpOutbillconverToOcocicTarger(DynamicObject data, DynamicObject target) {
        DynamicObjectCollection dataEntryCollection = data.getDynamicObjectCollection("goodslist");
        DynamicObjectCollection targetEntryCollection = target.getDynamicObjectCollection("billentry");

        if (dataEntryCollection == null) {
            throw new KDBizException(ResManager.loadKDString("单体为空", "StockOutEditPlugin_23", "occ-ocbmall-formplugin", new Object[0]));
        }

        if (targetEntryCollection == null) {
            throw new KDBizException(ResManager.loadKDString("单体为空", "StockOutEditPlugin_23", "occ-ocbmall-formplugin", new Object[0]));
        }

        // Removes target entries whose srcbillentryid matches no form row. For example, target
        // rows 11, 12 and 13 against form rows 11 and 13 drop 12.
        if (dataEntryCollection.size() != targetEntryCollection.size()) {
            List<Long> exitedEntryIds = dataEntryCollection.stream().map(r -> r.getLong("srcbillentryid")).collect(Collectors.toList());
            List<DynamicObject> exitTargetEntry = targetEntryCollection.stream().filter(m -> !exitedEntryIds.contains(m.getLong("srcbillentryid"))).collect(Collectors.toList());
            targetEntryCollection.removeAll(exitTargetEntry);
        }

        // Header references are copied as they are, except the sale-org channel, which is looked
        // up from the org.
        target.set("outchannelid", data.get("outchannelid"));
        target.set("currencyid", data.getDynamicObject("currencyid"));
        target.set("org", data.get("org"));

        long orgId = data.getLong("org_id");
        DynamicObject orgChannel = CustomerHelper.getOrgChannelByOrgId(orgId);

        if (orgChannel != null) {
            // The channel is loaded in full as an ocdbd_channel object. When the org has no
            // channel, the target's existing value stays.
            target.set("saleorgchannelid", BusinessDataServiceHelper.loadSingle(orgChannel.get("id"), "ocdbd_channel"));
        }

        // Rows are paired by position: the i-th form row is written onto the i-th remaining target
        // row.
        for (int i = 0; i < dataEntryCollection.size(); i++) {
            DynamicObject targetEntry = targetEntryCollection.get(i);
            DynamicObject dataEntry = dataEntryCollection.get(i);

            targetEntry.set("seq", dataEntry.get("seq"));
            targetEntry.set("sendqty", dataEntry.get("sendqty"));
            targetEntry.set("quantity", dataEntry.get("quantity"));
            targetEntry.set("basequantity", dataEntry.get("basequantity"));
            targetEntry.set("auxquantity", dataEntry.get("auxquantity"));
            targetEntry.set("auxptyid", dataEntry.get("auxptyid"));
            // Field keys differ between the two bills: snunitid maps to snunit and expirydate maps
            // to expiredate.
            targetEntry.set("snunit", dataEntry.get("snunitid"));
            targetEntry.set("snquantity", dataEntry.get("snquantity"));
            targetEntry.set("stockstatusid", dataEntry.get("stockstatusid"));
            targetEntry.set("stocktypeid", dataEntry.get("stocktypeid"));
            targetEntry.set("ownerid", dataEntry.get("ownerid"));
            targetEntry.set("ownertype", dataEntry.get("ownertype"));
            targetEntry.set("keeperid", dataEntry.get("keeperid"));
            targetEntry.set("keepertype", dataEntry.get("keepertype"));
            // The warehouse is reloaded as a full ococic_warehouse object. The location is copied
            // only together with a warehouse.
            if (dataEntry.getDynamicObject("stockid") != null) {
                DynamicObject stock = BusinessDataServiceHelper.loadSingle(dataEntry.getDynamicObject("stockid").getPkValue(), "ococic_warehouse");

                targetEntry.set("stockid", stock);
                targetEntry.set("stockaddrid", dataEntry.get("stockaddrid"));
            }
            targetEntry.set("lotid", dataEntry.get("lotid"));
            targetEntry.set("lotnumber", dataEntry.get("lotnumber"));
            targetEntry.set("productdate", dataEntry.get("productdate"));
            targetEntry.set("expiredate", dataEntry.get("expirydate"));
            targetEntry.set("projectid", dataEntry.get("projectid"));

            // Each serial sub-row becomes a new chnloutbill_sn row carrying its serial id and
            // number. Rows already on the target are kept.
            DynamicObjectCollection dataSubEntryCollection = dataEntry.getDynamicObjectCollection("subentryentity");
            DynamicObjectCollection targetSubentryCollection = targetEntry.getDynamicObjectCollection("chnloutbill_sn");
            if (dataSubEntryCollection != null && dataSubEntryCollection.size() > 0) {
                DynamicObjectType dt = targetSubentryCollection.getDynamicObjectType();
                for (DynamicObject dataSubEntry : dataSubEntryCollection) {
                    DynamicObject dy = new DynamicObject(dt);
                    dy.set("serialid", dataSubEntry.get("serialid"));
                    dy.set("serialnumber", dataSubEntry.get("serialnumber"));
                    targetSubentryCollection.add(dy);
                }
            }
        }

    }

    /**
     * Switches the toolbar to the sale-order layout: confirm-out shown, and save, submit, audit
     * and quick out-bill hidden.
     */
    public void setViewDisableAndHide(DynamicObject data) {
        this.getView().hide("confirmout", false);
        this.getView().hide("save", true);
        this.getView().hide("submitgroup", true);
        this.getView().hide("auditgroup", true);
        this.getView().hide("quickoutbill", true);
        // Adding rows and changing the order channel are disabled, so the rows come only from the
        // sale order.
        this.getView().disable("addentry", true);
        this.getView().disable("orderchannelid", true);
    }

    /**
     * Locks item and unit on every row, then sets each row's location default and lock from its
     * warehouse, and finally recomputes the lot lock.
     */
    private void setEntryViewDisableAndHide(DynamicObject data) {


        DynamicObjectCollection dataCollection = data.getDynamicObjectCollection("goodslist");
        int size = dataCollection.size();
        for (int i = 0; i < size; i++) {
            this.view.disable("itemid", true, i);
            this.view.disable("unitid", true, i);
        }


        for (int i = 0; i < size; i++) {
            DynamicObject entry = dataCollection.get(i);
            // 启用了库位则启用库位，没有启用则禁用
            DynamicObject warehouseId = entry.getDynamicObject("stockid");
            long warehouseId_id = warehouseId == null ? 0L : warehouseId.getLong("id");
            // A warehouse with locations gets its default location and an unlocked column.
            // Otherwise the location is locked and cleared, and a missing warehouse counts as id
            // 0.
            if (whetherEnableLocationByWarehouseId(warehouseId_id)) {
                setLocationIdByWarehouseId(warehouseId_id, i);
                view.disable("stockaddrid", false, i);
            } else {
                view.disable("stockaddrid", true, i);
                this.getBillData().updateValue("stockaddrid", i, null);
            }
            //批号
            setLotDisableStatusByItem(i);
        }
    }

    /**
     * Applies the same row rules as checkSNExist but returns the message instead of showing it.
     * The result is empty when the row passes or has no data.
     */
    private String checkSNisNull(int i, ToolbarClickEvent event) {//如果启用了序列号，则当新增分录时，该序列号不应为空，且和其对应的序列号单据体的序列号对应
        DynamicObject rowEntity = this.getBillData().getEntryRowData(entryId, i);
        // The message is built from 1-based row numbers, so index 0 appears as row 1.
        StringBuilder sb = new StringBuilder();
        if (rowEntity == null) {
            return sb.toString();
        }
        DynamicObject itemid = (DynamicObject) rowEntity.get("itemid");
        if (null == itemid) {
            sb.append(MessageFormat.format(ResManager.loadKDString("第{0}行，商品编码不存在", "StockOutEditPlugin_20", "occ-ocbmall-formplugin", new Object[0]), i + 1));
            event.setPreventDefault(true);
            return sb.toString();
        }
        // A positive serial unit id makes the sub-row checks apply; the same rule is used by
        // checkSNExist.
        Long serialId = InChannelHelper.getSerialUnit(itemid.getLong("id"));
        // 序列号单位大于0视为启用了序列号
        if (serialId.compareTo(0L) > 0) {
            DynamicObjectCollection subRowObj = rowEntity.getDynamicObjectCollection("subentryentity");
            if (subRowObj.size() == 0) {
                // Both the missing sub-rows case and the empty serial number case give the same
                // text, formatted with the positional %1$s placeholder.
                sb.append(String.format(ResManager.loadKDString("第%1$s行的商品已启用序列号，请填写序列号。", "StockOutEditPlugin_24", "occ-ocbmall-formplugin", new Object[0]), i + 1));
                event.setPreventDefault(true);
                return sb.toString();
            }
            for (int j = 0; j < subRowObj.size(); j++) {
                DynamicObject SNObject = subRowObj.get(j);
                if (this.isNull(SNObject.getString("serialnumber"))) {
                    sb.append(String.format(ResManager.loadKDString("第%1$s行的商品已启用序列号，请填写序列号。", "StockOutEditPlugin_24", "occ-ocbmall-formplugin", new Object[0]), i + 1));
                    event.setPreventDefault(true);
                    return sb.toString();
                }
            }
        }
        return sb.toString();
    }
}
