/*
 * Keeps a page's quick-search filters and selected id lists in that page's cache so they carry
 * over between requests. Get an instance through get, which loads the saved filter map from the
 * cache. addFilter changes only the in-memory map until submit writes it back. getFilters rebuilds
 * each saved filter and joins them with AND, while selected ids are toggled per key and cached at
 * once.
 */
package kd.occ.ocbmall.formplugin.nb2b.order.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.IPageCache;
import kd.bos.orm.query.QFilter;
import kd.occ.ocbase.common.util.JsonUtil;
import kd.occ.ocdbd.common.util.StringUtil;

public class QuickSearchFilters {

	private static final String SearchKey = "search.filters";
	/**
	 * Keys are names chosen by the caller; values are serialized QFilter strings, so the map can
	 * be stored as JSON.
	 */
	Map<String, String> filters = new HashMap<>(4);
	private IPageCache pageCache;
	private Map<String, List<Long>> selectData = new HashMap<>();

	/**
	 * 默认初始化字段
	 */
	private void initFilters() {
		String searchFilterStr = pageCache.get(SearchKey);
		if (StringUtil.isNotNull(searchFilterStr)) {
			filters.putAll(JsonUtil.readValue(searchFilterStr, Map.class));
		}
	}

	/**
	 * 添加filter
	 * 
	 * @param key
	 * @param filter
	 */
	public void addFilter(String key, QFilter filter) {
		// Passing a null filter clears whatever was stored under that key.
		if (filter == null) {
			filters.remove(key);
			return;
		}
		filters.put(key, filter.toSerializedString());
	}

	/**
	 * 提交过滤对象
	 */
	public void submit(){
		// Without this call, changes made by addFilter are lost when the instance is discarded.
		pageCache.put(SearchKey, toJsonString());
	}
	
	/**
	 * 获取所有的filters和
	 * 
	 * @return
	 */
	public QFilter getFilters(){
		// Stays null, and is returned as null, when no entry holds a non-empty filter.
		QFilter filter = null;
		for (Map.Entry<String, String> entrySet : filters.entrySet()) {
			if(StringUtil.isNull(entrySet.getValue())){
				continue;
			}
	         QFilter tempFilter  =  QFilter.fromSerializedString(entrySet.getValue());
	         if(filter == null){
	        	 filter = tempFilter;
	         }else{
	        	 filter = filter.and(tempFilter);
	         }
	     }
		return filter;
	}
	
	/**
	 * 获取jsonString
	 * @return
	 */
	private String toJsonString(){
	   return JsonUtil.toString(filters);
	}

	/**
	 * 获取过滤对象
	 * @param pageCache 页面实体
	 * @return
	 */
	public static final QuickSearchFilters get(IPageCache pageCache) {
		QuickSearchFilters quickSearchEntity = new QuickSearchFilters();
		quickSearchEntity.pageCache = pageCache;
		quickSearchEntity.initFilters();
		return quickSearchEntity;
	}

	/**
	 * 添加选择的id
	 * @param key
	 * @param id
	 */
	public void addSelectId(String key,Long id){
		List<Long> selectBrands = getSelectList(key);
		// Toggles the id, so selecting the same id twice leaves it unselected.
		if(selectBrands.contains(id)){
			selectBrands.remove(id);
		}else{
			selectBrands.add(id);
		}
		// 放到map
		selectData.put(key, selectBrands);
		// 放到cache
		pageCache.put("select_"+key, JsonUtil.toString(selectBrands));
	}
	
	/**
	 * 获取被选中的id值
	 * @param key
	 * @return
	 */
	public List<Long> getSelectList(String key){
		// The in-memory map is checked before the cache, and a list read from the cache is kept in
		// the map only after addSelectId stores it.
		List<Long> selectBrands = selectData.get(key);
		if(selectBrands == null){
			String selectIdStr = pageCache.get("select_"+key);
			if(StringUtil.isNull(selectIdStr)){
				selectBrands = new ArrayList<>();
			}else{
				selectBrands = JsonUtil.readValue(selectIdStr, List.class);
			}
		}
		return selectBrands;
	}
}
