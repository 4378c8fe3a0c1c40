/*
 * Computes the figure shown on a bill count card. The figure is either a number of bills or the
 * sum of one field, over the saved filter scheme's conditions plus a filter for the logged-in
 * ordering channel. Results are stored as JSON in the card's page cache and reused until a refresh
 * is requested. The channel and scheme filters are public static, so pages opened from the card
 * can apply the same conditions.
 */
package kd.occ.ocbmall.formplugin.nb2b.base;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.logging.Log;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.portal.model.CardCountType;
import kd.bos.portal.model.CountErrorCode;
import kd.bos.portal.model.CountRst;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.occ.ocbmall.nb2b.business.user.UserInfoHelper;

/**
 * 单据统计卡片：按统计项的筛选方案统计当前订货渠道的单据数量或汇总值，结果缓存在卡片的页面缓存中
 */
public class MyBillCountCardUtils {

    /**
     * Cache keys join this prefix with the entity, scheme and count type, so a count and a sum on
     * the same scheme are cached separately.
     */
    private static final String CACHE_PREFIX = "billcount_";
    private IPageCache pageCache;
    private Log logger;

    public MyBillCountCardUtils(IFormView view, IPageCache pageCache, IDataModel model, Log logger) {
        this.pageCache = pageCache;
        this.logger = logger;
    }

    /**
     * 统计结果，不要求刷新时先取缓存
     * @param itemMap 统计项设置：entityid 单据，schemeid 筛选方案，sumfield 汇总字段
     * @param isReFresh 是否重新统计
     * @param countType 统计方式：数量/汇总
     */
    public CountRst getBillCountWithCache(Map<String, String> itemMap, Boolean isReFresh, CardCountType countType) {
        String cacheKey = CACHE_PREFIX + itemMap.get("entityid") + "_" + itemMap.get("schemeid") + "_" + countType;
        String cache = pageCache.get(cacheKey);
        // A refresh always recomputes. Otherwise a non-empty cached string is parsed back into a
        // result.
        if (!isReFresh && StringUtils.isNotEmpty(cache)) {
            return JSONObject.parseObject(cache, CountRst.class);
        }
        CountRst countRst = getBillCount(itemMap, countType);
        // The new result, including an error result, replaces whatever was cached under the key.
        pageCache.put(cacheKey, JSONObject.toJSONString(countRst));
        return countRst;
    }

    private CountRst getBillCount(Map<String, String> itemMap, CardCountType countType) {
        CountRst countRst = new CountRst();
        // The timestamp records when the figure was computed, so a cached result keeps its
        // original time.
        countRst.setTimeStamp(String.valueOf(System.currentTimeMillis()));
        String entityId = itemMap.get("entityid");
        List<QFilter> filters = getSchemeFilters(itemMap.get("schemeid"));
        // A null list means the scheme id was given but its record no longer exists. The card then
        // shows a message instead of a number.
        if (filters == null) {
            countRst.setErrorCode(CountErrorCode.SCHEMEDELETE.name());
            countRst.setCount(ResManager.loadKDString("筛选方案已删除，请重新配置卡片", "MyBillCountCardUtils_0", "occ-ocbmall-formplugin"));
            return countRst;
        }
        QFilter channelFilter = getChannelFilter(entityId);
        if (channelFilter != null) {
            // getSchemeFilters returns a new modifiable list, so the channel filter can be
            // appended to it.
            filters.add(channelFilter);
        }
        QFilter[] filterArr = filters.toArray(new QFilter[0]);
        if (CardCountType.SUM == countType) {
            String sumField = itemMap.get("sumfield");
            BigDecimal sum = BigDecimal.ZERO;
            // Every matching row is read and its field value added. For example, rows of 10.5 and
            // 4 give "14.5".
            for (DynamicObject row : QueryServiceHelper.query(entityId, sumField, filterArr)) {
                sum = sum.add(row.getBigDecimal(sumField));
            }
            countRst.setCount(sum.toPlainString());
        } else {
            // The count is the size of the id query, so all matching ids are read in order to
            // count them.
            countRst.setCount(String.valueOf(QueryServiceHelper.query(entityId, "id", filterArr).size()));
        }
        logger.info("单据统计：" + entityId + " " + countRst.getCount());
        return countRst;
    }

    /**
     * 只统计当前订货渠道的单据：单据有订货渠道（orderchannel 或 orderchannelid）且已登录渠道时按渠道过滤
     */
    public static QFilter getChannelFilter(String entityId) {
        long channelId = UserInfoHelper.getLoginCustomerId();
        Map<String, Object> properties = MetadataServiceHelper.getDataEntityType(entityId).getProperties();
        // orderchannel is tried before orderchannelid. If no channel is logged in, or the entity
        // has neither field, no filter is returned and all bills count.
        for (String field : new String[] { "orderchannel", "orderchannelid" }) {
            if (channelId != 0 && properties.containsKey(field)) {
                return new QFilter(field, QCP.equals, channelId);
            }
        }
        return null;
    }

    /**
     * 筛选方案的条件（bos_filterscheme 的 filterrows：field、cp、value），没有方案时不过滤，方案已删除时返回null
     */
    public static List<QFilter> getSchemeFilters(String schemeId) {
        List<QFilter> filters = new ArrayList<>();
        if (StringUtils.isEmpty(schemeId)) {
            return filters;
        }
        DynamicObject scheme = BusinessDataServiceHelper.loadSingle(schemeId, "bos_filterscheme");
        if (scheme == null) {
            return null;
        }
        for (DynamicObject row : scheme.getDynamicObjectCollection("filterrows")) {
            // Each filter row becomes one condition built from its field, compare operator and
            // value, and all conditions apply together.
            filters.add(new QFilter(row.getString("field"), row.getString("cp"), row.get("value")));
        }
        return filters;
    }
}
