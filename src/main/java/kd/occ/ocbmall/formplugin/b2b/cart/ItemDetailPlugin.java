/*
 * Backs a mall item detail page. onDataLoad reads the open parameters and fills in the supplier,
 * currency sign, item fields and image group, builds the attribute selectors through showAuxpty,
 * and prices the default selection. afterDataLoad then adds the promotion rows. onDataChange
 * reprices when an attribute or the quantity changes, and onClick either saves the item to the
 * cart or opens a demand order. showAuxpty writes the flexfieldN/flexauxptyN slots on the bill
 * data, and getAuxptyId reads them back, so the attribute id is only meaningful once showAuxpty
 * has run.
 */
package kd.occ.ocbmall.formplugin.b2b.cart;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.occ.ocbase.common.enums.channel.ChannelSupplyRelation;
import kd.occ.ocbase.common.util.DateUtil;
import kd.occ.ocbase.common.util.StringUtils;
import kd.occ.ocbmall.business.cart.CartHelp;
import kd.occ.ocbmall.business.order.OrderHelper;
import kd.occ.ocepfp.common.entity.Auxpty;
import kd.occ.ocepfp.common.entity.AuxptyValue;
import kd.occ.ocepfp.common.entity.ExtDynamicObject;
import kd.occ.ocepfp.common.entity.FlexEntity;
import kd.occ.ocepfp.common.entity.FlexMeta;
import kd.occ.ocepfp.common.entity.ImgObject;
import kd.occ.ocepfp.common.entity.OpenParam;
import kd.occ.ocepfp.common.util.BigDecimalUtil;
import kd.occ.ocepfp.common.util.PictureUtil;
import kd.occ.ocepfp.common.util.StringUtil;
import kd.occ.ocepfp.core.form.event.ClickEvent;
import kd.occ.ocepfp.core.form.event.DataChangeEvent;
import kd.occ.ocepfp.core.form.event.LoadDataEvent;
import kd.occ.ocepfp.core.form.plugin.ExtBillViewPlugin;
import kd.occ.ocepfp.core.service.auxpty.AuxptyHelper;
import kd.occ.ocepfp.core.servicehelper.userinfo.UserInfoHelper;

/**
 * 商品详情
 */
