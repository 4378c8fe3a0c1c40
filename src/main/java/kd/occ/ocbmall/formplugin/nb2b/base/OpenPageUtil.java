package kd.occ.ocbmall.formplugin.nb2b.base;

import java.util.List;
import java.util.Map;

import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

/**
 * 按菜单的打开方式构造页面的打开参数
 */
public class OpenPageUtil {

    /**
     * @param formNumber 表单编码
     * @param parameterType 打开方式：ListShowParameter 为列表，其它为表单
     * @param parameter 菜单参数（筛选方案 filterSchemeId、IsolationOrg 等），作为自定义参数传给页面
     * @param map 菜单信息：menuname 页面标题，customparameters 自定义参数
     */
    public static FormShowParameter showFormParameter(String formNumber, String parameterType, Map<String, Object> parameter, Map<String, Object> map) {
        FormShowParameter fsp;
        if ("ListShowParameter".equals(parameterType)) {
            ListShowParameter lsp = new ListShowParameter();
            lsp.setBillFormId(formNumber);
            // 列表按筛选方案过滤
            Object schemeId = parameter == null ? null : parameter.get("filterSchemeId");
            List<QFilter> filters = MyBillCountCardUtils.getSchemeFilters(schemeId == null ? null : schemeId.toString());
            if (filters != null) {
                lsp.getListFilterParameter().getQFilters().addAll(filters);
            }
            fsp = lsp;
        } else {
            fsp = new FormShowParameter();
            fsp.setFormId(formNumber);
        }
        if (parameter != null) {
            fsp.getCustomParams().putAll(parameter);
        }
        Object customParameters = map.get("customparameters");
        if (customParameters instanceof Map) {
            fsp.getCustomParams().putAll((Map<String, Object>) customParameters);
        }
        Object menuName = map.get("menuname");
        if (menuName != null) {
            fsp.setCaption(menuName.toString());
        }
        fsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        return fsp;
    }
}
