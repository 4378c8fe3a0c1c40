/*
 * Serves a paged list of demand orders with one row per goods entry, limited to orders whose
 * supplier is authorized for the logged-in customer's channel. buildQueryFilter turns the status
 * tab and search fields into filters and shows only the buttons and editable columns that suit
 * that status. onDataLoad fetches one page of order ids and flattens each entry into a list row,
 * adding item, auxiliary-property, currency and shipped-quantity data. Edits to quantity, actual
 * tax price or the gift flag run a chain of setters that rewrite that row's discount, tax, amount
 * and price columns. Toolbar actions open other views, check status, push orders onward or total
 * local-currency amounts per order.
 */
package kd.occ.ocbmall.formplugin.b2b.order;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.MessageFormat;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.occ.ocbase.business.helper.saleorder.SaleOrderBusinessHelper;
import kd.occ.ocbase.common.constants.BigDecimalConstants;
import kd.occ.ocbase.common.constants.PriceFetchParam;
import kd.occ.ocbase.common.constants.PriceFetchResult;
import kd.occ.ocbase.common.enums.DiscountTypeEnum;
import kd.occ.ocbase.common.helper.CUserHelper;
import kd.occ.ocbase.common.util.BillTypeParameterHelper;
import kd.occ.ocbase.common.util.PriceServiceUtil;
import kd.occ.ocbmall.business.channelauthorize.ChannelAuthHelper;
import kd.occ.ocbmall.business.item.ItemHelper;
import kd.occ.ocbmall.business.order.OrderHelper;
import kd.occ.ocepfp.common.constant.Enums;
import kd.occ.ocepfp.common.entity.OpenParam;
import kd.occ.ocepfp.common.entity.SelectedRow;
import kd.occ.ocepfp.common.util.DateUtil;
import kd.occ.ocepfp.core.form.event.ClickEvent;
import kd.occ.ocepfp.core.form.event.ClientEvent;
import kd.occ.ocepfp.core.form.event.DataChangeEvent;
import kd.occ.ocepfp.core.form.event.ListDataSet;
import kd.occ.ocepfp.core.form.event.LoadDataEvent;
import kd.occ.ocepfp.core.form.event.SelectDataEvent;
import kd.occ.ocepfp.core.form.event.SelectionEvent;
import kd.occ.ocepfp.core.form.event.ToolbarClickEvent;
import kd.occ.ocepfp.core.form.event.filter.QueryFilter;
import kd.occ.ocepfp.core.form.event.filter.QueryFilterParam;
import kd.occ.ocepfp.core.form.plugin.ExtListViewPlugin;
import kd.occ.ocepfp.core.form.view.base.ExtDynamicView;
import kd.occ.ocepfp.core.form.view.base.ListFormData;
import kd.occ.ocepfp.core.service.auxpty.AuxptyHelper;
import kd.occ.ocepfp.core.servicehelper.userinfo.UserInfoHelper;

/**
 * 代客下单列表
 */
public class ValetOrderListPlugin extends ExtListViewPlugin {

    /**
     * Comma-separated field list for the second query in getValetOrderList. The dotted paths reach
     * into the settlement currency and into the goods entries with their material and unit, so the
     * query returns one row per goods entry with the header fields repeated. onDataLoad reads each
     * path by the same joined string, so a new list column needs its path added here as well.
     */
    private static final String selectField = String.join(",", "id", "number", "orderdate", "signstatus", "supplyrelation", "billstatus"
            , "billtypeid", "saleorgid", "hastax", "basecurrency", "exchangerate", "modifytime", "orderchannelid", "settlecurrency","sumrecamount",
            String.join(".", "orderchannelid", "name"), String.join(".", "settlecurrency", "name"), String.join(".", "settlecurrency", "amtprecision"),
            String.join(".", "settlecurrency", "priceprecision"), String.join(".", "goodslist", "id"), String.join(".", "goodslist", "itemid"),
            String.join(".", "goodslist", "auxptyid"), String.join(".", "goodslist", "materialid"),
            String.join(".", "goodslist", "materialid", "taxrate", "taxrate"),
            String.join(".", "goodslist", "unitid"), String.join(".", "goodslist", "unitid", "name"), String.join(".", "goodslist", "unitid", "precision"),
            String.join(".", "goodslist", "ispresent"), String.join(".", "goodslist", "qty"), String.join(".", "goodslist", "alterqty"),
            String.join(".", "goodslist", "pricediscount"), String.join(".", "goodslist", "promotiondiscount"),
            String.join(".", "goodslist", "actualtaxprice"), String.join(".", "goodslist", "price"), String.join(".", "goodslist", "tax"),
            String.join(".", "goodslist", "taxprice"), String.join(".", "goodslist", "recdiscount"),
            String.join(".", "goodslist", "amount"), String.join(".", "goodslist", "taxamount")
    );

    /**
     * Toolbar id of the push-to-order action; hiddenBar and buildQueryFilter use the same id as a
     * literal, so a rename must change all three places together.
     */
    private static final String CHANGETOORGORDER = "changetoorgorder";

    /**
     * Puts the view in its most restricted state: the gift flag, approved quantity and actual tax
     * price columns are locked, and every status-specific button is hidden. buildQueryFilter calls
     * this first on each query and then unlocks or shows only what the chosen status allows, so a
     * status it does not handle keeps everything hidden.
     */
    private void hiddenBar() {
        this.view.disable("ispresent",true);
        this.view.disable("alterqty",true);
        this.view.setEditable("alterqty", false);
        this.view.disable("actualtaxprice",true);
        this.view.setEditable("actualtaxprice", false);
        this.view.hide("submit",true);
        this.view.hide("audit",true);
        this.view.hide("unaudit",true);
        this.view.hide("confirm",true);
        this.view.hide("changetoorgorder",true);
    }

    /**
     * 公共过滤
     * @param event
     */
    private void commonFilter(LoadDataEvent event){
        DynamicObject loginCustomer = UserInfoHelper.getLoginCustomerEntityNoCache();
        // Channel authorization records whose sales channel is the logged-in customer's channel;
        // their ids become the allowed supplierid values for the order query.
        QFilter filter = new QFilter("salechannel.id", "=", loginCustomer.getLong("channel"));
        DynamicObject[] suppliers = BusinessDataServiceHelper.load("ocdbd_channel_authorize", "id", filter.toArray());
        Set<Long> supplierIds = Arrays.stream(suppliers).map(m-> m.getLong("id")).collect(Collectors.toSet());
        // Both filters go into the event's own query filter, so they combine with whatever
        // buildQueryFilter already added. getValetOrderList and getRecordCount each call this
        // method, so the page and the count see the same restriction, including supply relation B
        // only.
        event.getQueryFilter().addQFilter(new QFilter("supplierid", "in", supplierIds));
        event.getQueryFilter().addQFilter(new QFilter("supplyrelation", "=", "B"));
    }

