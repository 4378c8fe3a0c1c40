/*
 * Drives a portal statistics card that shows per-item bill counts or sums and opens the matching
 * bill list. On a client callback, `clientCallBack` finds the clicked item's config by the
 * event-name prefix and forces a refresh when the parent form's order channel changed.
 * `updateCard` then fetches the value through `MyBillCountCardUtils` and checks it against the
 * recorded form update time. It formats the value and writes caption, colour and font size into
 * the `iconap`, `unit_` and `imageloading` controls of that item. A stale value instead queues
 * another async client callback named `<index>_true`, which re-enters `clientCallBack` and repeats
 * the cycle.
 */
package kd.occ.ocbmall.formplugin.nb2b.base;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMenuInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.portal.model.CardCountType;
import kd.bos.portal.model.CountErrorCode;
import kd.bos.portal.model.CountRst;
import kd.bos.portal.model.UnitEnum;
import kd.bos.portal.pluginnew.CardUtils;
import kd.bos.servicehelper.operation.RecordSaveFormServiceHelper;
import kd.occ.ocbase.common.model.BMallAppInfo;

public class BillStatsListPlugin extends kd.bos.portal.pluginnew.BillStatsListPlugin {

    /**
     * Static cache shared by all instances of this plugin, holding the last order channel id seen
     * per user, card and item key built by getKey.
     */
    private static IAppCache appCache = AppCache.get("occ_home");
    private static Log logger = LogFactory.getLog(BillStatsListPlugin.class);
    /**
     * Map key under which the JSON jump parameters are stored for the page opener and read back in
     * showView.
     */
    private static String PARAMETER = "parameter";
    private static final String CUSTOMPARAMETERS ="customparameters";

    /**
     * Builds one map describing the target (menu, app name, home form, entity, parameter type,
     * jump parameters) and hands it to showView or MyOpenPageUtils; returns early with a
     * notification when the app or menu cannot be resolved.
     */
    public void openBillListPage(String appNum, String entityNumber, String schemaId, Map<String, String> nodeInfo) {
        // 获取主页运行时应用
        AppInfo appInfo = null;
        try {
            // A failure here shows an error naming appNum and returns, so nothing after it runs
            // without appInfo.
            appInfo = AppMetadataCache.getAppInfo(appNum);
        } catch (Exception ex) {
            logger.error(ex);
            getView().showErrorNotification(String
                .format(ResManager.loadKDString("应用 %1$s 获取不到运行期信息，可能应用未启用或不可见。", "BillStatsListPlugin_0",
                    "occ-ocbmall-formplugin", new Object[0]), appNum));
            return;
        }
        // 应用信息
        Map<String, Object> map = new HashMap<>();
        //动态参数设置
        JSONObject parameter = new JSONObject();
        // 菜单信息
        String menuId = nodeInfo.get("menuid");
        if (StringUtils.isNotEmpty(menuId)) {
            AppMenuInfo menu = AppMetadataCache.getAppMenuInfo(appNum, menuId);
            if (Objects.nonNull(menu)) {
                map.put("menuname", menu.getName());
                map.put("openType", menu.getOpenType());
                map.put("permItem", menu.getPermission());

                // 菜单参数，跳转中参数
                if (Objects.nonNull(menu.getParams())) {
                    // Menu parameters are copied in first, so the filterSchemeId put afterwards
                    // replaces any same-named menu parameter.
                    JSONObject menuParamJson = JSONObject.parseObject(menu.getParams());
                    parameter.putAll(menuParamJson);
                }
            }
        }
        // The current view travels in the map so the opener can show the page from it.
        map.put("view", this.getView());
        // 处理应用名称
        map.put("appname", appInfo.getName().getLocaleValue());

        // 表单信息
        String formNum = appInfo.getHomeNum();
        map.put("appmainnumber", formNum);
        map.put("formnumber", entityNumber);
        // Marks the target as a list page; showView falls back to FormShowParameter only when this
        // entry is absent.
        map.put("parametertype", "ListShowParameter");

        // 设定筛选方案参数
        parameter.put("filterSchemeId", schemaId);
        //菜单参数与筛选方案参数一起传递
        map.put(PARAMETER, parameter);
        // 设定"跨组织", 如果能取到菜单则以菜单为准，否则以基础应用参数为标准
        if (StringUtils.isEmpty(menuId)) {
            // Without a menuid in nodeInfo the menu is looked up by app and entity; if that also
            // fails a tip is shown and no page opens.
            menuId = CardUtils.findMenuId(appNum, entityNumber);
            if (StringUtils.isEmpty(menuId)) {
                // 寻找不到 menuId
                this.getView().showTipNotification(
                    ResManager.loadKDString("当前卡片找不到菜单ID的信息，建议重新配置卡片", "BillStatsListPlugin_1", "occ-ocbmall-formplugin", new Object[0]));
                return;
            } else {
                // 已找到菜单ID, 以应用是否为全员应用为准
                if(appInfo.isAllUserApp()) {
                    //组织隔离传参
                    parameter.put("IsolationOrg", "false");
                }
            }
        } else {
            // 找到了菜单ID
            if(!CardUtils.getIsolationOrg(appNum, menuId)){
                // The parameter object is already stored in the map, so IsolationOrg added here
                // still reaches the opener.
                parameter.put("IsolationOrg", "false");
            }
        }
        //直接传参
        if(BMallAppInfo.isFromCustomOccPortal()) {
            // The custom portal opens the page directly through showView; otherwise the shared
            // card opener is used.
            showView(appNum, menuId, map);
        }else {
            MyOpenPageUtils.openAppForCardCount(appNum, menuId, map, this.getView());
        }
    }

