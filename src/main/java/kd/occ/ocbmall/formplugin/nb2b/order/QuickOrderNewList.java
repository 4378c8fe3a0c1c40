/*
 * Drives a quick-order product list with two views: a card list bound to the itemlist entry and a
 * table bound to tableentry, whose fields carry a _t suffix. From either view the buyer can add
 * items to the cart, toggle common-use and attention marks, open item details, and narrow the list
 * with supplier, brand and label filter panels. Most handlers return at once when the page comes
 * from the custom portal. New data queues a loadFilter client callback that builds the panels, and
 * panel selections reach doIfSearchParamChanged, which updates QuickSearchFilters or the supplier
 * and reloads the list.
 */
package kd.occ.ocbmall.formplugin.nb2b.order;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.occ.ocbase.business.b2b.B2BCartHelper;
import kd.occ.ocbase.business.b2b.B2BUserHelper;
import kd.occ.ocbase.business.b2b.ItemBusinessHelper;
import kd.occ.ocbase.business.helper.UnitConvertHelper;
import kd.occ.ocbase.common.entity.b2b.CartInfo;
import kd.occ.ocbase.common.enums.Checked;
import kd.occ.ocbase.common.model.BMallAppInfo;
import kd.occ.ocbase.common.util.StringUtils;
import kd.occ.ocbase.common.util.SysParamsUtil;
import kd.occ.ocbase.common.util.UserUtil;
import kd.occ.ocbmall.formplugin.nb2b.base.CustomFilterFieldView;
import kd.occ.ocbmall.formplugin.nb2b.order.entity.QuickSearchFilters;
import kd.occ.ocbmall.nb2b.common.constant.CheckBox;

/**
 * @desc 快速订货清单
 */
public class QuickOrderNewList extends QuickOrderBaseList {

    /**
     * 视图：卡片列表视图
     */
    private static final String VECTORAP_CARD = "vectorap_card";

    /**
     * 视图：表格列表视图
     */
    private static final String VECTORAP_TABLE = "vectorap_table";

    /**
     * 容器：商品卡片数据
     */
    private static final String CARDVIEW = "cardview";

    /**
     * 容器：商品表格数据
     */
    private static final String TABLEVIEW = "tableview";

    /**
     * 视图：查看商品详情
     */
    private static final String THUMBNAILPANELAP = "thumbnailpanelap";

    /**
     * 表格视图：查看商品详情
     */
    private static final String THUMBNAILPANELAP_T = "thumbnailpanelap_t";

    /**
     * 视图：点击常购商品
     */
    private static final String COMMONUSEPANEL = "commonusepanel";

    /**
     * 视图：点击商品关注
     */
    private static final String ATTENTIONPANEL = "attentionpanel";

    /**
     * 品牌按钮：更多
     */
    private static final String MORE_BRAND = "brand_showmore";

    /**
     * 品牌按钮：收起
     */
    private static final String HIDE_BRAND = "brand_hide";

    /**
     * 标签按钮：更多
     */
    private static final String MORE_LABEL = "label_showmore";

    /**
     * 标签按钮：收起
     */
    private static final String HIDE_LABEL = "label_hide";

    /**
     * 供应商按钮：更多
     */
    private static final String MORE_SUPPLIER = "supplier_showmore";

    /**
     * 供应商按钮：收起
     */
    private static final String HIDE_SUPPLIER = "supplier_hide";

    /**
     * 是否点击了更多or收起
     */
    private boolean isClickShowOrHiden = false;

    /**
     * Registers clicks for the two view switches, both detail panels, the card and table forms of
     * the common-use and attention toggles, and the more/hide buttons of the three filter panels;
     * under the custom portal none of these controls gets a listener here.
     */
    @Override
    public void registerListener(EventObject e) {
        if (BMallAppInfo.isFromCustomOccPortal()) {
            return;
        }
        addClickListeners(new String[]{VECTORAP_CARD, VECTORAP_TABLE, THUMBNAILPANELAP, THUMBNAILPANELAP_T,
                COMMONUSEPANEL, ATTENTIONPANEL, "commonuse_no_label", "commonuse_no_logo", "commonuse_no",
                "commonuse_yes_label", "commonuse_yes_logo", "commonuse_yes", "commonuse_no_label_t",
                "commonuse_no_logo_t", "commonuse_no_t", "commonuse_yes_label_t", "commonuse_yes_logo_t",
                "commonuse_yes_t", "attention_no_label", "attention_no_logo", "attention_no", "attention_yes_label",
                "attention_yes_logo", "attention_yes", "attention_no_label_t", "attention_no_logo_t", "attention_no_t",
                "attention_yes_label_t", "attention_yes_logo_t", "attention_yes_t", MORE_BRAND, HIDE_BRAND, MORE_LABEL,
                HIDE_LABEL, MORE_SUPPLIER, HIDE_SUPPLIER
        });
    }

