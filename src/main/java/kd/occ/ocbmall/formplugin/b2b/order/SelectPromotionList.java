/*
 * Lists the promotional gift rows for an order opened from a parent order form, and keeps that
 * parent order's promotion data in step with what the user picks. On load it has OrderHelper
 * calculate the order's promotions and writes every result row into the parent's promotion_entry.
 * It then caps each goods line's promotion deduction and spreads the capped amount back over the
 * promotion rows. Only the gift rows (row type B) are shown here. beforeBindData presets
 * quantities and selection locks per result group and gift group, and confirm validates the picks,
 * appends them to goodslist and prunes promotion_entry. A close event without "selections" reverts
 * the parent, and the lazily built orderAlgo is shared by every repricing step.
 */
package kd.occ.ocbmall.formplugin.b2b.order;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.occ.ocbase.common.constants.BigDecimalConstants;
import kd.occ.ocbase.common.entity.PromotionDetailParams;
import kd.occ.ocbase.common.enums.PromotionDiscounTypeEnum;
import kd.occ.ocbase.common.util.BigDecimalUtil;
import kd.occ.ocbase.common.util.ChannelDeployUtil;
import kd.occ.ocbase.common.util.CollectionUtil;
import kd.occ.ocbmall.business.channel.CustomerHelper;
import kd.occ.ocbmall.business.item.ItemHelper;
import kd.occ.ocbmall.business.order.DemandOrderAlgorithm;
import kd.occ.ocbmall.business.order.DemandOrderAlgorithmForForm;
import kd.occ.ocbmall.business.order.OrderHelper;
import kd.occ.ocepfp.common.entity.SelectedRow;
import kd.occ.ocepfp.common.util.StringUtil;
import kd.occ.ocepfp.core.form.event.CloseEvent;
import kd.occ.ocepfp.core.form.event.DataChangeEvent;
import kd.occ.ocepfp.core.form.event.ListDataSet;
import kd.occ.ocepfp.core.form.event.LoadDataEvent;
import kd.occ.ocepfp.core.form.event.SelectAllEvent;
import kd.occ.ocepfp.core.form.event.SelectionEvent;
import kd.occ.ocepfp.core.form.event.ToolbarClickEvent;
import kd.occ.ocepfp.core.form.plugin.ExtListViewPlugin;
import kd.occ.ocepfp.core.form.view.base.BillFormData;
import kd.occ.ocepfp.core.form.view.base.ExtBillView;
import kd.occ.ocepfp.core.form.view.base.ExtListView;
import kd.occ.ocepfp.core.service.auxpty.AuxptyHelper;

/**
 * 选择促销品列表
 */
public class SelectPromotionList extends ExtListViewPlugin{
        //订单算法
    private  DemandOrderAlgorithm orderAlgo = null;

    /**
     * 获取订单算法的方法。
     */
    private DemandOrderAlgorithm getAlgorithm()
    {
        // Built once per plugin instance from the parent form's dynamic view and bill data, so
        // every later recalculation (calStandardPriceAndAmount, calByEntryChange, calQtysByReqQty)
        // acts on the parent order's rows, not on this list.
        if (orderAlgo == null){
            BillFormData billFormData = (BillFormData)getView().getParentForm().getBillData();
            ExtBillView parentView = (ExtBillView)getView().getParentForm().getDynamicView();
            orderAlgo = new DemandOrderAlgorithmForForm(parentView,billFormData);
        }
        return orderAlgo;

    }

    @Override
    protected void onRowDoubleClick(SelectionEvent event) {
        // Preventing the default before calling super keeps the list's standard double-click
        // handling from running.
        event.setPreventDefault(true);
        super.onRowDoubleClick(event);
    }

    @Override
    public ListDataSet<DynamicObjectCollection> onDataLoad(LoadDataEvent event) {

        // The parent passes the order id as a custom parameter; Long.parseLong below throws if it
        // is absent or not numeric.
        String orderid = event.getCustomParam().getString("orderid");

        //计算促销政策
        List<PromotionDetailParams> promotionDetailList = OrderHelper.calculateBillPromotion(Long.parseLong(orderid));
        // data collects only the gift rows, and index numbers them 1, 2, 3 as seq; later code
        // turns seq into a 0-based grid row with seq - 1.
        DynamicObjectCollection data = new DynamicObjectCollection();
        AtomicInteger index = new AtomicInteger(1);

        // With no calculation result the list comes back empty and the parent order is left
        // unchanged.
        if (promotionDetailList != null && promotionDetailList.size() > 0){

            // createPromotion2Order must run before the loop: setPromotionEntry stores each
            // detail's generated promotion_entry id through setSourceEntryId, and the loop copies
            // that id into the row's id.
            BillFormData billFormData = (BillFormData)getView().getParentForm().getBillData();
            //更新表头字段，促销品
            createPromotion2Order(promotionDetailList,billFormData);

            for (PromotionDetailParams promotionDetail : promotionDetailList) {

                // Rows of other types are the regular goods rows; setPromotionEntry stores them in
                // promotion_entry with pmt_ispresent false.
                if (!"B".equals(promotionDetail.getRowType())){
                    continue;
                }

                //赠品行
                DynamicObject promotionData = getBillData().createNewEntryDynamicObject("promotionlist");
                promotionData.set("seq",index.getAndIncrement());
                //促销政策
                promotionData.set(String.join("_","promotionpolicy","id"),promotionDetail.getId());
                //结果组
                promotionData.set("resultseq",promotionDetail.getResultSeq());
                //赠品组
                promotionData.set(String.join("_","presentgroupno","id"),promotionDetail.getPgGroupNo());
                //组内类别
                promotionData.set(String.join("_","ingrouptype","id"),promotionDetail.getTypeInGroupId());
                //组间类别
                promotionData.set(String.join("_","betweengrouptype","id"),promotionDetail.getTypeBetGroupId());
                //品目
                promotionData.set(String.join("_","item","id"),promotionDetail.getItemId());
                //辅助属性
                if (promotionDetail.getAuxptyId() != 0L){
                    // The name is looked up only for a nonzero auxiliary property id, but the id
                    // itself is stored in either case.
                    promotionData.set("auxptyname", AuxptyHelper.getAuxptyName(promotionDetail.getAuxptyId()).getAuxptyName());
                }

                //辅助属性id
                promotionData.set("auxptyid", promotionDetail.getAuxptyId());
                //单位
                promotionData.set(String.join("_","unit","id"),promotionDetail.getUnitId());
                //请求数量
                promotionData.set("reqqty", BigDecimal.ZERO);
                //总数量
                BigDecimal totalQty = promotionDetail.getGiftQty() == null ? BigDecimal.ZERO : promotionDetail.getGiftQty();
                //赠品价格
                BigDecimal presentPrice = promotionDetail.getGexPrice() == null ? BigDecimal.ZERO : promotionDetail.getGexPrice();
                // Null gift quantity or price is stored as zero so the product below can always be
                // formed; e.g. totalqty 3 at price 2.5 gives presentsumamount 7.5.
                promotionData.set("totalqty",totalQty);
                promotionData.set("presentprice",presentPrice);
                //赠品总金额
                promotionData.set("presentsumamount",totalQty.multiply(presentPrice));
                //匹配分录ID
                promotionData.set("id",promotionDetail.getSourceEntryId());

                // The id set just above is the promotion_entry id, which lets setPromotion map a
                // picked list row back to its promotion_entry row.
                data.add(promotionData);

            }

        }

        //促销选中信息
        DynamicObjectCollection entryData = getBillData().getEntryRowData("promotionlist");
        // Resolves the reference fields from the *_id values set above, using this list's entry
        // type, so the grid shows policy, item and unit data.
        BusinessDataServiceHelper.loadRefence(data.toArray(),entryData.getDynamicObjectType());
        return new ListDataSet<>(0,data,1,200);

    }

