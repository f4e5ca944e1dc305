package kd.mpscmm.mscommon.feeshare.business.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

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
        JSONObject records = Scenarios.run("example/reverse.json").getJSONObject("records");
        // The share did write back before the reversal (its run log says so).
        assertTrue(Store.loadAll("msmod_wf_nlog").get(0).getDynamicObjectCollection("entryentity").stream()
            .anyMatch(t -> "kdtxBackWriteBill".equals(t.getString("taskname")) && "S".equals(t.getString("taskstatus"))));
        assertEquals(0, records.getJSONArray("cal_feeshare_newrecord").size());
        assertEquals(0, records.getJSONArray("msmod_fssnapshot").size());
        for (Object bill : records.getJSONArray("im_purinbill")) {
            for (Object row : ((JSONObject) bill).getJSONArray("billentry")) {
                assertEquals(0, ((JSONObject) row).getBigDecimal("feeamount").signum());
            }
        }
    }

    @Test
    void entryReversalRemovesTheEntryAndDeletesTheRecordWithItsLastEntry() throws Exception {
        Scenarios.run("example/flow.json");
        DynamicObject record = Store.loadAll("cal_feeshare_newrecord").get(0);
        List<DynamicObject> entries = new ArrayList<>(record.getDynamicObjectCollection("entry"));
        UpDownBackFsStrategy strategy = new UpDownBackFsStrategy();
        strategy.entryBackWriteOff(entries.get(0), new HashMap<>());
        assertEquals(entries.size() - 1, Store.loadAll("cal_feeshare_newrecord").get(0).getDynamicObjectCollection("entry").size());
        for (DynamicObject entry : entries.subList(1, entries.size())) {
            strategy.entryBackWriteOff(entry, new HashMap<>());
        }
        assertEquals(0, Store.loadAll("cal_feeshare_newrecord").size());
    }
}
