/*
 * Builds a row of clickable labels or checkboxes inside a container control, one per id and name
 * row returned by a query, and lets the user expand and collapse the extra rows. Callers first set
 * the entity and filter with setDataSetQueryInfo, then call initItems, which adds up to 20
 * controls and shows the show-more panel when a 21st row exists. The first showMoreItems call adds
 * the remaining rows from a query of up to 200; later calls only unhide them, and hideMoreItems
 * hides them again, each swapping the two panels. Shown ids and the selected label id are kept as
 * strings in model fields whose keys derive from mainKey.
 */
package kd.occ.ocbmall.formplugin.nb2b.base;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.IFormView;
import kd.bos.form.container.Container;
import kd.bos.metadata.entity.commonfield.CheckBoxField;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Padding;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.metadata.form.control.LabelAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.occ.ocdbd.common.util.StringUtil;

/**
  * @Description 条件初始化
  */
public class CustomFilterFieldView {

	private static final String ACTION_INIT = "init";
	private static final String ACTION_SHOWMORE = "showmore";
	private static final String ACTION_HIDEMORE = "hidemore";
	public static final String CONTROL_TYPE_LABEL = "label";
	public static final String CONTROL_TYPE_CHECKBOX = "checkbox";

	// show view
	private IFormView view;
	// 标识
	private String mainKey;
	// 标识+显示更多面板
	private String morePanelKey;
	private String hidePanelKey;

	// 容器控件
	private String containerKey;
	// 标识+标识id列表
	private String firstIdKey;
	// 标识+标识id列表
	private String oddIdkey;
	// 标识+标识key
	private String fieldItemKey;

	private String queryEntityId;
	// 查询条件
	private QFilter qFilter;

	/**
	 * Any value other than checkbox, compared ignoring case, produces labels, but only the label
	 * value enables auto-selecting the first item.
	 */
	private String controlType;

	/**
	 * Model field holding the id of the highlighted label, read and rewritten by doClickStyle.
	 */
	private String selectedValueKey;

	/**
	  * @Description 标识初始化
	  */
	public CustomFilterFieldView(IFormView view, String mainKey, String containerKey, String controlType) {
		this.view = view;
		this.mainKey = mainKey;
		this.morePanelKey = mainKey + "_showmore";
		this.hidePanelKey = mainKey + "_hide";
		this.containerKey = containerKey;
		// The _first, _odd and _selected keys name model fields that setCachedIds, getCachedIds
		// and doClickStyle read and write.
		this.firstIdKey = mainKey + "_first";
		this.oddIdkey = mainKey + "_odd";
		// Item control keys are this prefix plus the row id, e.g. mainKey brand and id 1001 give
		// brandfilter_1001; show and hide rebuild keys this way from cached ids.
		this.fieldItemKey = mainKey + "filter_";
		this.controlType = controlType;
		this.selectedValueKey = mainKey + "_selected";
	}

	/**
	  * @Description 设置查询条件
	  */
	public void setDataSetQueryInfo(String entityId, QFilter qFilter) {
		this.queryEntityId = entityId;
		this.qFilter = qFilter;
	}

	/**
	  * @Description 标识初始化，默认不选中第一个
	  */
	public void initItems() {
		this.initItems(false);
	}

	/**
	  * @Description 标识初始化
	  */
	public void initItems(boolean isNeedSelectFirst) {
		List<Long> firstIdsList = new ArrayList<>();
		List<Long> oddIdsList = new ArrayList<>();
		// With recordCount 20 the query fetches 21 rows; the 21st only signals overflow and adds
		// no control.
		addItems(ACTION_INIT, 20, firstIdsList, oddIdsList, morePanelKey, isNeedSelectFirst);
		setCachedIds(this.firstIdKey, firstIdsList);
	}

	/**
	  * @Description 显示更多标识
	  */
	public void showMoreItems() {
		List<Long> oddIdsList = getCachedIds(this.oddIdkey);
		// A non-empty odd list means the extra controls already exist, so they are only unhidden
		// rather than added twice.
		if (oddIdsList.size() > 0) {
			this.showMoreFieldItem(oddIdsList);
		} else {
			List<Long> firstIdsList = getCachedIds(this.firstIdKey);
			oddIdsList = new ArrayList<>();
			// Queries from the start in id order and skips ids in the first list; odd ids are
			// cached only when some were added, so an empty result queries again next time.
			addItems(ACTION_SHOWMORE, 200, firstIdsList, oddIdsList, "", false);
			if (oddIdsList.size() > 0) {
				setCachedIds(this.oddIdkey, oddIdsList);
			}
		}
		// Panels are swapped after addItems, which hides both at its start.
		this.getView().setVisible(false, new String[] { morePanelKey });
		this.getView().setVisible(true, new String[] { hidePanelKey });
	}