public class ItemDetailPlugin extends ExtBillViewPlugin {
    /**
     * Extra fields are filled only when both the order channel id and the sale org id are
     * non-zero; otherwise only the data from super is returned.
     */
    @Override
    public DynamicObject onDataLoad(LoadDataEvent event) {

        DynamicObject data = super.onDataLoad(event);
        long orderChannelId = event.getCustomParam().getLong("orderchannelid");
        DynamicObject orderChannel = BusinessDataServiceHelper.loadSingle(orderChannelId, "ocdbd_channel");
        // The price channel falls back to 0 when the order channel record cannot be loaded; it is
        // used only for the price lookup below.
        long priceChannelId = (orderChannel != null) ? orderChannel.getLong("pricechannel_id") : 0;
        long saleOrgId = event.getCustomParam().getLong("saleorgid");
        long saleChannelId = event.getCustomParam().getLong("salechannelid");
        String supplyRelation = event.getCustomParam().getString("supplyrelation");
        String qtyStr = event.getCustomParam().getString("qty");
        long itemId = event.getCustomParam().getLong("itemid");
        if (orderChannelId != 0 && saleOrgId != 0) {
            String supplier = "";
            // When the supply relation is SUPPLY_CHANNEL, the supplier is the sale channel's name;
            // otherwise it is the sale org's name; it stays empty when the lookup returns null.
            if (ChannelSupplyRelation.SUPPLY_CHANNEL.getValue().equals(supplyRelation)) {
                DynamicObject saleChannel = UserInfoHelper.getCustomerEntryById(saleChannelId);
                if (saleChannel != null) {
                    supplier = saleChannel.getString("name");
                }
            } else {
                DynamicObject saleOrg = UserInfoHelper.getSaleOrgById(saleOrgId);
                if (saleOrg != null) {
                    supplier = saleOrg.getString("name");
                }
            }
            // These ids are kept on the data so that onClick can read them back from the bill
            // data; the key supplyRelation is camel-cased, matching the read in onClick.
            data.set("supplier", supplier);
            data.set("orderchannelid", orderChannelId);
            data.set("saleorgid", saleOrgId);
            data.set("salechannelid", saleChannelId);
            data.set("supplyRelation", supplyRelation);

            DynamicObject customerEntity = UserInfoHelper.getCustomerEntryById(orderChannelId);
            long currencyId = 0;
            String currencySign = "";
            // The price shown is set to scale 2 through BigDecimalUtil.setScale.
            int amtprecision = 2;
            if (customerEntity != null) {
                // The sign is read through the currency reference path "currency.sign"; without a
                // customer entry, currencyId stays 0 and the sign stays empty.
                currencySign = customerEntity.getString(String.join(".", new String[]{"currency", "sign"}));
                currencyId = customerEntity.getLong("currency");
            }
            data.set("currencysign", currencySign);
            QFilter filter = new QFilter("id", "in", itemId);

            // The item is shown only if it is among the marketable goods for this org and channel
            // combination; when none match, no item fields, images or price are set.
            DynamicObjectCollection items = OrderHelper.getMarketableGoods(saleOrgId, saleChannelId, orderChannelId, filter);
            if (items != null && items.size() > 0) {
                DynamicObject itemInfo = items.get(0);
                data.set("item", itemId);
                data.set("itemname", itemInfo.getString("name"));
                data.set("number", itemInfo.getString("number"));
                long unitId = itemInfo.getLong("orderunit.id");
                data.set("unit", unitId);
                data.set("unitname", itemInfo.getString("orderunit.name"));
                // The quantity defaults to 1 when no qty parameter is given; a non-numeric string
                // makes the BigDecimal constructor throw NumberFormatException.
                BigDecimal qty = BigDecimal.ONE;
                if (StringUtils.isNotEmpty(qtyStr)) {
                    qty = new BigDecimal(qtyStr);
                }
                data.set("qty", qty);

                // The item record is loaded a second time with only id and the description fields,
                // to fetch the description tag.
                filter = new QFilter("id", "=", itemId);
                DynamicObject item = BusinessDataServiceHelper.loadSingle("ocdbd_iteminfo", String.join(",", new String[]{"id", "description", "description_tag"}), filter.toArray());
                data.set("description_tag", item.getString("description_tag"));


                //商品图片
                List<ImgObject> imgGroupList =  new ArrayList<>(6);
                if (StringUtil.isNotNull(itemInfo.getString("thumbnail"))) {
                    imgGroupList.add(new ImgObject(itemInfo.getString("thumbnail")));
                }
                if (StringUtil.isNotNull(itemInfo.getString("picture1"))) {
                    imgGroupList.add(new ImgObject(PictureUtil.getServerPictureUrl(itemInfo.getString("picture1"))));
                }
                if (StringUtil.isNotNull(itemInfo.getString("picture2"))) {
                    imgGroupList.add(new ImgObject(PictureUtil.getServerPictureUrl(itemInfo.getString("picture2"))));
                }
                if (StringUtil.isNotNull(itemInfo.getString("picture3"))) {
                    imgGroupList.add(new ImgObject(PictureUtil.getServerPictureUrl(itemInfo.getString("picture3"))));
                }
                if (StringUtil.isNotNull(itemInfo.getString("picture4"))) {
                    imgGroupList.add(new ImgObject(PictureUtil.getServerPictureUrl(itemInfo.getString("picture4"))));
                }
                if (StringUtil.isNotNull(itemInfo.getString("picture5"))) {
                    imgGroupList.add(new ImgObject(PictureUtil.getServerPictureUrl(itemInfo.getString("picture5"))));
                }

                billData.updateImgGroup("imggroup", imgGroupList);


                // 显示商品属性选项，再按默认选中的属性取价格
                showAuxpty(itemId);

                long auxptyId = getAuxptyId();
                // This load-time price uses the getPrice overload without quantity, whereas
                // onDataChange passes the current qty.
                BigDecimal price = OrderHelper.getPrice(saleOrgId, priceChannelId, saleChannelId, itemId, auxptyId, unitId, currencyId);
                getBillData().updateValue("price", BigDecimalUtil.setScale(price, amtprecision));
            }


        }
        return data;
    }

