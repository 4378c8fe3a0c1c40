// Stand-in for the data centre's account lookup: accounts are dc_account rows (number = account id, name).
package kd.bos.dc.utils;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dc.api.model.Account;
import kd.bos.orm.query.QFilter;
import standin.Store;

public class AccountUtils {
    public static Account getAccountById(String accountId) {
        List<DynamicObject> rows = Store.find("dc_account", new QFilter("number", "=", accountId).toArray());
        return rows.isEmpty() ? null : new Account(rows.get(0).getString("name"));
    }
}