    /**
     * Builds one list row per goods entry of the current page. Item, auxiliary-property,
     * shipped-quantity and currency lookups are each made once in bulk for the whole page, keyed
     * by ids collected from the rows, and the loop then only reads the resulting maps.
     */
    @Override
    public ListDataSet<DynamicObjectCollection> onDataLoad(LoadDataEvent event){
        DynamicObjectCollection  valetOrderList  =  getValetOrderList(event);
        // A null or empty page returns an empty data set with a total of zero.
        if(valetOrderList != null && valetOrderList.size()>0){
            List<Long> itemIds = valetOrderList.stream().map(r -> r.getLong(String.join(".", "goodslist", "itemid"))).collect(Collectors.toList());
            List<Long> auxptyIds = valetOrderList.stream().map(r -> r.getLong(String.join(".", "goodslist", "auxptyid"))).collect(Collectors.toList());
            List<Long> billIds = valetOrderList.stream().map(r -> r.getLong("id")).collect(Collectors.toList());
            List<Long> basecurrencyIds = valetOrderList.stream().map(r->r.getLong("basecurrency")).collect(Collectors.toList());
            List<Long> settlecurrencyIds = valetOrderList.stream().map(r->r.getLong("settlecurrency")).collect(Collectors.toList());
            Map<Long, DynamicObject> itemInfoMap = ItemHelper.getItemInfoMap(itemIds);
            Map<Long, String> auxptyMap = AuxptyHelper.getAuxptyName(auxptyIds);
            Map<String,DynamicObject> itemOutStockQtyMap = ItemHelper.getItemOutStockQtyMap(billIds);
            Map<Long,DynamicObject> basecurrencyMap = ItemHelper.getCurrencyInfoMap(basecurrencyIds);
            Map<Long,DynamicObject> settlecurrencyMap = ItemHelper.getCurrencyInfoMap(settlecurrencyIds);
            DynamicObjectCollection data = new DynamicObjectCollection();
            for (DynamicObject valetOrder : valetOrderList) {
                // Each row is a new goodslist entry object of the list's bill data, so the field
                // names set here are the ones the edit handlers later read and rewrite with
                // updateValue.
                DynamicObject dataObject = billData.createNewEntryDynamicObject("goodslist");
                dataObject.set("number", valetOrder.get("number"));
                dataObject.set("orderid", valetOrder.get("id"));
                dataObject.set("entryid", valetOrder.get(String.join(".", "goodslist", "id")));
                dataObject.set("orderdate", valetOrder.get("orderdate"));
                dataObject.set("orderchannelname", valetOrder.getString(String.join(".", "orderchannelid", "name")));
                dataObject.set("orderchannelid", valetOrder.getLong("orderchannelid"));
                dataObject.set("saleorgid", valetOrder.getLong("saleorgid"));
                dataObject.set("billtypeid", valetOrder.get("billtypeid"));
                // basecurrency and settlecurrency hold full currency objects from the bulk maps;
                // getCurScale later reads priceprecision and amtprecision from basecurrency, with
                // a default when it is missing.
                dataObject.set("basecurrency", basecurrencyMap.get(valetOrder.getLong("basecurrency")));
                dataObject.set("sumrecamount", valetOrder.getBigDecimal("sumrecamount"));
                dataObject.set("exchangerate", valetOrder.get("exchangerate"));

                //以商品维度维护分录数据
                DynamicObject itemInfo = itemInfoMap.get(valetOrder.getLong(String.join(".", "goodslist", "itemid")));
                // An entry whose item is not in the item map is dropped entirely, so a page can
                // show fewer rows than its orders have entries.
                if(itemInfo == null){
                    continue;
                }
                dataObject.set("itemid", itemInfo.get("id"));
                dataObject.set("itemname",itemInfo.get("name"));
                dataObject.set("itemnumber", itemInfo.get("number"));
                dataObject.set("modelnum",itemInfo.get("modelnum"));
                // An auxiliary property id of zero means none; the column is then left unset
                // instead of being looked up.
                long auxptyId = valetOrder.getLong(String.join(".", "goodslist", "auxptyid"));
                if(auxptyId != 0L){
                    dataObject.set("auxptyid", auxptyMap.get(auxptyId));
                }
                dataObject.set("unitid", valetOrder.getLong(String.join(".", "goodslist", "unitid")));
                dataObject.set("unitname", valetOrder.getString(String.join(".", "goodslist", "unitid", "name")));
                dataObject.set("unitprecision", valetOrder.getLong(String.join(".", "goodslist", "unitid", "precision")));
                dataObject.set("materialid", valetOrder.getLong(String.join(".", "goodslist", "materialid")));
                // ispresent is the editable gift flag, while ispresented keeps the loaded value so
                // setIsNotPresent can tell whether the row was saved as a gift before the edit.
                dataObject.set("ispresent", valetOrder.getBoolean(String.join(".", "goodslist", "ispresent")));
                dataObject.set("ispresented", valetOrder.getBoolean(String.join(".", "goodslist", "ispresent")));
                dataObject.set("taxrate", valetOrder.getBigDecimal(String.join(".", "goodslist", "materialid", "taxrate", "taxrate")));
                // The list's alterqty column takes the entry's qty and its qty column takes the
                // entry's alterqty; onDataChange checks a newly entered alterqty against this qty
                // column.
                BigDecimal alterQty = valetOrder.getBigDecimal(String.join(".", "goodslist", "qty"));
                dataObject.set("alterqty", alterQty);
                dataObject.set("qty", valetOrder.getBigDecimal(String.join(".", "goodslist", "alterqty")));
                dataObject.set("price", valetOrder.getBigDecimal(String.join(".", "goodslist", "price")));
                // actualtaxpriced keeps the loaded actual tax price; setIsNotPresentAndChangePrice
                // restores it when an entered price exceeds the tax price, and setIsNotPresent
                // restores it when a row stops being a gift.
                dataObject.set("actualtaxprice", valetOrder.getBigDecimal(String.join(".", "goodslist", "actualtaxprice")));
                dataObject.set("actualtaxpriced", valetOrder.getBigDecimal(String.join(".", "goodslist", "actualtaxprice")));
                dataObject.set("taxprice", valetOrder.getBigDecimal(String.join(".", "goodslist", "taxprice")));
                dataObject.set("hastax", valetOrder.get("hastax"));
                dataObject.set("tax", valetOrder.getBigDecimal(String.join(".", "goodslist", "tax")));
                dataObject.set("pricediscount", valetOrder.getBigDecimal(String.join(".", "goodslist", "pricediscount")));
                dataObject.set("promotiondiscount", valetOrder.getBigDecimal(String.join(".", "goodslist", "promotiondiscount")));
                dataObject.set("recdiscount", valetOrder.getBigDecimal(String.join(".", "goodslist", "recdiscount")));
                dataObject.set("taxamount", valetOrder.getBigDecimal(String.join(".", "goodslist", "taxamount")));
                dataObject.set("amount", valetOrder.getBigDecimal(String.join(".", "goodslist", "amount")));
                // Shipped quantities are keyed by "entryId,itemId". The value at index 2 of the
                // matched record is shown as the total out-stock quantity and subtracted from the
                // loaded quantity: loaded 10 and shipped 4 give unshippedqty 6. The confirm action
                // later skips rows whose unshipped quantity is zero.
                DynamicObject itemOutStockQty = itemOutStockQtyMap.get(valetOrder.get(String.join(".","goodslist","id"))+","+ valetOrder.getString(String.join(".","goodslist","itemid")));
                dataObject.set("unshippedqty",alterQty.subtract(itemOutStockQty.getBigDecimal(2)));
                dataObject.set("totaloutstockassistqty",itemOutStockQty.getBigDecimal(2));
                dataObject.set("settlecurrency",settlecurrencyMap.get(valetOrder.getLong("settlecurrency")));
                dataObject.set("settlecurrencyid",valetOrder.getLong("settlecurrency"));
                // The settlement currency precisions feed getScale, which rounds the price in the
                // over-limit message and the unit price in setPrice.
                dataObject.set("amtprecision",valetOrder.getBigDecimal(String.join(".","settlecurrency","amtprecision")));
                dataObject.set("priceprecision",valetOrder.getBigDecimal(String.join(".","settlecurrency","priceprecision")));

                // billstatus and signstatus are read back by the confirm and unaudit toolbar
                // checks.
                dataObject.set("billstatus", valetOrder.getString("billstatus"));
                dataObject.set("signstatus", valetOrder.getString("signstatus"));

                data.add(dataObject);
            }
            // The total passed here is the number of rows built for this page.
            return new ListDataSet<>(event.getPage(), data,data.size(), event.getPageSize());
        }
        return new ListDataSet<>(event.getPage(), new DynamicObjectCollection(), 0, event.getPageSize());
    }