    /**
     * Promotions are loaded after every data load, without the non-zero channel and org check that
     * onDataLoad applies.
     */
    @Override
    public void afterDataLoad(LoadDataEvent event) {
        long orderChannelId = event.getCustomParam().getLong("orderchannelid");
        long saleOrgId = event.getCustomParam().getLong("saleorgid");
        long saleChannelId = event.getCustomParam().getLong("salechannelid");
        String itemId = String.valueOf(event.getCustomParam().getLong("itemid"));
        String supplyRelation = event.getCustomParam().getString("supplyrelation");

        showPromotion(orderChannelId, saleOrgId, saleChannelId, supplyRelation, itemId);
    }

    /**
     * 计算商品多层多属性
     */
    private void showAuxpty(long itemId) {

        // Each missing piece (item record, material, attribute list, flex meta) ends the method
        // quietly, leaving the attribute selectors untouched.
        DynamicObject itemInfo = BusinessDataServiceHelper.loadSingle(itemId, "ocdbd_iteminfo");
        if(itemInfo == null) {
            return;
        }
        long materialId = itemInfo.getLong("material_id");
        if (materialId == 0) {
            return;
        }
        List<Auxpty> auxptyList = AuxptyHelper.getAuxptyListByMaterialId(materialId);
        if (auxptyList == null || auxptyList.size() == 0) {
            return;
        }
        // Attributes are keyed by attribute id; when ids are duplicated, the later entry wins.
        Map<String, Auxpty> auxptyMap = auxptyList.stream().collect(Collectors.toMap(Auxpty::getAuxptyId, Function.identity(), (r1, r2) -> r2));
        FlexMeta flexMeta = AuxptyHelper.getFlexMetaByMaterialId(materialId);
        if (flexMeta == null) {
            return;
        }
        // The index starts at 1 and advances only for attributes that have values. For example, if
        // the first flex entity has no values, the second one takes slot 1, so it uses flexfield1
        // and flexauxpty1.
        AtomicInteger atomicIndex = new AtomicInteger(1);

        for (FlexEntity flexEntity : flexMeta.getFlexEntities()) {
            String auxptyId = flexEntity.getId();
            String flexfield = flexEntity.getFlexfield();
            Auxpty auxpty = auxptyMap.get(auxptyId);
            List<AuxptyValue> AuxptyValueList = auxpty.getAuxptyValues();
            if (AuxptyValueList == null || AuxptyValueList.size() == 0) {
                continue;
            }
            String auxptyName = auxpty.getAuxptyName();

            int index = atomicIndex.getAndIncrement();
            String controlId = "flexauxpty" + index;

            // The flex field name is stored in the numbered slot so that getAuxptyId can rebuild
            // the selection later.
            getBillData().updateValue("flexfield" + index, flexfield);
            List<ExtDynamicObject> radioList = new ArrayList<>(AuxptyValueList.size());
            // The first value is preselected; each radio option uses the value id as its value and
            // the value name as its label.
            String defaultValue = AuxptyValueList.get(0).getId();
            // 默认选中第一个属性值
            getBillData().updateValue(controlId, defaultValue);
            for (AuxptyValue auxptyValue : AuxptyValueList) {
                ExtDynamicObject radio = new ExtDynamicObject();
                radio.put("name", auxptyValue.getName());
                radio.put("value", auxptyValue.getId());
                radioList.add(radio);
            }
            getView().updateRadioGroupOptions(controlId, radioList);
            getView().updateControlName(controlId, auxptyName);

            // Only the slots reached here are shown; the others are left as they are.
            getView().hide(controlId, false);
        }

    }

