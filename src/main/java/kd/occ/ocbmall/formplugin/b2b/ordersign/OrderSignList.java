/*
 * Lists the delivery entries the logged-in channel can sign for. Each row takes a sign quantity,
 * warehouse, location and serial numbers, and the sign action pushes the signed rows to channel
 * inbound bills. onDataLoad and getRecordCount add the same channel, status and entry-close
 * filters. onDataLoad pages record ids through getDeliverRecord, turns each returned record-entry
 * pair into one deliverydetail row, and prefills default warehouses and locations. The F7, click
 * and data-change handlers keep each row's warehouse, location and serial picks in step. The sign
 * toolbar action validates the selected rows with checkSign, then groups them by delivery bill for
 * the push-down.
 */
package kd.occ.ocbmall.formplugin.b2b.ordersign;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.occ.ocbase.common.enums.Checked;
import kd.occ.ocbase.common.status.Status;
import kd.occ.ocbmall.business.botp.BotpHelper;
import kd.occ.ocbmall.business.channel.CustomerHelper;
import kd.occ.ocbmall.business.item.ItemHelper;
import kd.occ.ocepfp.common.constant.Enums;
import kd.occ.ocepfp.common.entity.Auxpty;
import kd.occ.ocepfp.common.entity.OpenParam;
import kd.occ.ocepfp.common.entity.SelectedRow;
import kd.occ.ocepfp.common.util.CollectionUtil;
import kd.occ.ocepfp.common.util.StringUtil;
import kd.occ.ocepfp.core.form.event.ClickEvent;
import kd.occ.ocepfp.core.form.event.DataChangeEvent;
import kd.occ.ocepfp.core.form.event.ListDataSet;
import kd.occ.ocepfp.core.form.event.LoadDataEvent;
import kd.occ.ocepfp.core.form.event.SelectDataEvent;
import kd.occ.ocepfp.core.form.event.SelectionEvent;
import kd.occ.ocepfp.core.form.event.ToolbarClickEvent;
import kd.occ.ocepfp.core.form.event.filter.QueryFilter;
import kd.occ.ocepfp.core.form.plugin.ExtListViewPlugin;
import kd.occ.ocepfp.core.metadata.MetadataFactory;
import kd.occ.ocepfp.core.service.auxpty.AuxptyHelper;
import kd.occ.ocepfp.core.servicehelper.userinfo.UserInfoHelper;

/**
 * 订单签收列表插件
 */
public class OrderSignList extends ExtListViewPlugin {
    /**
     * Columns read for each delivery record: the header id, number and date, plus dotted paths
     * into the deliverydetail entry, including the unit's name. Each returned row is therefore one
     * entry of one record. onDataLoad reads these same paths back by name, so a path removed here
     * must also be removed there.
     */
    private final static String selectField = String.join(",",
            "id", "billno", "deliverdate",
            String.join(".", "deliverydetail", "id"),
            String.join(".", "deliverydetail", "item"),
            String.join(".", "deliverydetail", "auxpty"),
            String.join(".", "deliverydetail", "unit"),
            String.join(".", "deliverydetail", "unit", "name"),
            String.join(".", "deliverydetail", "deliverqty"),
            String.join(".", "deliverydetail", "deliverbaseqty"),
            String.join(".", "deliverydetail", "deliverassitqty"),
            String.join(".", "deliverydetail", "mainbillentryid"),
            String.join(".", "deliverydetail", "mainbillnumber"),
            String.join(".", "deliverydetail", "mainbillid"),
            String.join(".", "deliverydetail", "refuseqty"),
            String.join(".", "deliverydetail", "signqty"),
            String.join(".", "deliverydetail", "orderchannelid")
            );
    @Override
    protected void onRowDoubleClick(SelectionEvent event) {
        // Marks the double-click as prevented before the base handler runs, so the base class sees
        // the default action as cancelled.
        event.setPreventDefault(true);
        super.onRowDoubleClick(event);
    }