    /**
     * 根据指定条件获取代客下单订单集合
     * @return
     */
    private DynamicObjectCollection getValetOrderList(LoadDataEvent event){
        // commonFilter must run before the id query so that its filters are part of toQFilter.
        commonFilter(event);
        int page = event.getPage();
        int pageSize = event.getPageSize();
        // Zero-based row offset of the page; page 0 and page 1 both start at 0. Example: page 3
        // with page size 20 gives offset 40.
        int fromIndex = page <= 1 ? 0 : (page - 1) * pageSize;

        //分页id
        DataSet idSet = ORM.create().queryDataSet("occ.ocbmall.valetOrderList", "ocepfp_demandorder", "id", event.getQueryFilter().toQFilter(), "modifytime desc", fromIndex, pageSize);
        // The paging offset and size are applied to the id-only query. The second query then
        // expands those ids into one row per goods entry.
        List<Long> ids = new ArrayList<>();

        //循环遍历id
        idSet.forEach((r) -> {
            ids.add(r.getLong("id"));
        });
        // The data set is closed as soon as the ids are copied out; only the ids list is used
        // afterwards.
        idSet.close();

        //以id查询代客下单
        QFilter qFilter = new QFilter("id", "in", ids);
        // The sort is repeated because an in-filter carries no order of its own, which keeps the
        // newest modified orders first as in the id page.
        return QueryServiceHelper.query("ocepfp_demandorder", selectField, qFilter.toArray(), "modifytime desc");
    }

    /**
     * 过滤条件
     *
     * @param event
     */
    @Override
    protected void beforeQueryF7(SelectDataEvent event) {

        // Narrows lookup lists according to the field that opened them; any other id goes to the
        // base class unchanged.
        String eventId = event.getId();
        switch (eventId) {
            case "ordercustomerfilter":
                // The customer lookup shows only enabled channels the user is authorized for. When
                // there are none, it filters on id 0 instead of showing every channel.
                List<Long> authorityCustomerList = CUserHelper.getAuthorizedChannelIdList();
                if (authorityCustomerList != null && authorityCustomerList.size() > 0) {
                    //加载采购客户数据
                    event.getQueryFilter().addFilter("id", Enums.SqlCompareOperator.in, authorityCustomerList);
                    event.getQueryFilter().addFilter("enable", Enums.SqlCompareOperator.equal, "1");
                } else {
                    event.getQueryFilter().addFilter("id", Enums.SqlCompareOperator.equal, 0);
                }
                break;
            case "itemfilter":
                // The item lookup lists only enabled items in status C.
                event.getQueryFilter().addFilter("enable", Enums.SqlCompareOperator.equal,"1");
                event.getQueryFilter().addFilter("status",Enums.SqlCompareOperator.equal,"C");
                break;
        }

        super.beforeQueryF7(event);
    }

    /**
     * 构建查询条件
     *
     * @param queryFilter
     * @return
     */
    @Override
    public QueryFilter buildQueryFilter(QueryFilter queryFilter, ClientEvent event) {
        // Without an explicit time range, only orders dated within the last 30 days are listed.
        if (queryFilter.getQueryFilterParam("querytime") == null) {
            queryFilter.addQFilter(new QFilter("orderdate", ">", DateUtil.asDate(LocalDateTime.now().minusDays(30))));
        }

        QueryFilterParam queryStatusParam = queryFilter.getQueryFilterParam("querystatus");
        // The status tab defaults to B, and only its first filter value is used.
        String queryStatus = queryStatusParam == null ? "B" : queryStatusParam.getFilterValue().get(0).toString();

        // Resetting first means that controls unlocked for a previously chosen status do not stay
        // unlocked.
        hiddenBar();
        switch (queryStatus) {
            // B unlocks the three editable columns and shows audit, limited to orders in bill
            // status B.
            case "B":
                this.view.disable("ispresent", false);
                this.view.disable("alterqty", false);
                this.view.disable("actualtaxprice", false);
                this.view.hide("audit",false);
                queryFilter.addFilter("billstatus", Enums.SqlCompareOperator.equal, queryStatus);
                break;
            // C and D exclude the bill types returned by getBilltypeId (trade type G), because
            // those audited orders are listed under Z instead.
            case "C":
                this.view.hide("confirm",false);
                this.view.hide("unaudit",false);
                queryFilter.addFilter("billstatus", Enums.SqlCompareOperator.equal, queryStatus);
                queryFilter.addQFilter(new QFilter("billtypeid", "not in", getBilltypeId()));
                break;
            case "D":
                this.view.hide("confirm",false);
                queryFilter.addFilter("billstatus", Enums.SqlCompareOperator.equal, queryStatus);
                queryFilter.addQFilter(new QFilter("billtypeid", "not in", getBilltypeId()));
                break;
            // Z lists audited (C) orders of the G bill types whose entries have a joinorderbaseqty
            // of zero, and shows the push and unaudit buttons. Any other status value adds no
            // billstatus filter and leaves every button hidden.
            case "Z":
                this.view.hide("changetoorgorder",false);
                this.view.hide("unaudit",false);
                queryFilter.addFilter("billstatus", Enums.SqlCompareOperator.equal, "C");
                queryFilter.addFilter("billtypeid", Enums.SqlCompareOperator.in, getBilltypeId());
                queryFilter.addFilter("goodslist.joinorderbaseqty", Enums.SqlCompareOperator.equal,0);
                break;
        }

        // Order-number search is a prefix match: the input "SO01" matches every number that starts
        // with SO01.
        if (queryFilter.getQueryFilterParam("numberFilter") != null) {
            String numberFilter = queryFilter.getQueryFilterParam("numberFilter").getFilterValue().get(0).toString();
            queryFilter.addFilter("number", Enums.SqlCompareOperator.like, numberFilter + "%");
        }

        if (queryFilter.getQueryFilterParam("ordercustomerfilter") != null) {
            // The lookup value is cast straight to long, so the filter parameter must carry a Long
            // for the unboxing to succeed.
            long orderCustomerFilterId = (long) queryFilter.getQueryFilterParam("ordercustomerfilter").getFilterValue().get(0);
            queryFilter.addFilter("orderChannelId", Enums.SqlCompareOperator.equal, orderCustomerFilterId);
        }

        if (queryFilter.getQueryFilterParam("itemFilter") != null) {
            long itemFilter = (long) queryFilter.getQueryFilterParam("itemFilter").getFilterValue().get(0);
            queryFilter.addFilter(String.join(".", "goodslist", "itemId"), Enums.SqlCompareOperator.in, itemFilter);
        }
        queryFilter.addOrderBy("modifydate desc");

        return super.buildQueryFilter(queryFilter, event);
    }

