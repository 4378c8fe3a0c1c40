// Stand-in for the suite's cart hand-off to the order form: the supplier, the order channel and the cart lines (ids).
package kd.occ.ocbase.common.model;

import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;

public class ShopCar {
    private final Map<String, Object> param = new LinkedHashMap<>();

    public void setSaleOrgId(long saleOrgId) {
        param.put("saleOrgId", saleOrgId);
    }

    public void setSaleChannelId(long saleChannelId) {
        param.put("saleChannelId", saleChannelId);
    }

    public void setOrderChannelId(long orderChannelId) {
        param.put("orderChannelId", orderChannelId);
    }

    public void setCartIds(String cartIds) {
        param.put("cartIds", cartIds);
    }

    public String toParamString() {
        return JSON.toJSONString(param);
    }
}
