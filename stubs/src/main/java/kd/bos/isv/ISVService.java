// Stand-in for the Kingdee Cosmic platform's ISVService: the developer (ISV) of this environment, from the store
// (bos_isvinfo: id, the first row), and the sign it puts on metadata numbers.
package kd.bos.isv;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.MemoryStore;

public class ISVService {

    /** The environment's developer: the first bos_isvinfo row ("kingdee" when none is set up). */
    public static ISVInfo getISVInfo() {
        List<DynamicObject> rows = MemoryStore.get().query("bos_isvinfo", null);
        return new ISVInfo(rows.isEmpty() ? "kingdee" : rows.get(0).getString("id"));
    }

    /** The developer sign of a metadata number: the number's prefix before its first "_", else the developer id. */
    public static String getIsvSign(String number) {
        int at = number == null ? -1 : number.indexOf('_');
        return at > 0 ? number.substring(0, at) : getISVInfo().getId();
    }
}