    /**
     * 根据营销活动算出的赠品信息和订单匹配的分录 更新表头字段，促销品。
     * @param promotionDetailList 营销活动算出的赠品信息
     * @param billFormData 订单单据体
     */
    private  void createPromotion2Order(List<PromotionDetailParams> promotionDetailList, BillFormData billFormData) {

        //返回营销测算结果
        DynamicObjectCollection dataList = new DynamicObjectCollection();

        //设置营销单据体
        Map<Long, BigDecimal> promotionDeductamountMap = setPromotionEntry(dataList,promotionDetailList,billFormData);

        //设置明细实际促销抵扣金额
        DynamicObjectCollection itemEntry = billFormData.getEntryRowData("goodslist");
        //明细主键ID-》实际抵扣金额
        Map<Long, BigDecimal> actualPromotionDeductAmountMap = setActualPromotionDeductToEntry( promotionDeductamountMap, itemEntry, billFormData);

        // The order matters: planned deductions per goods line, then capped actual deductions per
        // line, then the actual amount spread over the promotion rows.
        setActualPromotionDeduct( actualPromotionDeductAmountMap, billFormData);
    }

    /**
     * 填充营销测算中的明细。根据算出的赠品信息。
     * @param dataList 订单信息
     * @param promotionDetailList 营销测算结果
     * @param billFormData 订单单据体
     * @return 明细主键ID对应的计划抵扣金额
     */
    private  Map<Long, BigDecimal> setPromotionEntry(DynamicObjectCollection dataList, List<PromotionDetailParams> promotionDetailList, BillFormData billFormData) {
        // The existing rows are read only for their entity type; updateValue below replaces the
        // whole entry with dataList.
        DynamicObjectCollection entryData = billFormData.getEntryRowData("promotion_entry");
        //明细主键ID-》抵扣金额
        Map<Long ,BigDecimal> promotionDeductamountMap  = new HashMap<>();
        //获取动态生成的单据体数据ID
        long[] promotionEntryIds = DB.genLongIds(entryData.getDynamicObjectType().getAlias(),promotionDetailList.size());
        AtomicInteger index = new AtomicInteger(0);
        for (PromotionDetailParams promotionDetail : promotionDetailList) {
            //将List<营销测算结果>  转换 ->  DynamicObjectCollection
            int rowId = index.getAndIncrement();
            DynamicObject promotionData = billFormData.createNewEntryDynamicObject("promotion_entry");
            promotionData.set("id",promotionEntryIds[rowId]);
            promotionDetail.setSourceEntryId(promotionEntryIds[rowId]);
            promotionData.set(String.join("_","promotionpolicyid","id"),promotionDetail.getId());
            promotionData.set(String.join("_","pmt_itemid","id"),promotionDetail.getItemId());
            promotionData.set(String.join("_","pmt_auxptyid","id"),promotionDetail.getAuxptyId());
            promotionData.set(String.join("_","promotiongroupno","id"),promotionDetail.getGroupId());
            promotionData.set("pmt_ispresent", "B".equals(promotionDetail.getRowType()) );
            promotionData.set(String.join("_","pmt_unitid","id"),promotionDetail.getUnitId());
            // Condition A stores the achieved scalar as a quantity; any other condition stores it
            // as an amount.
            if ("A".equals(promotionDetail.getProCondition())){
                promotionData.set("achieveqty",promotionDetail.getAchieveScalar());
                promotionData.set("billachieveqty",promotionDetail.getWholeAchieveScalar());
            }else{
                promotionData.set("achieveamount",promotionDetail.getAchieveScalar());
                promotionData.set("billachieveamount",promotionDetail.getWholeAchieveScalar());
            }
            promotionData.set("pricediscountamount",promotionDetail.getPriceDiscountAmount());
            promotionData.set("promotionprice",promotionDetail.getPromotionPrice());
            promotionData.set("promotiondiscountamount",promotionDetail.getTotalAmount());
            promotionData.set("discountrate",promotionDetail.getDiscount());
            promotionData.set("billdiscountrate",promotionDetail.getWholeDiscountRate());
            promotionData.set("planedeductamount",promotionDetail.getDeductAmount());
            promotionData.set("orderentryid",promotionDetail.getDetailId());
            //组间信息
            promotionData.set(String.join("_","presentgroupno","id"),promotionDetail.getPgGroupNo());
            promotionData.set(String.join("_","betweengrouptype","id"),promotionDetail.getTypeBetGroupId());
            promotionData.set(String.join("_","ingrouptype","id"),promotionDetail.getTypeInGroupId());
            promotionData.set("presentprice",promotionDetail.getGexPrice());
            // presentsumamount starts at zero and is filled only for picked gifts with a positive
            // price in setPromotion.
            promotionData.set("presentsumamount",BigDecimal.ZERO);

            //赠品价格大于0或赠品组内类别为N时标记为选中赠品
            if (promotionDetail.getGexPrice() != null && BigDecimal.ZERO.compareTo(promotionDetail.getGexPrice()) < 0 || 1102930620486668288L == promotionDetail.getTypeInGroupId()){
                promotionData.set("selectpresent","1");
            }

            promotionData.set("resultseq",promotionDetail.getResultSeq());

            // Each calculation row names the order detail line it belongs to; several rows may
            // share one detail id.
            long detailId = promotionDetail.getDetailId();
            //按明细行汇总计划抵扣金额
            if (BigDecimal.ZERO.compareTo(promotionData.getBigDecimal("planedeductamount")) < 0   ){
                if (promotionDeductamountMap.containsKey(detailId)){
                    promotionDeductamountMap.put(detailId,promotionDeductamountMap.get(detailId).add(promotionData.getBigDecimal("planedeductamount")));
                }else{
                    promotionDeductamountMap.put(detailId,promotionData.getBigDecimal("planedeductamount"));
                }
            }

            dataList.add(promotionData);
        }

        // References are resolved before the rows are written into the parent form.
        BusinessDataServiceHelper.loadRefence(dataList.toArray(),entryData.getDynamicObjectType());

        // Replaces the parent's promotion_entry with the new rows, then refreshes the form so
        // later reads of promotion_entry see them.
        billFormData.updateValue("promotion_entry",dataList);
        billFormData.updateFormData();

        return promotionDeductamountMap;
    }

