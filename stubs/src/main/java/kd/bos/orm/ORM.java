// Stand-in for the Kingdee Cosmic platform's ORM: counts and ids over the in-memory store.
package kd.bos.orm;

import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;

public class ORM {

    public static ORM create() {
        return new ORM();
    }

    public int count(String algoKey, String entityName, QFilter[] filters) {
        return MemoryStore.get().query(entityName, filters).size();
    }

    public long genLongId(String entityName) {
        return DB.genGlobalLongId();
    }

    public long[] genLongIds(String entityName, int count) {
        return DB.genGlobalLongIds(count);
    }
}