    @Override
    public ListDataSet<DynamicObjectCollection> onDataLoad(LoadDataEvent event) {
        // The channel must be either the customer or the receiving channel of the record. The
        // record status must be B or D, and the entry close status must be A. getRecordCount adds
        // identical filters so the count and the pages agree.
        long currentChannelId = UserInfoHelper.getLoginCustomerId();
        event.getQueryFilter().addQFilter(new QFilter("customer", "=", currentChannelId).or(new QFilter("receivechannelid", "=", currentChannelId)));
        event.getQueryFilter().addQFilter(new QFilter("billstatus", "in", new String[]{"B", "D"}));
        event.getQueryFilter().addQFilter(new QFilter(String.join(".","deliverydetail","entryclosestatus"),"=","A"));
        // Each returned row is a record-entry pair, so one page of record ids can yield more rows
        // than pageSize.
        DynamicObjectCollection deliveryRecordList =  getDeliverRecord(event.getQueryFilter(),event.getPage(),event.getPageSize());
        if(deliveryRecordList!=null && deliveryRecordList.size()>0){
            // Item ids are gathered from every row so item details load in one batch instead of
            // one lookup per row.
            List<Long> itemIds=deliveryRecordList.stream().map(r->r.getLong(String.join(".","deliverydetail","item"))).collect(Collectors.toList());
            Map<Long,DynamicObject> itemInfoMap= ItemHelper.getItemInfoMap(itemIds);
            // The order channel ids feed the default warehouse lookup. The resulting map is keyed
            // by the same string read per row further down.
            List<String> orderchannelids=deliveryRecordList.stream().map(r->r.getString(String.join(".","deliverydetail","orderchannelid"))).collect(Collectors.toList());
            // 获取默认仓库信息
            Map<String, DynamicObject>  warehouseMap=CustomerHelper.getDefaultWarehouseMap(orderchannelids);
            // 获取默认仓库下默认仓位信息
            Map<String,DynamicObject>  locationMap=new HashMap<>();
            if(warehouseMap!=null && warehouseMap.size()>0){
                List<String> warehouseids=new ArrayList<>();
                for (Map.Entry<String, DynamicObject> entrySet : warehouseMap.entrySet()) {
                    // Only warehouses with location tracking enabled get a default location looked
                    // up, so locationMap has no entry for the others.
                    if(entrySet.getValue().getBoolean("enablelocation")){
                        warehouseids.add(entrySet.getValue().getString("id"));
                    }
                }
                locationMap= CustomerHelper.getDefaultLocationMap(warehouseids);
            }
            DynamicObjectCollection data = new DynamicObjectCollection();
            // The index advances only for rows that are actually added, after the missing-item
            // skip. This keeps it equal to the row position that the per-row hide and disable
            // calls target.
            AtomicInteger indexAtomic = new AtomicInteger(0);
            for (DynamicObject deliveryRecord : deliveryRecordList) {
                DynamicObject dataObject = getBillData().createNewEntryDynamicObject("deliverydetail");
                long itemId=deliveryRecord.getLong(String.join(".","deliverydetail","item"));
                DynamicObject itemInfo=itemInfoMap.get(itemId);
                // A row whose item is not found in the batch lookup is dropped from the page
                // entirely.
                if(itemInfo==null)  continue;
                int index = indexAtomic.getAndIncrement();
                dataObject.set("itemname",itemInfo.getString("name"));
                dataObject.set("itemnumber",itemInfo.getString("number"));
                dataObject.set("thumbnail",itemInfo.getString("thumbnail"));
                long auxptyId=deliveryRecord.getLong(String.join(".","deliverydetail","auxpty"));
                // An auxpty id of 0 means none is set. The name is filled only when the lookup
                // returns a value.
                if(auxptyId!=0L){
                    Auxpty auxpty= AuxptyHelper.getAuxptyName(auxptyId);
                    if(auxpty!=null){
                        dataObject.set("auxpty",auxpty.getAuxptyName());
                    }
                }
                BigDecimal alreadyrefuseqty=deliveryRecord.getBigDecimal(String.join(".","deliverydetail","refuseqty"));
                dataObject.set("alreadyrefuseqty",alreadyrefuseqty);
                BigDecimal alreadysignqty=deliveryRecord.getBigDecimal(String.join(".","deliverydetail","signqty"));
                dataObject.set("alreadysignqty",alreadysignqty);
                dataObject.set("unitname",deliveryRecord.getString(String.join(".","deliverydetail","unit","name")));
                BigDecimal deliverqty=deliveryRecord.getBigDecimal(String.join(".","deliverydetail","deliverqty"));
                dataObject.set("deliverqty",deliverqty);
                BigDecimal deliverbaseqty=deliveryRecord.getBigDecimal(String.join(".","deliverydetail","deliverbaseqty"));
                dataObject.set("deliverbaseqty",deliverbaseqty);
                BigDecimal deliverassitqty=deliveryRecord.getBigDecimal(String.join(".","deliverydetail","deliverassitqty"));
                dataObject.set("deliverassitqty",deliverassitqty);
                // The remaining quantity is delivered minus already signed minus already refused,
                // e.g. 10 - 3 - 2 = 5. It seeds both the editable sign quantity and maxsignqty,
                // which checkSign later uses as the upper bound.
                BigDecimal signqty=deliverqty.subtract(alreadysignqty).subtract(alreadyrefuseqty);
                dataObject.set("signqty",signqty);
                dataObject.set("maxsignqty",signqty);
                dataObject.set("orderbillno",deliveryRecord.getString(String.join(".","deliverydetail","mainbillnumber")));
                dataObject.set("orderbillid",deliveryRecord.getString(String.join(".","deliverydetail","mainbillid")));
                dataObject.set("deliverybillno",deliveryRecord.getString("billno"));
                dataObject.set("deliverybillid",deliveryRecord.getString("id"));
                dataObject.set("deliveryentryid",deliveryRecord.getString(String.join(".","deliverydetail","id")));
                dataObject.set("deliverdate",deliveryRecord.getDate("deliverdate"));
                String orderChannelId=deliveryRecord.getString(String.join(".","deliverydetail","orderchannelid"));
                dataObject.set("orderchannelid",orderChannelId);
                if(warehouseMap!=null){
                    DynamicObject wareHouse=warehouseMap.get(orderChannelId);
                    if(wareHouse!=null){
                        String warehouseid=wareHouse.getString("id");
                        // The row gets the ordering channel's default warehouse, and its default
                        // location when one was found.
                        dataObject.set("warehouseid",wareHouse);
                        // 是否启用了仓位
                        if(wareHouse.getBoolean("enablelocation")){
                            getView().disable("locationid",false,index);
                        }
                        if(locationMap!=null) {
                            // For warehouses without location tracking the lookup gives null, so
                            // the location stays empty.
                            dataObject.set("locationid", locationMap.get(warehouseid));
                        }
                    }
                }
                // For non-serial items the serial picker is hidden. For serial-tracked items the
                // sign quantity is forced to 0 and locked, and beforeF7HanderData later sets it to
                // the number of serials picked.
                boolean enableserial=itemInfo.getBoolean("enableserial");
                if(!enableserial){
                    getView().hide("selectsn",true,index);
                }else{
                    getView().disable("signqty",true,index);
                    dataObject.set("signqty",BigDecimal.ZERO);
                }
                dataObject.set("snlist",null);
                // The row id is the delivery record id, so rows from different entries of one
                // record share it. deliveryentryid is what tells them apart.
                dataObject.set("id",deliveryRecord.get("id"));
                data.add(dataObject);
            }
            // The total passed here is the number of rows built for this page.
            return new ListDataSet<>(event.getPage(), data, data.size(), event.getPageSize());
        }
        return new ListDataSet<>(event.getPage(), new DynamicObjectCollection(), 0, event.getPageSize());
    }

