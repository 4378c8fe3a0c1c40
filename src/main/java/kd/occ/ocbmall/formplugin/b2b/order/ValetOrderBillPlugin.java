/*
 * Customizes the demand-order form for orders placed on a customer's behalf, with `isvaletorder`
 * set to 1. For a new bill, loadDefaultData takes the logged-in customer's channel as the sale
 * channel, and initPageHeadData derives the supplier, sale org, order channel, vehicle, bill type
 * and settle org from an enabled channel authorization with supply relation B. Later order-channel
 * edits re-pick the authorization. F7 lookups for order channel and bill type are narrowed by the
 * same rules. A successful submit opens the valet-order list.
 */
package kd.occ.ocbmall.formplugin.b2b.order;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.occ.ocbase.common.enums.Checked;
import kd.occ.ocbase.common.util.CommonUtils;
import kd.occ.ocbase.common.util.SaleOrderUtil;
import kd.occ.ocbmall.business.channel.CustomerHelper;
import kd.occ.ocbmall.business.channelauthorize.ChannelAuthHelper;
import kd.occ.ocepfp.common.entity.OpenParam;
import kd.occ.ocepfp.core.form.event.DataChangeEvent;
import kd.occ.ocepfp.core.form.event.LoadDataEvent;
import kd.occ.ocepfp.core.form.event.SelectDataEvent;
import kd.occ.ocepfp.core.form.event.SelectionEvent;
import kd.occ.ocepfp.core.servicehelper.userinfo.UserInfoHelper;

/**
 * 代客下单表单插件
 *
 */
public class ValetOrderBillPlugin extends DemandOrderBillPlugin {

    @Override
    public DynamicObject onDataLoad(LoadDataEvent event) {
        DynamicObject data = super.onDataLoad(event);
        // 新增时加载默认数据（super.onDataLoad已加载）
        if (data.getLong("id") != 0) {
            // 编辑状态下禁用
            view.disable("salerid", true);
            view.disable("departmentid", true);
            view.disable("billtypeid", true);
        }
        // Totals and available balance are recomputed on every load, new or edited, after super
        // has filled the data.
        setTotalAmount();
        super.setAvailablebalance(); // 设置可用余额
        // The supplier is only filled by code, from a channel authorization, so it is locked for
        // both new and edited bills.
        view.disable("supplierid", true); // 设置禁用代客下单供应商
        view.hide("add", true); // 隐藏工具条快速录入按钮
        view.hide("save", true); // 隐藏暂存按钮
        view.hide("unsubmit", true); // 隐藏撤销提交按钮
        view.hide("recentry_tab", true); // 隐藏引入标签
        view.hide("recentryentity", true);// 隐藏导入商品按钮
        return data;
    }

    @Override
    public void loadDefaultData(LoadDataEvent event, DynamicObject data) {
        // The customer is read without cache; when it is null, no header data is defaulted and
        // only a message is shown.
        DynamicObject loginCustomer = UserInfoHelper.getLoginCustomerEntityNoCache();
        if (loginCustomer != null) {
            long saleChannelId = loginCustomer.getLong("channel");
            // Both ids start at 0 because initPageHeadData derives them from the channel
            // authorization, so saleorgid is first written as 0.
            long saleOrgId = 0;
            long orderChannelId = 0;
            this.initPageHeadData(event, data, orderChannelId, saleOrgId, saleChannelId);
        } else {
            view.showMessage(ResManager.loadKDString("\u672a\u8bbe\u7f6e\u7528\u6237\u6e20\u9053\uff0c\u8bf7\u5148\u8bbe\u7f6e\u7528\u6237\u6e20\u9053",
                    "ValetOrderBillPlugin_0", "occ-ocbmall-formplugin"));
        }
    }