    /**
     * 数据变更
     *
     * @param event
     */
    @Override
    protected void onDataChange(DataChangeEvent event) {

        // A change to the customer filter returns at once and skips the base handler as well.
        String eventId = event.getId();
        if (eventId.equals("ordercustomerfilter")) {
            return;
        }

        // Edits are written back with updateValue at this row index, while the current values are
        // read through getCurrentSelectedRowData.
        int row = event.getRow();

        switch (eventId) {
            case "alterqty": {
                // Parsing through the string form turns any boxed number into a BigDecimal.
                BigDecimal alterQty = new BigDecimal(String.valueOf(event.getValue()));
                BigDecimal qty = billData.getCurrentSelectedRowData().getBigDecimal("qty");
                // A negative quantity is rejected. A quantity above the row's qty column is first
                // reset to the old value and then rejected.
                if (alterQty.compareTo(BigDecimal.ZERO) < 0) {
                    this.getView().showMessage(ResManager.loadKDString("批准数量不能小于0。",
                            "ValetOrderListPlugin_0", "occ-ocbmall-formplugin", new Object[0]));
                    event.setPreventDefault(true);
                    return;
                } else if (alterQty.compareTo(qty) > 0) {
                    billData.updateValue("alterqty", row, event.getOldValue());
                    this.getView().showMessage(ResManager.loadKDString("批准数量不能大于订单数量。",
                            "ValetOrderListPlugin_1", "occ-ocbmall-formplugin", new Object[0]));
                    event.setPreventDefault(true);
                    return;
                }

                //明细数据数量精度位校验
                if(alterQty.stripTrailingZeros().scale()>0){
                    int scale = billData.getCurrentSelectedRowData().getInt("unitprecision");
                    alterQty = alterQty.setScale(scale,BigDecimal.ROUND_HALF_UP);
                }

                billData.updateValue("alterqty", row, alterQty);

                //定义在后面使用
                Boolean isPresent = billData.getCurrentSelectedRowData().getBoolean("ispresent");
                BigDecimal actualTaxPrice = billData.getCurrentSelectedRowData().getBigDecimal("actualtaxprice");
                if(!isPresent){
                    DynamicObject rowData = billData.getCurrentSelectedRowData();
                    setIsNotPresentAndChangePrice(rowData,row,actualTaxPrice);
                }

                break;
            }
            case "actualtaxprice": {
                // A gift row has a fixed zero price, so price edits on it are refused before any
                // parsing happens.
                Boolean isPresent = billData.getCurrentSelectedRowData().getBoolean("ispresent");
                if(isPresent){
                    this.getView().showMessage(ResManager.loadKDString("商品为赠品，单价不能修改。",
                            "ValetOrderListPlugin_2", "occ-ocbmall-formplugin", new Object[0]));
                    event.setPreventDefault(true);
                    return;
                }

                // Negative prices are rejected here; a price above the tax price is rejected later
                // inside setIsNotPresentAndChangePrice.
                BigDecimal actualTaxPrice =new BigDecimal(String.valueOf(event.getValue()));
                if(actualTaxPrice.compareTo(BigDecimal.ZERO)<0){
                    this.getView().showMessage(ResManager.loadKDString("单价不能小于0。",
                            "ValetOrderListPlugin_3", "occ-ocbmall-formplugin", new Object[0]));
                    event.setPreventDefault(true);
                    return;
                }

                //设置信息
                DynamicObject rowData = billData.getCurrentSelectedRowData();
                setIsNotPresentAndChangePrice(rowData,row,actualTaxPrice);

                break;
            }
            case "ispresent":
                // Turning the flag on zeroes every price and amount column. Turning it off fetches
                // prices again through the price service and rebuilds the row.
                Boolean isPresent=(Boolean)event.getValue();
                if(isPresent){
                    setIsPresent(row);
                } else {
                    DynamicObject rowData = billData.getCurrentSelectedRowData();
                    setIsNotPresent(rowData,row);
                }

                break;
        }

        // The base handler runs only for edits that were accepted; every rejected edit returns
        // before reaching it.
        super.onDataChange(event);
    }

    @Override
    protected void onClick(ClickEvent event) {
        String eventId = event.getId();
        DynamicObjectCollection dataObjects = null;
        Object pkValue = null;
        switch (eventId) {
            // Clicking the order number opens the order of the first selected row.
            case "number":
                //单据编码，进入单据界面
                dataObjects = billData.getEntryRowData("goodslist", event.getSelections());
                pkValue = dataObjects.get(0).get("orderid");
                jumpToOrderView(pkValue);
                break;
        }
        super.onClick(event);
    }

    /**
     * 行双击事件
     *
     * @param event
     */
    @Override
    protected void onRowDoubleClick(SelectionEvent event) {
        DynamicObjectCollection dataObjects;
        Object pkValue;
        //单据编码，进入单据界面
        dataObjects = billData.getEntryRowData("goodslist", event.getSelections());
        // A double click opens the order of the first row in the selection, the same way a click
        // on the number does.
        pkValue = dataObjects.get(0).get("orderid");
        jumpToOrderView(pkValue);
    }


    /**
     * Opens the order view in a main tab; a null id opens nothing.
     */
    private void jumpToOrderView(Object pkValue) {
        if (pkValue != null) {
            OpenParam openParam = new OpenParam();
            openParam.setViewId("ocepfp_valetorderview");
            openParam.setPkValue(pkValue);
            openParam.setTarget(OpenParam.OpenTarget.MainTab);
            this.getView().showView(openParam);
        }
    }


    /**
     * 点击按钮事件
     *
     * @param event
     */
    @Override
    protected void onToolbarClick(ToolbarClickEvent event) {

        String eventId = event.getId();
        ExtDynamicView<?> dyView = this.view;
        switch (eventId) {
            case "confirm":
                List<SelectedRow> selectRows = event.getSelections();
                // Shipping confirmation needs at least one selected row.
                if(selectRows == null || selectRows.size() == 0){
                    view.showMessage(ResManager.loadKDString("请先选择行再进行操作。",
                            "ValetOrderListPlugin_4", "occ-ocbmall-formplugin", new Object[0]));
                    event.setPreventDefault(true);
                    return;
                }

                DynamicObjectCollection selectRowDatas = billData.getEntryRowData("goodslist", selectRows);
                List<String> orderIds = selectRowDatas.stream().map((t) -> {
                    return t.getString("orderid");
                }).distinct().collect(Collectors.toList());
                // Shipping is confirmed for one order at a time, so rows from several orders are
                // refused.
                if (orderIds.size() > 1) {
                    view.showMessage(ResManager.loadKDString("请选择一条下游订单进行确认发货。",
                            "ValetOrderListPlugin_5", "occ-ocbmall-formplugin", new Object[0]));
                    event.setPreventDefault(true);
                    return;
                } else {
                    // Only status C or D can be shipped; the status is read from the current
                    // selected row.
                    String billstatus = billData.getCurrentSelectedRowData().getString("billstatus");
                    if(!StringUtils.equals(billstatus,"C") && !StringUtils.equals(billstatus,"D")){
                        view.showMessage(ResManager.loadKDString("只有审核或者部分发货的订单才能确认发货。",
                                "ValetOrderListPlugin_6", "occ-ocbmall-formplugin", new Object[0]));
                        return;
                    }
                }

                //确认发货
                List<String> selectRowentryIds = selectRowDatas.stream().filter((s) ->{
                    return BigDecimal.ZERO.compareTo(s.getBigDecimal("unshippedqty")) != 0;
                }).map((t) -> {
                    return t.getString("entryid");
                }).collect(Collectors.toList());

                //以商品维度选择
                String entryIds = String.join(",", selectRowentryIds);
                String saleOrderId = orderIds.get(0);
                //打开确定发货界面
                OpenParam openParam = new OpenParam();
                openParam.setTarget(OpenParam.OpenTarget.MainTab);
                openParam.setViewId("ocepfp_stockout");
                openParam.addCustomParam("saleOrderId",saleOrderId);
                openParam.addCustomParam("entryIds",entryIds);
                this.getView().showView(openParam);
                break;
            case "add":
                OpenParam addParam = new OpenParam();
                addParam.setTarget(OpenParam.OpenTarget.MainTab);
                addParam.setViewId("ocepfp_valetOrder");
                this.getView().showView(addParam);
                break;

            case "audit":
                //审核
                if(isSelected(event)){
                    calcLocalAmount(event);
                }
                break;

            case "unaudit":
                //打回
                if(isSelected(event)){
                    String signStatus = billData.getCurrentSelectedRowData().getString("signstatus");
                    String billStatus = billData.getCurrentSelectedRowData().getString("billstatus");

                    // Unaudit goes ahead only for sign status A with bill status C. Any other
                    // combination shows a message and prevents the event.
                    if(signStatus.equals("A") && billStatus.equals("C")){
                        break;
                    }
                    this.getView().showMessage(ResManager.loadKDString("单据已发货或部分发货，不能打回。",
                            "ValetOrderListPlugin_7", "occ-ocbmall-formplugin", new Object[0]));
                    event.setPreventDefault(true);
                }
                break;

            case "refresh":
                dyView.refresh();
                break;

            case "close":
                dyView.closeView();
                break;
            case CHANGETOORGORDER:
                if(isSelected(event)){
                    List<SelectedRow> selectRows2 = event.getSelections();
                    DynamicObjectCollection selectRowDatas2 = billData.getEntryRowData("goodslist", selectRows2);
                    // One order id per selected row. The orders are loaded as sales orders and
                    // pushed in a single call; a failure shows the exception message and returns
                    // without refreshing.
                    List<Long> selectIds = selectRowDatas2.stream().map((t) -> {
                        return t.getLong("orderid");
                    }).collect(Collectors.toList());

                    MainEntityType entityType = MetadataServiceHelper.getDataEntityType("ocbsoc_saleorder");
                    DynamicObject[] saleOrderDatas = BusinessDataServiceHelper.load(selectIds.toArray(),entityType);

                    if(saleOrderDatas != null){
                        try {
                            SaleOrderBusinessHelper.autoPushSaleOrderBill(saleOrderDatas);
                        } catch (Exception e){
                            this.getView().showMessage(e.getMessage());
                            return;
                        }
                    }
                    this.getView().showMessage(ResManager.loadKDString("转要货订单成功",
                            "ValetOrderListPlugin_8", "occ-ocbmall-formplugin", new Object[0]));
                    this.getView().refresh();
                }
                break;
            // Only ids not handled above reach the base class; handled ids never call it.
            default:
                super.onToolbarClick(event);
        }
    }

