package kd.occ.ocbmall.formplugin.nb2b.base;

import java.util.Map;

import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;

/**
 * 打开菜单页面：按菜单的参数类型构建页面显示参数
 */
public class OpenPageUtil {

    /**
     * 构建菜单页面的显示参数
     *
     * @param formNumber    表单标识（列表时为单据标识）
     * @param parameterType 参数类型：ListShowParameter 为列表，其余按表单（默认表单）
     * @param parameter     菜单参数，作为页面自定义参数传递（filterSchemeId、IsolationOrg 等）
     * @param map           菜单信息：menuname 标题，openType 打开方式，customparameters 自定义参数
     * @return 显示参数，默认在主页签打开
     */
    public static FormShowParameter showFormParameter(String formNumber, String parameterType, Map<String, Object> parameter, Map<String, Object> map) {
        FormShowParameter fsp;
        if ("ListShowParameter".equals(parameterType)) {
            ListShowParameter listShowParameter = new ListShowParameter();
            listShowParameter.setBillFormId(formNumber);
            fsp = listShowParameter;
        } else {
            fsp = new FormShowParameter();
            fsp.setFormId(formNumber);
        }
        if (parameter != null) {
            parameter.forEach(fsp::setCustomParam);
        }
        Object customParameters = map.get("customparameters");
        if (customParameters instanceof Map) {
            ((Map<String, Object>) customParameters).forEach(fsp::setCustomParam);
        }
        // 标题：菜单名称（多语言文本或文本）
        Object menuName = map.get("menuname");
        if (menuName != null) {
            fsp.setCaption(menuName.toString());
        }
        // 打开方式：菜单设置的打开方式，默认主页签
        ShowType showType = ShowType.MainNewTabPage;
        for (ShowType type : ShowType.values()) {
            if (type.name().equals(map.get("openType"))) {
                showType = type;
            }
        }
        fsp.getOpenStyle().setShowType(showType);
        return fsp;
    }
}