    /**
     * 设置 明细中的促销抵扣金额为实际抵扣金额
     * @param promotionDeductamountMap 营销测算后的抵扣金额
     * @param itemEntry 订单单据体
     * @param billFormData 订单表单
     * @return 明细行ID对应抵扣金额
     */
    private  Map<Long, BigDecimal> setActualPromotionDeductToEntry(Map<Long, BigDecimal> promotionDeductamountMap, DynamicObjectCollection itemEntry, BillFormData billFormData) {
        AtomicInteger index = new AtomicInteger(0);

        //平台、渠道促销折扣类型
        String discountType = ChannelDeployUtil.getPromotionType();

        boolean isSelectPromotionDiscount = false;
        //推定值
        boolean isSelectPriceDiscount = true;

        // hastax tells whether pricediscount is already tax-inclusive; the untaxed branch below
        // grosses it up with the line's tax rate.
        boolean isTax = billFormData.getBoolean("hastax");

        ExtBillView parentView = (ExtBillView)getView().getParentForm().getView();

        //明细行ID -> 促销抵扣金额
        Map<Long ,BigDecimal> actualPromotionDeductAmountMap  = new HashMap<>();
        //为 明细中的促销抵扣金额和明细中的折扣单价赋值
        //遍历每行订单明细数据
        for(DynamicObject item : itemEntry){
            int rowId = index.getAndIncrement();

            // Promotion rows are locked by grid row index, the same field set that setPromotion
            // locks.
            if (item.getBoolean("ispromotion")){
                // 促销行不允许修改品目、单位、数量、赠品、订单行类型、辅助属性
                parentView.disable("itemid",true,rowId);
                parentView.disable("unitid",true,rowId);
                parentView.disable("qty",true,rowId);
                parentView.disable("alterqty",true,rowId);
                parentView.disable("ispresent",true,rowId);
                parentView.disable("orderlinetypeid",true,rowId);
                parentView.disable("auxptyid",true,rowId);
            }

            // Only goods lines that have a positive planned deduction are recalculated; every
            // other line keeps its values.
            if (promotionDeductamountMap.containsKey(item.getLong("id"))){


                //查看明细行税额
                BigDecimal taxamount = item.getBigDecimal("taxamount");
                //营销测算抵扣金额
                BigDecimal promotiondiscount  =promotionDeductamountMap.get(item.getLong("id"));

                BigDecimal priceDiscount = BigDecimal.ZERO;

                //处理明细中的折扣单价，先将上一次折扣单价金额放到oldpricediscount中保存上一次结果
                billFormData.updateEntryValue("oldpricediscount",rowId,item.getBigDecimal("pricediscount"));
                // priceDiscount is computed only for the customer and company types, the two that
                // compare it with the promotion amount; for every other type it stays zero.
                if ( PromotionDiscounTypeEnum.CUSOMTER_PROMOTIONDISCOUNT.getValue().equals(discountType)
                        ||  PromotionDiscounTypeEnum.COMPANY_PROMOTIONDISCOUNT.getValue().equals(discountType)){
                    if(isTax){
                        // Example: alterqty 10 and pricediscount 1.5 give 15.0000.
                        priceDiscount  = item.getBigDecimal("alterqty").multiply(item.getBigDecimal("pricediscount")).setScale(4,RoundingMode.HALF_UP);
                    }else{
                        //不含税时按税率回算含税折扣单价
                        BigDecimal taxRate = item.getBigDecimal("taxrate");
                        // Turns a percent rate into a fraction with two extra decimals; e.g. 13.00
                        // becomes 0.1300, so pricediscount 2 becomes 2.26 per unit and alterqty 10
                        // gives 22.6000.
                        taxRate = taxRate.divide(BigDecimalConstants.ONEHUNDRED,taxRate.scale()+2,RoundingMode.HALF_UP);
                        BigDecimal taxPrice = item.getBigDecimal("pricediscount").multiply(BigDecimalConstants.ONE.add(taxRate));
                        priceDiscount  = item.getBigDecimal("alterqty").multiply(taxPrice).setScale(4,RoundingMode.HALF_UP);
                    }
                }

                // Index 0 says the promotion deduction is chosen and index 1 says the price
                // discount is chosen.
                boolean[] selectDiscount = getDiscountType(discountType,priceDiscount, promotiondiscount);
                 isSelectPromotionDiscount = selectDiscount[0];
                 isSelectPriceDiscount = selectDiscount[1];
                //选择促销抵扣时，抵扣金额不超过明细金额
                if (isSelectPromotionDiscount){
                    //若推定值，则抵扣金额要加上推定值
                    BigDecimal maxDeductAmount = isSelectPriceDiscount? taxamount.add(priceDiscount):taxamount;
                    // A cap or planned amount of zero or less yields zero instead of a minimum.
                    if (maxDeductAmount.compareTo(BigDecimal.ZERO) > 0 && promotiondiscount.compareTo(BigDecimal.ZERO) > 0){
                        promotiondiscount = BigDecimalUtil.min(maxDeductAmount,promotiondiscount);
                    }else{
                        promotiondiscount = BigDecimal.ZERO;
                    }
                }else{
                    // If the price discount wins, the line's promotion deduction is zeroed.
                    promotiondiscount = BigDecimal.ZERO;
                }

                // Zero amounts are stored too, so setActualPromotionDeduct still finds the line
                // and then assigns nothing to its promotion rows.
                actualPromotionDeductAmountMap.put(item.getLong("id"), promotiondiscount);
                billFormData.updateEntryValue("promotiondiscount",rowId, promotiondiscount,true);

                //未选择推定值
                if(!isSelectPriceDiscount){
                    //清空推定值
                    billFormData.updateEntryValue("pricediscount",rowId,null,true);
                }

                // The in-memory row is also updated because itemEntry itself is written back to
                // goodslist after the loop.
                item.set("promotiondiscount", promotiondiscount);

                // Reprices the line after its deduction changes.
                getAlgorithm().calStandardPriceAndAmount(rowId);

            }
        }
        // Resolves references on the whole collection before goodslist is replaced with it and the
        // form is refreshed.
        BusinessDataServiceHelper.loadRefence(itemEntry.toArray(),itemEntry.getDynamicObjectType());
        billFormData.updateValue("goodslist",itemEntry);
        billFormData.updateFormData();

        return actualPromotionDeductAmountMap;
    }