    /**
     * Dispatches on the clicked control key. The switch handles view toggling, item details and
     * panel expansion, while the two prefix checks after it handle the toggles, so a key such as
     * commonuse_yes_t falls through default and is caught by startsWith.
     */
    @Override
    public void click(EventObject evt) {
        if (BMallAppInfo.isFromCustomOccPortal()) {
            return;
        }
        String key = ((Control) evt.getSource()).getKey();
        switch (key) {
            // Card and table views are mutually exclusive: showing one hides the other.
            case VECTORAP_CARD:
                this.getView().setVisible(true, new String[]{CARDVIEW});
                this.getView().setVisible(false, new String[]{TABLEVIEW});

                break;
            case VECTORAP_TABLE:
                this.getView().setVisible(false, new String[]{CARDVIEW});
                this.getView().setVisible(true, new String[]{TABLEVIEW});
                break;
            case THUMBNAILPANELAP:
                // 当前行
                int index = this.getModel().getEntryCurrentRowIndex("itemlist");
                DynamicObject data = this.getModel().getEntryRowEntity("itemlist", index);
                // From the mall the detail opens in a new browser window hosting b2b_mall, which
                // is told the real form through targetFormId; otherwise ocbmall_itemdetail opens
                // directly with the show type chosen by BMallAppInfo.getShowType.
                FormShowParameter fsp = new FormShowParameter();
                if (BMallAppInfo.isFromMall(this.getView())) {
                    fsp.getOpenStyle().setShowType(ShowType.NewWindow);
                    fsp.getOpenStyle().setTargetKey("_blank");
                    fsp.setFormId("b2b_mall");
                    fsp.setCustomParam("targetFormId", "ocbmall_itemdetail");
                } else {
                    fsp.getOpenStyle().setShowType(BMallAppInfo.getShowType(ShowType.NewTabPage));
                    fsp.setFormId("ocbmall_itemdetail");
                }
                // The detail form receives the row's item, channels, sales org, currency and unit
                // as ids read through the reference fields, plus the quantity entered on the row.
                fsp.setCustomParam("itemid", data.getLong("itemid.id"));
                fsp.setCustomParam("orderchannelid", data.getLong("orderchannelid.id"));
                fsp.setCustomParam("salechannelid", data.getLong("salechannelid.id"));
                fsp.setCustomParam("saleorgid", data.getLong("saleorgid.id"));
                fsp.setCustomParam("currencyid", data.getLong("currencyid.id"));
                fsp.setCustomParam("unitid", data.getLong("unitid.id"));
                fsp.setCustomParam("qty", data.getBigDecimal("qty"));
                this.getView().showForm(fsp);
                break;
            // Same as the card branch, but reads the current tableentry row and its _t fields.
            case THUMBNAILPANELAP_T:
                index = this.getModel().getEntryCurrentRowIndex("tableentry");
                data = this.getModel().getEntryRowEntity("tableentry", index);
                fsp = new FormShowParameter();
                if (BMallAppInfo.isFromMall(this.getView())) {
                    fsp.getOpenStyle().setShowType(ShowType.NewWindow);
                    fsp.getOpenStyle().setTargetKey("_blank");
                    fsp.setFormId("b2b_mall");
                    fsp.setCustomParam("targetFormId", "ocbmall_itemdetail");
                } else {
                    fsp.getOpenStyle().setShowType(BMallAppInfo.getShowType(ShowType.NewTabPage));
                    fsp.setFormId("ocbmall_itemdetail");
                }
                fsp.setCustomParam("itemid", data.getLong("itemid_t.id"));
                fsp.setCustomParam("orderchannelid", data.getLong("orderchannelid_t.id"));
                fsp.setCustomParam("salechannelid", data.getLong("salechannelid_t.id"));
                fsp.setCustomParam("saleorgid", data.getLong("saleorgid_t.id"));
                fsp.setCustomParam("currencyid", data.getLong("currencyid_t.id"));
                fsp.setCustomParam("unitid", data.getLong("unitid_t.id"));
                fsp.setCustomParam("qty", data.getBigDecimal("qty_t"));
                this.getView().showForm(fsp);
                break;
            // Each more/hide click sets isClickShowOrHiden, which onGetControl checks before
            // treating control lookups as filter selections.
            case MORE_BRAND:
                this.isClickShowOrHiden = true;
                this.getBrandFilterFieldView().showMoreItems();
                break;
            case HIDE_BRAND:
                this.isClickShowOrHiden = true;
                this.getBrandFilterFieldView().hideMoreItems();
                break;
            case MORE_LABEL:
                this.isClickShowOrHiden = true;
                this.getLabelFilterFieldView().showMoreItems();
                break;
            case HIDE_LABEL:
                this.isClickShowOrHiden = true;
                this.getLabelFilterFieldView().hideMoreItems();
                break;
            case MORE_SUPPLIER:
                this.isClickShowOrHiden = true;
                this.getSupplierFilterFieldView().showMoreItems();
                break;
            case HIDE_SUPPLIER:
                this.isClickShowOrHiden = true;
                this.getSupplierFilterFieldView().hideMoreItems();
                break;
            default:
                break;
        }
        // Flips the common-use mark of the current row: the stored record is added or removed
        // through setAttention with the negated flag, then both the card and table flags at that
        // index are set to the new value.
        if (key.startsWith("commonuse")) {
            int index;
            // Keys containing _t come from the table view, so the index is taken from tableentry;
            // other keys use itemlist.
            if (key.contains("_t")) {
                // 当前行
                index = this.getModel().getEntryCurrentRowIndex("tableentry");
            } else {
                // 当前行
                index = this.getModel().getEntryCurrentRowIndex("itemlist");
            }
            // The row itself is read from itemlist at that index, so the item id and current flag
            // come from the card entry.
            DynamicObject data = this.getModel().getEntryRowEntity("itemlist", index);
            long itemId = data.getLong("itemid.id");
            boolean isCommonUse = data.getBoolean("iscommonuse");
            setAttention("ocdbd_item_commonuse", "itemid", itemId, !isCommonUse);
            // 修改绑定值
            this.setValue("iscommonuse", !isCommonUse, index);
            this.setValue("iscommonuse_t", !isCommonUse, index);
        }
        // Same toggle for attention, stored in ocdbd_item_attention, after which the attention
        // badge is refreshed.
        if (key.startsWith("attention")) {
            int index;
            if (key.contains("_t")) {
                // 点击关注当前行
                index = this.getModel().getEntryCurrentRowIndex("tableentry");
            } else {
                // 点击关注当前行
                index = this.getModel().getEntryCurrentRowIndex("itemlist");
            }
            DynamicObject data = this.getModel().getEntryRowEntity("itemlist", index);
            long itemId = data.getLong("itemid.id");
            boolean isAttention = data.getBoolean("isattention");
            setAttention("ocdbd_item_attention", "itemid", itemId, !isAttention);
            // 修改绑定值
            this.setValue("isattention", !isAttention, index);
            this.setValue("isattention_t", !isAttention, index);
            B2BUserHelper.setAttentionBadgeInfo(this.getView());
        }
        super.click(evt);
    }