	/**
	  * @Description 隐藏更多
	  */
	public void hideMoreItems() {
		List<Long> oddIdsList = getCachedIds(this.oddIdkey);
		this.hideMoreFieldItem(oddIdsList);
		this.getView().setVisible(false, new String[] { hidePanelKey });
		this.getView().setVisible(true, new String[] { morePanelKey });
	}

	/**
	  * @Description 获取标识数据
	  */
	@SuppressWarnings("resource")
	private DataSet getDataSet(int recordCount, boolean isInit) {
		// Rows are ordered by id; on init one extra row is requested to reveal whether more exist,
		// and a null qFilter passes no filter.
		return QueryServiceHelper.queryDataSet("occ.quickorder.query" + this.mainKey, this.queryEntityId,
				"id,name", this.qFilter != null ? this.qFilter.toArray() : null, "id", isInit ? recordCount + 1 : recordCount);
	}

	/**
	  * @Description 添加标识
	  */
	private void addItems(String action, int recordCount, List<Long> firstIdsList, List<Long> oddIdsList,
			String showMoreKey, boolean isNeedSelectFirst) {
		ControlAp fieldAp;
		Container sourceContainer = (Container) this.getView().getControl(this.containerKey);
		// Both panels start hidden; the overflow branch re-shows showMoreKey and showMoreItems
		// sets them afterwards.
		this.getView().setVisible(false, new String[] { this.morePanelKey, this.hidePanelKey });
		if (sourceContainer != null) {
			List<Map<String, Object>> sourceLabelList = new ArrayList<>();
			int rowCount = 0;
			boolean isInit = action.equals(ACTION_INIT);
			DataSet dataSet = getDataSet(recordCount, isInit);
			try {
				while (dataSet.hasNext()) {
					Row r=dataSet.next();
					Long id = r.getLong("id");
					rowCount++;
					// Only the extra init row lands here, e.g. with 20 requested, row 21 shows the
					// panel and stops the loop.
					if (rowCount > recordCount) {
						this.getView().setVisible(true, new String[] { showMoreKey });
						break;
					}
					if (isInit) {
						if (firstIdsList != null) {
							firstIdsList.add(id);
						}
					} else {
						// Ids already created by initItems are skipped so no control key is added
						// twice.
						if (firstIdsList.contains(id)) {
							continue;
						}
						oddIdsList.add(id);
					}

					// 添加界面控件
					String key = this.fieldItemKey + id;
					String name = r.getString("name");
					if (this.controlType.equalsIgnoreCase(CONTROL_TYPE_CHECKBOX)) {
						fieldAp = getCheckBoxField(key, name);
					} else {
						fieldAp = getLabelField(key, name);
					}
					// Controls are collected as metadata maps and added to the container in one
					// call after the data set is closed.
					sourceLabelList.add((Map<String, Object>) fieldAp.createControl());
				}
			} finally {
				// Closing in finally releases the query even if row handling throws.
				if (dataSet != null) {
					dataSet.close();
				}
			}

			sourceContainer.addControls(sourceLabelList);

			// The map's id equals the key set in getLabelField, so the first label is highlighted
			// through doClickStyle.
			if (isNeedSelectFirst && !sourceLabelList.isEmpty() && this.controlType.equalsIgnoreCase(CONTROL_TYPE_LABEL)) {
				this.doClickStyle(sourceLabelList.get(0).get("id").toString());
			}
		}
	}

	/**
	  * @Description 复选框控件
	  */
	private ControlAp getCheckBoxField(String key, String name) {
		CheckBoxField checkBoxField = new CheckBoxField();
		checkBoxField.setShowStyle(2);
		FieldAp fieldAp = new FieldAp();
		fieldAp.setField(checkBoxField);
		fieldAp.setKey(key);
		fieldAp.setId(key);
		// Checkbox captions pass through getName and may be shortened, while label captions keep
		// the full name.
		fieldAp.setName(new LocaleString(getName(name)));
		fieldAp.setWidth(new LocaleString("auto"));
		fieldAp.setHeight(new LocaleString("auto"));
		fieldAp.setStyle(getFilterStyle());
		fieldAp.setFireUpdEvt(true);
		return (ControlAp) fieldAp;
	}

