/*
 * Drives the edit form of a channel inventory report bill: it presets the header of a new bill,
 * narrows each F7 lookup to values that fit the chosen report channel, item and warehouse, and
 * cascades field edits through the rows of the goods entry. All state lives in the bill data
 * reached through getBillData(), so each lookup and default reads fields set earlier. The report
 * channel must come before the item, and the item before the warehouse. Changing the report
 * channel while rows exist raises a yes/no box whose callback either deletes every row or restores
 * the old channel and sales org. Save and submit are refused when there are no rows or a
 * serial-enabled row with nonzero quantity lacks filled serial numbers.
 */
package kd.occ.ocbmall.formplugin.b2b.stock;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.occ.ocbase.common.enums.channel.SystemPresetChannelFuction;
import kd.occ.ocbase.common.util.ItemNSaleControlUtil;
import kd.occ.ocbmall.business.item.ItemHelper;
import kd.occ.ocbmall.business.stock.InChannelHelper;
import kd.occ.ocbmall.business.stock.OutChannelHelper;
import kd.occ.ocepfp.common.constant.Enums;
import kd.occ.ocepfp.common.entity.CallBackArgu;
import kd.occ.ocepfp.common.entity.MessageBoxType;
import kd.occ.ocepfp.common.entity.SelectedRow;
import kd.occ.ocepfp.common.util.StringUtil;
import kd.occ.ocepfp.core.form.event.DataChangeEvent;
import kd.occ.ocepfp.core.form.event.LoadDataEvent;
import kd.occ.ocepfp.core.form.event.MessageCallBackEvent;
import kd.occ.ocepfp.core.form.event.SelectDataEvent;
import kd.occ.ocepfp.core.form.event.ToolbarClickEvent;
import kd.occ.ocepfp.core.form.plugin.ExtBillViewPlugin;
import kd.occ.ocepfp.core.servicehelper.userinfo.UserInfoHelper;

public class InventoryReportEditPlugin extends ExtBillViewPlugin {

    /**
     * Upper limit for quantities after unit conversion: twelve integer digits and nine decimals.
     * setMultiQuantities checks both the base and the assistant quantity against it and rejects
     * any value that exceeds it.
     */
    private BigDecimal MAX_QTY = new BigDecimal("999999999999.999999999");
    /**
     * Key of the goods entry grid. Row indexes passed around this class refer to it; serial
     * numbers sit in each row's child collection "subentryentity".
     */
    private final static String entryId = "goodslist";

    //类型配置的id
    public static final Long DEFALUTBILLTYPEID = 1178801925249085440L;

    /**
     * Header field keys. The same strings are the event ids matched in onDataChange and
     * beforeQueryF7, so renaming one changes which case runs.
     */
    public static final String BILLTYPEID = "billtypeid";
    public static final String BILLSTATUS = "billstatus";
    public static final String REPORTDATE = "reportdate";
    public static final String REPORTCHANNELID = "reportchannelid";
    public static final String ORG = "org";

    /**
     * Field keys of a goods entry row, also used as event ids for row-level changes and lookups.
     */
    public static final String WAREHOUSEID = "warehouseid";
    public static final String LOCATIONID = "locationid";
    public static final String QTY = "qty";
    public static final String BASEQTY = "baseqty";
    public static final String ASSISTQTY = "assistqty";
    public static final String ASSISTUNITID = "assistunitid";
    public static final String LOTNUMBERID = "lotnumberid";
    public static final String ROWREMARK = "rowremark";

    /**
     * Action key carried by the channel-change confirmation so onMessageCallBack can recognise the
     * answer.
     */
    public static final String CONFIRMREPORTCHANNELCHANGE = "confirmReportChannelChange";
    public static final String OLDREPORTCHANNELID = "oldReportChannelId";

    public final static String bd_measureunits = "bd_measureunits"; // 计量单位
    /**
     * Bill status codes; the code shown here writes only "A", when a new bill is initialised.
     */
    public static final String SAVEBILLSTATUS = "A";
    public static final String SUBMITBILLSTATUS = "B";
    public static final String AUDITBILLSTATUS = "C";

    /**
     * Adds defaults to a new bill after the framework has loaded the data object, then returns
     * that same object.
     */
    @Override
    public DynamicObject onDataLoad(LoadDataEvent event) {
        DynamicObject data = super.onDataLoad(event);

        // An id of 0 marks a bill not yet saved. Only then are defaults written, so reopening a
        // stored bill keeps its header as saved.
        if(data.getLong("id") == 0) {
            initEntityHeadMessage(data);

            long loginChannelId = UserInfoHelper.getLoginCustomerId();
            //控货模式 enable
            DynamicObject invcontrolmode = QueryServiceHelper.queryOne("ocdbd_channel",String.join(",", "invcontrolmode", "enable"), new QFilter("id","=",loginChannelId).toArray());
            // The login customer becomes the report channel only when it passes the stock-function
            // check and its channel record has control mode "B" and enable "1", the same
            // conditions the channel F7 applies. If no record is found, the channel and org stay
            // empty.
            boolean stockFunc = InChannelHelper.inChannelStockFuncCheck(loginChannelId);
            if(stockFunc && invcontrolmode != null
                    && invcontrolmode.getString("invcontrolmode").equals("B") && invcontrolmode.getString("enable").equals("1")) {
                // Sales org is looked up for the same channel, so the header pair stays
                // consistent.
                long saleOrgId = InChannelHelper.getSaleOrg(loginChannelId);
                this.getBillData().updateValue(REPORTCHANNELID,loginChannelId);
                this.getBillData().updateValue(ORG,saleOrgId);
            }
        }
        return data;
    }

