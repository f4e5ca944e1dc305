package kd.mpscmm.mscommon.writeoff.business.config.manager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.entity.botp.runtime.BFRowLinkDownNode;
import kd.bos.entity.botp.runtime.BFRowLinkUpNode;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;

/**
 * Finds the rows of a target bill linked to source bill rows through BOTP.
 */
public class BillBotpLinkInfoManager {

    /**
     * @param srcEntity       source bill entity
     * @param srcEntryKey     entry of the source rows
     * @param billToEntryIds  source bill id → its row ids
     * @param targetEntity    upstream bill entity to find
     * @return source row id → the nearest upstream rows of the target bill (other than the source bill)
     */
    public Map<Long, List<BFRowId>> findLinkUpNodes(String srcEntity, String srcEntryKey,
                                                    Map<Long, Set<Long>> billToEntryIds, String targetEntity) {
        Long[][] rows = toRows(billToEntryIds);
        List<BFRowLinkUpNode> nodes = BFTrackerServiceHelper.loadLinkUpNodes(srcEntity, srcEntryKey, rows[0], rows[1], null);
        return findNodes(nodes, BFRowLinkUpNode::getRowId, node -> node.getSNodes().values(), targetEntity);
    }

    /**
     * @return source row id → the nearest downstream rows of the target bill (other than the source bill)
     * @see #findLinkUpNodes(String, String, Map, String)
     */
    public Map<Long, List<BFRowId>> findLinkDownNodes(String srcEntity, String srcEntryKey,
                                                      Map<Long, Set<Long>> billToEntryIds, String targetEntity) {
        Long[][] rows = toRows(billToEntryIds);
        List<BFRowLinkDownNode> nodes = BFTrackerServiceHelper.loadLinkDownNodes(srcEntity, srcEntryKey, rows[0], rows[1], null);
        return findNodes(nodes, BFRowLinkDownNode::getRowId, node -> node.getTNodes().values(), targetEntity);
    }

    /**
     * The bill ids and row ids as two arrays of the same length, one pair per row.
     */
    private static Long[][] toRows(Map<Long, Set<Long>> billToEntryIds) {
        List<Long> billIds = new ArrayList<>();
        List<Long> entryIds = new ArrayList<>();
        for (Map.Entry<Long, Set<Long>> bill : billToEntryIds.entrySet()) {
            for (Long entryId : bill.getValue()) {
                billIds.add(bill.getKey());
                entryIds.add(entryId);
            }
        }
        return new Long[][]{billIds.toArray(new Long[0]), entryIds.toArray(new Long[0])};
    }

    private static <N> Map<Long, List<BFRowId>> findNodes(List<N> nodes, Function<N, BFRowId> rowId,
                                                         Function<N, Collection<N>> linked, String targetEntity) {
        Long tableId = EntityMetadataCache.loadMainTableDefine(targetEntity).getTableId();
        Map<Long, List<BFRowId>> result = new HashMap<>(16);
        for (N node : nodes) {
            List<BFRowId> found = new ArrayList<>();
            findNodes(node, rowId, linked, tableId, rowId.apply(node).getBillId(), found);
            if (!found.isEmpty()) {
                result.computeIfAbsent(rowId.apply(node).getEntryId(), k -> new ArrayList<>()).addAll(found);
            }
        }
        return result;
    }

    /**
     * Each path stops at its first row in the target's main table that is not of the source bill.
     */
    private static <N> void findNodes(N node, Function<N, BFRowId> rowId, Function<N, Collection<N>> linked,
                                      Long tableId, Long srcBillId, List<BFRowId> found) {
        BFRowId id = rowId.apply(node);
        if (id.getMainTableId().equals(tableId) && !id.getBillId().equals(srcBillId)) {
            found.add(id);
            return;
        }
        for (N next : linked.apply(node)) {
            findNodes(next, rowId, linked, tableId, srcBillId, found);
        }
    }
}