    /**
     * 是否选中了
     * @param event
     * @return
     */
    private boolean isSelected(ToolbarClickEvent event){

        // Shared guard for toolbar actions: with no selection it shows the message and prevents
        // the event, then returns false.
        List<SelectedRow> selectRows = event.getSelections();
        if (selectRows == null || selectRows.size() == 0) {
            this.view.showMessage(ResManager.loadKDString("请先选择行再进行操作。",
                    "ValetOrderListPlugin_4", "occ-ocbmall-formplugin", new Object[0]));
            event.setPreventDefault(true);
            return false;
        }
        return true;
    }

    /**
     * 构建满足条件的数据总条数
     *
     * @param event
     * @return
     */
    @Override
    protected int getRecordCount(LoadDataEvent event) {
        // Counts every matching order id without paging, using the same commonFilter restriction
        // as the page query; a null result falls back to the base count.
        commonFilter(event);
        DynamicObjectCollection  valetOrderList  =  QueryServiceHelper.query("ocepfp_demandorder", "id",event.getQueryFilter().toQFilter());
        if(valetOrderList != null){
            return valetOrderList.size();
        }
        return super.getRecordCount(event);
    }

    /**
     * 是赠品
     * @param row
     */
    private void setIsPresent(int row){
        // Zeroes every price, discount, tax and amount column, plus the order totals, so a gift
        // row adds nothing to what is charged.
        billData.updateValue("price", row, BigDecimal.ZERO);
        billData.updateValue("taxprice", row, BigDecimal.ZERO);
        billData.updateValue("taxrateid", row, BigDecimal.ZERO);
        billData.updateValue("taxrate", row, BigDecimal.ZERO);
        billData.updateValue("recdiscount", row, BigDecimal.ZERO);
        billData.updateValue("promotiondiscount", row, BigDecimal.ZERO);
        billData.updateValue("discountamount", row, BigDecimal.ZERO);
        billData.updateValue("unitdiscount", row, BigDecimal.ZERO);
        billData.updateValue("actualtaxprice", row, BigDecimal.ZERO);
        billData.updateValue("pricediscount", row, BigDecimal.ZERO);
        billData.updateValue("taxamount", row, BigDecimal.ZERO);
        billData.updateValue("tax", row, BigDecimal.ZERO);
        billData.updateValue("amount", row, BigDecimal.ZERO);
        billData.updateValue("actualprice", row, BigDecimal.ZERO);
        billData.updateValue("totalamount", row, BigDecimal.ZERO);
        billData.updateValue("totaltaxamount", row, BigDecimal.ZERO);
        billData.updateValue("totaltax", row, BigDecimal.ZERO);
        billData.updateValue("totallocaltax", row, BigDecimal.ZERO);
        billData.updateValue("totallocalamount", row, BigDecimal.ZERO);
        billData.updateValue("totallocaltaxamount", row, BigDecimal.ZERO);
    }

    /**
     * 不是赠品并更改单价
     * @param rowData
     * @param row
     * @param actualTaxPrice
     */
    private void setIsNotPresentAndChangePrice(DynamicObject rowData,int row,BigDecimal actualTaxPrice){
        // The entered actual tax price is capped by the row's tax price; the limit in the message
        // is rounded to the settlement currency's price precision.
        BigDecimal taxPrice = billData.getCurrentSelectedRowData().getBigDecimal("taxprice");
        //实际含税单价不能大于含税单价，超出时恢复原实际含税单价
        if(actualTaxPrice.compareTo(taxPrice)>0){
            BigDecimal actualtaxpriced = billData.getCurrentSelectedRowData().getBigDecimal("actualtaxpriced");
            billData.updateValue("actualtaxprice", row, actualtaxpriced);
            this.getView().showMessage(MessageFormat.format(ResManager.loadKDString("实际含税单价不能大于含税单价{0}元",
                    "ValetOrderListPlugin_9", "occ-ocbmall-formplugin", new Object[0]), taxPrice.setScale(this.getScale().get("priceScale"), BigDecimal.ROUND_HALF_UP)));
            return;
        }

        // Example: a tax price of 100 and an entered 90 give a price discount of 10. setOtherQty
        // then derives the amounts with wasPresent false, so the entered actual tax price is kept.
        BigDecimal priceDiscount = taxPrice.subtract(actualTaxPrice);
        billData.updateValue("pricediscount", row, priceDiscount);
        billData.updateValue("actualtaxprice", row, actualTaxPrice);
        setOtherQty(rowData,row,false,priceDiscount,taxPrice);
    }

    /**
     * 非赠品
     * @param rowData
     * @param row
     */
    private void setIsNotPresent(DynamicObject rowData,int row){

        //从价格同步服务中获取商品信息
        PriceFetchResult priceFetchResult = getPriceFetchResult(rowData, row);

        //获取含税单价
        BigDecimal taxPrice = fetchTaxPrice(priceFetchResult);
        // The tax price comes from the price service rather than the loaded value. It is written
        // before setPrice and the amount setters read it.
        billData.updateValue("taxprice", row, taxPrice);

        // ispresented holds the gift flag as loaded, so this branch depends on the row's saved
        // state and not on the toggle just made.
        boolean wasPresent = rowData.getBoolean("isPresented");
        BigDecimal priceDiscount =  BigDecimal.ZERO;
        // A row saved as a gift takes its discount from the price service. Otherwise the loaded
        // actual tax price is restored and the discount is the gap to the new tax price, for
        // example 120 minus 100 giving 20.
        if (wasPresent) {
            //商品原本为赠品，取价格服务单价优惠
            priceDiscount = getPriceDiscount(priceFetchResult);
            billData.updateValue("pricediscount", row, priceDiscount);
        }else {
            //商品原本非赠品，单价优惠=含税单价-实际含税单价
            BigDecimal actualTaxPrice = rowData.getBigDecimal("actualtaxpriced");
            priceDiscount = taxPrice.subtract(actualTaxPrice);
            billData.updateValue("pricediscount", row, priceDiscount);
            billData.updateValue("actualtaxprice", row, actualTaxPrice);
        }

        // setPrice runs first so that setActualPrice inside setOtherQty can fall back to the new
        // unit price.
        setPrice(taxPrice,rowData, row);
        setOtherQty(rowData,row,wasPresent,priceDiscount,taxPrice);
    }