    /**
     * 分页获取发货记录
     */
    private DynamicObjectCollection getDeliverRecord(QueryFilter queryFilter, int page, int pageSize) {
        // Pages at or below 1 start at offset 0; otherwise the offset is (page-1)*pageSize, e.g.
        // page 3 with size 20 starts at 40.
        int fromIndex=page<=1?0:(page-1)*pageSize;
        // This first pass pages over record ids only, highest id first, so paging counts records
        // rather than entries.
        DataSet dataSet= ORM.create().queryDataSet("occ.ocepfp.deliveryrecord","ocbsoc_delivery_record","id",queryFilter.toQFilter()," id desc ",fromIndex,pageSize);
        List<Long> dataIds=new ArrayList<>();
        dataSet.forEach(r->
                dataIds.add(r.getLong("id"))
        );
        // The DataSet is closed once its ids are copied out, before the second query runs.
        dataSet.close();
        // The second query reloads the full columns for those ids. It repeats the close-status-A
        // condition because matching ids alone would bring back every entry of each record. Rows
        // come back ordered by deliver date, not by the id order used for paging.
        QFilter filter=new QFilter("id","in",dataIds).and(String.join(".","deliverydetail","entryclosestatus"),"=","A");
        return QueryServiceHelper.query("ocbsoc_delivery_record",selectField,filter.toArray(),"deliverdate desc");
    }

