// Stand-in for the channel portal's open parameters of a view: target, view id, custom params, pk, title, and for
// a pop-up picker the parent view's field (and row) that gets the picked rows.
package kd.occ.ocepfp.common.entity;

import java.util.LinkedHashMap;
import java.util.Map;

public class OpenParam {
    public enum OpenTarget {
        MainTab, Pop
    }

    private OpenTarget target = OpenTarget.MainTab;
    private String viewId;
    private Object pkValue;
    private String title;
    private String height;
    public final Map<String, Object> customParams = new LinkedHashMap<>();
    public String parentField;
    public int parentRow = -1;

    public OpenTarget getTarget() {
        return target;
    }

    public void setTarget(OpenTarget target) {
        this.target = target;
    }

    public String getViewId() {
        return viewId;
    }

    public void setViewId(String viewId) {
        this.viewId = viewId;
    }

    public void addCustomParam(String key, String value) {
        customParams.put(key, value);
    }

    public Object getPkValue() {
        return pkValue;
    }

    public void setPkValue(Object pkValue) {
        this.pkValue = pkValue;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setHeight(String height) {
        this.height = height;
    }

    public void setParentInfo(String parentViewId, String parentPageId, String fieldKey) {
        this.parentField = fieldKey;
    }

    public void setParentInfo(String parentViewId, String parentPageId, String fieldKey, int row) {
        this.parentField = fieldKey;
        this.parentRow = row;
    }

    @Override
    public String toString() {
        return viewId + " (" + target + (title == null ? "" : ", " + title) + (height == null ? "" : ", " + height) + ") "
                + (pkValue == null ? "" : "pk " + pkValue + " ") + customParams;
    }
}
