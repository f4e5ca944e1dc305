/*
 * Runs the fee share and then its reversal through Scenarios, and checks what the Store still
 * holds afterwards: share records, snapshots and the inbound rows' feeamount. The first test
 * builds on the reverse.json example and adds a second fee bill whose share must survive the
 * reversal of the first. The second test reverses the entries that example/flow.json saved one at
 * a time, calling UpDownBackFsStrategy directly. Both tests read results back with Store.loadAll,
 * so Scenarios.run must have saved its data first.
 */
package kd.mpscmm.mscommon.feeshare.business.engine;

import static kd.bos.stub.Scenarios.data;
import static kd.bos.stub.Scenarios.feeAmounts;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.Scenarios;
import kd.bos.stub.Store;
import kd.mpscmm.mscommon.feeshare.business.engine.core.backfeeshare.impl.UpDownBackFsStrategy;

/** Reversal of the flow share of example/flow.json (fee AP-001 shared onto inbound rows). */
class ReverseFeeShareTest {

    @Test
    void reverseRestoresTheWrittenBackFieldsAndDeletesRecordsAndSnapshots() throws Exception {
        JSONObject scenario = Scenarios.example("reverse.json");
        // AP-002 (USD) is shared onto IN-003, given the id of AP-001: its record holds a row of bill 1001 and a
        // payable's row, but not the payable 1001's, and stays.
        data(scenario).getJSONArray("ap_finapbill").add(JSON.parseObject(
            "{'id': 1002, 'billno': 'AP-002', 'currency': 2, 'detailentry': [{'id': 1201, 'e_amount': 90}]}"));
        // The third inbound bill, which holds USD row 2301, takes bill id 1001, the same id as fee
        // bill AP-001. A reversal that chose records by bill id alone would then also reach
        // AP-002's record.
        data(scenario).getJSONArray("im_purinbill").getJSONObject(2).put("id", 1001);
        // Only the first run step, the share, gets both bill numbers; the example's later steps
        // run as they are written.
        scenario.getJSONArray("run").getJSONObject(0).put("billnos", List.of("AP-001", "AP-002"));
        JSONObject records = Scenarios.run(scenario).getJSONObject("records");
        // The share did write back before the reversal (its run log says so).
        assertTrue(Store.loadAll("msmod_wf_nlog").get(0).getDynamicObjectCollection("entryentity").stream()
            .anyMatch(t -> "kdtxBackWriteBill".equals(t.getString("taskname")) && "S".equals(t.getString("taskstatus"))));
        // Only AP-002's share is left: 90 on its row 1201 and 90 on the USD row 2301. AP-001's
        // split onto the CNY rows is gone.
        assertEquals(Map.of(1201L, "90", 2301L, "90"), Scenarios.shared(records, "qty"));
        assertEquals(1201L, records.getJSONArray("msmod_fssnapshot").getJSONObject(0).getLongValue("entryid"));
        assertEquals(1, records.getJSONArray("msmod_fssnapshot").size());
        // The CNY rows are restored to 0, while 2301 keeps the 90 written back by AP-002's
        // surviving record.
        assertEquals(Map.of(2101L, "0", 2102L, "0", 2201L, "0", 2301L, "90"), feeAmounts(records));
    }

    @Test
    void entryReversalRemovesTheEntryAndDeletesTheRecordWithItsLastEntry() throws Exception {
        Scenarios.run("example/flow.json");
        DynamicObject record = Store.loadAll("cal_feeshare_newrecord").get(0);
        // The list is copied so that the loop below walks the entries as they stood before the
        // first reversal.
        List<DynamicObject> entries = new ArrayList<>(record.getDynamicObjectCollection("entry"));
        UpDownBackFsStrategy strategy = new UpDownBackFsStrategy();
        strategy.entryBackWriteOff(entries.get(0), new HashMap<>());
        // The record is reloaded from the Store to see the saved result: one entry fewer, and the
        // record still exists.
        assertEquals(entries.size() - 1, Store.loadAll("cal_feeshare_newrecord").get(0).getDynamicObjectCollection("entry").size());
        for (DynamicObject entry : entries.subList(1, entries.size())) {
            strategy.entryBackWriteOff(entry, new HashMap<>());
        }
        // Once its last entry is reversed, the record itself is deleted.
        assertEquals(0, Store.loadAll("cal_feeshare_newrecord").size());
    }
}