    /**
     * Sets today as the report date, the fixed default bill type and saved status "A". Only
     * onDataLoad calls it, and only for new bills.
     */
    public void initEntityHeadMessage(DynamicObject data) {
        this.getBillData().updateValue(REPORTDATE, new Date());
        this.getBillData().updateValue(BILLTYPEID, DEFALUTBILLTYPEID);
        this.getBillData().updateValue(BILLSTATUS, SAVEBILLSTATUS);
    }

    /**
     * Reacts to a field edit by resetting or refilling the fields that depend on it. For row
     * fields, row is the goods entry row that changed.
     */
    @Override
    protected void onDataChange(DataChangeEvent event) {
        super.onDataChange(event);
        String eventId = event.getId();
        int row = event.getRow();
        DynamicObject data = this.getBillData().getDataObject();

        switch(eventId) {
            case REPORTCHANNELID:
                // The event value holds the new channel. A cleared field gives null, which is kept
                // as id 0.
                DynamicObject reportchannel = (DynamicObject)event.getValue();
                long reportchannelId = 0;
                if(reportchannel != null) {
                    reportchannelId = reportchannel.getLong("id");
                }

                DynamicObject oldReportChannel = (DynamicObject)event.getOldValue();
                long oldReportChannelId = 0;
                long oldsaleOrgID = 0;
                // The old org is recorded only when a previous channel existed, so a first
                // selection stores 0 for both old values.
                if(oldReportChannel != null) {
                    oldReportChannelId = oldReportChannel.getLong("id");
                    // This read must happen before updateValue(ORG) below overwrites the org,
                    // otherwise the cancel path could not restore it.
                    oldsaleOrgID =  data.getLong(String.join("_", ORG, "id"));
                }

                reportchannel = data.getDynamicObject(REPORTCHANNELID);
                //更新销售组织
                Long saleOrgID = InChannelHelper.getSaleOrg(reportchannelId);
                // The org is replaced only for a positive id; a channel without a sales org leaves
                // the previous org in place.
                if(saleOrgID > 0) {
                    this.getBillData().updateValue(ORG, saleOrgID);
                }

                DynamicObjectCollection entries = this.getBillData().getEntryRowData(entryId);
                //更新上报渠道时存在分录信息，需要进行确认，如果确定进行更新，则需要进行数据更新和分录清理
                if(reportchannelId != oldReportChannelId && entries != null && entries.size() > 0) {
                    CallBackArgu callBackArgu = new CallBackArgu();
                    callBackArgu.setActionKey(CONFIRMREPORTCHANNELCHANGE);
                    callBackArgu.put("reportchannelId", String.valueOf(reportchannelId));
                    callBackArgu.put("oldReportChannelId", String.valueOf(oldReportChannelId));
                    callBackArgu.put("oldsaleOrgID", String.valueOf(oldsaleOrgID));

                    this.getView().showMessage(ResManager.loadKDString("要货渠道发生变更，是否删除分录？", "InventoryReportEditPlugin_0", "occ-ocbmall-formplugin", new Object[0]), MessageBoxType.YesNO, callBackArgu);

                }
                break;

            case "itemid":
                // The item is read back from the row instead of the event. A cleared item yields
                // id 0, which still clears the row.
                DynamicObject item = (DynamicObject)this.getBillData().getEntryRowData(entryId, row, "itemid");
                long itemId = item == null ? 0 : item.getLong("id");
                // Clearing comes before refilling so the new item's and channel's defaults are not
                // wiped. Serial rows are then deleted because they belonged to the previous item.
                clearRowValueAfterItemIdChange(row);
                changeRowValueAfterItemIdChange(itemId, row);
                //更改商品，表体明细数据跟随变更
                clearAllSubEntryRows(row);
                break;

            case "auxptyid":
                // A new auxiliary property makes the chosen lot, its dates and all serial rows
                // invalid, so they are emptied.
                this.getBillData().updateValue(LOTNUMBERID, row, null);
                this.getBillData().updateValue("lotnumber", row, null);
                this.getBillData().updateValue("producedate", row, null);
                this.getBillData().updateValue("expirydate", row, null);

                //更改辅助属性后，表体明细数据自动清除
                clearAllSubEntryRows(row);
                break;
            case WAREHOUSEID:
                // The location is always cleared first. If the new warehouse uses locations, its
                // default location is filled; otherwise the location is disabled and left empty. A
                // cleared warehouse is checked as id 0.
                this.getBillData().updateValue(LOCATIONID, row, null);
                DynamicObject warehouseId = (DynamicObject)event.getValue();
                long warehouseId_id = warehouseId == null ? 0 : warehouseId.getLong("id");
                if (whetherEnableLocationByWarehouseId(warehouseId_id)) {
                    setLocationIdByWarehouseId(warehouseId_id, row);
                } else {
                    this.view.disable(LOCATIONID, true, row);
                    this.getBillData().updateValue(LOCATIONID, row, null);
                }
                break;
            case QTY:
                // Recomputes base and assistant quantities; setMultiQuantities can refuse the edit
                // through the event.
                setMultiQuantities(row,event);
                break;
            case LOTNUMBERID:
                // Syncs the lot number text, empties the dates, then lets enableDateStatus copy
                // them from the lot and lock them. When no lot is set, the dates are unlocked.
                reloadLotNumber(row,event);
                this.getBillData().updateValue("producedate", row, null);
                this.getBillData().updateValue("expirydate", row, null);
                enableDateStatus(row);
                break;
            case "serialid":
                // Keeps the serial number text in step with the chosen serial record.
                reloadSerialNumber(row,event);
                break;
            case ROWREMARK:
                String rowRemark = (String)this.getBillData().getEntryRowData(entryId,row,"rowremark");
                // Remarks longer than 255 characters are cut to the first 255; a 300-character
                // remark keeps characters 0 to 254.
                if(rowRemark != null && rowRemark.length()>255){
                    rowRemark=rowRemark.substring(0,255);
                    this.getBillData().updateValue(ROWREMARK, row, rowRemark);
                }
                break;

        }
    }
    /**
     * Narrows each lookup's query by the field being picked. If a needed earlier field is empty,
     * it shows a message and cancels the lookup.
     */
    @Override
    protected void beforeQueryF7(SelectDataEvent event) {
        String eventId = event.getId();

        super.beforeQueryF7(event);

        // Row of the goods entry the lookup was opened from. It feeds the item, warehouse,
        // location, unit and lot checks.
        int currentRow = event.getCurrentRow().getRow();
        DynamicObject reportchannel = this.getBillData().getDynamicObject(REPORTCHANNELID);
        long reportchannelId = this.getBillData().getLong(String.join("_", REPORTCHANNELID, "id"));

        switch(eventId) {
            case REPORTCHANNELID:
                // Channels offered must have the storage function, control mode "B" and enable
                // '1', and must be among the customers authorized for the login user. Each filter
                // is added separately, so a channel has to meet all four.
                QFilter storageFilter = new QFilter("channelfunctions.fbasedataid.id", "=", SystemPresetChannelFuction.STORAGE.toLong());
                QFilter invControlModeFilter = new QFilter("invcontrolmode", "=", "B");
                QFilter enableFilter = new QFilter("enable","=", '1');

                List<Object> channelIds = UserInfoHelper.getLoginAuthrizedCustomer();
                QFilter buyerFilter = new QFilter("id", QCP.in, channelIds);

                event.getQueryFilter().addQFilter(storageFilter);
                event.getQueryFilter().addQFilter(invControlModeFilter);
                event.getQueryFilter().addQFilter(enableFilter);
                event.getQueryFilter().addQFilter(buyerFilter);
                break;
            case "itemid":
                // Items need a channel first because getItemFilter builds the sale-control filter
                // from the header org and channel.
                if(reportchannelId == 0) {
                    this.view.showMessage(ResManager.loadKDString("请先选择上报渠道。","InventoryReportEditPlugin_1", "occ-ocbmall-formplugin", new Object[0]));
                    event.setPreventDefault(true);
                    return;
                }

                List<QFilter> filters = getItemFilter();
                if(filters != null && filters.size() > 0) {
                    event.getQueryFilter().addQFilters(filters);
                }
                break;
            case WAREHOUSEID:

                // A warehouse needs both the header channel and an item on this row. The list is
                // then limited to the ids the channel helper returns for the channel.
                if(null == reportchannel) {
                    this.view.showMessage(ResManager.loadKDString("请先选择上报渠道。","InventoryReportEditPlugin_1", "occ-ocbmall-formplugin", new Object[0]));
                    event.setPreventDefault(true);
                    return;
                }

                // 商品必须先选中
                if (!whetherItemChoose(currentRow)){
                    this.view.showMessage(ResManager.loadKDString("请先选择商品。","InventoryReportEditPlugin_2", "occ-ocbmall-formplugin", new Object[0]));
                    event.setPreventDefault(true);
                    return;
                }
                event.getQueryFilter().addFilter("id", Enums.SqlCompareOperator.in, OutChannelHelper.getWareHouseIDFilters(reportchannelId));

                break;
            case LOCATIONID:
                Long warehouseId = 0L;
                // Locations are taken only from the warehouse on the same row, so the warehouse
                // must be chosen first.
                DynamicObject warehouse = (DynamicObject)this.getBillData().getEntryRowData(entryId, currentRow, "warehouseid");
                if(warehouse == null) {
                    this.view.showMessage(ResManager.loadKDString("请选择仓库。","InventoryReportEditPlugin_3", "occ-ocbmall-formplugin", new Object[0]));
                    event.setPreventDefault(true);
                    return;
                }

                warehouseId = warehouse.getLong("id");
                event.getQueryFilter().addFilter("id", Enums.SqlCompareOperator.in, InChannelHelper.getLocationIdFilter(warehouseId));
                break;

            case "unitid":
                // Units are limited to the stock unit's group. When getUnitFilterRange cancels the
                // lookup it returns an empty list, and that empty list is still added here.
                event.getQueryFilter().addFilter("id", Enums.SqlCompareOperator.in, this.getUnitFilterRange(currentRow,event));
                break;
            case LOTNUMBERID:
                // Lots are limited to the row's item and auxiliary property. An unset property is
                // filtered as id 0.
                Long itemid = this.getItemIdFormEntryRow(currentRow);
                DynamicObject entryRow = this.getBillData().getEntryRowData(entryId, currentRow);
                long auxptyId = entryRow.getLong("auxptyid_id");
                QFilter auxptyFilter = new QFilter("auxptyid", "=", auxptyId);

                event.getQueryFilter().addFilter("id", Enums.SqlCompareOperator.in, InChannelHelper.filterLotIdByItemId(itemid, auxptyFilter));
                break;
            case "serialid":
                // Serial lookups rely on the selected goods row, whose stock dimensions decide
                // which serial records match.
                SelectedRow selectRowsSubmit = event.getCurrentRow("goodsList");
                if (selectRowsSubmit == null) {
                    this.view.showMessage(ResManager.loadKDString("请先选择分录行数据","InventoryReportEditPlugin_4", "occ-ocbmall-formplugin", new Object[0]));
                    event.setPreventDefault(true);
                    return;
                }
                List<Long> snIds = filterSQNIdByItemId(selectRowsSubmit.getRow());
                event.getQueryFilter().addFilter("id", Enums.SqlCompareOperator.in, snIds);
                break;

        }
    }

