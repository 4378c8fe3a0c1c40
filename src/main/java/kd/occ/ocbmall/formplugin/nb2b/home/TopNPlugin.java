/*
 * Draws a bar chart of the ten items with the largest approved quantity on orders created in the
 * last 30 days, for users with query permission on the self-sale control form. loadData takes the
 * id and total pairs from an app-wide cache. On a miss, it runs the SQL aggregate and caches its
 * JSON. It then looks up item names on every call. afterCreateNewData shortens the names for the x
 * axis and plots the totals as integer bars.
 */
package kd.occ.ocbmall.formplugin.nb2b.home;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.form.chart.BarSeries;
import kd.bos.form.chart.HistogramChart;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.login.actions.SerializationUtils;
import kd.bos.message.service.pa.util.StringUtil;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.occ.ocbase.common.helper.PermHelper;
import kd.occ.ocbase.common.util.DateUtil;

public class TopNPlugin extends AbstractFormPlugin {
    /**
     * Shared by all users through the app cache; the JSON is stored before names are filled in, so
     * names are read from ocdbd_iteminfo on every load.
     */
    private static IAppCache appCache = AppCache.get("occ_home_topn");
    private static String cacheKey = "topn";

    @Override
    public void afterCreateNewData(EventObject e) {
        boolean isAuthorized = PermHelper.isAuthorized(RequestContext.get().getCurrUserId(),
                "ocbmall", "ocdbd_selfsalecontrol", "cp_query");
        if (!isAuthorized) {
            return;
        }

        List<TopData> dataList = this.loadData();
        if (dataList.isEmpty()) {
            return;
        }
        HistogramChart barchart = this.getControl("topncart");

        String[] dataName = dataList.stream().map(r -> {
            String name = r.getName();
            // Names longer than six characters keep their first five characters plus an ellipsis:
            // a seven-character name becomes five characters and "...", while a six-character name
            // is kept whole.
            return name.length() > 6 ? name.substring(0, 5).concat("...") : name;
        }).toArray(String[]::new);
        barchart.createXAxis(ResManager.loadKDString("商品", "TopNPlugin_0", "occ-ocbmall-formplugin", new Object[0]),
                dataName);
        barchart.createYAxis(ResManager.loadKDString("数量", "TopNPlugin_1", "occ-ocbmall-formplugin", new Object[0]));
        BarSeries series = barchart
                .createSeries(ResManager.loadKDString("数据", "TopNPlugin_2", "occ-ocbmall-formplugin", new Object[0]));
        // Totals are BigDecimal sums, and intValue drops any fraction, so 12.5 plots as 12.
        series.setData(dataList.stream().map(p -> p.getTotal().intValue()).toArray(Integer[]::new));
        barchart.bindData(null);
    }

    private List<TopData> loadData() {
        List<TopData> dataList;
        String cachedJson = appCache.get(cacheKey, String.class);
        // A missing or empty cached string triggers the query; any other cached text is parsed as
        // the list without querying.
        if (StringUtil.isEmpty(cachedJson)) {
            dataList = this.queryTopData();
            appCache.put(cacheKey, SerializationUtils.toJsonString(dataList));
        }
        else {
            dataList = SerializationUtils.fromJsonStringToList(cachedJson, TopData.class);
        }
        this.loadItemName(dataList);
        return dataList;
    }

    // 统计近30天订单中审批数量最多的前10个商品
    private List<TopData> queryTopData() {
        List<TopData> dataList = new ArrayList<>();
        StringBuilder sql = new StringBuilder();
        sql.append("select t1.fitemid id,sum(t1.fapproveqty) totalqty  ");
        sql.append("from t_ocbsoc_order t0 inner join t_ocbsoc_orderentry t1 on t0.fid  = t1.fid ");
        sql.append("where t0.fcreatetime > ? ");
        sql.append("group by t1.fitemid");
        List<Object> params = new ArrayList<Object>(16);
        // The cutoff is the current system time moved back by 30 days through getNextDate with
        // -30; only orders created after it count.
        params.add(DateUtil.getNextDate(TimeServiceHelper.getCurrentSystemTime(), -30));
        try (DataSet ds = DB.queryDataSet(TopNPlugin.class.getName(), new DBRoute("drp"), sql.toString(),
                params.toArray(new Object[0]))
                .orderBy(new String[] { "totalqty desc" })) {
            int i = 0;
            Iterator<Row> iter = ds.iterator();
            while (iter.hasNext()) {
                Row row = iter.next();
                TopData topData = new TopData();
                topData.setId(row.getLong("id"));
                topData.setTotal(row.getBigDecimal("totalqty"));
                dataList.add(topData);
                // The counter is checked after each add: with i starting at 0, the tenth row sees
                // 9, is added, then the loop breaks, so at most ten items are kept.
                if (i++ >= 9) {
                    break;
                }
            }
        }
        return dataList;
    }

    private void loadItemName(List<TopData> dataList) {
        QFilter filter = new QFilter("id", QCP.in, dataList.stream().map(p -> p.getId()).collect(Collectors.toList()));
        DynamicObjectCollection dataCollection = QueryServiceHelper.query("ocdbd_iteminfo", "id,name",
                new QFilter[] { filter });
        Map<Object, Object> nameMap = dataCollection.stream()
                .collect(Collectors.toMap(p -> p.getLong("id"), p -> p.getString("name")));
        for (TopData topData : dataList) {
            topData.setName(
                    nameMap.get(topData.getId()) != null ? nameMap.get(topData.getId()).toString() : "");
        }
    }
}