    @Override
    protected int getRecordCount(LoadDataEvent event) {
        long currentChannelId = UserInfoHelper.getLoginCustomerId();
        // Same three filters as onDataLoad, applied to the count event's own query filter.
        event.getQueryFilter().addQFilter(new QFilter("customer", "=", currentChannelId).or(new QFilter("receivechannelid", "=", currentChannelId)));
        event.getQueryFilter().addQFilter(new QFilter("billstatus", "in", new String[]{"B", "D"}));
        event.getQueryFilter().addQFilter(new QFilter(String.join(".","deliverydetail","entryclosestatus"),"=","A"));
        // The count is the number of rows this unpaged id query returns. The base count is used
        // only if the query gives null.
        DynamicObjectCollection deliveryRecordList=QueryServiceHelper.query("ocbsoc_delivery_record","id",event.getQueryFilter().toQFilter());
        if(deliveryRecordList!=null){
            return deliveryRecordList.size();
        }
        return super.getRecordCount(event);
    }

    @Override
    protected void onToolbarClick(ToolbarClickEvent event) {
        String eventId = event.getId();
        switch (eventId) {
            case "sign":  //订单签收
                // Signing needs at least one selected row; otherwise a prompt is shown and the
                // default action is cancelled.
                List<SelectedRow> selectRows=event.getSelections("deliverydetail");
                if(selectRows==null || selectRows.size()==0){
                    view.showMessage(ResManager.loadKDString("请先选择行再进行操作。", "OrderSignList_0", "occ-ocbmall-formplugin",new Object[0]));
                    event.setPreventDefault(true);
                    return;
                }
                List<DynamicObject> selectEntrys=this.getBillData().getEntryRowData("deliverydetail",selectRows);
                if(selectEntrys!=null && selectEntrys.size()>0){
                    // The selected rows are reduced to delivery entry ids. Every current row of
                    // the entry list whose entry id is among them is then taken, so the rows
                    // checked and pushed are read from the entry data.
                    List<String> ids=selectEntrys.stream().map(r->r.getString("deliveryentryid")).collect(Collectors.toList());
                    String selectids= StringUtil.join(ids.toArray(new String[0]), ",");
                    List<String> selectList =  Arrays.asList(selectids.split(","));
                    DynamicObjectCollection deliverydetail=this.getBillData().getEntryRowData("deliverydetail");
                    List<DynamicObject> detailList=deliverydetail.stream().filter(r -> selectList.contains(r.getString("deliveryentryid"))).collect(Collectors.toList());
                    if(detailList!=null && detailList.size()>0){
                        // The first broken rule aborts the whole sign with its message, and
                        // nothing is pushed.
                        String checkResult=checkSign(detailList);
                        if(StringUtil.isNotNull(checkResult)){
                            view.showMessage(checkResult);
                            event.setPreventDefault(true);
                            return;
                        }
                        // Rows are grouped by delivery bill id so there is one push-down per
                        // delivery bill. Any messages returned are concatenated, and the success
                        // prompt appears only when every push returns an empty message.
                        Map<String,List<DynamicObject>> detailMap=detailList.stream().collect(Collectors.groupingBy(r -> r.getString("deliverybillid")));
                        StringBuilder resultMsg=new StringBuilder();
                        for (Map.Entry<String, List<DynamicObject>> detail : detailMap.entrySet()) {
                            String key = detail.getKey();
                            List<DynamicObject> itemList = detail.getValue();
                            String result= BotpHelper.botpToChannelInbill(itemList, key);  //按发货单下推渠道入库单
                            if (StringUtil.isNotNull(result)) {
                                resultMsg.append(result);
                            }
                        }
                        if (resultMsg.length() > 0) {
                            view.showMessage(resultMsg.toString());
                        } else {
                            view.showMessage(ResManager.loadKDString("签收成功。", "OrderSignList_1", "occ-ocbmall-formplugin",new Object[0]));
                        }
                    }
                    // The list is reloaded after a sign attempt so the remaining quantities are
                    // recomputed from stored data.
                    view.refresh();
                }
                break;
            case "refresh":
                view.refresh();
                // Refresh reloads the view and cancels the default handling.
                event.setPreventDefault(true);
                break;
            default:
                break;
        }
        // The base handler runs after the switch for every toolbar id, except on the early returns
        // above.
        super.onToolbarClick(event);
    }

