/*
 * Drives the market cost application form: it fills defaults on a new bill, limits the choices in
 * lookup fields, and keeps entry amounts, entry date ranges and header dates consistent as the
 * user edits. It also reloads the available budget whenever a budget-related header field changes,
 * and applies per-expense-type field visibility and required rules to the entry grid. Each entry
 * row's executor is shown as a single value on the form but stored in the executor collection of
 * ocmem_mcostapply_entry, so onDataLoad copies it from storage to the grid and afterOperation
 * copies it back after save or submit.
 */
package kd.occ.ocbmall.formplugin.b2b.marketcost;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.occ.ocbase.business.helper.BudgetCostsHelper;
import kd.occ.ocbase.common.enums.Checked;
import kd.occ.ocbase.common.util.DateUtil;
import kd.occ.ocbase.common.util.OrgUtil;
import kd.occ.ocbase.common.util.UserUtil;
import kd.occ.ocbmall.business.marketcost.MarketCostHelper;
import kd.occ.ocepfp.common.constant.Enums;
import kd.occ.ocepfp.common.util.BigDecimalUtil;
import kd.occ.ocepfp.core.form.event.DataChangeEvent;
import kd.occ.ocepfp.core.form.event.LoadDataEvent;
import kd.occ.ocepfp.core.form.event.SelectDataEvent;
import kd.occ.ocepfp.core.form.event.SelectionEvent;
import kd.occ.ocepfp.core.form.event.ToolbarClickEvent;
import kd.occ.ocepfp.core.form.plugin.ExtBillViewPlugin;
import kd.occ.ocepfp.core.metadata.Entry;
import kd.occ.ocepfp.core.metadata.Field;
import kd.occ.ocepfp.core.metadata.Metadata;
import kd.occ.ocepfp.core.servicehelper.userinfo.UserInfoHelper;

/**
 * 市场费用申请单
 *
 */
public class MarketCostPlugin extends ExtBillViewPlugin {
    /**
     * Header fields whose change makes onDataChange reload the budget figures after its own
     * per-field handling.
     */
    private static final List<String> budgetCostControl = Arrays.asList("billdate", "expensetype", "orderchannel", "dept");

    /**
     * An id of 0 marks a bill not yet saved, which gets defaults; a saved bill instead has its
     * executor column refilled from storage.
     */
    @Override
    public DynamicObject onDataLoad(LoadDataEvent event) {
        DynamicObject data = super.onDataLoad(event);
        if (data.getLong("id") == 0) {
            setDefaultValue(data);
        } else {
            showExecutor(data);
        }
        return data;
    }

    /**
     * Loads the entry rows again as ocmem_mcostapply_entry records to read their stored executor
     * collection, then writes each row's executor into the grid by row position. Example: rows
     * with ids 11 and 12, where only 12 has executor 900 stored, leave row 0 unchanged and set row
     * 1 to 900.
     */
    private void showExecutor(DynamicObject dataObject) {
        DynamicObjectCollection entryList = dataObject.getDynamicObjectCollection("entryentity");
        if (entryList == null || entryList.size() == 0) {
            return;
        }
        List<Long> entryIds = entryList.stream().map(r -> r.getLong("id")).collect(Collectors.toList());
        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType("ocmem_mcostapply_entry");
        DynamicObject[] datas = BusinessDataServiceHelper.load(entryIds.toArray(), dataEntityType);
        Map<Long, Long> entryExecutorMap = new HashMap<>();
        if (datas == null || datas.length == 0) {
            return;
        }
        for (DynamicObject data : datas) {
            DynamicObjectCollection executorList = data.getDynamicObjectCollection("executor");
            if (executorList != null && executorList.size() > 0) {
                // Only the first element of the collection is used, because the grid column holds
                // a single executor.
                entryExecutorMap.put(data.getLong("id"), executorList.get(0).getLong("fbasedataid_id"));
            }
        }
        // The grid row index is the row's position in entryList, which is why the counter advances
        // for every row, even rows with no executor.
        AtomicInteger index = new AtomicInteger();
        for(DynamicObject entry : entryList) {
            int rowId = index.getAndIncrement();
            if(entryExecutorMap.containsKey(entry.getLong("id"))) {
                getBillData().updateValue("executor", rowId, entryExecutorMap.get(entry.getLong("id")));
            }
        }

    }