    /**
     * Handles the answer to the channel-change prompt raised in onDataChange.
     */
    @Override
    public void onMessageCallBack(MessageCallBackEvent event) {
        super.onMessageCallBack(event);

        switch(event.getActionKey()) {
            case CONFIRMREPORTCHANNELCHANGE:
                // "1" means yes: every goods row is deleted and the new channel stays. Any other
                // answer parses the strings stored under "messageback" and writes them back; for
                // example "100" and "7" restore channel 100 and org 7.
                if("1".equals(event.getResult())) {
                    //1、清除所有分录行
                    clearAllEntryRows();
                } else {
                    //结果不更新，使用原始的值
                    long oldReportChannelId = Long.parseLong((String)((HashMap)event.getEventParam().get("messageback")).get("oldReportChannelId"));
                    long oldsaleOrgID = Long.parseLong((String)((HashMap)event.getEventParam().get("messageback")).get("oldsaleOrgID"));

                    this.getBillData().updateValue(REPORTCHANNELID, oldReportChannelId);
                    this.getBillData().updateValue(ORG, oldsaleOrgID);
                }
                break;

        }
    }

    /**
     * Checks the entry before save and submit, and guards adding serial rows.
     */
    @Override
    protected void onToolbarClick(ToolbarClickEvent event) {
        super.onToolbarClick(event);
        switch (event.getId()){
            case "save":
                DynamicObjectCollection itemList = this.getBillData().getEntryRowData(entryId); // 分录表体集合
                int RowSize = itemList.size();
                // An empty goods entry blocks saving before any row is checked.
                if (RowSize < 1) {
                    this.view.showMessage(ResManager.loadKDString("请至少添加一条子分录。","InventoryReportEditPlugin_5", "occ-ocbmall-formplugin", new Object[0]));
                    event.setPreventDefault(true);
                    return;
                }
                // The loop does not stop at the first failing row, so several rows may show
                // messages. Any single failure leaves the event prevented.
                for (int i = 0; i < RowSize; i++) {
                    // 检查物料的序列号和子分录
                    checkSNExist(i, event);
                }
                break;
            // Submit runs the same row-count and serial checks as save.
            case "submit":
                DynamicObjectCollection itemLists = this.getBillData().getEntryRowData(entryId); // 分录表体集合
                int RowSizes = itemLists.size();
                if (RowSizes < 1) {
                    this.view.showMessage(ResManager.loadKDString("请至少添加一条子分录。","InventoryReportEditPlugin_5", "occ-ocbmall-formplugin", new Object[0]));
                    event.setPreventDefault(true);
                    return;
                }
                for (int i = 0; i < RowSizes; i++) {
                    // 提交校验
                    checkSNExist(i, event);
                }
                break;
            case "addserialentry":
                // With no row selected the click returns without a message and without preventing
                // the default action.
                SelectedRow selectRowsSubmit = event.getCurrentRow("goodsList");
                if (selectRowsSubmit == null)
                    return;
                int rowId = selectRowsSubmit.getRow();
                if (rowId < 0) {
                    this.view.showMessage(ResManager.loadKDString("请先选定一行分录。","InventoryReportEditPlugin_6", "occ-ocbmall-formplugin", new Object[0]));
                    event.setPreventDefault(true);
                    return;
                }

                DynamicObject itemObj = (DynamicObject) this.getBillData().getEntryRowData(entryId, rowId, "itemid"); // 商品

                if (itemObj == null) {
                    this.view.showMessage(ResManager.loadKDString("请先选定分录行中的商品。","InventoryReportEditPlugin_7", "occ-ocbmall-formplugin", new Object[0]));
                    event.setPreventDefault(true);
                    return;
                } else {
                    // A serial unit of 0 means the item does not use serial numbers, so adding a
                    // serial row is refused.
                    if (InChannelHelper.getSerialUnit(itemObj.getLong("id")).equals(0L)) {
                        this.view.showMessage(ResManager.loadKDString("商品未启用序列号，不允许添加。","InventoryReportEditPlugin_8", "occ-ocbmall-formplugin", new Object[0]));
                        event.setPreventDefault(true);
                        return;
                    }
                }
                break;
        }
    }

//-----------------------------------自定义方法-----------------------------------------