    /**
     * 获取推定值类型
     * @param discountType 促销折扣类型
     * @param priceDiscount 推定值
     * @param planeDeductAmount 促销抵扣金额
     * @return [是否选择促销抵扣, 是否选择推定值]
     */
    private boolean[] getDiscountType(String discountType, BigDecimal priceDiscount, BigDecimal planeDeductAmount){
        // An unrecognised type leaves both flags false, so the caller zeroes the deduction and
        // clears the price discount.
        boolean[] select= new boolean[2];
        boolean isSelectPromotionDiscount = false;
        boolean isSelectPriceDiscount = false;

        // Plain promotion deduction: deduction only, price discount not applied.
        if (PromotionDiscounTypeEnum.PROMOTIONDISCOUNT.getValue().equals(discountType)){
            isSelectPromotionDiscount = true;
            isSelectPriceDiscount = false;
        }else if (PromotionDiscounTypeEnum.PROMOTION_PRICEDISCOUNT.getValue().equals(discountType) || "".equals(discountType)){
            isSelectPromotionDiscount = true;
            isSelectPriceDiscount = true;
        }else if (PromotionDiscounTypeEnum.CUSOMTER_PROMOTIONDISCOUNT.getValue().equals(discountType)){
            //如果推定值大于促销金额
            if (priceDiscount.compareTo(planeDeductAmount)>0){
                isSelectPromotionDiscount = false;
                isSelectPriceDiscount = true;
            }else{
                isSelectPromotionDiscount = true;
                isSelectPriceDiscount = false;
            }

        }else if (PromotionDiscounTypeEnum.COMPANY_PROMOTIONDISCOUNT.getValue().equals(discountType)){
            //如果推定值小于促销金额
            if (priceDiscount.compareTo(planeDeductAmount)<0){
                isSelectPromotionDiscount = false;
                isSelectPriceDiscount = true;
            }else{
                isSelectPromotionDiscount = true;
                isSelectPriceDiscount = false;
            }
        }

        select[0] = isSelectPromotionDiscount;
        select[1] = isSelectPriceDiscount;

        return select;
    }

    /**
     * 赠品根据营销测算的值 按订单明细优先原则 分摊到赠品的实际抵扣金额
     * @param actualPromotionDeductAmountMap 前面根据赠品计算的促销抵扣总金额
     * @param billFormData 订单单据体
     */
    private void setActualPromotionDeduct(Map<Long, BigDecimal> actualPromotionDeductAmountMap, BillFormData billFormData) {
        //取赠品的单据体
        DynamicObjectCollection promotionList = billFormData.getEntryRowData("promotion_entry");
        // Reads the promotion_entry that setPromotionEntry just rebuilt, in row order, which
        // decides who is served first.
        if (promotionList != null && promotionList.size() > 0){
            AtomicInteger index = new AtomicInteger(0);
            for (DynamicObject promotion : promotionList) {
                int rowId = index.getAndIncrement();
                long orderEntryId = promotion.getLong("orderentryid");
                // Rows whose order line has no entry in the map (no positive planned deduction)
                // are skipped.
                if (actualPromotionDeductAmountMap.containsKey(orderEntryId)){
                    //营销测算时产生的抵扣金额
                    BigDecimal actualPromotionDeductAmountTotal = actualPromotionDeductAmountMap.get(orderEntryId);
                    //赠品的计划抵扣金额
                    BigDecimal planeAmount = promotion.getBigDecimal("planedeductamount");
                    //赠品的实际抵扣金额
                    BigDecimal actualAmount = BigDecimal.ZERO;
                    // Rows take the order line's remaining amount greedily, each getting min(plan,
                    // remaining); e.g. remaining 100 and plans 60, 70, 30 give 60, then 40, and
                    // the third row is not written because nothing remains.
                    if( actualPromotionDeductAmountTotal.compareTo(BigDecimal.ZERO) > 0 && planeAmount.compareTo(BigDecimal.ZERO)>0  ){
                        if (planeAmount.compareTo(actualPromotionDeductAmountTotal) <= 0){
                            actualAmount = planeAmount;
                        }else{
                            actualAmount = actualPromotionDeductAmountTotal;
                        }
                        billFormData.updateEntryValue("actualdeductamount", rowId,actualAmount);
                        //减去已使用金额
                        actualPromotionDeductAmountMap.put(orderEntryId, actualPromotionDeductAmountTotal.subtract(actualAmount));
                    }
                }

            }

        }
    }