    /**
     * Turns the map from openBillListPage into a FormShowParameter via OpenPageUtil and shows it
     * from this view under the given app.
     */
    private void showView(String appId, String menuId, Map<String, Object> map) {
        // 打开方式，默认表单
        String parameterType = "";
        Object objParamType = map.get("parametertype");
        if (objParamType == null) {
            //默认表单
            parameterType = "FormShowParameter";
        } else {
            // Any stored value is used by its string form, e.g. "ListShowParameter".
            parameterType = objParamType.toString();
        }
        //表单
        String formNumber = map.get("formnumber").toString();
        Object para = map.get(PARAMETER);
        Map<String, Object> parameter = null;
        if (StringUtils.isNotBlank(para)) {
            // The stored JSONObject is serialized to JSON text and read back as a plain Map; a
            // blank value gives an empty map instead.
            parameter = (Map<String, Object>) SerializationUtils.fromJsonString(para.toString(), Map.class);
        } else {
            //默认2个对象存储参数集合
            parameter = new HashMap<>(2);
        }
        FormShowParameter formShowParameter = OpenPageUtil.showFormParameter(formNumber,parameterType,parameter,map);
        // Permission is marked as granted on the parameter before showing.
        formShowParameter.setHasRight(true);
        formShowParameter.setAppId(appId);
        //弹窗
        this.getView().showForm(formShowParameter);
    }

