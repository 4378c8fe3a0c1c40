// Stand-in for the platform's common parameters: the columns of the bos_commonparam row.
package kd.bos.login.utils;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dc.api.model.Account;
import standin.Store;

public class ParametersUtils {
    public static Map<String, Object> getCommonParameters(Account account) {
        Map<String, Object> params = new HashMap<>();
        for (DynamicObject row : Store.table("bos_commonparam").values()) params.putAll(row.values);
        return params;
    }
}