    @Override
    public ExtListView beforeBindData(LoadDataEvent event) {

        //明细信息
        DynamicObjectCollection promotionlist = getBillData().getEntryRowData("promotionlist");
        // Rows are grouped by the key resultseq_presentgroupno, e.g. "2_123"; each group's type is
        // read from its first row.
        if (promotionlist != null && promotionlist.size() > 0){

            //按结果组（RESULTSEQ），赠品组分组
            Map<String, List<DynamicObject>> checkDataMap= promotionlist.stream()
                    .collect(Collectors.groupingBy(r -> r.getInt("resultseq")+"_"+r.getLong("presentgroupno_id"), Collectors.toList()));

            for (Map.Entry<String, List<DynamicObject>> entry : checkDataMap.entrySet()) {

                List<DynamicObject> valueList = entry.getValue();
                //若只有一个赠品组内类型为N, presentprice<=0 的促销品行,将请求数量默认赋值为总数量
                if (valueList.get(0).getLong("ingrouptype_id") == 1102930620486668288L && valueList.size() == 1
                        && BigDecimal.ZERO.compareTo(valueList.get(0).getBigDecimal("presentprice")) >= 0){
                    valueList.get(0).set("reqqty", valueList.get(0).getBigDecimal("totalqty"));
                    valueList.get(0).set("presentsumamount",valueList.get(0).getBigDecimal("reqqty").multiply(valueList.get(0).getBigDecimal("presentprice")));
                }

                //若赠品组内类别为组合N，对应结果组+赠品组下2行或者2行以上的促销品行，请求数量=总数量，且不能修改
                if (valueList.get(0).getLong("ingrouptype_id") == 1102930547782602752L){
                    for (DynamicObject value : valueList) {
                        value.set("reqqty", value.getBigDecimal("totalqty"));
                        value.set("presentsumamount",value.getBigDecimal("reqqty").multiply(value.getBigDecimal("presentprice")));
                        getView().disable("reqqty", true, value.getInt("seq") - 1);
                    }
                }

                // Counts the rows in the group with a positive price; the next step applies only
                // when there are none.
                long count = valueList.stream().filter(r ->  BigDecimal.ZERO.compareTo(r.getBigDecimal("presentprice")) < 0).count();
                //若促销品行对应结果组+赠品组的赠品组间类别为U，且赠品价格都不大于0，请求数量=总数量，默认选中
                if (1102930993175991296L == valueList.get(0).getLong("betweengrouptype_id") && count <= 0){
                    for (DynamicObject value : valueList) {
                        value.set("reqqty", value.getBigDecimal("totalqty"));
                        getView().setRowSelection("promotionlist",value.getInt("seq")-1,true);
                        getView().disableGridSelBox("promotionlist",true,value.getInt("seq")-1);
                    }
                }

                // In any group of two or more rows, each row after the first has its selection box
                // disabled, leaving only the first selectable by the user.
                if (valueList.size()>1){
                    boolean isFirst =true;
                    //若赠品组相同，则默认只允许选中其中一行，其他不允许选中。
                    for (DynamicObject value : valueList) {
                        if (isFirst){
                            isFirst =false;
                            continue;
                        }
                        getView().disableGridSelBox("promotionlist",true,value.getInt("seq")-1);
                    }

                }

            }
        }

        return super.beforeBindData(event);
    }

    @Override
    protected void onToolbarClick(ToolbarClickEvent event) {

        String eventId = event.getId();
        // Only the confirm button is handled here; every other button id falls through to super.
        switch (eventId){
            // 确认
            case "confirm":
                List<SelectedRow> selectRows = event.getSelections("promotionlist");
                List<DynamicObject> selectEntrys = getBillData().getEntryRowData("promotionlist", selectRows);
                //返回选中值
                String checkResult = checkSelectPromotion(selectEntrys);
                // A non-empty message is shown and the list stays open with the parent unchanged.
                if (StringUtil.isNotNull(checkResult)){
                    //弹窗
                    view.showMessage(checkResult);
                }else{
                    //选中的促销品中，请求数量大于0的才确认填充到赠品列表中
                    selectEntrys = selectEntrys.stream().filter(r -> BigDecimal.ZERO.compareTo(r.getBigDecimal("reqqty")) < 0 ).collect(Collectors.toList());
                    //修改单据中的赠品行值
                    setPromotion(selectEntrys);
                    //关闭界面
                    this.view.closeView();
                }
                break;
        }

        // super runs for every button, including confirm after the view was closed.
        super.onToolbarClick(event);

    }