    /**
     * Entry point for callbacks named "<itemIndex>_<refreshFlag>"; only the index part is used to
     * detect a channel change.
     */
    public void clientCallBack(ClientCallBackEvent evt) {
        if (evt == null || StringUtils.isEmpty(evt.getName())) {
            return;
        }
        String[] names = evt.getName().split("_");

        String eventName = names[0];
        // Requires a parent view whose data entity has orderchannel_id.
        long channelId = getView().getParentView().getModel().getDataEntity().getLong("orderchannel_id");
        // A changed channel rewrites the flag to true, e.g. "2_false" with cached channel 5 and
        // current 7 becomes "2_true", so the count is recomputed rather than served from cache.
        if (isChanged(eventName, channelId)) {
            ClientCallBackEvent ef = new ClientCallBackEvent(evt.getSource(), eventName+"_true", evt.getParam());
            clientCallBackPrivate(ef);
        } else {
            clientCallBackPrivate(evt);
        }
    }
    /**
     * Finds the config of the item named by the event and updates its display; nothing happens
     * when no config exists or no key matches.
     */
    private void clientCallBackPrivate(ClientCallBackEvent evt){
        if (evt == null || StringUtils.isEmpty(evt.getName())) {
            return;
        }
        String[] names = evt.getName().split("_");

        String eventName = names[0];
        // The name must contain an underscore part after the index; parseBoolean yields false for
        // anything but "true", ignoring case.
        Boolean isReFresh = Boolean.parseBoolean(names[1]);

        String curStatsItemIndex = eventName;
        // map为key 为按照标签顺序生成的 序号（如：1，2，3···），value为对应key下设置的详情
        Map<String, Object> configMap = CardUtils.getDetailConfigMap(getAllConfigMap());
        if (null == configMap || configMap.size() == 0) {
            return;
        }
        Map<String, String> itemMap = null;
        //循环配置key与当前点击key(index)比较
        Iterator<Map.Entry<String, Object>> it = configMap.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, Object> entry = it.next();

            //配置Key
            String statsItemIndex = entry.getKey();
            if (!statsItemIndex.equals(curStatsItemIndex)) {
                //点击的 和配置的key 不一致，跳过继续循环查找
                continue;
            }
            itemMap = (Map<String, String>) entry.getValue();
            // 记录表单缓存被访问的时间
            RecordSaveFormServiceHelper.recordForm(itemMap.get("entityid"));
            updateCard(eventName,itemMap, isReFresh);
            // Only the first matching item is updated.
            break;
        }
    }
    public void set(String eventName, long channelId) {
        // Stores the channel under the user/card/item key, overwriting any previous value.
        appCache.put(getKey(eventName), channelId);
    }
    /**
     * Has a side effect: when the channel differs or nothing is cached it stores the new channel,
     * so a second call with the same channel returns false.
     */
    public boolean isChanged(String eventName, long channelId) {
        Long  cacheChannelid = appCache.get(getKey(eventName), Long.class);
        // Compares the unboxed cached value with the current id; e.g. cached 5 and current 5
        // returns false without touching the cache.
        if (cacheChannelid != null && cacheChannelid == channelId) {
            return false;
        }
        set(eventName, channelId);
        return true;
    }
    private String getKey(String eventName) {
        // Key format is userId_cardId_eventName, so each user's card items are tracked separately.
        return Long.toString(RequestContext.get().getCurrUserId()) + "_" + getCardId() + "_" + eventName;
    }
    @Override
    public void click(EventObject e) {
        String sourceField = "";
        Object source = e.getSource();
        // Only Control sources have a key; other sources leave sourceField empty and fall through
        // to the base handling.
        if (source instanceof Control) {
            sourceField = ((Control) source).getKey();
        }
        // 如果是设计器模式，且点击了自定义选项，弹出配置界面并返回
        if (isDesignMode() && (sourceField.startsWith("iconap") || sourceField.startsWith("dlabel"))) {
            // Both prefixes are six characters long, so "iconap3" and "dlabel3" both yield index
            // "3".
            String index = sourceField.substring("iconap".length());
            // 打开配置界面
            showConfigForm(index);
            return;
        }

        if ("addbtn".equals(sourceField)) {
            // A null index opens the config form empty, to add a new item.
            showConfigForm(null);
            return;
        }
        // Outside design-mode item clicks and addbtn, the base card handles the click.
        super.click(e);
    }
    /**
     * Opens the card configuration form as a modal; with an index it is prefilled with that item's
     * config as JSON and flagged for editing.
     */
    private void showConfigForm(String index) {
        FormShowParameter fsp = new FormShowParameter();
        if (kd.bos.util.StringUtils.isNotEmpty(index)) {
            Map<String, String> allConfigMap = getAllConfigMap();
            Map<String, Object> configMap = CardUtils.getDetailConfigMap(allConfigMap);
            String showConfigMapStr = SerializationUtils.toJsonString(configMap.get(index));
            fsp.setCustomParam("configJson", showConfigMapStr);
            fsp.setCustomParam("edit", "true");
            fsp.setCustomParam("index", index);
        }
        fsp.setAppId("ocbmall");
        fsp.setFormId("bos_card_billstatsconfig");
        fsp.setCustomParam("source", "billstatslist"); // 来源billstatslist
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        fsp.setShowTitle(true);
        // On close the form calls back into this plugin with action id "Card_Config".
        fsp.setCloseCallBack(new CloseCallBack(this, "Card_Config"));
        getView().showForm(fsp);
    }
    /**
     * Fetches the item's value, abandons the update if it is stale, then picks colour, unit and
     * text and writes them to the item's controls before hiding the loading image.
     */
    private void updateCard(String index, Map<String, String> itemMap, Boolean isReFresh) {
        //调用接口
        String dataType = itemMap.get("datatype");
        CountRst countRst = new CountRst();
        String number = null;
        MyBillCountCardUtils billCountCardUtils = new MyBillCountCardUtils(this.getView(),this.getPageCache(),this.getModel(),logger);
        // An empty or "count" data type counts bills; any other value sums them.
        if (kd.bos.util.StringUtils.isEmpty(dataType) || "count".equals(dataType)) {
            //统计方式：数量（默认）
            countRst = billCountCardUtils.getBillCountWithCache(itemMap, isReFresh, CardCountType.COUNT);
        } else {
            //统计方式：汇总
            countRst = billCountCardUtils.getBillCountWithCache(itemMap, isReFresh, CardCountType.SUM);
        }
        number = countRst.getCount();
        //构造KEY
        String iconKey = "iconap" + index;
        String unit = itemMap.get("unit");
        String scale = itemMap.get("scale");
        if (countRst != null && kd.bos.util.StringUtils.isNotEmpty(countRst.getTimeStamp())) {
            String entityId = itemMap.get("entityid");
            // A stale value leaves the loading image shown and returns, because expireTimeUpdate
            // has already queued a refresh.
            if (expireTimeUpdate(entityId, index, countRst.getTimeStamp()) ){
                //数据已过期，等待重新刷新
                return;
            }
        }
        //统计结果转换为数值，转换失败时为空
        BigDecimal billCountBigDecimal = null;
        try {
            // A non-numeric result, such as an error text, leaves billCountBigDecimal null and is
            // only logged.
            billCountBigDecimal = new BigDecimal(number);
        } catch (Exception exception) {
            logger.info("单据统计返回错误，转换失败，结果："+number);
        }
        String color = itemMap.get("numcolor");
        boolean isEnd = false;
        // ZERO.compareTo( billCount) == 0 --> 等于0
        if (billCountBigDecimal == null) {
            //空串隐藏单位
            getView().setVisible(Boolean.FALSE, new String[] {"unit_" + index});
            // isEnd stops the non-zero formatting below from running.
            isEnd = true;
        }
        // Zero and a deleted filter scheme are both drawn grey with the unit hidden; a deleted
        // scheme shows the returned count text, zero shows "0".
        if ((billCountBigDecimal != null && BigDecimal.ZERO.compareTo( billCountBigDecimal) == 0)
                ||
                (CountErrorCode.SCHEMEDELETE.name().equals(countRst.getErrorCode()))
        ) {
            color = "#bbbbbb";
            if (CountErrorCode.SCHEMEDELETE.name().equals(countRst.getErrorCode())){
                number = countRst.getCount();
            } else {
                number = "0";
            }
            getView().setVisible(Boolean.FALSE, new String[] {"unit_" + index});
            isEnd = true;
        }
        // Only non-zero numeric values reach unit and scale formatting.
        if (!isEnd && (billCountBigDecimal != null && BigDecimal.ZERO.compareTo( billCountBigDecimal) != 0)) {
            if (kd.bos.util.StringUtils.isNotEmpty(dataType) && dataType.equals("sum")) {
                if (kd.bos.util.StringUtils.isNotEmpty(unit) && !"1".equals(unit)) {
                    // A sum is divided by the configured unit and the unit caption is shown, e.g.
                    // value 250000 with unit "10000" becomes 25 and the caption comes from
                    // UnitEnum for 10000.
                    billCountBigDecimal = billCountBigDecimal.divide(new BigDecimal(unit));
                    String unitName = UnitEnum.getName(Integer.valueOf(unit));
                    getView().setVisible(Boolean.TRUE, new String[] {"unit_" + index});
                    Map<String, Object> propUnit = new HashMap<>();
                    propUnit.put("caption", new LocaleString(unitName));
                    getView().updateControlMetadata("unit_" + index,  propUnit);
                } else {
                    //空串隐藏单位
                    getView().setVisible(Boolean.FALSE, new String[] {"unit_" + index});;
                }
                if (kd.bos.util.StringUtils.isNotEmpty(scale)) {
                    // The scale string is appended to the ",##" grouping pattern; without a scale
                    // the text stays as returned by the count call.
                    DecimalFormat df = new DecimalFormat(",##" + scale);
                    number = df.format(billCountBigDecimal);
                }
            } else {
                // Counts never show a unit.
                getView().setVisible(Boolean.FALSE, new String[] {"unit_" + index});
            }
        }
        // 计算完成后，先修改
        Map<String, Object> controlMetadata = new HashMap<>();
        // A deleted scheme gets font size 18 so its message fits; numbers use 60.
        if (CountErrorCode.SCHEMEDELETE.name().equals(countRst.getErrorCode())){
            // 方案已删除时缩小字号显示提示
            controlMetadata.put("fs", 18);
        } else {
            controlMetadata.put("fs", 60);
        }
        controlMetadata.put("caption", new LocaleString(number));
        controlMetadata.put("fc", color);
        getView().updateControlMetadata(iconKey, controlMetadata);
        // 数据更新完成，全部显示
        setLoadingImage(index, Boolean.FALSE);
    }
    /**
     * Shows either the loading image or the item's number and unit, setting the opposite
     * visibility on each through control metadata.
     */
    private void setLoadingImage(String index, Boolean isVisible) {
        Map<String, Object> controlMetadata = new HashMap<>();
        controlMetadata.put("vi", isVisible);
        getView().updateControlMetadata("imageloading"+index, controlMetadata);
        Map<String, Object> numMap = new HashMap<>();
        numMap.put("vi", !isVisible);
        getView().updateControlMetadata("iconap"+index, numMap);
        getView().updateControlMetadata("unit_"+index, numMap);
    }

    /**
     * 根据统计时间是否早于缓存内实体更新时间判断是否要重新刷新数值
     * @param entityId 实体主键
     * @param index 下标
     * @param updateTime 统计时间
     * @return 为true时已发起刷新并防止覆盖，false不作操作
     */
    private Boolean expireTimeUpdate(String entityId, String index, String updateTime){
        //缓存开关关闭时不比较
        String useCache = RecordSaveFormServiceHelper.getProptyByTenant("portal.card.use.cache.enable");
        // Comparison is skipped only when the tenant property is set to something other than true;
        // an unset property still compares.
        if (kd.bos.util.StringUtils.isNotEmpty(useCache) && !Boolean.parseBoolean(useCache)) return false;
        //缓存时间看作实体最新时间
        String updateTimeRedisCache = RecordSaveFormServiceHelper.getFormUpdateTimeCache(entityId);
        // Both timestamps are parsed as longs; e.g. a statistic at 1000 with a form update at 1500
        // is stale and triggers a refresh.
        if (kd.bos.util.StringUtils.isNotEmpty(updateTime) && kd.bos.util.StringUtils.isNotEmpty(updateTimeRedisCache) && Long.parseLong(updateTime) < Long.parseLong(updateTimeRedisCache)) {
            sendActionReFresh(index, Boolean.TRUE);
            return true;
        }
        return false;
    }

    /**
     * 向前端发送回调，重新刷新统计框
     * @param name index为key字段
     * @param isFresh 是否刷新
     */
    private void sendActionReFresh (String name, Boolean isFresh) {
        // Shows the spinner while the new value is computed.
        if (isFresh) {
            //显示图标并隐藏对应标签
            setLoadingImage(name, Boolean.TRUE);
        }
        IClientViewProxy proxy = getView().getService(IClientViewProxy.class);
        Map<String,Object> param = new HashMap<>();
        // The callback name "<index>_true" comes back through clientCallBack, which forces a
        // recount.
        param.put("name", name+"_"+isFresh.toString());
        param.put("duration", 0);
        param.put("async", true);
        // With duration 0 and async true the client fires the callback right away without blocking
        // the current response.
        proxy.addAction("addClientCallBack", param);
    }
}