    /**
     * The order of steps matters: the discount total is written before setTaxAmount reads it, and
     * the tax amount feeds both tax and amount. Example with a tax-inclusive row: price discount
     * 10, quantity 3, promotion 5 and tax price 120 give a discount total of 35 and a tax amount
     * of 360 - 35 = 325.
     */
    private void setOtherQty(DynamicObject rowData,int row,boolean wasPresent ,BigDecimal priceDiscount,BigDecimal taxPrice){
        // Without row data nothing is recalculated.
        if (rowData == null) {
            return;
        }

        //折扣总额
        BigDecimal discountAmount = setDiscountAmount(priceDiscount, rowData, row);

        //单位优惠
        setUnitDiscount(discountAmount, rowData,row);

        //本位币汇率
        BigDecimal exchangeRate = rowData.getBigDecimal("exchangerate");

        //含税金额 = 批准数量*含税单价 - 折扣总额
        BigDecimal taxAmount = setTaxAmount(rowData, row, exchangeRate);

        //税额
        BigDecimal tax = setTax(rowData, row, taxAmount, exchangeRate);

        //金额
        //含价税标志true是 oppositeTax = tax，false是 金额 = 含税金额
        BigDecimal amount = setAmount(rowData, row, hasTax(rowData), tax, taxAmount, discountAmount);

        //批准数量
        BigDecimal alterQty = rowData.getBigDecimal("alterqty");

        //原本为赠品时重算实际含税单价
        if(wasPresent){
            //实际含税单价
            setActualTaxPrice(priceDiscount,taxPrice,taxAmount,alterQty,row);
        }

        //实际原币价
        setActualPrice(rowData, priceDiscount, amount, alterQty, row);
    }

    /**
     * 调用价格服务获取商品信息
     * @param rowData
     * @param row
     * @return
     */
    private PriceFetchResult getPriceFetchResult(DynamicObject rowData,int row){
        //商品id
        long itemId = rowData.getLong("itemid");
        //销售组织id
        long saleOrgId = rowData.getLong("saleorgid");
        //订货渠道id
        long orderChannelId = rowData.getLong("orderchannelid");
        //单位id
        long unitId = rowData.getLong("unitid");
        //结算币id
        long currencyId = rowData.getLong("settlecurrencyid");
        //辅助属性id
        long auxptyId = 0;
        //物料id
        long materialId = rowData.getLong("materialid");
        // Tax rate columns are refreshed from the material before the price lookup, so setPrice
        // and setTax use the material's current rate.
        setTaxRateTable(materialId,row);

        // The price lookup is keyed by sales org, ordering channel, item, unit and settlement
        // currency, with the auxiliary property always passed as 0.
        PriceFetchParam params = OrderHelper.builderPriceFetchParam(saleOrgId, orderChannelId, itemId, auxptyId, unitId, currencyId);
        return PriceServiceUtil.getItemPrice(params);
    }

    /**
     * 根据物料id找到对应的税率表
     * @param materialId 物料id
     * @param row
     */
    private void setTaxRateTable(long materialId, int row) {
        //找到对应的物料，先获取物料对应的税率表的id和税率
        long taxRateId = 0L;
        // The rate is read as a long, so the stored rate carries no fractional part.
        long taxRate = 0L;
        // A material id of 0, or no rate object, leaves both values at 0, which setTax treats as
        // no tax and setPrice as no division.
        if (materialId != 0L) {
            DynamicObject taxRateObject = ChannelAuthHelper.getTaxRateByMaterialId(materialId);
            if (taxRateObject != null) {
                taxRateId = taxRateObject.getLong("taxrate.id");
                taxRate = taxRateObject.getLong("taxrate.taxrate");
            }
        }

        //先给税率表赋值一遍默认值
        billData.updateValue("taxrateid", row, taxRateId);
        billData.updateValue("taxrate", row, taxRate);
    }

    /**
     * 获取单价优惠
     * @param priceFetchResult
     * @return
     */
    private BigDecimal getPriceDiscount(PriceFetchResult priceFetchResult){
        BigDecimal priceDiscount = BigDecimal.ZERO;
        // Discount amounts here are always rounded to 2 decimals, whatever the currency precision.
        int amountPrecision = 2;
        // For a rate discount the base is the item price when the policy price is zero, otherwise
        // the policy price. Example: base 200 and rate 15 give 200 x 0.15 = 30.00; the division
        // keeps the rate's scale plus 2, so 15 becomes exactly 0.15.
        if (DiscountTypeEnum.DISRATE.getValue().equals(priceFetchResult.getDiscountType())) {
            if (priceFetchResult.getPolicyPrice().compareTo(BigDecimal.ZERO) == 0) {
                //单价优惠 = 基准价*折扣率/100
                priceDiscount = priceFetchResult.getItemPrice().multiply(priceFetchResult.getDiscount().divide(BigDecimalConstants.ONEHUNDRED,priceFetchResult.getDiscount().scale()+2,BigDecimal.ROUND_HALF_UP)).setScale(amountPrecision,BigDecimal.ROUND_HALF_UP);
            } else {
                priceDiscount = priceFetchResult.getPolicyPrice().multiply(priceFetchResult.getDiscount().divide(BigDecimalConstants.ONEHUNDRED,priceFetchResult.getDiscount().scale()+2,BigDecimal.ROUND_HALF_UP)).setScale(amountPrecision,BigDecimal.ROUND_HALF_UP);
            }
        } else {
            //优惠金额
            priceDiscount  = priceFetchResult.getDiscount();
        }

        return priceDiscount;
    }

    /**
     * 折扣总额 = 单价优惠*批准数量 + 促销优惠 + 返利优惠
     */
    private BigDecimal setDiscountAmount(BigDecimal priceDiscount, DynamicObject rowData,int row) {
        // Example: price discount 10, quantity 3, promotion discount 5 and rebate discount 0 give
        // a discount total of 35.
        if (rowData != null) {
            BigDecimal alterQty = rowData.getBigDecimal("alterqty");
            BigDecimal promotionDiscount = rowData.getBigDecimal("promotiondiscount");
            BigDecimal recDiscount = rowData.getBigDecimal("recdiscount");
            BigDecimal discountAmount = priceDiscount.multiply(alterQty).add(promotionDiscount).add(recDiscount);
            //折扣总额
            billData.updateValue("discountamount", row, discountAmount);
            return discountAmount;
        } else {
            return BigDecimal.ZERO;
        }
    }

    /**
     * 单位优惠 = 折扣总额/批准数量
     */
    private void setUnitDiscount(BigDecimal discountAmount, DynamicObject rowData,int row) {
        BigDecimal qty = rowData.getBigDecimal("alterqty");

        // A quantity of zero gives a unit discount of zero, which also avoids dividing by zero.
        if (qty.compareTo(BigDecimal.ZERO) == 0) {
            billData.updateValue("unitdiscount", row, BigDecimal.ZERO);
            return;
        }

        // Example: a discount total of 35 over a quantity of 3 gives 11.6667, at a fixed 4
        // decimals.
        BigDecimal unitDiscount = discountAmount.divide(qty, 4, RoundingMode.HALF_UP);

        billData.updateValue("unitdiscount", row, unitDiscount);
    }

    /**
     * 含税单价
     */
    private BigDecimal fetchTaxPrice(PriceFetchResult priceFetchResult) {
        BigDecimal price =  BigDecimal.ZERO;
        // A policy price of zero means there is no policy price, so the item's base price is used.
        if (priceFetchResult.getPolicyPrice().compareTo(BigDecimal.ZERO) == 0) {
            //商品底价（含税）
            price = priceFetchResult.getItemPrice();
        } else {
            //商品底价（政策价）含税单价
            price = priceFetchResult.getPolicyPrice();
        }
        return price;
    }