	/**
	  * @Description 标签控件
	  */
	private ControlAp getLabelField(String key, String name) {
		LabelAp labelAp = new LabelAp();
		// Clickable so a click on an item can be handled, e.g. by passing its key to doClickStyle.
		labelAp.setClickable(true);
		labelAp.setKey(key);
		labelAp.setId(key);
		labelAp.setName(new LocaleString(name));
		labelAp.setFontSize(12);
		labelAp.setStyle(getFilterStyle());
		labelAp.setRadius("2px");
		return (ControlAp) labelAp;
	}

	/**
	  * @Description 显示标识条件
	  */
	private void showMoreFieldItem(List<Long> idsList) {
		if (idsList != null && !idsList.isEmpty()) {
			this.getView().setVisible(true,
					idsList.stream().map(v -> this.fieldItemKey + String.valueOf(v)).toArray(String[]::new));
		}
	}

	/**
	  * @Description 隐藏标识条件
	  */
	private void hideMoreFieldItem(List<Long> idsList) {
		if (idsList != null && !idsList.isEmpty()) {
			this.getView().setVisible(false,
					idsList.stream().map(v -> this.fieldItemKey + String.valueOf(v)).toArray(String[]::new));
		}
	}

	/**
	  * @Description 标签点击效果
	  */
	public void doClickStyle(String id) {
		// Resets the previous label to the unselected style, highlights the new one, then stores
		// its id so the next click can undo it.
		DynamicObject dyn = this.getView().getModel().getDataEntity();
		String selectedId = dyn.getString(this.selectedValueKey);
		this.setClickedStyle(selectedId, false);
		this.setClickedStyle(id, true);
		this.getView().getModel().getDataEntity().set(this.selectedValueKey, id);
	}

	/**
	  * @Description 设置缓存
	  */
	private void setCachedIds(String key, List<Long> ids) {
		if (ids != null) {
			// Ids are joined with commas, e.g. [1001, 1002] becomes 1001,1002; an empty list
			// stores an empty string.
			this.getView().getModel().setValue(key,
					String.join(",", ids.stream().map(String::valueOf).collect(Collectors.toList())));
		}
	}

	/**
	  * @Description 获取缓存
	  */
	private List<Long> getCachedIds(String key) {
		DynamicObject dyn = this.getView().getModel().getDataEntity();
		String value = dyn.getString(key);
		// Values rejected by StringUtil.isNotNull give an empty list; otherwise each part is
		// parsed with Long.valueOf, which throws on non-numeric text.
		if (StringUtil.isNotNull(value)) {
			return Arrays.stream(value.split(",")).map(Long::valueOf).collect(Collectors.toList());
		}
		return new ArrayList<>();
	}

	/**
	  * @Description 获取view视图对象
	  */
	public IFormView getView() {
		return view;
	}

	private String getName(String name) {
		// Names over 16 characters keep their first 14 plus an ellipsis, e.g. a 20-character name
		// becomes 17 characters.
		return StringUtil.isNotNull(name) && name.length() > 16 ? name.substring(0, 14) + "..." : name;
	}

	/**
	  * @Description filter标识的样式
	  */
	private Style getFilterStyle() {
		Style style = new Style();
		Margin margin = new Margin();
		margin.setLeft("2px");
		margin.setRight("10px");
		margin.setBottom("0px");
		style.setMargin(margin);
		Padding padding = new Padding();
		padding.setBottom("3px");
		padding.setLeft("3px");
		padding.setRight("3px");
		padding.setTop("3px");
		style.setPadding(padding);
		return style;
	}

	/**
	  * @Description 控件添加点击样式
	  */
	private void setClickedStyle(String key, boolean isClick) {
		// Unselected items get #000000 text and #FFFFFF borders on all four sides, selected ones
		// use themeColor for both; the map is pushed with updateControlMetadata.
		Map<String, Object> uiParam = new HashMap<>();
		String foreColor = "#000000";
		String borderColor = "#FFFFFF";
		if (isClick) {
			foreColor = "themeColor";
			borderColor = "themeColor";
		}
		Map<String, Object> b = new HashMap<>();
		b.put("b", "1px_solid_" + borderColor);
		b.put("l", "1px_solid_" + borderColor);
		b.put("r", "1px_solid_" + borderColor);
		b.put("t", "1px_solid_" + borderColor);
		Map<String, Object> style = new HashMap<>();
		style.put("b", b);
		uiParam.put("s", style);
		uiParam.put("fc", foreColor);
		this.getView().updateControlMetadata(key, uiParam);
	}
}