    @Override
    public void initPageHeadData(LoadDataEvent event, DynamicObject data, long orderChannelId, long saleOrgId,
                                 long saleChannelId) {
        // 默认为代客下单
        getBillData().updateValue("isvaletorder", "1"); // 设置代客下单是否勾选
        getBillData().updateValue("salechannelid", saleChannelId); // 设置销售渠道
        getBillData().updateValue("saleorgid", saleOrgId); // 设置销售组织

        QFilter qFilter = new QFilter("id", QCP.equals, saleChannelId);
        qFilter.and(new QFilter("enable", QCP.equals, Checked.YES.toString()));
        String selectProperties = "channelproperty, currency";
        // The id filter also requires enable to be YES, so a disabled or missing channel gives
        // null and is handled like a blank channel property.
        DynamicObject channel = BusinessDataServiceHelper.loadSingle("ocdbd_channel", selectProperties, qFilter.toArray());
        String channelProperty = channel == null ? null : channel.getString("channelproperty");
        if (channelProperty == null || channelProperty.equals("")) {
            view.showMessage(ResManager.loadKDString("\u672a\u83b7\u53d6\u5230\u5f53\u524d\u6e20\u9053\u6027\u8d28\uff0c\u4e0d\u80fd\u521b\u5efa\u4ee3\u5ba2\u4e0b\u5355\uff0c\u8bf7\u5207\u6362\u6e20\u9053\u3002",
                    "ValetOrderBillPlugin_1", "occ-ocbmall-formplugin"));
            return;
        }

        // Looks up a default authorization for the sale channel that is enabled and has supply
        // relation B; if there are several, one record is taken.
        QFilter filter = new QFilter("salechannel.id", QCP.equals, saleChannelId);
        filter.and("enable", QCP.equals, Checked.YES.toString());
        filter.and(new QFilter("supplyrelation", QCP.equals, "B")); // 增加供货关系为代理的条件
        String params = String.join(",", "id", "name", "number", "orderchannel", "saleorg");
        DynamicObject defaultChannelAuth = BusinessDataServiceHelper.loadSingle("ocdbd_channel_authorize", params,
                filter.toArray());

        if (defaultChannelAuth == null) {
            view.showMessage(ResManager.loadKDString("\u5f53\u524d\u6e20\u9053\u672a\u7ed1\u5b9a\u4f9b\u8d27\u5173\u7cfb\uff0c\u4e0d\u80fd\u521b\u5efa\u4ee3\u5ba2\u4e0b\u5355\u3002",
                    "ValetOrderBillPlugin_2", "occ-ocbmall-formplugin"));
            return;
        }
        // 设置默认供货关系
        getBillData().updateValue("supplierid", defaultChannelAuth.getLong("id"));
        // Matches the B condition the authorization was found with.
        data.set("supplyrelation", "B");

        // 设置【销售公司】、【代客下单基本信息】中的“订货渠道”
        orderChannelId = defaultChannelAuth.getDynamicObject("orderchannel").getLong("id");
        saleOrgId = defaultChannelAuth.getLong("saleorg_id");
        getBillData().updateValue("saleorgid", saleOrgId);
        getBillData().updateValue("orderchannelid", orderChannelId);

        // queryVehicle returns a map keyed by order channel; the first vehicle of that channel
        // becomes the default, and with none vehicleid is left as is.
        List<Long> vehicleIdList = super.queryVehicle(orderChannelId).get(orderChannelId);
        if (!CollectionUtils.isEmpty(vehicleIdList)) {
            getModel().updateValue("vehicleid", vehicleIdList.get(0)); // 设置默认车辆
        }

        // 订货渠道变更处理
        super.orderChannelChange(orderChannelId);

        // 设置【单据类型】--与订单类型相匹配
        DynamicObject orderChannel = CustomerHelper.getCustomerInfoById(orderChannelId);
        // An order channel without a bill type reads as 0 and falls back to 100004. For example,
        // orderbilltype 0 gives billtypeid 100004, which is also passed to setBusinessType.
        long orderbilltypeid = orderChannel.getLong("orderbilltype");
        if (orderbilltypeid == 0) {
            orderbilltypeid = 100004;
        }
        getBillData().updateValue("billtypeid", orderbilltypeid);

        setBusinessType(orderbilltypeid);

        // 禁用结算组织
        view.disable("settleorgid", true);
        // The settle org is derived from the sale org taken from the authorization and cannot be
        // edited.
        super.setSettleOrg(saleOrgId);

        // 设置其他数据
        super.initPageHeadDataCommon(event, data);

        // 设置支付方式
        this.setPayType();
    }

    @Override
    protected void onDataChange(DataChangeEvent event) {
        String eventId = event.getId();
        switch (eventId) {
            case "billtypeid":
                // 修改单据类型时清空商品列表
                this.clearEntryRow("goodslist");
                break;
            case "orderchannelid":
                long orderChannelId = getModel().getLong("orderchannelid_id");
                // 根据订货渠道选渠道授权，设置相应的销售组织与供货关系
                long saleChannelId = getModel().getLong("salechannelid_id");
                // Unlike initPageHeadData, this filter does not require supply relation B, and it
                // copies the relation from the record. Only the first match is used. With no
                // match, sale org, supplier and relation keep their old values, but
                // orderChannelChange still runs.
                QFilter filter = new QFilter("orderchannel", QCP.equals, orderChannelId);
                filter.and("salechannel", QCP.equals, saleChannelId);
                filter.and("enable", QCP.equals, Checked.YES.toString());
                DynamicObject[] channelAuth = BusinessDataServiceHelper.load("ocdbd_channel_authorize",
                        String.join(",", "id", "supplyrelation", "saleorg"), filter.toArray());
                if (channelAuth != null && channelAuth.length > 0) {
                    long suplierid = channelAuth[0].getLong("id");
                    getModel().updateValue("saleorgid", channelAuth[0].getLong("saleorg_id"));
                    getModel().updateValue("supplierid", suplierid);
                    getModel().updateValue("supplyrelation", channelAuth[0].getString("supplyrelation"));
                }
                // 订货渠道变更处理
                super.orderChannelChange(orderChannelId);
                break;
            default:
                super.onDataChange(event);
        }
    }