    /**
     * 获取商品的筛选条件
     * @return 商品的过滤条件list
     */
    private List<QFilter> getItemFilter() {
        // Reads the header org and channel ids, 0 when empty, and hands them to the sale-control
        // utility; the last two arguments are passed as null.
        long saleOrgId = this.getBillData().getLong(String.join("_", ORG, "id"));
        long saleChannelId = this.getBillData().getLong(String.join("_", REPORTCHANNELID, "id"));

        return ItemNSaleControlUtil.getItemFilterNosr(saleOrgId, saleChannelId, null, null);
    }


    /**
     * 当改变商品里的itemId，清除该行原有的值
     * @param row 行号
     */
    private void clearRowValueAfterItemIdChange(int row) {
        // Empties every row field filled from the previous item or channel, including quantity,
        // before the new defaults are written.
        this.getBillData().updateValue("unitid", row, null);
        this.getBillData().updateValue(LOTNUMBERID, row,null);
        this.getBillData().updateValue("lotnumber", row,null);
        this.getBillData().updateValue("producedate", row,null);
        this.getBillData().updateValue("expirydate", row,null);
        this.getBillData().updateValue(QTY,row,null);
        this.getBillData().updateValue(WAREHOUSEID, row,null);
        this.getBillData().updateValue(LOCATIONID,row,null);
        this.getBillData().updateValue("stockstatusid",row,null);
        this.getBillData().updateValue("stocktypeid",row,null);
        this.getBillData().updateValue("ownerid",row,null);
        this.getBillData().updateValue("keeperid",row,null);
    }