    /**
     * Fills the header for a new bill. The order matters: the channel is set first so that its
     * sales organisation can be read back to derive the settlement organisation.
     */
    private void setDefaultValue(DynamicObject data) {
        //初始化单据日期、单据状态、执行状态、冻结状态
        data.set("billdate", new Date());
        data.set("billstatus", "A");
        data.set("execstatus", "A");
        data.set("freezestatus", "E");
        //初始化订货渠道
        long currentChannelId = UserInfoHelper.getLoginCustomerId();
        // The channel is written through the bill data and then read back as an object, so the
        // sales organisation comes from the loaded channel record.
        getBillData().updateValue("orderchannel", currentChannelId);
        //结算组织
        DynamicObject orderChannel = getBillData().getDynamicObject("orderchannel");
        if (orderChannel != null) {
            long saleOrgId = orderChannel.getLong("saleorg_id");
            long accountOrgId = OrgUtil.getAccountOrg2Org(saleOrgId);
            // A result of 0 means no accounting organisation was found, and the settlement
            // organisation is then left empty.
            if (accountOrgId != 0) {
                getBillData().updateValue("settleorgid", accountOrgId);
            }
        }
        // The first department the current user belongs to becomes the default department, and the
        // company is derived from that department.
        List<Long> deptList = UserServiceHelper.getAllDepartmentByUserId(Long.parseLong(RequestContext.get().getUserId()));
        if (deptList != null && deptList.size() > 0) {
            getBillData().updateValue("dept", deptList.get(0));
            getBillData().updateValue("company", OrgUtil.initCompanyByDept(deptList.get(0)));
        }
    }

    /**
     * Narrows the lookup list for each header field. Fields not named in the switch keep the
     * filters set by the parent class.
     */
    @Override
    protected void beforeQueryF7(SelectDataEvent event) {
        super.beforeQueryF7(event);
        String eventId = event.getId();
        switch (eventId) {
            case "expensetype":
                //费用类型只允许显示未禁用的，且建单配置中已配置的费用类型
                event.getQueryFilter().addFilter("enable", Enums.SqlCompareOperator.equal, "1");
                // Expense types must also appear in some bill configuration, using the id list
                // returned by the helper.
                event.getQueryFilter().addFilter("id", Enums.SqlCompareOperator.in, MarketCostHelper.getAllBillConfigExpensetype());
                break;
            case "orderchannel":
                //只显示用户授权的渠道
                List<Long> orderChannelIds = UserInfoHelper.getUserSetChannelIds();
                event.getQueryFilter().addQFilter(new QFilter("id", "in", orderChannelIds));
                break;
            case "dept":
                //只显示用户操作的部门列表
                List<Long> deptList = UserServiceHelper.getAllDepartmentByUserId(UserUtil.getCurrUserId());
                if (deptList != null && deptList.size() > 0) {
                    event.getQueryFilter().addQFilter(new QFilter("id", "in", deptList));
                } else {
                    // A user with no departments is limited to id 0 rather than left unfiltered,
                    // so the list is not opened up to every department.
                    event.getQueryFilter().addQFilter(new QFilter("id", "=", 0L));
                }
                break;
            case "settleorgid":
                // 只显示核算组织
                event.getQueryFilter().addQFilter(new QFilter("fisaccounting", "=", Checked.YES.toString()));
                break;
            case "shop":
                // Shops are restricted to children of the channel currently on the bill. When no
                // channel is chosen, the id read here is 0.
                long orderChannelId = getBillData().getLong("orderchannel_id");
                // 根据费用承担渠道过滤
                event.getQueryFilter().addQFilter(new QFilter("parent", "=", orderChannelId));
                // 渠道类型
                Long[] channelTypeArray = {2L,3L,4L,5L,6L,7L};
                event.getQueryFilter().addQFilter(new QFilter("channeltype", "in", Arrays.asList(channelTypeArray)));
                break;
            default:
                break;
        }
    }

    /**
     * Applies the expense type's field rules before the parent's after-load handling, so a loaded
     * bill opens with its entry fields already shown, hidden or required.
     */
    @Override
    public void afterDataLoad(LoadDataEvent event) {
        //初始化分录
        long expensetypeId = getBillData().getLong("expensetype_id");
        setEntryViewByExpensetype(expensetypeId);
        super.afterDataLoad(event);
    }