    @Override
    protected void beforeQueryF7(SelectDataEvent event) {
        String eventId = event.getId();
        switch (eventId) {
            case "billtypeid":
                // Bill types can only be picked once an order channel with a non-empty number is
                // chosen; otherwise the lookup is blocked with a message.
                DynamicObject orderChannel = getBillData().getDynamicObject("orderchannelid");
                if (orderChannel != null && !"".equals(orderChannel.get("number"))) {
                    long orderChannelId = (long) orderChannel.getPkValue();
                    QFilter qFilter = new QFilter("id", QCP.equals, orderChannelId);
                    String selectProperties = "channelproperty";
                    DynamicObject channel = BusinessDataServiceHelper.loadSingle("ocdbd_channel", selectProperties, qFilter.toArray());
                    String channelProperty = channel.getString("channelproperty");
                    // Channel property A blocks the lookup. Any other property is mapped by
                    // ChannelAuthHelper to the bill type ids allowed for valet orders.
                    if ("A".equals(channelProperty)) // A--直接供货
                    {
                        view.showMessage(ResManager.loadKDString("\u8ba2\u8d27\u6e20\u9053\u6027\u8d28\u4e3a\u76f4\u63a5\u4f9b\u8d27\uff0c\u4e0d\u80fd\u521b\u5efa\u4ee3\u5ba2\u4e0b\u5355\uff0c\u8bf7\u5207\u6362\u6e20\u9053\u3002",
                                "ValetOrderBillPlugin_4", "occ-ocbmall-formplugin"));
                        event.setPreventDefault(true);
                        // Leaves the switch, so no bill-type filter is added for a blocked lookup.
                        break;
                    }
                    List<Long> billTypeIds = ChannelAuthHelper.getBillTypeIdForValetOrder(channelProperty);
                    event.getQueryFilter().addQFilter(new QFilter("id", QCP.in, billTypeIds));
                } else {
                    view.showMessage(ResManager.loadKDString("\u8bf7\u5148\u9009\u62e9\u8ba2\u8d27\u6e20\u9053\u3002",
                            "ValetOrderBillPlugin_3", "occ-ocbmall-formplugin"));
                    event.setPreventDefault(true);
                }
                break;
            case "orderchannelid":
                // 根据销售渠道、供货关系筛选订货渠道
                long saleChannelId = getModel().getLong("salechannelid_id");
                QFilter filter = new QFilter("salechannel.id", QCP.equals, saleChannelId);
                filter.and("enable", QCP.equals, Checked.YES.toString());
                filter.and(new QFilter("supplyrelation", QCP.equals, "B")); //查询代理的渠道授权
                String params = String.join(",", "id", "orderchannel");
                DynamicObject[] channelAuthArray = BusinessDataServiceHelper.load("ocdbd_channel_authorize", params,
                        filter.toArray());
                List<Long> channelIds = new ArrayList<>();
                if (channelAuthArray != null && channelAuthArray.length != 0) {
                    for (DynamicObject channelAuth : channelAuthArray) {
                        channelIds.add(channelAuth.getLong("orderchannel_id"));
                    }
                }
                event.getQueryFilter().addQFilter(new QFilter("id", QCP.in, channelIds));
                break;
            default:
                super.beforeQueryF7(event);
        }
    }

    @Override
    public QFilter getOrderChannelFilter() {
        // Reads the primary keys of the chosen sale channel and sale org, and asks SaleOrderUtil
        // for order channels under supply relation B.
        long saleChannelId = (Long) getBillData().getDynamicObject("salechannelid").getPkValue();
        long saleOrgId = (Long) getBillData().getDynamicObject("saleorgid").getPkValue();
        Set<Long> orderChannelIds = SaleOrderUtil.getOrderChannelIds(saleChannelId, saleOrgId, "B");
        if (!CommonUtils.isNull(orderChannelIds)) {
            return new QFilter("id", QCP.in, orderChannelIds);
        }
        // With no order channel found, the filter asks for id 0, so only a record with id 0 could
        // match.
        return new QFilter("id", QCP.equals, 0);
    }

    /**
     * 提交成功后直接打开代客下单的列表界面
     */
    @Override
    protected void afterOperation(SelectionEvent event, DynamicObject[] dataObjects, boolean success) {
        String eventId = event.getId();
        // Both the toolbar and the bottom submit button count. Failed operations and other events
        // open nothing, and super.afterOperation runs in every case.
        if (success && (eventId.equals("submit") || eventId.equals("bottomsubmit"))) {
            // 打开代客下单的列表界面
            OpenParam openParam = new OpenParam();
            openParam.setTarget(OpenParam.OpenTarget.MainTab);
            openParam.setViewId("ocepfp_valetorderlist");
            view.showView(openParam);
        }
        super.afterOperation(event, dataObjects, success);
    }
}