    /**
     * 当商品itemId发生改变的时候，修改该行操作后的值
     * @param itemId        商品的内码
     * @param rowIndex      行号
     */
    private void changeRowValueAfterItemIdChange(long itemId, int rowIndex) {
        //1、更新商品的相关信息
        DynamicObject itemInfo = ItemHelper.getItemInfoById(itemId);
        // Unit fields default from the item's stock, base and assistant units. Lot and date fields
        // are disabled when the item does not use lots. If the item cannot be loaded, for example
        // id 0, this step is skipped.
        if(itemInfo != null) {
            this.getBillData().updateValue("unitid",rowIndex,itemInfo.getLong("stockunit"));
            this.getBillData().updateValue("baseunitid", rowIndex,itemInfo.getLong("baseunit"));
            this.getBillData().updateValue(ASSISTUNITID, rowIndex,itemInfo.getLong("assistunit"));

            boolean isEnableLot = itemInfo.getBoolean("enablelot");
            this.view.disable(LOTNUMBERID,!isEnableLot, rowIndex);
            this.view.disable("producedate",!isEnableLot, rowIndex);
            this.view.disable("expirydate",!isEnableLot, rowIndex);
        }

        //2、更新上报渠道的相关信息
        DynamicObject reportchannel = this.getBillData().getDynamicObject(REPORTCHANNELID);
        // With no header channel only the item defaults apply; owner, keeper, warehouse and
        // location stay empty.
        if(reportchannel == null) {
            return;
        }

        long reportchannel_id = reportchannel.getLong("id");
        // Owner and keeper are both the report channel itself; stock status and type take the
        // helper defaults.
        setOwnerId(reportchannel_id, rowIndex);
        setKeeperId(reportchannel_id, rowIndex);
        setStockStatusId(rowIndex);
        setStockTypeId(rowIndex);
        long reportchannelId = reportchannel.getLong("id");
        setWarehouseByChannelId(reportchannelId, rowIndex);

        // The location choice uses the channel's default warehouse again. That is the same id
        // setWarehouseByChannelId wrote whenever it was positive.
        long warehouseId = OutChannelHelper.getWareHouseID(reportchannelId);

        if (whetherEnableLocationByWarehouseId(warehouseId)){
            //清除当前行的库位原来的值
            this.getBillData().updateValue(LOCATIONID, rowIndex,null);
            setLocationIdByWarehouseId(warehouseId , rowIndex );
        } else {
            this.view.disable(LOCATIONID, true, rowIndex);
        }
    }

    /**
     * 当商品发生变更时，需要清除表体明细记录
     * @param row 分录所在的行号
     */
    private void clearAllSubEntryRows(int row) {
        // Collects indexes 0 to n-1 of the row's serial child rows and deletes them in one call.
        // With no child rows an empty list is passed.
        DynamicObject entryRowEntity = this.getBillData().getEntryRowData(entryId, row);
        DynamicObjectCollection subEntries = entryRowEntity.getDynamicObjectCollection("subentryentity");
        int rowCount = subEntries.getRowCount();
        List<Integer> rows = new ArrayList<>(rowCount);
        for(int i=0; i<rowCount; i++) {
            rows.add(i);
        }

        this.getBillData().delEntryRow("subentryentity", rows);
    }

    /**
     * 设置库存类型
     * @param row_id 行号
     */
    private void setStockTypeId(int row_id) {
        // Writes the helper's default stock type into the row.
        this.getBillData().updateValue("stocktypeid",row_id,InChannelHelper.getStockType());
    }

    /**
     * Writes the helper's default stock status into the row.
     */
    private void setStockStatusId(int row_id) {
        this.getBillData().updateValue("stockstatusid",row_id,InChannelHelper.getStockStatus());
    }
    private void setKeeperId(long reportchannel_id, int row_id) {

        // Only a positive channel id is written, so id 0 leaves the keeper as it was.
        if (reportchannel_id > 0) {
            this.getBillData().updateValue("keeperid", row_id, reportchannel_id);

        }
    }

    private void setOwnerId(long reportchannel_id, int row_id) {
        // Same rule as for the keeper: the owner is set only for a positive channel id.
        if (reportchannel_id > 0) {
            this.getBillData().updateValue("ownerid", row_id, reportchannel_id);
        }
    }

    /**
     * 判断商品是否已选
     * @param currentRow 行号
     */
    private boolean whetherItemChoose(Integer currentRow){
        // True only when the row's item id is positive.
        boolean status = false;
        Long itemid = getItemIdFormEntryRow(currentRow);
        if (itemid > 0)
            status = true;
        return status;
    }

    /**
     * 获取商品的id值
     * @param rowIndex 分录指定行
     * @return 商品id，未选商品时为0
     */
    protected Long getItemIdFormEntryRow(int rowIndex){
        // Returns 0 instead of null when the row has no item, so callers can compare with > 0
        // directly.
        Long itemId = 0L;
        // 获取商品信息
        DynamicObject itemObj = (DynamicObject)this.getBillData().getEntryRowData(entryId, rowIndex, "itemid");
        if(null != itemObj){
            itemId = itemObj.getLong("id");
        }
        return itemId;
    }