    /**
     * 含税金额 = 批准数量*含税单价 - 折扣总额
     */
    private BigDecimal setTaxAmount(DynamicObject rowData, int row, BigDecimal exchangeRate) {
        BigDecimal qty = rowData.getBigDecimal("alterqty");
        BigDecimal discountAmount = rowData.getBigDecimal("discountamount");
        BigDecimal taxPrice = rowData.getBigDecimal("taxprice");
        // Reads the discountamount written just before by setDiscountAmount. Example: 3 x 120 - 35
        // = 325.
        BigDecimal taxAmount = qty.multiply(taxPrice).subtract(discountAmount);
        billData.updateValue("taxamount", row, taxAmount);
        return taxAmount;
    }

    /**
     * 税额
     * 含税：税额 = 含税金额*税率/(100+税率)；不含税：税额 = 含税金额*税率/100
     */
    private BigDecimal setTax(DynamicObject rowData, int row, BigDecimal taxAmount, BigDecimal exchangeRate) {
        //含税标志
        boolean hastax = rowData.getBoolean("hastax");
        BigDecimal tax = rowData.getBigDecimal("tax");
        tax =  BigDecimal.ZERO;
        BigDecimal taxrate = rowData.getBigDecimal("taxrate");
        // A rate of zero or less gives zero tax.
        if (taxrate.compareTo(BigDecimal.ZERO) <= 0) {
            tax = BigDecimal.ZERO;
        } else if (hastax) {
            // The tax is extracted from a tax-inclusive amount: 330 at rate 10 gives 330 x 10 /
            // 110 = 30. The result keeps the scale of the product, rounded half up.
            tax = taxAmount.multiply(taxrate).divide(BigDecimal.TEN.multiply(BigDecimal.TEN).add(taxrate), RoundingMode.HALF_UP);
        } else {
            // The tax is added on top of a tax-exclusive amount: 300 at rate 10 gives 30. Dividing
            // by 100 always terminates, so no rounding mode is needed.
            tax = taxAmount.multiply(taxrate).divide(BigDecimal.TEN.multiply(BigDecimal.TEN));
        }
        //税额
        billData.updateValue("tax", row, tax);
        return tax;
    }

    /**
     * 金额
     * 含税：金额 = 含税金额 - 税额；不含税：金额 = 含税金额（已扣折扣总额）
     */
    private BigDecimal setAmount(DynamicObject rowData, int row, Boolean hasTax, BigDecimal tax, BigDecimal taxAmount, BigDecimal discountAmount) {
        BigDecimal amount = BigDecimal.ZERO;
        // Tax-inclusive rows subtract the tax (330 - 30 = 300); otherwise the tax amount is used
        // unchanged as the amount.
        if (hasTax) {
            amount = taxAmount.subtract(tax);
        } else {
            amount = taxAmount;
        }
        billData.updateValue("amount", row, amount);
        return amount;
    }

    /**
     * 实际含税单价
     */
    private void setActualTaxPrice(BigDecimal priceDiscount, BigDecimal taxPrice, BigDecimal taxAmount, BigDecimal alterQty, int row) {
        BigDecimal actualTaxPrice = BigDecimal.ZERO;
        // With no positive discount, or a quantity of zero, the actual tax price equals the tax
        // price.
        if (priceDiscount.compareTo(BigDecimal.ZERO) <= 0 || alterQty.compareTo(BigDecimal.ZERO) == 0) {
            actualTaxPrice = taxPrice;
        } else {
            // Otherwise it is the tax amount per unit at the tax amount's scale: 325 / 3 gives
            // 108.33 when the tax amount has 2 decimals.
            actualTaxPrice = taxAmount.divide(alterQty, RoundingMode.HALF_UP);
        }
        billData.updateValue("actualtaxprice", row, actualTaxPrice);
    }

    /**
     * 实际价格
     */
    private void setActualPrice(DynamicObject rowData, BigDecimal priceDiscount, BigDecimal amount, BigDecimal alterQty, int row) {
        BigDecimal actualPrice = BigDecimal.ZERO;
        BigDecimal price = rowData.getBigDecimal("price");
        // With a positive discount and a nonzero quantity the actual price is the amount per unit;
        // otherwise it falls back to the row's unit price as set by setPrice.
        if (priceDiscount.compareTo(BigDecimal.ZERO) > 0 && alterQty.compareTo(BigDecimal.ZERO) != 0) {
            actualPrice = (amount.divide(alterQty, RoundingMode.HALF_UP));
        } else {
            actualPrice = price;
        }
        billData.updateValue("actualprice", row, actualPrice);
    }

    /**
     * 设置单价
     */
    private void setPrice(BigDecimal taxPrice, DynamicObject rowData, int row) {
        //税率
        BigDecimal taxRate = billData.getCurrentSelectedRowData().getBigDecimal("taxrate");
        // The price scale comes from the current row's settlement currency through getScale.
        int priceScale = getScale().get("priceScale");
        // The percentage is turned into a fraction, so 10 becomes 0.1; a zero rate stays zero.
        if (taxRate.compareTo(BigDecimal.ZERO) > 0) {
            taxRate = taxRate.divide(BigDecimal.TEN.multiply(BigDecimal.TEN));
        }

        //含价税标志
        boolean hasTax = rowData.getBoolean("hastax");

        // For a tax-inclusive row the price is the tax price without tax: 110 at rate 10 gives 110
        // / 1.1 = 100.00 at price scale 2. For a tax-exclusive row the price equals the tax price.
        if (hasTax) {
            if(taxPrice==null){
                taxPrice = rowData.getBigDecimal("taxprice");
            }

            //含价税标志 （true 是 则单价=含税单价/( 1+税率) false 是 则单价=含税单价）
            BigDecimal price = taxPrice.divide(BigDecimal.ONE.add(taxRate), priceScale, RoundingMode.HALF_UP);
            billData.updateValue("price", row, price);
        } else {
            billData.updateValue("price", row, taxPrice);

        }
    }

    /**
     * 计算明细页签的金额本位币数据
     */
    public void calcLocalAmount(ToolbarClickEvent event) {

        // Running per-order totals in local and settlement currency across the selected rows.
        BigDecimal totalCurTaxAmount = BigDecimal.ZERO,totalCurTax = BigDecimal.ZERO,totalCurAmount = BigDecimal.ZERO;
        BigDecimal totalTaxAmount = BigDecimal.ZERO,totalTax = BigDecimal.ZERO,totalAmount = BigDecimal.ZERO;

        // Entries are matched to selections by index, so the i-th entry is taken to belong to the
        // i-th selected row.
        DynamicObjectCollection itemEntry = billData.getEntryRowData("goodslist", event.getSelections());
        if (itemEntry != null) {
            for (int i = 0; i < itemEntry.size(); i++) {
                DynamicObject curEntry = itemEntry.get(i);
                int row = event.getSelections().get(i).getRow();
                //合计按订单累计，换单时重新累计
                if (i > 0 && curEntry.getLong("orderid") != itemEntry.get(i - 1).getLong("orderid")) {
                    totalCurTaxAmount = totalCurTax = totalCurAmount = BigDecimal.ZERO;
                    totalTaxAmount = totalTax = totalAmount = BigDecimal.ZERO;
                }
                //本位币税额
                BigDecimal localTax =calCurTaxAmount(curEntry, row);
                //本位币价税合计
                BigDecimal localTaxAmount = calCurAmountAndTax(curEntry, row);
                //本位币不含税价合计
                BigDecimal localAmount = calCurAmount(curEntry, row);


                // The local tax is computed first because calCurAmountAndTax and calCurAmount read
                // the localtax it writes.
                totalCurTax = totalCurTax.add(localTax);
                totalCurTaxAmount = totalCurTaxAmount.add(localTaxAmount);
                totalCurAmount = totalCurAmount.add(localAmount);

                // Each row stores the running total up to itself, so the last row of an order
                // holds that order's full totals.
                BigDecimal taxAmount = curEntry.getBigDecimal("taxamount");
                totalTaxAmount = totalTaxAmount.add(taxAmount);
                curEntry.set("totaltaxamount", totalTaxAmount);

                BigDecimal tax = curEntry.getBigDecimal("tax");
                totalTax =totalTax.add(tax);
                curEntry.set("totaltax", totalTax);

                BigDecimal amount = curEntry.getBigDecimal("amount");
                totalAmount =totalAmount.add(amount);
                curEntry.set("totalamount", totalAmount);

                curEntry.set("sumreceivableamount", totalTaxAmount);


                BigDecimal sumrecamount = curEntry.getBigDecimal("sumrecamount");
                // The receivable is the running tax amount minus the order's sumrecamount: rows of
                // 100 and 50 with a sumrecamount of 30 give 120 on the second row. This overwrites
                // the value set just above.
                curEntry.set("sumreceivableamount",totalTaxAmount.subtract(sumrecamount));


                // Local-currency totals are stored as plain field values on the entry rather than
                // through updateValue.
                curEntry.set("totallocaltax", totalCurTax);
                curEntry.set("totallocalamount", totalCurAmount);
                curEntry.set("totallocaltaxamount", totalCurTaxAmount);
            }
        }
    }