    /**
     * 修改单据中的赠品行值
     * @param selectPromotion 选中的促销品行
     */
    private void setPromotion(List<DynamicObject> selectPromotion) {

        BillFormData billFormData = (BillFormData)getView().getParentForm().getBillData();
        ExtBillView parentView = (ExtBillView)getView().getParentForm().getView();
        // This is the live collection on the parent's data object, so added rows become part of
        // the parent data before updateValue.
        DynamicObjectCollection itemEntry = billFormData.getDataObject().getDynamicObjectCollection("goodslist");

        //ID->请求数量
        Map<Long, BigDecimal> selectGiftMap = new HashMap<>(selectPromotion.size());
        // Item data for all picked rows is loaded in one call and used only for each row's base
        // unit.
        List<Long> itemIds = selectPromotion.stream().map(r -> r.getLong(String.join("_", "item", "id"))).collect(Collectors.toList());
        Map<Long, DynamicObject> itemMap = ItemHelper.getItemInfoMap(itemIds);
        //把促销明细行添加到订单明细行中
        for (DynamicObject promotion : selectPromotion) {
            DynamicObject item = billFormData.createNewEntryDynamicObject("goodslist");
            // New goods rows start with id 0.
            item.set("id", 0L);
            //物料信息
            item.set(String.join("_", "itemid", "id"), promotion.getLong(String.join("_", "item", "id")));
            //辅助属性
            item.set(String.join("_", "auxptyid", "id"), promotion.getLong("auxptyid"));
            //销售单位信息
            item.set(String.join("_", "unitid", "id"), promotion.getLong(String.join("_", "unit", "id")));
            // The base unit is set only when item data was found for the item.
            if (itemMap.containsKey(promotion.getLong(String.join("_", "item", "id"))))
                item.set(String.join("_", "baseunitid", "id"), itemMap.get(promotion.getLong(String.join("_", "item", "id"))).getLong("baseunit"));
            //品目数量信息
            item.set("qty", promotion.getBigDecimal("reqqty"));
            item.set("alterqty", promotion.getBigDecimal("reqqty"));

            // The key is the list row id, which onDataLoad set to the promotion_entry id, so this
            // map reads as promotion_entry id -> requested quantity.
            selectGiftMap.put(promotion.getLong("id"), promotion.getBigDecimal("reqqty"));

            //判断赠品价格是否大于0，大于0 不算赠品
            if (BigDecimal.ZERO.compareTo(promotion.getBigDecimal("presentprice")) < 0) {
                item.set("taxprice", promotion.getBigDecimal("presentprice"));
                item.set("orderlinetypeid_id", OrderHelper.getDefaultOrderLineType());
            } else {
                //是否赠品
                item.set("ispresent", true);
                item.set("orderlinetypeid_id", 1275450424601722880L);
            }

            //是否促销品
            item.set("ispromotion", true);

            itemEntry.add(item);
        }

        // Resolves references so itemid can be read as an object below.
        BusinessDataServiceHelper.loadRefence(itemEntry.toArray(), itemEntry.getDynamicObjectType());

        AtomicInteger index1 = new AtomicInteger();
        // This pass covers every goodslist row, not only the rows just added.
        for(DynamicObject item : itemEntry){
            //处理物料
            int rowId = index1.getAndIncrement();
            if (item.getDynamicObject("itemid")!=null){
                item.set("materialid",item.getDynamicObject("itemid").getDynamicObject("material"));
            }

            //判断单价是否大于0
            if (BigDecimal.ZERO.compareTo(item.getBigDecimal("taxprice")) < 0) {
                //算推定值
                getAlgorithm().calByEntryChange("taxprice", rowId);
            }

            // Each promotion row with no sub entries gets one default sub entry: its item,
            // quantities and units, today's request date, the sale org as stock org, and the
            // default warehouse and distribution mode.
            if (item.getBoolean("ispromotion")) {
                //子单据体
                DynamicObjectCollection subEntries = item.getDynamicObjectCollection("subentryentity");
                //子单行数为空
                if (subEntries.size() == 0) {
                    DynamicObject subData = subEntries.addNew();
                    subData.set("sub_itemid", item.getDynamicObject("itemid"));
                    subData.set("sub_qty", item.getBigDecimal("alterqty"));
                    subData.set("sub_unitid", item.get("unitid"));
                    subData.set("sub_baseunitid", item.get("baseunitid"));
                    subData.set("sub_baseqty", item.get("baseqty"));
                    subData.set("sub_assistunitid", item.get("assistunitid"));
                    subData.set("sub_assistqty", item.get("assistqty"));
                    subData.set("sub_requestdate", new Date());
                    subData.set("sub_stockorgid", billFormData.getDynamicObject("saleorgid"));
                    long stockOrgId = billFormData.getLong("saleorgid_id");
                    subData.set("sub_warehouseid", OrderHelper.getDefaultWarehouseId(stockOrgId));
                    subData.set("sub_distributionmodeid", OrderHelper.getDefaultDistributionMode());
                }

                // iskneadprice is recomputed for each promotion row from the sale org and item.
                long saleOrgId = billFormData.getLong(String.join("_","saleorgid","id"));
                DynamicObject itemDynObj = item.getDynamicObject("itemid");
                boolean isKneadPrice = OrderHelper.getIsKneadPrice(saleOrgId, itemDynObj);
                item.set("iskneadprice", isKneadPrice);
            }

        }
        // Writes the goods lines back before promotion_entry is pruned.
        billFormData.updateValue("goodslist",itemEntry);

        //处理赠品明细，删除未选中的赠品
        List<Integer> needDeleteRow = new ArrayList<>();
        DynamicObjectCollection promotionEntry = billFormData.getEntryRowData("promotion_entry");
        //记录出现未选中的的赠品行resultseq
        List<Integer> deleteResultseq = new ArrayList<>();
        //记录已经被选中的赠品行resultseq
        List<Integer> haveResultseq = new ArrayList<>();

        //正货对应的rowid
        Map<Integer, Integer> resultSeqRowIdMap = new HashMap<>();

        AtomicInteger indexpromotion = new AtomicInteger(0);
        for (DynamicObject promotion : promotionEntry) {
            int rowId = indexpromotion.getAndIncrement();
            //赠品ID对应的取值，如果取不到，说明当前行未选中的货品
            if (!selectGiftMap.containsKey(promotion.getLong("id")) && promotion.getBoolean("pmt_ispresent")) {

                //先记录，后续判断是否删除正货行
                needDeleteRow.add(rowId);

                deleteResultseq.add(promotion.getInt("resultseq"));
            } else {
                //先记录，后续判断是否删除正货行
                if (promotion.getBoolean("pmt_ispresent")) {
                    haveResultseq.add(promotion.getInt("resultseq"));
                }
            }

            //正货行对应的rowid
            if (!promotion.getBoolean("pmt_ispresent")) {
                // Records the goods row of each result group; if a group has several, the last one
                // found wins.
                resultSeqRowIdMap.put(promotion.getInt("resultseq"), rowId);
            }

            //回写选中赠品的数量
            if (selectGiftMap.containsKey(promotion.getLong("id"))){
                // Writes the picked quantity to presentqty on the matching promotion_entry row.
                billFormData.updateEntryValue("presentqty",rowId,selectGiftMap.get(promotion.getLong("id")));

                //赠品价格大于0
                if (BigDecimal.ZERO.compareTo(promotion.getBigDecimal("presentprice")) < 0){
                    //值为：对应赠品的一行中的“请求数值”*“赠品价格”
                    billFormData.updateEntryValue("presentsumamount",rowId, selectGiftMap.get(promotion.getLong("id")).multiply( promotion.getBigDecimal("presentprice")).setScale(8, RoundingMode.HALF_UP));
                }

            }

        }

        // A result group's goods row is deleted only when none of its gifts was kept; e.g. gifts A
        // and B both unpicked queue the goods row once, while B picked keeps it.
        for (Integer resultSeq : deleteResultseq) {
            if (haveResultseq.contains(resultSeq)) {
                continue;
            }

            if (needDeleteRow.contains(resultSeqRowIdMap.get(resultSeq))) {
                continue;
            }

            needDeleteRow.add(resultSeqRowIdMap.get(resultSeq));
        }

        //删除未选中的赠品行及无选中赠品的正货行
        billFormData.delEntryRow("promotion_entry", needDeleteRow);

        //收货渠道和收货地址
        long orderChannelId = billFormData.getLong(String.join("_", "orderchannelid", "id"));
        // Delivery channel and address are taken from the order channel's customer record and its
        // default address; either stays 0 when not found.
        DynamicObject orderChannel = CustomerHelper.getCustomerInfoById(orderChannelId);
        //收货渠道、收货地址信息，特殊处理，整个单据体都相同

        long deliveryChannelId = 0L;
        long deliveryAddressId = 0L;
        if (orderChannel != null) {
            deliveryChannelId = orderChannel.getLong("orderchannel");

            if (deliveryChannelId != 0) {
                DynamicObject deliveryAddress = CustomerHelper.getDefaultDeliveryAddressByChannelId(deliveryChannelId);

                if (deliveryAddress != null) {
                    deliveryAddressId = deliveryAddress.getLong("id");
                }
            }
        }

        AtomicInteger index = new AtomicInteger(0);
        // Every promotion row in goodslist, including ones added by earlier picks, is relocked,
        // gets its quantities derived from the requested quantity, and gets the same delivery
        // defaults.
        for (DynamicObject item : itemEntry) {
            int rowId = index.getAndIncrement();


            if (item.getBoolean("ispromotion")) {
                // 促销行不允许修改品目、单位、数量、赠品、订单行类型、辅助属性
                parentView.disable("itemid", true, rowId);
                parentView.disable("unitid", true, rowId);
                parentView.disable("qty", true, rowId);
                parentView.disable("alterqty", true, rowId);
                parentView.disable("ispresent", true, rowId);
                parentView.disable("orderlinetypeid", true, rowId);
                parentView.disable("auxptyid", true, rowId);

                getAlgorithm().calQtysByReqQty(rowId);

                //判断单价是否大于0
                if (BigDecimal.ZERO.compareTo(item.getBigDecimal("taxprice")) < 0) {
                    // alterqty is written through the form before calByEntryChange so the change
                    // calculation works on it.
                    billFormData.updateEntryValue("alterqty", rowId, item.getBigDecimal("alterqty"));
                    getAlgorithm().calByEntryChange("alterqty", rowId);
                }

                //收货渠道、收货地址、默认值
                billFormData.updateValue("receivechannel", rowId, deliveryChannelId);
                billFormData.updateValue("receiveaddress", rowId, deliveryAddressId);
            }
        }


        //计入赠品计算时间
        billFormData.updateValue("promotionupdatetime", new Date());

        // One refresh after all updates pushes the new goods lines, pruned promotion rows and time
        // stamp to the parent view.
        billFormData.updateFormData();
    }