    /**
     * After the per-field handling, a change to any field in budgetCostControl also reloads the
     * budget. The expense type and department fields therefore get both their own handling and a
     * budget reload.
     */
    @Override
    protected void onDataChange(DataChangeEvent event) {
        super.onDataChange(event);
        String eventId = event.getId();
        switch (eventId) {
            // The price is passed as null so countAmount reads the row's stored price. The price
            // case does the same with quantity.
            case "qty":
                //数量
                BigDecimal qty = BigDecimalUtil.toBigDecimal(event.getValue());
                if (qty != null) {
                    //计算金额
                    countAmount(qty, null, event.getRow());
                }
                break;
            case "price":
                BigDecimal price = BigDecimalUtil.toBigDecimal(event.getValue());
                if (price != null) {
                    //计算金额
                    countAmount(null, price, event.getRow());
                }
                break;
            // Keeps the start date no earlier than the start of today and no later than the row's
            // end date, correcting the value with a message. The header dates are then
            // recalculated. Example: a start of yesterday becomes today at the start of the day;
            // if the end date is earlier than that, the start is then set equal to the end.
            case "entrybegindate": {
                //验证日期数据
                Date entryBeginDate = event.getValue() == null ? null : DateUtil.getDateFormat(event.getValue().toString());
                if (entryBeginDate != null) {
                    //不能小于当前日期
                    if (entryBeginDate.compareTo(DateUtil.getDayFirst(new Date())) < 0) {
                        // The row number shown to the user is 1-based, hence the +1.
                        this.getView().showMessage(String.format(ResManager.loadKDString("第%s行开始日期不能小于当前日期", "MarketCostPlugin_0", "occ-ocbmall-formplugin"), event.getRow() + 1));
                        entryBeginDate = DateUtil.getDayFirst(new Date());
                        getBillData().updateValue("entrybegindate", event.getRow(), entryBeginDate);
                    }
                    Date entryEndDate = (Date) getBillData().getEntryRowData("entryentity", event.getRow(), "entryenddate");
                    //不能大于结束日期
                    if (entryEndDate != null && entryBeginDate.compareTo(entryEndDate) > 0) {
                        this.getView().showMessage(String.format(ResManager.loadKDString("第%s行开始日期不能大于结束日期", "MarketCostPlugin_1", "occ-ocbmall-formplugin"), event.getRow() + 1));
                        entryBeginDate = entryEndDate;
                        getBillData().updateValue("entrybegindate", event.getRow(), entryBeginDate);
                    }
                    //更新投放日期
                    setBillHeadDate();
                }
                break;
            }
            // Mirrors the start-date case. An end date before today is replaced with the last
            // moment of today, and an end date before the row's start date is replaced with the
            // start date.
            case "entryenddate": {
                //验证日期数据
                Date entryEndDate = event.getValue() == null ? null : DateUtil.getDateFormat(event.getValue().toString());
                if (entryEndDate != null) {
                    //不能小于当前日期
                    if (entryEndDate.compareTo(DateUtil.getDayFirst(new Date())) < 0) {
                        this.getView().showMessage(String.format(ResManager.loadKDString("第%s行结束日期不能小于当前日期", "MarketCostPlugin_2", "occ-ocbmall-formplugin"), event.getRow() + 1));
                        entryEndDate = DateUtil.getDayLast(new Date());
                        getBillData().updateValue("entryenddate", event.getRow(), entryEndDate);
                    }
                    Date entryBeginDate = (Date) getBillData().getEntryRowData("entryentity", event.getRow(), "entrybegindate");
                    //不能小于开始日期
                    if (entryBeginDate != null && entryBeginDate.compareTo(entryEndDate) > 0) {
                        this.getView().showMessage(String.format(ResManager.loadKDString("第%s行结束日期不能小于开始日期", "MarketCostPlugin_3", "occ-ocbmall-formplugin"), event.getRow() + 1));
                        entryEndDate = entryBeginDate;
                        getBillData().updateValue("entryenddate", event.getRow(), entryEndDate);
                    }
                    //更新投放日期
                    setBillHeadDate();
                }
                break;
            }
            // A cleared expense type exits only the switch, so the budget reload below still runs.
            // A new expense type applies its field rules and then removes every entry row, because
            // existing rows were entered under the previous type's rules.
            case "expensetype":
                DynamicObject expensetype = (DynamicObject) event.getValue();
                if(expensetype == null) break;
                setEntryViewByExpensetype(expensetype.getLong("id"));
                clearAllEntryRows();
                break;
            // Clearing the department writes company 0 instead of leaving the previous company in
            // place.
            case "dept":
                DynamicObject dept = (DynamicObject) event.getValue();
                long company = 0;
                if(dept != null) {
                    company = OrgUtil.initCompanyByDept(dept.getLong("id"));
                }
                getBillData().updateValue("company", company);
                break;
            default:
                break;
        }

        if(budgetCostControl.contains(eventId)) {
            loadBugetCost();
        }

    }