    /**
     * 签收前校验，返回首个错误信息，通过时返回空串
     */
    private String checkSign(List<DynamicObject> detailList) {
        // Rows are checked in order, and each row's rules in this order: sign quantity above zero,
        // warehouse set, sign quantity not above maxsignqty, and maxsignqty minus sign quantity at
        // least refuseqty. For example, max 5, sign 3 and refuse 3 gives 2 < 3, which is rejected.
        // An empty list returns the empty string.
        for(DynamicObject detail:detailList){
            if(BigDecimal.ZERO.compareTo(detail.getBigDecimal("signqty"))>=0){
                return ResManager.loadKDString("请先填写签收数量和仓库再进行操作。", "OrderSignList_2", "occ-ocbmall-formplugin",new Object[0]);
            }
            if(detail.getDynamicObject("warehouseid")==null){
                return ResManager.loadKDString("请先填写仓库和仓位再进行操作。", "OrderSignList_3", "occ-ocbmall-formplugin",new Object[0]);
            }
            if(detail.getBigDecimal("maxsignqty").compareTo(detail.getBigDecimal("signqty"))<0){
                return ResManager.loadKDString("签收数量不能大于可签收数量", "OrderSignList_4", "occ-ocbmall-formplugin",new Object[0]);
            }
            BigDecimal signqty=detail.getBigDecimal("signqty");
            if(detail.getBigDecimal("maxsignqty").subtract(signqty).compareTo(detail.getBigDecimal("refuseqty"))<0){
                return ResManager.loadKDString("据收数量不能大于可拒收数量", "OrderSignList_5", "occ-ocbmall-formplugin",new Object[0]);
            }
        }
        return "";
    }

    @Override
    protected void beforeF7HanderData(DataChangeEvent event, List<SelectedRow> selectRows) {
        String eventId=event.getId();
        switch (eventId){
            case "snlist": //序列号
                // Each selected row's pk is a serial id. These ids are matched against the serial
                // subentries of this row's delivery entry.
                if(selectRows!=null && selectRows.size()>0){
                    String subentryids="";
                    List<String>  snList=selectRows.stream().map(r->r.getPkValue().toString()).collect(Collectors.toList());
                    DynamicObject deliveryDetail=this.getBillData().getEntryRowData("deliverydetail",event.getRow());
                    if(deliveryDetail!=null){
                        long deliveryEntryId=deliveryDetail.getLong("deliveryentryid");
                        // The filter restricts the match to the delivery entry stored on the
                        // current row, so serials of other entries are ignored.
                        QFilter filter=new QFilter("deliverydetail.subentryentity.ocicserialid","in", CollectionUtil.convertToLong(snList));
                        filter.and("deliverydetail.id","=",deliveryEntryId);
                        DynamicObjectCollection delivery=QueryServiceHelper.query("ocbsoc_delivery_record","deliverydetail.subentryentity.id,deliverydetail.subentryentity.ocicserialid",filter.toArray());
                        if(delivery!=null && delivery.size()>0){
                            List<String> subEntryIdList=delivery.stream().map(r->r.getString("deliverydetail.subentryentity.id")).collect(Collectors.toList());
                            // The matching subentry ids are joined with commas into one string.
                            subentryids=StringUtil.join(subEntryIdList.toArray(),",");
                        }
                    }
                    // The value is written even when the row lookup found nothing, in which case
                    // it stays an empty string.
                    this.getBillData().updateValue("snentryids", event.getRow(),subentryids);
                    // The sign quantity becomes the count of picked serials, e.g. 4 picked gives
                    // 4. This replaces the 0 set at load for serial-tracked items.
                    this.getBillData().updateValue("signqty", event.getRow(), snList.size());
                }
                break;
        }
        super.beforeF7HanderData(event, selectRows);
    }

    @Override
    protected void beforeQueryF7(SelectDataEvent event) {
        String eventId=event.getId();
        switch (eventId){
            case "warehouseid": //签收仓库
                DynamicObject itemInfo=this.getBillData().getEntryRowData("deliverydetail",event.getCurrentRow());
                // If the current row cannot be read, the channel stays 0.
                long  orderchannelid=0L;
                if(itemInfo!=null){
                    // 获取订货渠道
                    orderchannelid=itemInfo.getLong("orderchannelid");
                }
                // The warehouse picker shows only enabled, audited warehouses owned by the row's
                // ordering channel.
                event.getQueryFilter().addFilter("enable", Enums.SqlCompareOperator.equal, Checked.YES.toString());
                event.getQueryFilter().addFilter("status", Enums.SqlCompareOperator.equal, Status.AUDITED.toString());
                event.getQueryFilter().addFilter("ownerchannelid", Enums.SqlCompareOperator.equal, orderchannelid);
                break;
            case "locationid": //签收仓位
                DynamicObject itemInfo1=this.getBillData().getEntryRowData("deliverydetail",event.getCurrentRow());
                long warehouseid=0L;
                if(itemInfo1!=null){
                    // 获取当前行仓库
                    warehouseid=itemInfo1.getLong("warehouseid_id");
                }
                // The location picker shows only enabled locations of that warehouse.
                event.getQueryFilter().addFilter("enable", Enums.SqlCompareOperator.equal, Checked.YES.toString());
                event.getQueryFilter().addFilter("warehouseid", Enums.SqlCompareOperator.equal, warehouseid);
                break;
        }
        super.beforeQueryF7(event);
    }

