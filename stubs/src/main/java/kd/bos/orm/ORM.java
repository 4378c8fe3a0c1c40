// Stand-in for the platform's ORM: ids and paged data sets over the stand-in store.
package kd.bos.orm;

import kd.bos.algo.DataSet;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import standin.Store;

public class ORM {
    public static ORM create() {
        return new ORM();
    }

    public long genLongId(String entity) {
        return Store.genId();
    }

    public long[] genLongIds(String entity, int count) {
        return DB.genLongIds(entity, count);
    }

    public DataSet queryDataSet(String algoKey, String entity, String selectFields, QFilter[] filters, String orderBy, int from, int length) {
        java.util.List<kd.bos.dataentity.entity.DynamicObject> rows = Store.query(entity, selectFields, filters, orderBy, from + length);
        return DataSet.of(rows.subList(Math.min(from, rows.size()), rows.size()));
    }
}
