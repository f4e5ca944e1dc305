/*
 * Collects failure messages under keys built from whichever ids are known. Every overload passes
 * its ids to add in a fixed order, and add joins them into the key. The LinkedHashMap keeps keys
 * in the order they first appear, and repeated keys gather their messages in one list.
 */
package kd.mpscmm.mscommon.writeoff.common.log;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.mpscmm.mscommon.feeshare.business.engine.core.src.bo.FeeShareObject;
import kd.mpscmm.mscommon.writeoff.common.util.MapUtils;

/**
 * Why bills were not written off in a run, keyed by "billId - wftypeId - wfObjId - wfSchemeId" (as far
 * as known).
 */
public class WriteOffExeucteInfo {

    private final Map<String, List<String>> executeFailInfos = new LinkedHashMap<>(16);

    public void addInfo(Object billId, Long typeId, Object objId, Long schemeId, String msg) {
        add(msg, billId, typeId, objId, schemeId);
    }

    public void addInfo(Object billId, Long typeId, String msg) {
        add(msg, billId, typeId);
    }

    /**
     * Adds one entry for each object, keyed by bill, type and object id.
     */
    public void addInfo(Collection<FeeShareObject> objs, String msg) {
        for (FeeShareObject obj : objs) {
            add(msg, obj.getBillPk(), obj.getTypeConfig().getId(), obj.getPkValue());
        }
    }

    public void addInfo(Collection<FeeShareObject> objs, Long schemeId, String msg) {
        for (FeeShareObject obj : objs) {
            add(msg, obj.getBillPk(), obj.getTypeConfig().getId(), obj.getPkValue(), schemeId);
        }
    }

    /**
     * Keys by bill id alone, so these messages sit apart from the longer keys of the same bill.
     */
    public void addInfos(Collection<Object> billIds, String msg) {
        for (Object billId : billIds) {
            add(msg, billId);
        }
    }

    public Map<String, List<String>> getExecuteFailInfos() {
        // Returns the map itself, so changes made by the caller show up here.
        return executeFailInfos;
    }

    /**
     * Example: add("m", 1001L, 5L) files "m" under "1001 - 5"; a null id is written as "null".
     */
    private void add(String msg, Object... keys) {
        StringBuilder key = new StringBuilder();
        for (Object part : keys) {
            if (key.length() > 0) {
                key.append(" - ");
            }
            key.append(part);
        }
        MapUtils.mapGetListValue(executeFailInfos, key.toString()).add(msg);
    }
}