    /**
     * 校验选择的促销品中是否有填充
     * @param selectPromotion 选中的促销品行
     * @return 校验不通过时的提示信息，通过时为空字符串
     */
    private String checkSelectPromotion(List<DynamicObject> selectPromotion) {
        // The else branch handles an empty or null selection.
        if (selectPromotion != null && selectPromotion.size() != 0){
            // 数据检查 1、同一结果组下同一个赠品组中指定明细的总数量之和需要小于等于合计总数量
            Map<String, List<DynamicObject>> checkDataMap = selectPromotion.stream().collect(Collectors.groupingBy(r -> r.getInt("resultseq") + "_" + r.getLong("presentgroupno_id"),Collectors.toList()));
            for (Map.Entry<String, List<DynamicObject>> entry : checkDataMap.entrySet()) {
                List<DynamicObject> valueList = entry.getValue();
                // The message quotes the sorted seq numbers of the offending group.
                List<Integer> seqList = valueList.stream().map(r -> r.getInt("seq")).sorted().collect(Collectors.toList());
                String seqString = CollectionUtil.tranSet2String(seqList);
                //同一结果组下同一个赠品组内类别中的合计总数量大于指定数量
                if (valueList.get(0).getLong("ingrouptype_id") == 1102930620486668288L){
                    BigDecimal countQty = BigDecimal.ZERO;
                    BigDecimal totalQty = valueList.get(0).getBigDecimal("totalqty");
                    for (DynamicObject value : valueList) {
                        countQty = countQty.add(value.getBigDecimal("reqqty"));
                    }
                    if (countQty.compareTo(totalQty) > 0 ){
                        return String.format(ResManager.loadKDString("分录序号为“%s”中,同结果组下同一个赠品组中的“指定明细数量”之和不能大于“指定合计总数量”;",
                                "SelectPromotionList_1", "occ-ocbmall-formplugin", new Object[0]),seqString);
                    }
                    if (countQty.compareTo(BigDecimal.ZERO) <= 0 ){
                        return String.format(ResManager.loadKDString("分录序号为“%s”中,同结果组下同一个赠品组的“指定明细数量”加起来必须大于0。",
                                "SelectPromotionList_2", "occ-ocbmall-formplugin", new Object[0]),seqString);
                    }
                }
            }
            // 数据检查 2、赠品组间执行方式 不同结果组下相同赠品组不做限制
            Map<Integer, List<DynamicObject>> resultSeqDataMap = selectPromotion.stream().collect(Collectors.groupingBy(r -> r.getInt("resultseq"), Collectors.toList()));
            for (Map.Entry<Integer, List<DynamicObject>> entry : resultSeqDataMap.entrySet()) {
                List<DynamicObject> valueList = entry.getValue();
                List<Integer> seqList = valueList.stream().map(r -> r.getInt("seq")).sorted().collect(Collectors.toList());
                String seqString = CollectionUtil.tranSet2String(seqList);
                //同一结果组下，赠品组间执行方式除选中“全部执行”以外，选中赠品组的数量超过最大执行数量
                if (valueList.get(0).getLong("betweengrouptype_id") != 1102930993175991296L){
                    Set<Long> presentgroup = valueList.stream().map(r -> r.getLong("presentgroupno_id")).collect(Collectors.toSet());
                    int presentGroupsize = presentgroup.size();
                    if (valueList.get(0).getLong("betweengrouptype_id") == 1102931071542367232L && presentGroupsize > 1 ){
                        return String.format(ResManager.loadKDString("分录序号为“%s”中勾选的赠品组数量不能超过同结果组号下“赠品组间执行方式”中的任选数量。",
                                "SelectPromotionList_3", "occ-ocbmall-formplugin", new Object[0]),seqString);
                    }
                    if (valueList.get(0).getLong("betweengrouptype_id") == 1102931183597146112L  && presentGroupsize > 2 ){
                        return String.format(ResManager.loadKDString("分录序号为“%s”中勾选的赠品组数量不能超过同结果组号下“赠品组间执行方式”中的任选数量。",
                                "SelectPromotionList_3", "occ-ocbmall-formplugin", new Object[0]),seqString);
                    }
                    if (valueList.get(0).getLong("betweengrouptype_id") == 1102931251427677184L && presentGroupsize > 3){
                        return String.format(ResManager.loadKDString("分录序号为“%s”中勾选的赠品组数量不能超过同结果组号下“赠品组间执行方式”中的任选数量。",
                                "SelectPromotionList_3", "occ-ocbmall-formplugin", new Object[0]),seqString);
                    }
                    if (valueList.get(0).getLong("betweengrouptype_id") == 1102931317823262720L && presentGroupsize > 4){
                        return String.format(ResManager.loadKDString("分录序号为“%s”中勾选的赠品组数量不能超过同结果组号下“赠品组间执行方式”中的任选数量。",
                                "SelectPromotionList_3", "occ-ocbmall-formplugin", new Object[0]),seqString);
                    }
                    if (valueList.get(0).getLong("betweengrouptype_id") == 1102931412899992576L && presentGroupsize > 5){
                        return String.format(ResManager.loadKDString("分录序号为“%s”中勾选的赠品组数量不能超过同结果组号下“赠品组间执行方式”中的任选数量。",
                                "SelectPromotionList_3", "occ-ocbmall-formplugin", new Object[0]),seqString);
                    }
                }
            }

            // The first failed check returns its message; an empty string means the selection
            // passed.
            return "";

        }else{
            DynamicObjectCollection data = getBillData().getEntryRowData("promotionlist");
            // An empty selection is rejected only if the list holds a row with price zero or less;
            // if every row is priced, confirming with nothing picked goes through.
            long count = data.stream().filter(r -> BigDecimal.ZERO.compareTo(r.getBigDecimal("presentprice")) >= 0).count();
            if (count > 0){
                return ResManager.loadKDString("请至少勾选1个赠品组",
                        "SelectPromotionList_0", "occ-ocbmall-formplugin", new Object[0]);
            }
        }
        return "";

    }