    /**
     * 判断仓库是否启用库位
     */
    private boolean whetherEnableLocationByWarehouseId(Long warehouseId) {
        // Thin wrapper so the warehouse and item change paths share one location check.
        return InChannelHelper.whetherEnableWarehouseLocation(warehouseId);
    }

    /**
     * 通过上报渠道的id，设置默认仓库
     * @param outchannel_id 渠道id
     * @param row_id 行号
     */
    private void setWarehouseByChannelId(long outchannel_id, int row_id) {
        Long default_warehouseId = OutChannelHelper.getWareHouseID(outchannel_id);
        // A non-positive default means the channel has none, and the row's warehouse is left as it
        // was.
        if (default_warehouseId > 0){
            this.getBillData().updateValue(WAREHOUSEID,row_id,default_warehouseId);
        }
    }
    /**
     * 通过仓库的id，设置默认库位
     * @param warehouseId 仓库id
     * @param row_id 行号
     */
    private void setLocationIdByWarehouseId(long warehouseId, int row_id) {

        long default_locationId = InChannelHelper.getDefaultLocationId(warehouseId);
        // The location is filled and enabled only when a positive default exists. Otherwise the
        // field keeps its value and enabled state.
        if (default_locationId > 0){
            this.getBillData().updateValue(LOCATIONID,row_id,default_locationId);
            this.view.disable(LOCATIONID, false, row_id);
        }

    }

    /**
     * 清除分录行数据
     */
    private void clearAllEntryRows() {
        // Collects the indexes of all goods rows and deletes them in one call. Used only when the
        // user confirms a channel change.
        int rowCount = this.billData.getEntryRowData(entryId).getRowCount();
        List<Integer> rows = new ArrayList<>(rowCount);
        for(int i=0; i<rowCount; i++) {
            rows.add(i);
        }

        this.billData.delEntryRow(entryId, rows);
    }

    /**
     * 当录入，数量，多单位的数量也同时改变。
     * @param rowIndex          行号
     * @param  event            数据变更对象
     */
    private void setMultiQuantities(int rowIndex, DataChangeEvent event){
        // 1、获取商品信息
        DynamicObject itemObj = (DynamicObject) this.getBillData().getEntryRowData(entryId, rowIndex, "itemid");
        // A quantity cannot be converted without an item, so the edit is refused.
        if (itemObj == null) {
            this.getView().showMessage(ResManager.loadKDString("请先选择商品。","InventoryReportEditPlugin_2", "occ-ocbmall-formplugin", new Object[0]));
            event.setPreventDefault(true);
            return;
        }

        // 2、获取当前行的商品数量，处理该数量小数位数 为单位小数位数
        BigDecimal qty = BigDecimal.ZERO;
        // A cleared quantity counts as zero.
        if (this.getBillData().getEntryRowData(entryId, rowIndex,QTY) != null){
            qty = (BigDecimal)this.getBillData().getEntryRowData(entryId, rowIndex,QTY);
        }
        // Precision defaults to 2 when no unit is set; otherwise the unit's precision applies.
        // Excess digits are cut, not rounded: 3.789 with precision 2 becomes 3.78.
        int qtyPrecision = 2; // 商品数据精度
        DynamicObject unitId = (DynamicObject) this.getBillData().getEntryRowData(entryId, rowIndex, "unitid");
        if (unitId != null && unitId.getLong("id") != 0){
            qtyPrecision = unitId.getInt("precision");
        }
        // The cut value is written back before the sign check, so a negative entry stays in the
        // field, cut, while the message is shown.
        this.getBillData().updateValue(QTY,rowIndex,qty.setScale(qtyPrecision,BigDecimal.ROUND_DOWN));
        qty = qty.setScale(qtyPrecision,BigDecimal.ROUND_DOWN);
        // Negative quantities stop here, before any conversion writes base or assistant
        // quantities.
        if (BigDecimal.ZERO.compareTo(qty) > 0){
            this.getView().showMessage(ResManager.loadKDString("商品数量不能为负数,请检查。","InventoryReportEditPlugin_9", "occ-ocbmall-formplugin", new Object[0]));
            event.setPreventDefault(true);
            return;
        }

        // 3、计算基本计量单位的商品数量
        Long materielId = InChannelHelper.getMaterialId(itemObj.getLong("id")); // 商品物料的id

        // 3-1 计算当前行的基本单位数量
        DynamicObject srcUnitObj = (DynamicObject) this.getBillData().getEntryRowData(entryId, rowIndex, "unitid");
        Long srcUnitId = 0L;
        if (srcUnitObj!=null) {
            srcUnitId= srcUnitObj.getLong("id");
        }
        long baseUnitId = InChannelHelper.getBaseunitId(itemObj.getLong("id")); // 商品物料的基本计量单位id
        BigDecimal baseQty = BigDecimal.ZERO;
        // Converts the cut quantity from the row's unit to the item's base unit through the
        // material's conversion. If one box converts to 12 pieces, a quantity of 2 gives a base
        // quantity of 24.
        baseQty =   InChannelHelper.calculateDestQty(qty,materielId,srcUnitId,baseUnitId);

        // The limit is checked before writing. On failure the previous base quantity remains and
        // the assistant quantity is not recomputed.
        if (MAX_QTY.compareTo(baseQty) < 0) {
            this.getView().showMessage(ResManager.loadKDString("数量超出精度限制，请确认数量。","InventoryReportEditPlugin_10", "occ-ocbmall-formplugin", new Object[0]));
            event.setPreventDefault(true);
            return;
        }
        this.getBillData().updateValue(BASEQTY, rowIndex, baseQty);

        // 4、计算辅助计量单位的商品数量
        long assistantUnitId = InChannelHelper.getAssistUnit(itemObj.getLong("id")); // 商品物料的辅助计量单位id
        BigDecimal assistantQty = BigDecimal.ZERO;
        // The assistant quantity is derived from the base quantity, not from the entered one. A
        // null result skips the limit check and is written as null.
        assistantQty =   InChannelHelper.calculateDestQty(baseQty,materielId,baseUnitId,assistantUnitId);

        if (assistantQty != null && MAX_QTY.compareTo(assistantQty) < 0) {
            this.getView().showMessage(ResManager.loadKDString("数量超出精度限制，请确认数量。","InventoryReportEditPlugin_10", "occ-ocbmall-formplugin", new Object[0]));
            event.setPreventDefault(true);
            return;
        }
        this.getBillData().updateValue(ASSISTQTY, rowIndex, assistantQty);
    }