    /**
     * Makes the stored mark for one item in formId match isAttention. Adding first queries for an
     * existing record so none is saved twice; removing deletes without checking. Example:
     * isAttention true with a record already present does nothing, while false deletes whatever
     * the lookup found.
     */
    private void setAttention(String formId, String itemKey, long itemId, boolean isAttention) {
        List<Long> attentionIds = ItemBusinessHelper.queryAttentionItemIds(formId, itemKey,
                Collections.singletonList(itemId));
        if (isAttention && attentionIds.isEmpty()) {
            ItemBusinessHelper.saveItemAttention(Collections.singletonList(itemId), formId, itemKey);
        }
        if (!isAttention) {
            ItemBusinessHelper.deleteItemAttention(Collections.singletonList(itemId), formId, itemKey);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Under the custom portal the six more/hide buttons are hidden and no supplier, cache or
        // filter setup happens.
        if (BMallAppInfo.isFromCustomOccPortal()) {
            this.getView().setVisible(false, MORE_BRAND, HIDE_BRAND, MORE_LABEL, HIDE_LABEL, MORE_SUPPLIER,
                    HIDE_SUPPLIER);
            return;
        }
        // A supply relation id of 0 means the login carries none, so the base initSupplierId is
        // used; otherwise that id preselects supplier_plat_.
        long supplierId = B2BUserHelper.getLoginSupplyRelationId();
        if (supplierId == 0L) {
            this.initSupplierId();
        } else {
            this.setValue("supplier_plat_", supplierId);
        }
        // 如果是从首页进入，默认显示我的关注
        String isfrommaintop = (String) this.getView().getFormShowParameter().getCustomParam("isfrommaintop");
        // When the page was opened with isfrommaintop, customfilter starts as myattention, the
        // same cache entry the myattention operation writes.
        if (StringUtils.isNotNull(isfrommaintop)) {
            this.getPageCache().put("customfilter", "myattention");
        }
        // The filter panels are built in clientCallBack after this client round trip, not in this
        // method.
        this.getView().addClientCallBack("loadFilter");
    }

    /**
     * Only the loadFilter callback queued by afterCreateNewData is handled; it builds the
     * supplier, brand and label panels.
     */
    public void clientCallBack(ClientCallBackEvent e) {
        if ("loadFilter".equals(e.getName())) {
            this.initFilter();
        }
    }

    /**
     * The list is filled before binding and the table view is then hidden, so the card view is the
     * one shown first.
     */
    @Override
    public void beforeBindData(EventObject e) {
        if (BMallAppInfo.isFromCustomOccPortal()) {
            return;
        }
        // 填充列表数据
        this.loadDataList(false);
        // 加载表单数据后再隐藏 隐藏表格视图
        this.getView().setVisible(false, new String[]{TABLEVIEW});
    }

    /**
     * Keeps the table's base-unit and assist-unit quantities in step, after passing every changed
     * field to doIfSearchParamChanged; nothing runs while triggerChangeEvent is false.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        if (BMallAppInfo.isFromCustomOccPortal()) {
            return;
        }
        if (!this.triggerChangeEvent) {
            return;
        }
        String key = e.getProperty().getName();
        this.doIfSearchParamChanged(key);
        int index;
        DynamicObject data;
        long unitId;
        long assistUnitId;
        long materialId;
        BigDecimal qty;
        BigDecimal assistQty;
        switch (key) {
            // Editing qty_t converts it for the row's material from unitid_t to assistunitid_t and
            // writes assistqty_t, calling setValue with a trailing false.
            case "qty_t":
                index = this.getModel().getEntryCurrentRowIndex("tableentry");
                data = this.getModel().getEntryRowEntity("tableentry", index);
                unitId = data.getLong("unitid_t_id");
                assistUnitId = data.getLong("assistunitid_t_id");
                materialId = data.getLong("materialid_t_id");
                qty = data.getBigDecimal("qty_t");
                assistQty = UnitConvertHelper.calculateDestQty(qty, materialId, unitId, assistUnitId);
                this.setValue("assistqty_t", assistQty, index, false);
                break;
            // The reverse conversion: assistqty_t goes from assistunitid_t back to unitid_t and is
            // written to qty_t, this time without the trailing false.
            case "assistqty_t":
                index = this.getModel().getEntryCurrentRowIndex("tableentry");
                data = this.getModel().getEntryRowEntity("tableentry", index);
                unitId = data.getLong("unitid_t_id");
                assistUnitId = data.getLong("assistunitid_t_id");
                materialId = data.getLong("materialid_t_id");
                assistQty = data.getBigDecimal("assistqty_t");
                qty = UnitConvertHelper.calculateDestQty(assistQty, materialId, assistUnitId, unitId);
                this.setValue("qty_t", qty, index);
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs evt) {
        if (BMallAppInfo.isFromCustomOccPortal()) {
            return;
        }
        String key = ((AbstractOperate) evt.getSource()).getOperateKey();
        DynamicObject data;
        List<CartInfo> cartInfoList;
        List<DynamicObject> datas;
        int index;
        String multiUnitOrder;
        switch (key) {
            case "addcart":
                index = this.getModel().getEntryCurrentRowIndex("itemlist");
                data = this.getModel().getEntryRowEntity("itemlist", index);
                // When the multi-unit order parameter is anything other than A, the card add opens
                // the unit/quantity dialog and cancels the operation, returning before
                // super.beforeDoOperation; closedCallBack finishes the add. With A the row goes
                // straight to the cart.
                multiUnitOrder = SysParamsUtil.getMultiUnitOrder();
                if (!"A".equals(multiUnitOrder)) {
                    // 弹出单位数量选择框，由关闭回调加入购物车
                    this.selectUnitQty(index, data, "");
                    evt.setCancel(true);
                    return;
                } else {
                    datas = new ArrayList<DynamicObject>();
                    datas.add(data);
                    // The card row uses an empty suffix, so createCartInfo reads fields such as
                    // saleorgid_id.
                    cartInfoList = this.createCartInfo(datas, "");
                    B2BCartHelper.updateCartInfo(cartInfoList);

                    B2BUserHelper.setShopCarBadgeInfo(this.getView());
                    this.getView().showSuccessNotification(
                            ResManager.loadKDString("成功加入购物车！", "QuickOrderNewList_0", "occ-ocbmall-formplugin"));
                }
                break;
            // The table add always writes directly, with no multi-unit check, using the _t fields.
            case "addcart_t":
                index = this.getModel().getEntryCurrentRowIndex("tableentry");
                data = this.getModel().getEntryRowEntity("tableentry", index);
                datas = new ArrayList<DynamicObject>();
                datas.add(data);
                cartInfoList = this.createCartInfo(datas, "_t");
                B2BCartHelper.updateCartInfo(cartInfoList);

                B2BUserHelper.setShopCarBadgeInfo(this.getView());
                this.getView().showSuccessNotification(
                        ResManager.loadKDString("成功加入购物车！", "QuickOrderNewList_0", "occ-ocbmall-formplugin"));
                break;
            // The three scope operations store their key under customfilter in the page cache, the
            // entry afterCreateNewData may preset, and then reload the list.
            case "all":
            case "myattention":
            case "mycommonuse":
                this.getView().getPageCache().put("customfilter", key);
                this.refreshDataList();
                break;
            default:
                break;
        }
        super.beforeDoOperation(evt);
    }

    /**
     * After an add-to-cart operation, the row's cart quantity is refreshed from the stored cart
     * line.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        String key = evt.getOperateKey();
        int index;
        DynamicObject data;
        switch (key) {
            case "addcart":
                index = this.getModel().getEntryCurrentRowIndex("itemlist");
                data = this.getModel().getEntryRowEntity("itemlist", index);
                this.updateCartQty(index, data, "");
                break;
            case "addcart_t":
                index = this.getModel().getEntryCurrentRowIndex("tableentry");
                data = this.getModel().getEntryRowEntity("tableentry", index);
                this.updateCartQty(index, data, "_t");
                break;
            default:
                break;
        }
        super.afterDoOperation(evt);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        // Finishes the dialog path: the unit dialog returns the row index as a string, and only a
        // non-empty return refreshes the cart quantity, updates the mall badge when in the mall,
        // and shows the notice.
        String actionId = evt.getActionId();
        switch (actionId) {
            case "addcart":
                String indexStr = (String) evt.getReturnData();
                if (StringUtils.isNotNull(indexStr)) {
                    // The index is parsed and the row is read from tableentry with the _t suffix;
                    // a return of 3, for example, refreshes tableentry row 3.
                    this.updateCartQty(Integer.parseInt(indexStr),
                            this.getModel().getEntryRowEntity("tableentry", Integer.parseInt(indexStr)), "_t");
                    if (BMallAppInfo.isFromMall(this.getView())) {
                        B2BUserHelper.setMallShopCarBadgeInfo(this.getView(), false);
                    }
                    this.getView().showSuccessNotification(
                            ResManager.loadKDString("成功加入购物车！", "QuickOrderNewList_0", "occ-ocbmall-formplugin"));
                }
                break;
            default:
                break;
        }
        super.closedCallBack(evt);
    }

    /**
     * 更新购物车数量
     */
    private void updateCartQty(int index, DynamicObject data, String suffix) {
        // 更新购物车数量
        long itemId = data.getLong("itemid" + suffix + "." + "id");
        // Ids are read through reference fields named base + suffix + .id, so the suffix is empty
        // for the card entry and _t for the table.
        long orderChannelId = data.getLong("orderchannelid" + suffix + "." + "id");
        long saleOrgId = data.getLong("saleorgid" + suffix + "." + "id");
        long saleChannelId = data.getLong("salechannelid" + suffix + "." + "id");
        long unitId = data.getLong("unitid" + suffix + "." + "id");

        // Looks up the current user's cart line matching org, both channels, item and unit,
        // loading only qty. With no match the shown cart quantity is left unchanged; a match is
        // written to cartqty_t at index, whatever the suffix.
        QFilter filter = new QFilter("user", "=", UserUtil.getCurrUserId());
        filter.and("saleorg", "=", saleOrgId);
        filter.and("orderchannel", "=", orderChannelId);
        filter.and("salechannel", "=", saleChannelId);
        filter.and("item", "=", itemId);
        filter.and("unit", "=", unitId);
        DynamicObject cartData = BusinessDataServiceHelper.loadSingle("ocepfp_cart", "qty", filter.toArray());
        if (cartData != null) {
            this.getModel().setValue("cartqty_t", cartData.getBigDecimal("qty"), index);
        }
    }

    /**
     * 弹出多计量单位选择框
     *
     * @param index
     * @param data
     */
    private void selectUnitQty(int index, DynamicObject data, String suffix) {
        // Opens a modal unit/quantity dialog seeded with the row's org, channels, item, currency,
        // price and quantity, with the auxiliary property fixed at 0.
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("ocdma_selectunitqty");
        parameter.getOpenStyle().setShowType(ShowType.Modal);

        CartInfo cart = new CartInfo();
        cart.setSaleOrgId(data.getLong("saleorgid" + suffix + "_" + "id"));
        cart.setSaleChannelId(data.getLong("salechannelid" + suffix + "_" + "id"));
        cart.setOrderChannelId(data.getLong("orderchannelid" + suffix + "_" + "id"));
        cart.setItemId(data.getLong("itemid" + suffix + "_" + "id"));
        cart.setCurrencyId(data.getLong("currencyid" + suffix + "_" + "id"));
        cart.setPrice(data.getBigDecimal("itemprice" + suffix));
        cart.setQty(data.getBigDecimal("qty" + suffix));
        cart.setAuxptyId(0L);

        parameter.setCustomParam("cartInfo", cart);
        // The index travels as a string and comes back as the dialog's return data, which
        // closedCallBack parses with Integer.parseInt.
        parameter.setCustomParam("index", index + "");

        // The callback id addcart routes the dialog result to the addcart case of closedCallBack.
        parameter.setCloseCallBack(new CloseCallBack(this, "addcart"));
        this.getView().showForm(parameter);
    }

    /**
     * 查询条件变更
     */
    private boolean doIfSearchParamChanged(String key) {
        // Recognises filter fields by key prefix, ignoring case, so brandfilter_12 counts as a
        // brand filter; any other key returns false without reloading.
        boolean isSupplierFilter = key.toLowerCase().indexOf("supplierfilter_") == 0;
        boolean isBrandFilter = key.toLowerCase().indexOf("brandfilter_") == 0;
        boolean isLabelfilter = key.toLowerCase().indexOf("labelfilter_") == 0;
        boolean isSearch = isSupplierFilter || isBrandFilter || isLabelfilter;
        if (!isSearch) {
            return false;
        }
        // Brand and label selections become QFilters submitted under brand_plat_ and label_plat_.
        // A supplier key carries its id after the first underscore, so supplierfilter_88 selects
        // supplier 88.
        if (isBrandFilter) {
            QuickSearchFilters quickSearchFilters = this.getQuickSearchFilters();
            quickSearchFilters.addFilter("brand_plat_", this.getBrandQFilter());
            quickSearchFilters.submit();
        } else if (isLabelfilter) {
            QuickSearchFilters quickSearchFilters = this.getQuickSearchFilters();
            quickSearchFilters.addFilter("label_plat_", this.getLabelQFilter());
            quickSearchFilters.submit();
        } else if (isSupplierFilter) {
            this.setSupplierId(Long.parseLong(key.split("_")[1]));
        }
        // Every recognised filter change reloads the list and returns true.
        this.refreshDataList();
        return true;
    }

    /**
     * 获过滤条件 - 品牌
     *
     * @return
     */
    private QFilter getBrandQFilter() {
        QuickSearchFilters quickSearchFilters = this.getQuickSearchFilters();
        List<Long> selectBrandIds = quickSearchFilters.getSelectList("brandfilter");
        // Null when no brand is selected, otherwise a filter on items whose itembrands include a
        // selected id.
        if (selectBrandIds != null && !selectBrandIds.isEmpty()) {
            return new QFilter("itembrands", "in", selectBrandIds);
        }
        return null;
    }

    /**
     * 获过滤条件 - 标签
     *
     * @return
     */
    private QFilter getLabelQFilter() {
        QuickSearchFilters quickSearchFilters = this.getQuickSearchFilters();
        List<Long> selectLabels = quickSearchFilters.getSelectList("labelfilter");
        // Labels filter indirectly: the enabled labels among the selection are queried in
        // ocdbd_item_label, and the items in their entry rows become an id filter. Example: labels
        // 5 and 7 listing items 100 and 101 give id in (100, 101).
        if (selectLabels != null && !selectLabels.isEmpty()) {
            QFilter filter = new QFilter("id", "in", selectLabels);
            filter.and("enable", "=", CheckBox.Yes.getValue());
            DynamicObjectCollection itemLabels = QueryServiceHelper.query("ocdbd_item_label",
                    "entryentity.item", filter.toArray());
            // A null query result, like an empty selection, yields no filter.
            if (itemLabels != null) {
                List<Long> itemIds = itemLabels.stream().map(r -> r.getLong("entryentity.item"))
                        .collect(Collectors.toList());
                return new QFilter("id", "in", itemIds);
            }
        } else {
            return null;
        }
        return null;
    }

    /**
     * 创建购物车数据对象
     *
     * @param datas
     * @return
     */
    private List<CartInfo> createCartInfo(List<DynamicObject> datas, String suffix) {
        // Maps each row to a CartInfo flagged addcart, reading fields named base + suffix + _id,
        // such as itemid_t_id for the table; null or empty input gives an empty list.
        if (datas != null && !datas.isEmpty()) {
            List<CartInfo> cartInfoList = new ArrayList<CartInfo>(datas.size());
            for (DynamicObject data : datas) {
                CartInfo cartInfo = new CartInfo();
                cartInfo.setSaleOrgId(data.getLong("saleorgid" + suffix + "_" + "id"));
                cartInfo.setSaleChannelId(data.getLong("salechannelid" + suffix + "_" + "id"));
                cartInfo.setOrderChannelId(data.getLong("orderchannelid" + suffix + "_" + "id"));
                cartInfo.setItemId(data.getLong("itemid" + suffix + "_" + "id"));
                cartInfo.setQty(data.getBigDecimal("qty" + suffix));
                cartInfo.setUnitId(data.getLong("unitid" + suffix + "_" + "id"));
                cartInfo.setOp("addcart");
                cartInfoList.add(cartInfo);
            }
            return cartInfoList;
        }
        return new ArrayList(0);
    }

    /**
     * 初始化过滤条件，包括供应商、品牌、标签
     */
    private void initFilter() {
        // 初始化供应商
        this.initSupplierItems();
        // 初始化品牌
        this.initBrandItems();
        // 初始化标签
        this.initLabelItems();
    }

    /**
     * 初始化供应商
     */
    private void initSupplierItems() {
        // 隐藏供应商下拉框
        this.getView().setVisible(false, "supplier_plat_");
        // Builds the supplier panel items and gives the clicked style to the entry keyed
        // supplierfilter_ plus the current supplier id.
        CustomFilterFieldView supplierFilterFieldView = this.getSupplierFilterFieldView();
        supplierFilterFieldView.initItems();
        supplierFilterFieldView.doClickStyle("supplierfilter_" + this.getSupplierId());
    }

    /**
     * 设置当前选中的供应商
     */
    private void setSupplierId(long id) {
        // Sets supplier_plat_ by id rather than by object, for the supplier picked in the panel.
        this.getModel().setItemValueByID("supplier_plat_", id);
    }

    /**
     * 供应商过滤器容器
     *
     * @return
     */
    private CustomFilterFieldView getSupplierFilterFieldView() {
        // Supplier panel in flexpanelap20_plat_ showing label-style entries from
        // ocdbd_channel_authorize, narrowed by getSupplierFilter.
        CustomFilterFieldView supplierFilterFieldView = new CustomFilterFieldView(this.getView(), "supplier",
                "flexpanelap20_plat_", "label");
        // 实体标识,过滤条件
        QFilter qFilter = this.getSupplierFilter();
        supplierFilterFieldView.setDataSetQueryInfo("ocdbd_channel_authorize", qFilter);
        return supplierFilterFieldView;
    }

    /**
     * 初始化品牌
     */
    private void initBrandItems() {
        CustomFilterFieldView customFilterFieldView = this.getBrandFilterFieldView();
        customFilterFieldView.initItems();
    }

    /**
     * 品牌过滤器容器
     *
     * @return
     */
    private CustomFilterFieldView getBrandFilterFieldView() {
        // Brand panel in flexpanelap31_plat_ with checkbox entries for enabled brands only.
        CustomFilterFieldView brandFilterFieldView = new CustomFilterFieldView(this.getView(), "brand",
                "flexpanelap31_plat_", "checkbox");
        // 实体标识,过滤条件
        brandFilterFieldView.setDataSetQueryInfo("mdr_item_brand", new QFilter("enable", "=", Checked.YES.toString()));
        return brandFilterFieldView;
    }

    /**
     * 初始化标签
     */
    private void initLabelItems() {
        // 隐藏标签下拉框
        this.getView().setVisible(false, "label_plat_");
        CustomFilterFieldView customFilterFieldView = this.getLabelFilterFieldView();
        customFilterFieldView.initItems();
    }

    /**
     * 标签过滤器容器
     *
     * @return
     */
    private CustomFilterFieldView getLabelFilterFieldView() {
        // Label panel in flexpanelap41_plat_ with checkbox entries for enabled item labels only.
        CustomFilterFieldView labelFilterFieldView = new CustomFilterFieldView(this.getView(), "label",
                "flexpanelap41_plat_", "checkbox");
        // 实体标识,过滤条件
        labelFilterFieldView.setDataSetQueryInfo("ocdbd_item_label",
                new QFilter("enable", "=", Checked.YES.toString()));
        return labelFilterFieldView;
    }

    /**
     * Treats control lookups whose key contains a filter prefix as panel selections; once any
     * more/hide button has been clicked, this flag stays set and every lookup is ignored.
     */
    public void onGetControl(OnGetControlArgs e) {
        // 点击了更多和收起，未选过滤条件
        if (isClickShowOrHiden) {
            return;
        }
        // 处理品牌过滤器选择数据
        if (e.getKey().indexOf("brandfilter_") >= 0) {
            // The id is the text after the first underscore: brandfilter_12 adds 12 to the
            // selected brands, then the brand filter is rebuilt and the list reloaded.
            Long id = Long.valueOf(e.getKey().split("_")[1]);
            QuickSearchFilters quickSearchFilters = this.getQuickSearchFilters();
            quickSearchFilters.addSelectId("brandfilter", id);
            this.doIfSearchParamChanged(e.getKey());
            // 处理标签过滤器选择数据
        } else if (e.getKey().indexOf("labelfilter_") >= 0) {
            Long id = Long.valueOf(e.getKey().split("_")[1]);
            QuickSearchFilters quickSearchFilters = this.getQuickSearchFilters();
            quickSearchFilters.addSelectId("labelfilter", id);
            this.doIfSearchParamChanged(e.getKey());
            // 处理供应商过滤器选择数据
        } else if (e.getKey().indexOf("supplierfilter_") >= 0) {
            // Supplier picks restyle the clicked entry and pass the key on, where its id becomes
            // the selected supplier.
            CustomFilterFieldView supplierFilterFieldView = this.getSupplierFilterFieldView();
            supplierFilterFieldView.doClickStyle(e.getKey());
            this.doIfSearchParamChanged(e.getKey());
        }
    }
}