    @Override
    protected void onDataChange(DataChangeEvent event) {
        String eventId = event.getId();
        switch (eventId){
            case "reqqty":
                // event.getValue() is converted with the ocepfp BigDecimalUtil, not the ocbase one
                // imported above.
                BigDecimal qty = kd.occ.ocepfp.common.util.BigDecimalUtil.toBigDecimal(event.getValue());
                //请求数值发生变化后，对应行“赠品总金额”=“赠品价格”*“请求数值”
                DynamicObject currentRow = getBillData().getEntryRowData("promotionlist", event.getRow());

                BigDecimal presentPrice = currentRow.getBigDecimal("presentprice");
                //赠品价格大于0时才计算
                if (qty != null && presentPrice != null){
                    // Rows with a price of zero or less keep their presentsumamount; e.g. reqqty 4
                    // at 2.5 gives 10.
                    if (BigDecimal.ZERO.compareTo(presentPrice) < 0){

                        BigDecimal presentsumamount = presentPrice.multiply(qty);

                        getBillData().updateEntryValue("presentsumamount",event.getRow(),presentsumamount);
                    }
                }

                break;
            default:
                break;
        }

        super.onDataChange(event);
    }

    @Override
    protected void onRowSelected(SelectAllEvent event) {

        String eventId = event.getId();
        switch (eventId){
            case "promotionlist":
                // The clicked row is taken as the current row; its seq - 1 is looked up in the
                // selected ids to learn whether it was selected or cleared.
                DynamicObject selectData = getBillData().getCurrentSelectedRowData();
                List<Integer> selectRowIds = event.getSelectionRowIds();
                //所有明细数据
                DynamicObjectCollection entryData = getBillData().getDynamicObjectCollection();
                //true 选中 false 取消选中
                boolean isSelelcted = selectRowIds != null && selectRowIds.contains(selectData.getInt("seq") - 1);

                //取同结果组、同赠品组的行
                List<DynamicObject> groupList = entryData.stream().filter(r -> r.getInt("resultseq") == selectData.getInt("resultseq") && r.getLong("presentgroupno_id") == selectData.getLong("presentgroupno_id")).collect(Collectors.toList());
                if (groupList != null && groupList.size() > 0){

                    for (DynamicObject data : groupList) {
                        //如果取消选中且赠品组内类别为N 请求数量设置为0
                        if (!isSelelcted && data.getLong("ingrouptype_id") == 1102930620486668288L ){
                            getBillData().updateEntryValue("reqqty",data.getInt("seq") - 1, BigDecimal.ZERO);
                        }

                        //过滤当前选中行
                        if (data.getInt("seq") == selectData.getInt("seq")){
                            continue;
                        }
                        //同步选中相关行选中状态
                        getView().setRowSelection("promotionlist",data.getInt("seq") - 1, isSelelcted);
                    }

                }
                break;
            default:
                break;
        }
        super.onRowSelected(event);
    }

    @Override
    public void afterClose(CloseEvent event) {

        // A close event carrying selections leaves the parent order as it is.
        if (event.getEventParam().containsKey("selections")){
            return;
        }

        // Otherwise the parent is reverted: time stamp cleared and promotion_entry emptied.
        BillFormData billFormData = (BillFormData)getView().getParentForm().getBillData();
        //关闭时清空计算字段
        billFormData.updateValue("promotionupdatetime",null);
        //清空赠品组信息
        billFormData.delEntryAllRow("promotion_entry");

        DynamicObjectCollection itemEntry = billFormData.getEntryRowData("goodslist");

        if (itemEntry != null){
            List<Integer> needDeleteRows = new ArrayList<>();
            AtomicInteger index = new AtomicInteger(0);
            for(DynamicObject item : itemEntry){
                int rowId = index.getAndIncrement();
                // Promotion goods rows are only collected here; the other lines get
                // promotiondiscount reset to zero with a refresh after each line.
                if (item.getBoolean("ispromotion")){
                    //记录因赠品占用的分录行
                    needDeleteRows.add(rowId);
                    continue;
                }

                //清空促销抵扣金额
                billFormData.updateValue("promotiondiscount", rowId , BigDecimal.ZERO,true);

                //刷新页面
                billFormData.updateFormData();
            }

            //批量删除因赠品占用的分录行
            billFormData.delEntryRow("goodslist",needDeleteRows);
        }

        super.afterClose(event);
    }
}