    @Override
    protected void onClick(ClickEvent event) {
        String eventId = event.getId();
        switch (eventId) {
            case "selectsn": //选择序列号
                SelectedRow currentRow=event.getCurrentRow();
                if(currentRow!=null){
                    int rowId=currentRow.getRow();
                    DynamicObject itemInfo=this.getBillData().getEntryRowData("deliverydetail",rowId);
                    OpenParam openParam=new OpenParam();
                    openParam.setTarget(OpenParam.OpenTarget.Pop);
                    openParam.setViewId("ocepfp_selectserial");
                    // The popup is scoped to this row's delivery bill and entry, so only that
                    // entry's serials can be chosen.
                    openParam.addCustomParam("deliverybillid",itemInfo.getString("deliverybillid"));
                    openParam.addCustomParam("deliveryentryid",itemInfo.getString("deliveryentryid"));
                    // 选择结果回填到当前行的 snlist 字段
                    openParam.setParentInfo(this.getView().getViewId(), this.getView().getPageId(), "snlist", rowId);
                    this.getView().showF7(openParam, true);
                }
                break;
            case "orderbillno":
                // 点击需求订单号查看需求订单详情
                SelectedRow currentRow1=event.getCurrentRow();
                if(currentRow1!=null){
                    int rowId=currentRow1.getRow();
                    DynamicObject itemInfo=this.getBillData().getEntryRowData("deliverydetail",rowId);
                    // The demand order is opened by the order id stored on the clicked row.
                    String billId = itemInfo.getString("orderbillid");
                    OpenParam openParam = new OpenParam();
                    openParam.setViewId("ocepfp_demandorderview");
                    openParam.setPkValue(billId);
                    // The tab title is the target view's metadata name.
                    openParam.setTitle(MetadataFactory.getMetadata(this.getView().getExtCtx(), openParam.getViewId()).getName());
                    openParam.setTarget(OpenParam.OpenTarget.MainTab);
                    this.getView().showView(openParam);
                }
                break;
        }
        // The base click handler runs after the switch for every id.
        super.onClick(event);
    }

    @Override
    protected void onDataChange(DataChangeEvent event) {
        String eventId = event.getId();
        switch (eventId){
            case "warehouseid":
                DynamicObject warehouse= (DynamicObject)event.getValue();
                // Clearing the warehouse, whether null or id 0, clears the row's location and
                // locks it. The break skips the lookups below.
                if(warehouse==null || warehouse.getLong("id")==0L){
                    this.getBillData().updateValue("locationid",event.getRow(),null);
                    getView().disable("locationid",true,event.getRow());
                    break;
                }
                String warehouseId=warehouse.getPkValue().toString();
                // The new warehouse's default location is preset: the first element returned, or
                // null when none is returned.
                DynamicObject defaultLocation[]=CustomerHelper.getDefaultLocation(Collections.singletonList(warehouseId));
                this.getBillData().updateValue("locationid",event.getRow(),defaultLocation!=null && defaultLocation.length>0?defaultLocation[0]:null);
                // enablelocation is read from a fresh load of the warehouse by id. It decides
                // whether the row's location stays editable.
                DynamicObject wareHouseInfo= BusinessDataServiceHelper.loadSingle(warehouseId,"ococic_warehouse",String.join(",","id","name","enablelocation"));
                if(wareHouseInfo!=null && wareHouseInfo.getBoolean("enablelocation")){
                    getView().disable("locationid",false,event.getRow());
                }else{
                    getView().disable("locationid",true,event.getRow());
                }
                break;
        }
        // The base data-change handler runs after the switch for every field id.
        super.onDataChange(event);
    }
}