    /**
     * Precisions come from the current selected row's settlement currency, under the keys
     * priceScale and amountScale.
     */
    private Map<String, Integer> getScale() {
        Map<String, Integer> map = new HashMap<>();
        int priceScale = billData.getCurrentSelectedRowData().getInt("priceprecision");
        int amountScale = billData.getCurrentSelectedRowData().getInt("amtprecision");
        map.put("priceScale", priceScale);
        map.put("amountScale", amountScale);
        return map;
    }



    /**
     * 计算本位币税额
     */
    private BigDecimal calCurTaxAmount(DynamicObject rowData, int row) {
        // The precision comes from the base currency. Example: a tax of 30 at an exchange rate of
        // 6.5 gives 195.00 at 2 decimals.
        int curAmountPrecision =  getCurScale(rowData).get("amountScale");
        //原币税额
        BigDecimal tax = getNullToZero(rowData, "tax", row);
        //汇率
        BigDecimal exchangeRate = rowData.getBigDecimal("exchangerate");
        //本位币税额
        BigDecimal localTax = tax.multiply(exchangeRate).setScale(curAmountPrecision, BigDecimal.ROUND_HALF_UP);

        billData.updateValue("localtax", row, localTax);
        return localTax;
    }


    /**
     * Turns a missing row or a null field into zero so the local-currency sums never see null.
     */
    private BigDecimal getNullToZero(DynamicObject rowData, String key, int row) {
        if (rowData == null) {
            return BigDecimal.ZERO;
        }
        BigDecimal value = rowData.getBigDecimal(key);
        if (value == null) {
            return BigDecimal.ZERO;
        }
        return value;

    }

    /**
     * 计算本位币金额
     */
    private BigDecimal calCurAmount(DynamicObject rowData, int row) {
        int curAmountPrecision = getCurScale(rowData).get("amountScale");
        BigDecimal localAmount = BigDecimal.ZERO;
        // For a tax-inclusive row the local amount is the local tax amount minus the local tax,
        // both read from the row as already computed.
        if (hasTax(rowData)) {
            //本位币价税合计
            localAmount = getNullToZero(rowData, "localtaxamount", row);
            //本位币税额
            BigDecimal localTax = getNullToZero(rowData, "localtax", row);
            localAmount = localAmount.subtract(localTax);
            //本位币不含税价合计
            billData.updateValue("localamount", row, localAmount);
        } else {
            // For a tax-exclusive row the local amount is converted directly: 300 at a rate of 6.5
            // gives 1950.00.
            BigDecimal amount = getNullToZero(rowData, "amount", row);
            BigDecimal exchangeRate = rowData.getBigDecimal("exchangerate");
            localAmount = amount.multiply(exchangeRate).setScale(curAmountPrecision, BigDecimal.ROUND_HALF_UP);
            billData.updateValue("localamount", row, localAmount);
        }

        return localAmount;
    }

    /**
     * 计算本位币金额和税额之和
     */
    private BigDecimal calCurAmountAndTax(DynamicObject rowData, int row) {
        int curAmountPrecision = getCurScale(rowData).get("amountScale");
        BigDecimal localTaxAmount = BigDecimal.ZERO;
        // For a tax-inclusive row the local tax amount is the converted tax amount: 330 at a rate
        // of 6.5 gives 2145.00.
        if (hasTax(rowData)) {
            //原币价税和
            BigDecimal taxAmount = getNullToZero(rowData, "taxamount", row);
            BigDecimal exchangeRate = rowData.getBigDecimal("exchangerate");
            localTaxAmount = taxAmount.multiply(exchangeRate).setScale(curAmountPrecision, BigDecimal.ROUND_HALF_UP);
            //本位币价税和
            billData.updateValue("localtaxamount", row, localTaxAmount);
        } else {
            // For a tax-exclusive row it is the local amount plus the local tax, so calCurAmount
            // is called from here.
            BigDecimal localAmount = calCurAmount(rowData, row);
            //本位币税额
            BigDecimal localTax = getNullToZero(rowData, "localtax", row);
            localTaxAmount = localAmount.add(localTax);
            billData.updateValue("localtaxamount", row, localTaxAmount);
        }

        return localTaxAmount;
    }

    /**
     * 含税标志
     */
    private boolean hasTax(DynamicObject rowData) {
        // The header's tax-inclusive flag, copied onto each row by onDataLoad.
        return rowData.getBoolean("hastax");
    }

    /**
     * Base-currency precisions default to 4 when the row has no base currency or its id is not
     * positive.
     */
    private Map<String, Integer> getCurScale(DynamicObject rowData) {
        Map<String, Integer> map = new HashMap<>();
        //默认货币精度为4
        int priceScale = 4;
        int amountScale = 4;
        DynamicObject baseCurrency = rowData.getDynamicObject("basecurrency");
        if (baseCurrency != null && baseCurrency.getLong("id") > 0) {
            priceScale = baseCurrency.getInt("priceprecision");
            amountScale = baseCurrency.getInt("amtprecision");
        }
        map.put("priceScale", priceScale);
        map.put("amountScale", amountScale);
        return map;
    }



    /**
     * 获取要货订单中交易类型为G的单据类型id
     * @return
     */
    private List<Long> getBilltypeId() {
        List<Long> billTypeIdList = new ArrayList<Long>();
        QFilter filter = new QFilter("billformid", "=", "ocbsoc_saleorder");
        // All bill types of the sales order form are queried, and each one is then checked through
        // its parameter record.
        DynamicObjectCollection billTypeDyObjs = QueryServiceHelper.query("bos_billtype", "id", filter.toArray());
        if (billTypeDyObjs != null && !billTypeDyObjs.isEmpty()) {
            for (DynamicObject billTypeDyObj : billTypeDyObjs) {
                long billTypeId = billTypeDyObj.getLong("id");
                DynamicObject billTypeParam = BillTypeParameterHelper.getBillTypeParameterByConstants("ocbsoc_saleorder", billTypeDyObj.getLong("id"));
                // Only bill types whose parameter trade type is G are kept; buildQueryFilter
                // excludes them under C and D and requires them under Z.
                if ("G".equals(billTypeParam.getString("tradetype"))) {
                    billTypeIdList.add(billTypeId);
                }
            }
        }

        return billTypeIdList;
    }


}