    /**
     * Sets the header begin date to the earliest row start date and the header end date to the
     * latest row end date, skipping null dates. Example: rows covering the 3rd–10th and the
     * 1st–5th give a begin date of the 1st and an end date of the 10th. With no dated rows, both
     * header dates are cleared to null.
     */
    private void setBillHeadDate() {
        DynamicObjectCollection entryList = getBillData().getEntryRowData("entryentity");
        Date beginDate = null;
        Date endDate = null;
        if (entryList != null) {
            for (DynamicObject entry : entryList) {
                Date entryBeginDate = entry.getDate("entrybegindate");
                if (entryBeginDate != null && (beginDate == null || beginDate.compareTo(entryBeginDate) > 0)) {
                    beginDate = entryBeginDate;
                }
                Date entryEndDate = entry.getDate("entryenddate");
                if (entryEndDate != null && (endDate == null || endDate.compareTo(entryEndDate) < 0)) {
                    endDate = entryEndDate;
                }
            }
        }
        getBillData().updateValue("begindate", beginDate);
        getBillData().updateValue("enddate", endDate);
    }

    /**
     * Looks up the budget for the current department, channel, currency, expense type and bill
     * date. Fields that are still empty are passed as 0 or null.
     */
    private void loadBugetCost() {
        Date date = getBillData().getDate("billdate");
        long expensetypeId = getBillData().getLong("expensetype_id");
        long orderChannelId = getBillData().getLong("orderchannel_id");
        long deptId = getBillData().getLong("dept_id");
        long currencyId = getBillData().getLong("currency_id");
        DynamicObject bugetCost = BudgetCostsHelper.queryBudgetCostsInfo(deptId, orderChannelId, currencyId, expensetypeId, date);
        if(bugetCost != null) {
            BigDecimal availableamount = bugetCost.getBigDecimal("availableamount");
            // A budget record with no available amount shows 0, while a missing record clears both
            // the budget and its number.
            getBillData().updateValue("budget", availableamount == null ? BigDecimal.ZERO:availableamount);
            getBillData().updateValue("number", bugetCost.getString("number"));
        } else {
            getBillData().updateValue("budget", null);
            getBillData().updateValue("number", null);
        }
    }

    /**
     * Collects every row index from 0 to size−1 and deletes them all in a single call.
     */
    private void clearAllEntryRows() {
        DynamicObjectCollection entry = getBillData().getEntryRowData("entryentity");
        if(entry != null && entry.size() > 0) {
            List<Integer> rows = new ArrayList<>(entry.size());
            for(int i=0; i<entry.size(); i++) {
                rows.add(i);
            }
            getBillData().delEntryRow("entryentity", rows);
        }
    }

    /**
     * Reads the bill configuration for the expense type and, for each configured entry field that
     * exists in the grid, sets whether it is hidden and whether it is required. Configured names
     * that are not grid fields are ignored. Grid fields that are not configured keep their current
     * state, and a type id of 0 changes nothing.
     */
    private void setEntryViewByExpensetype(long expensetypeId) {
        if(expensetypeId == 0) return;
        QFilter filter = new QFilter("expensetype", "=", expensetypeId);
        DynamicObject[] datas = BusinessDataServiceHelper.load("ocdbd_billconfig", "billconfigentry.fieldname,billconfigentry.isdisplay,billconfigentry.isrequired", filter.toArray());
        Metadata metadata = view.getPageView().getMetadata();
        Entry entryMetadata = metadata.getEntry("entryentity");
        List<Field> fieldList = entryMetadata.getFieldList();
        List<String> fieldIdList = fieldList.stream().map(r -> r.getId()).collect(Collectors.toList());
        if (datas != null) {
            for (DynamicObject data : datas) {
                DynamicObjectCollection billEntry = data.getDynamicObjectCollection("billconfigentry");
                for (DynamicObject entry : billEntry) {
                    String number = entry.getString("fieldname.number");
                    if(fieldIdList.contains(number)) {
                        //控制字段显示
                        this.getView().hide(number, !entry.getBoolean("isdisplay"), false);
                        //控制字段必填
                        this.getView().setRequired(this.getView().getPageId(), number, entry.getBoolean("isrequired"));
                    }
                }
            }
        }
    }