    /**
     * Only flexauxpty1 to flexauxpty10 and qty trigger repricing, matching the ten slots that
     * getAuxptyId scans.
     */
    @Override
    protected void onDataChange(DataChangeEvent event) {
        String eventId = event.getId();
        switch (eventId) {
            case "flexauxpty1":
            case "flexauxpty2":
            case "flexauxpty3":
            case "flexauxpty4":
            case "flexauxpty5":
            case "flexauxpty6":
            case "flexauxpty7":
            case "flexauxpty8":
            case "flexauxpty9":
            case "flexauxpty10":
            case "qty":
                // 商品属性或数量变化时重新取价格
                long auxptyId = getAuxptyId();
                // The resolved attribute id is stored in auxptyid only on an attribute change, not
                // on a quantity change.
                if(eventId.contains("flexauxpty")) {
                    getBillData().updateValue("auxptyid", auxptyId);
                }
                // The channel and org ids come from the event's custom parameters here, while
                // onClick reads them from the bill data.
                long orderChannelId = event.getCustomParam().getLong("orderchannelid");
                DynamicObject orderChannel = BusinessDataServiceHelper.loadSingle(orderChannelId, "ocdbd_channel");
                long priceChannelId = (orderChannel != null) ? orderChannel.getLong("pricechannel_id") : 0;
                long saleOrgId = event.getCustomParam().getLong("saleorgid");
                long saleChannelId = event.getCustomParam().getLong("salechannelid");

                DynamicObject customerEntity = UserInfoHelper.getCustomerEntryById(orderChannelId);
                long currencyId = 0;
                int amtprecision = 2;
                if (customerEntity != null) {
                    currencyId = customerEntity.getLong("currency");
                }

                long itemId = getBillData().getLong("item");
                long unitId = getBillData().getLong("unit");
                BigDecimal qty = getBillData().getBigDecimal("qty");
                // Pricing uses the current quantity, so a quantity change can move the price
                // through this qty-aware overload.
                BigDecimal price = OrderHelper.getPrice(saleOrgId, priceChannelId, saleChannelId, itemId, auxptyId, unitId, currencyId, qty);
                getBillData().updateValue("price", BigDecimalUtil.setScale(price, amtprecision));
                break;
            default:
        }

        // super runs for every event after any repricing is done.
        super.onDataChange(event);
    }

    /**
     * For each filled slot from 1 to 10, builds an entry of flexProperty, value and type
     * "selectdata", then resolves the combination through AuxptyHelper using the item's material.
     * For example, flexfield1 set with flexauxpty1 = 101 and slot 2 empty gives a one-entry list.
     */
    private long getAuxptyId() {
        List<LinkedHashMap<String, String>> flexDataList = new ArrayList<>();
        for (int i = 1; i <= 10; i++) {
            String flexControlId = "flexfield" + i;
            String flexfield = getBillData().getString(flexControlId);
            // Empty slots are skipped rather than ending the loop, so gaps between slots are
            // tolerated.
            if (StringUtil.isNull(flexfield)) {
                continue;
            }
            String flexauxptyControl = flexControlId.replace("flexfield", "flexauxpty");
            long flexauxpty = getBillData().getLong(flexauxptyControl);
            // Any shown attribute without a selected value returns 0 instead of resolving a
            // partial combination.
            if (flexauxpty == 0) {
                return 0;
            }
            LinkedHashMap<String, String> flexDataEntity = new LinkedHashMap<>();
            flexDataEntity.put("flexProperty", flexfield);
            flexDataEntity.put("value", flexauxpty + "");
            flexDataEntity.put("type", "selectdata");
            flexDataList.add(flexDataEntity);
        }

        long itemId = getBillData().getLong("item");
        DynamicObject itemInfo = BusinessDataServiceHelper.loadSingle(itemId, "ocdbd_iteminfo");
        // It also returns 0 when the item on the bill data cannot be loaded.
        if(itemInfo == null) {
            return 0;
        }
        long materialId = itemInfo.getLong("material_id");

        return AuxptyHelper.getAuxptyId(materialId, flexDataList);
    }

