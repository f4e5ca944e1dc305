package kd.mpscmm.mscommon.writeoff.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;

/**
 * DynamicObject helpers.
 */
public class DynamicObjectUtil {

    /**
     * @return the object's id, 0 for no object
     */
    public static Long getPkValue(DynamicObject obj) {
        if (obj == null) {
            return 0L;
        }
        return (Long) obj.getPkValue();
    }

    /**
     * Gives the bill and the rows of its entry new ids where they have none yet.
     */
    public static void setBillId(DynamicObject bill, String entryKey) {
        setId(bill);
        for (DynamicObject row : bill.getDynamicObjectCollection(entryKey)) {
            setId(row);
        }
    }

    private static void setId(DynamicObject obj) {
        Object pk = obj.getPkValue();
        if (pk == null || Long.valueOf(0L).equals(pk)) {
            obj.set("id", DB.genLongId(obj.getDataEntityType().getAlias()));
        }
    }
}