    /**
     * 获取对应商品的转换单位范围
     * @param currentRowIndex   行号
     * @param e                 选择事件
     */
    private List<Long> getUnitFilterRange(int currentRowIndex, SelectDataEvent e) {
        // 获取商品物料的内码
        List<Long> filterIds = new ArrayList<>(8);
        // Returns the ids of every measure unit in the same group as the item's stock unit. When
        // it refuses, it returns an empty list.
        DynamicObject rowEntity = this.getBillData().getEntryRowData(entryId, currentRowIndex);
        long itemId  = rowEntity.getLong("itemid_id");
        if(itemId <= 0) {
            this.getView().showMessage(ResManager.loadKDString("请先选择商品。","InventoryReportEditPlugin_2", "occ-ocbmall-formplugin", new Object[0]));
            e.setPreventDefault(true);
            return filterIds;
        }

        // Starts from the item's stock unit. If that unit record cannot be loaded, the lookup is
        // cancelled.
        DynamicObject item = ItemHelper.getItemInfoById(itemId);

        // 获取当前商品的计量单位
        long unitid = item.getLong("stockunit"); // 计量单位id

        // 获取对应的计量单位对象
        DynamicObject unit = BusinessDataServiceHelper.loadSingle(unitid, bd_measureunits);

        if(null == unit) {
            this.getView().showMessage(ResManager.loadKDString("基本计量单位为空，请检查商品。","InventoryReportEditPlugin_11", "occ-ocbmall-formplugin", new Object[0]));
            e.setPreventDefault(true);
            return filterIds;
        }

        // 取同一计量单位分组下的全部单位
        Long groupId = (Long)unit.getDynamicObject("group").getPkValue();
        DynamicObject[] ids = BusinessDataServiceHelper.load(bd_measureunits, "id", new QFilter[] {new QFilter("group", "=", groupId)});
        for(DynamicObject id : ids) {
            filterIds.add((Long)id.getPkValue());
        }
        return filterIds;
    }