    /**
     * Adds one promotionlist entry row for each promotion object from CartHelp, showing that row's
     * labels, its validity period and its description.
     */
    private void showPromotion(long orderChannelId, long saleOrgId, long saleChannelId, String supplyRelation, String itemId) {
        JSONArray promotionDetail = CartHelp.getPromotionDetail(orderChannelId, saleOrgId, saleChannelId, supplyRelation, itemId);
        int size = promotionDetail.size();

        for (int i = 0; i < size; i++) {
            DynamicObject policyData = billData.createNewEntryDynamicObject("promotionlist");
            JSONObject policyDataJSONObject = promotionDetail.getJSONObject(i);

            // Labels are read from the key "lable"; any text other than the four cases shows no
            // label.
            JSONArray labels = policyDataJSONObject.getJSONArray("lable");
            for (int j = 0; j < labels.size(); j++) {
                String label = labels.getString(j);
                switch (label) {
                    case "买赠/换购":
                        // Passing row index i with false shows the label control for that row
                        // only.
                        view.hide("promotionlabel1_b", false, i);
                        break;
                    case "满减":
                        view.hide("promotionlabel2_b", false, i);
                        break;
                    case "降价":
                        view.hide("promotionlabel3_b", false, i);
                        break;
                    case "折扣":
                        view.hide("promotionlabel4_b", false, i);
                        break;
                    default:
                }
            }

            Date effectivedate = policyDataJSONObject.getDate("effectiveDate");
            Date expirationdate = policyDataJSONObject.getDate("expirationDate");
            // The period is set only when both dates are present; each date is formatted as
            // yyyy/MM/dd HH:mm and the two are joined by a localized separator.
            if (effectivedate != null && expirationdate != null) {
                StringBuilder validperiod = new StringBuilder();
                validperiod.append(DateUtil.getDateFormat(effectivedate, "yyyy/MM/dd HH:mm"));
                validperiod.append(ResManager.loadKDString(" 至 ", "ItemDetailPlugin_0", "occ-ocbmall-formplugin", new Object[0]));
                validperiod.append(DateUtil.getDateFormat(expirationdate, "yyyy/MM/dd HH:mm"));
                policyData.set("validperiod", validperiod.toString());
            }
            String describe = policyDataJSONObject.getString("describe");
            policyData.set("describe", describe);

            // The row is added only after all its fields have been set.
            billData.addEntryRow("promotionlist", policyData);
        }
    }

    @Override
    protected void onClick(ClickEvent event) {
        String eventId = event.getId();

        switch (eventId) {
            case "addcart":
                // 加入购物车
                long orderChannelId = getBillData().getLong("orderchannelid");
                long saleOrgId = getBillData().getLong("saleorgid");
                long saleChannelId = getBillData().getLong("salechannelid");
                String supplyRelation = getBillData().getString("supplyRelation");
                DynamicObject data = getBillData().getDataObject();
                // The current attribute combination is written to the data under "auxpty" before
                // saving; it is 0 if any shown attribute has no selection.
                data.set("auxpty", getAuxptyId());
                List<DynamicObject> datas = new ArrayList<>();
                datas.add(data);
                OrderHelper.saveCartByQuickOrder(orderChannelId, saleOrgId, saleChannelId, supplyRelation, datas);
                // After saving, the global shopcar action is asked to refresh the cart count.
                getView().invokeGlobalAction("shopcar", "updateCartCount");
                view.showToastMessage(ResManager.loadKDString("成功加入购物车。", "ItemDetailPlugin_1", "occ-ocbmall-formplugin", new Object[0]));
                break;
            case "quickorder":
                // 立即订货
                orderChannelId = getBillData().getLong("orderchannelid");
                saleOrgId = getBillData().getLong("saleorgid");
                saleChannelId = getBillData().getLong("salechannelid");
                long itemId = getBillData().getLong("item");
                // The demand order opens in the main tab with every value passed as a string; the
                // item key here is "itemId", and qty is passed as its BigDecimal string.
                OpenParam openParam = new OpenParam();
                openParam.setTarget(OpenParam.OpenTarget.MainTab);
                openParam.setViewId("ocepfp_demandorder");
                openParam.addCustomParam("orderchannelid", orderChannelId + "");
                openParam.addCustomParam("saleorgid", saleOrgId + "");
                openParam.addCustomParam("salechannelid", saleChannelId + "");
                openParam.addCustomParam("itemId", itemId + "");
                openParam.addCustomParam("auxpty", getAuxptyId() + "");
                openParam.addCustomParam("qty", getBillData().getBigDecimal("qty").toString());
                getView().showView(openParam);
                break;
            default:
        }
        // super runs after either button action, as well as for every other click.
        super.onClick(event);
    }

}
