// Stand-in for the promotion app's service telling which sale orgs run promotions (app parameter ocdpm openpromotion
// of the org): {"data": {orgId: true/false}}.
package kd.occ.ocdpm.service;

import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.param.AppParam;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

public class OpenPromotionService {
    public static JSONObject queryOpenPromotion(List<Long> saleOrgIds) {
        JSONObject data = new JSONObject();
        for (Long orgId : saleOrgIds) data.put(String.valueOf(orgId), isOpen(orgId));
        JSONObject result = new JSONObject();
        result.put("data", data);
        return result;
    }

    static boolean isOpen(long saleOrgId) {
        AppParam param = new AppParam();
        param.setAppId("ocdpm");
        param.setOrgId(saleOrgId);
        Object v = SystemParamServiceHelper.loadAppParameterFromCache(param, "openpromotion");
        return v != null && ("1".equals(v.toString()) || Boolean.parseBoolean(v.toString()));
    }
}