    /**
     * 拓展：提交或保存前检查每个物料的序列号和子分录
     */
    private void checkSNExist(int i, ToolbarClickEvent event){
        // Validates one goods row for save or submit, marking the event prevented and showing a
        // message for its first problem.
        DynamicObject rowEntity = this.getBillData().getEntryRowData(entryId, i);
        if (rowEntity == null)
            return;
        DynamicObject itemid = (DynamicObject) rowEntity.get("itemid");
        if (null == itemid) {
            // Row numbers in messages are 1-based, so index 0 is reported as row 1.
            this.view.showMessage(MessageFormat.format(ResManager.loadKDString("第{0}行，商品编码不存在。","InventoryReportEditPlugin_12", "occ-ocbmall-formplugin", new Object[0]), i + 1));
            event.setPreventDefault(true);
            return;
        }
        BigDecimal qty = rowEntity.getBigDecimal("qty");
        // A zero quantity needs no serial numbers, so the row passes without further checks.
        if(qty.compareTo(BigDecimal.ZERO) == 0) {
            //数量为0时，不需要校验序列号
            return;
        }
        Long serialId = InChannelHelper.getSerialUnit(itemid.getLong("id"));
        // A positive serial unit means the item uses serial numbers. Such a row needs at least one
        // child row, and every child row must have a non-blank serial number; the first blank one
        // stops the check for this row.
        if (serialId.compareTo(0L) > 0) {
            // 1.启用序列号
            DynamicObjectCollection subRowObj = rowEntity.getDynamicObjectCollection("subentryentity");
            if (subRowObj.size() == 0) {
                this.view.showMessage(MessageFormat.format(ResManager.loadKDString("第{0}行，商品已启用序列号，请填写序列号。","InventoryReportEditPlugin_13", "occ-ocbmall-formplugin", new Object[0]),i + 1));
                event.setPreventDefault(true);
                return;
            }
            for (int subIndex = 0; subIndex < subRowObj.size(); subIndex++) {
                DynamicObject SNObject = subRowObj.get(subIndex);
                if (StringUtil.isNull(SNObject.getString("serialnumber"))) {
                    this.view.showMessage(MessageFormat.format(ResManager.loadKDString("第{0}行，行分录，对应的序列号单据体，第{1}行序列号为空，请检查。","InventoryReportEditPlugin_14", "occ-ocbmall-formplugin", new Object[0]),(i + 1), (subIndex + 1)));
                    event.setPreventDefault(true);
                    return;
                }
            }
        }
    }
    /**
     * 通过分录的指定行号，找到符合条件的sn序列号
     * @param row 行号
     * @return 序列号id列表
     */
    private List<Long> filterSQNIdByItemId(int row) {
        // Builds an equality filter for each stock dimension of the row. An empty id becomes 0 and
        // an empty text field becomes null in its filter.
        List<Long> ids = new ArrayList<>();

        DynamicObject rowObj = this.getBillData().getEntryRowData(entryId, row);
        if (null == rowObj) {
            return ids;
        }

        // 1.取商品筛选条件
        long itemId = rowObj.getLong("itemid_id");
        QFilter itemIdFilter = new QFilter("itemid", QCP.equals, itemId);

        // 2.辅助属性
        long auxptyId = rowObj.getLong("auxptyid_id");
        QFilter auxptyIdFilter = new QFilter("auxptyid", QCP.equals, auxptyId);

        // 3.批次号
        String lotNum = rowObj.getString("lotnumber");
        QFilter lotNumFilter = new QFilter("lotnum", QCP.equals, lotNum);

        // 4.仓库id，并过滤
        long warehouseId = rowObj.getLong("warehouseid_id");
        QFilter warehouseFilter = new QFilter("channelstockid", QCP.equals, warehouseId);

        // 5.库位id，并过滤
        long locationId = rowObj.getLong("locationid_id");
        QFilter locationFilter = new QFilter("channellocationid", QCP.equals, locationId);

        // 6.库存状态
        long stockstatusId = rowObj.getLong("stockstatusid_id");
        QFilter stockstatusFilter = new QFilter("channelstockstatusid", QCP.equals, stockstatusId);

        // 7.库存类型
        long stocktypeId = rowObj.getLong("stocktypeid_id");
        QFilter stocktypeFilter = new QFilter("channelstocktypeid", QCP.equals, stocktypeId);

        // 8.货主
        long ownerId = rowObj.getLong("ownerid_id");
        QFilter ownerFilter = new QFilter("ownerid", QCP.equals, ownerId);

        // 8-2.货主类型
        String ownertype = rowObj.getString("ownertype");
        QFilter ownertypeFilter = new QFilter("ownertype", QCP.equals, ownertype);

        // 9.保管者
        long keeperId = rowObj.getLong("keeperid_id");
        QFilter keeperFilter = new QFilter("keeperid", QCP.equals, keeperId);

        // 9-2.保管者类型
        String keepertype = rowObj.getString("keepertype");
        QFilter keepertypeFilter = new QFilter("keepertype", QCP.equals, keepertype);

        // 10.锁状态
        QFilter lockstatusFilter = new QFilter("lockstatus", QCP.equals, "0");

        // All twelve filters apply together, so a serial record must match the row in every
        // dimension.
        DynamicObject[] result = BusinessDataServiceHelper.load(
                "ococic_snmainfile", "id",
                new QFilter[]{itemIdFilter,auxptyIdFilter,lotNumFilter,stockstatusFilter,stocktypeFilter,ownertypeFilter
                        ,keepertypeFilter,lockstatusFilter,warehouseFilter,locationFilter,ownerFilter,keeperFilter});
        if (result != null && result.length > 0) {
            for (DynamicObject dynamicobject : result) {
                ids.add((Long) dynamicobject.getPkValue());
            }
        }
        return ids;
    }

    /**
     * 当选中批次号信息后，设置对应的批次号
     * @param row 行号
     * @param event 数据变更对象
     */
    private void reloadLotNumber(int row, DataChangeEvent event){
        // Copies the chosen lot's number into the row's lot number text, or clears the text when
        // the lot is removed.
        DynamicObject entryRowEntity = this.getBillData().getEntryRowData(entryId, row);
        if (entryRowEntity == null)
            return;

        DynamicObject lotId = entryRowEntity.getDynamicObject("lotnumberid");
        if(lotId != null){
            String lotNumber = lotId.getString("number");

            // Ideographic spaces (U+3000) are turned into ASCII spaces before trimming, because
            // String.trim removes only characters up to U+0020.
            String trimNumber = lotNumber.replaceAll("\u3000"," ").trim();

            this.getBillData().updateValue("lotnumber", row, trimNumber);
        }
        else{
            this.getBillData().updateValue("lotnumber", row, null);
        }
    }

    /**
     * 判断日期是否需要填写
     * @param rowid 行号
     */
    private void enableDateStatus(int rowid) {
        // With no lot, both dates are editable for manual entry. With a lot, they are locked and
        // filled from the lot's date record when one is found; otherwise they stay empty.
        DynamicObject lotId = (DynamicObject)this.getBillData().getEntryRowData(entryId,rowid,"lotnumberid");
        long lotId_id = lotId == null ? 0 : lotId.getLong("id");
        if(lotId_id == 0){
            this.view.disable("producedate", false, rowid);
            this.view.disable("expirydate", false, rowid);
        } else {
            this.view.disable("producedate", true, rowid);
            this.view.disable("expirydate", true, rowid);

            Object lotDateData = InChannelHelper.getLotDateCollection(lotId_id);
            if(lotDateData != null) {
                this.getBillData().updateValue("producedate", rowid,
                        ((DynamicObject)lotDateData).get(String.join(".","ococic_lotdate","productdate")));
                this.getBillData().updateValue("expirydate", rowid,
                        ((DynamicObject)lotDateData).get(String.join(".","ococic_lotdate","expiredate")));
            }
        }
    }

    /**
     * Copies the selected serial record's number into "serialnumber" of the serial row at the same
     * index, or clears it. checkSNExist later requires that text.
     */
    private void reloadSerialNumber(int row, DataChangeEvent event) {
        DynamicObject serialId = (DynamicObject)this.getBillData().getEntryRowData("subentryentity", row, "serialid");
        if(serialId != null) {
            this.getBillData().updateValue("serialnumber", row,serialId.getString("number"));
        } else {
            this.getBillData().updateValue("serialnumber", row, null);
        }
    }

}
