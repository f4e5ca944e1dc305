// Stand-in for the host platform's API (kd.bos): upstream and downstream link trees of bill rows, read from the link entity bos_stub_botplink.
package kd.bos.servicehelper.botp;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.entity.botp.runtime.BFRowLinkDownNode;
import kd.bos.entity.botp.runtime.BFRowLinkUpNode;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public final class BFTrackerServiceHelper {

    /** One node per (billIds[i], entryIds[i]) row of the entity, with the rows it was made from, up to the first bills. */
    public static List<BFRowLinkUpNode> loadLinkUpNodes(String entity, String entryKey, Long[] billIds, Long[] entryIds,
            Object option) {
        List<BFRowLinkUpNode> nodes = new ArrayList<>();
        for (int i = 0; i < billIds.length; i++) {
            nodes.add(linkUpNode(entity, billIds[i], entryIds[i]));
        }
        return nodes;
    }

    /** One node per (billIds[i], entryIds[i]) row of the entity, with the rows made from it, down to the last bills. */
    public static List<BFRowLinkDownNode> loadLinkDownNodes(String entity, String entryKey, Long[] billIds, Long[] entryIds,
            Object option) {
        List<BFRowLinkDownNode> nodes = new ArrayList<>();
        for (int i = 0; i < billIds.length; i++) {
            nodes.add(linkDownNode(entity, billIds[i], entryIds[i]));
        }
        return nodes;
    }

    private static BFRowLinkDownNode linkDownNode(String entity, Long billId, Long entryId) {
        Long tableId = EntityMetadataCache.loadMainTableDefine(entity).getTableId();
        BFRowLinkDownNode node = new BFRowLinkDownNode(new BFRowId(tableId, billId, entryId));
        QFilter filter = new QFilter("sentity", "=", entity).and("sbillid", "=", billId).and("sentryid", "=", entryId);
        for (DynamicObject link : QueryServiceHelper.query("bos_stub_botplink", "tentity,tbillid,tentryid", filter.toArray())) {
            BFRowLinkDownNode target = linkDownNode(link.getString("tentity"), link.getLong("tbillid"), link.getLong("tentryid"));
            node.getTNodes().put(target.getRowId(), target);
        }
        return node;
    }

    private static BFRowLinkUpNode linkUpNode(String entity, Long billId, Long entryId) {
        Long tableId = EntityMetadataCache.loadMainTableDefine(entity).getTableId();
        BFRowLinkUpNode node = new BFRowLinkUpNode(new BFRowId(tableId, billId, entryId));
        QFilter filter = new QFilter("tentity", "=", entity).and("tbillid", "=", billId).and("tentryid", "=", entryId);
        for (DynamicObject link : QueryServiceHelper.query("bos_stub_botplink", "sentity,sbillid,sentryid", filter.toArray())) {
            BFRowLinkUpNode source = linkUpNode(link.getString("sentity"), link.getLong("sbillid"), link.getLong("sentryid"));
            node.getSNodes().put(source.getRowId(), source);
        }
        return node;
    }
}