    /**
     * Whichever of quantity or price was not passed in is taken from the row. The amount is
     * written only when both values are present and greater than zero. Example: qty 3 and price
     * 2.50 give an amount of 7.50. Changing qty to 0 leaves the previous amount in place.
     */
    private void countAmount(BigDecimal qty, BigDecimal price, int rowId) {
        DynamicObject rowData = getBillData().getEntryRowData("entryentity", rowId);
        if (rowData != null) {
            if (qty == null) {
                qty = rowData.getBigDecimal("qty");
            }
            if (price == null) {
                price = rowData.getBigDecimal("price");
            }
            if (qty != null && price != null && BigDecimal.ZERO.compareTo(qty) < 0 && BigDecimal.ZERO.compareTo(price) < 0) {
                BigDecimal amount = qty.multiply(price);
                getBillData().updateEntryValue("amount", rowId, amount);
            }
        }
    }

    /**
     * After a successful save or submit, copies each row's executor from the first returned bill
     * into the stored executor collection of ocmem_mcostapply_entry, which is the reverse of
     * showExecutor. The parent's handling runs only after this step.
     */
    @Override
    protected void afterOperation(SelectionEvent event, DynamicObject[] dataObjects, boolean isSuccess) {
        String eventId = event.getId();
        switch (eventId) {
            case "save":
            case "submit":
                if(dataObjects != null && isSuccess) {
                    DynamicObjectCollection entryList = dataObjects[0].getDynamicObjectCollection("entryentity");
                    if (entryList != null && entryList.size() != 0) {
                        List<Long> entryIds = entryList.stream().map(r -> r.getLong("id")).collect(Collectors.toList());
                        // If two rows share an id, the merge function keeps the first one, so
                        // building the map does not throw on duplicate ids.
                        Map<Long, DynamicObject> idMap = entryList.stream().collect(Collectors.toMap(k -> k.getLong("id"), Function.identity(), (r1, r2) -> r1));
                        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType("ocmem_mcostapply_entry");
                        DynamicObject[] datas = BusinessDataServiceHelper.load(entryIds.toArray(), dataEntityType);
                        if (datas != null && datas.length != 0) {
                            for (DynamicObject data : datas) {
                                DynamicObjectCollection executor = data.getDynamicObjectCollection("executor");
                                // The collection is cleared first so that it always ends up with
                                // exactly one executor per row instead of adding to the old ones.
                                executor.clear();
                                DynamicObject newExecutor = executor.addNew();
                                newExecutor.set("pkid", data.getLong("id"));
                                newExecutor.set("fbasedataid", idMap.get(data.getLong("id")).getDynamicObject("executor"));
                                newExecutor.set("fbasedataid_id", idMap.get(data.getLong("id")).getLong("executor_id"));
                            }
                        }
                        SaveServiceHelper.save(datas);
                    }
                }
                break;
            default:
                break;
        }
        super.afterOperation(event, dataObjects, isSuccess);
    }

    /**
     * Closing applies only to a saved bill, so an id of 0 does nothing.
     */
    @Override
    protected void onToolbarClick(ToolbarClickEvent event) {
        super.onToolbarClick(event);
        String evenId = event.getId();
        switch (evenId){
            case "closebill":
                long id = getBillData().getLong("id");
                if (id != 0) {
                    OperateOption option = OperateOption.create();
                    ArrayList<Long> pkValues = new ArrayList<>();
                    pkValues.add(id);
                    // Runs the closebill operation on ocmem_marketcost_apply for this bill's key
                    // only, using default options.
                    OperationResult operationResult =  OperationServiceHelper.executeOperate("closebill", "ocmem_marketcost_apply", pkValues.toArray(), option);
                    if (operationResult.isSuccess()){
                        this.getView().showMessage(ResManager.loadKDString("关闭成功！","MarketCostPlugin_4","occ-ocbmall-formplugin"));
                    } else {
                        // The failure message begins with the operation's overall message,
                        // followed by one line for each validation error, with each line ending in
                        // CRLF.
                        StringBuilder errorMessage = new StringBuilder();
                        errorMessage.append(operationResult.getMessage()).append("\r\n");
                        List<ValidateResult> validateResultList = operationResult.getValidateResult().getValidateErrors();
                        for (ValidateResult validateResult:validateResultList){
                            for (OperateErrorInfo operateErrorInfo:validateResult.getAllErrorInfo()){
                                errorMessage.append(operateErrorInfo.getMessage()).append("\r\n");
                            }
                        }
                        this.getView().showMessage(errorMessage.toString());
                    }

                }
        }
    }
}
