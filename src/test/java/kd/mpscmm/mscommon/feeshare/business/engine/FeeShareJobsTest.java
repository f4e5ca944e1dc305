package kd.mpscmm.mscommon.feeshare.business.engine;

import static kd.bos.stub.Scenarios.feeAmounts;
import static kd.bos.stub.Scenarios.shared;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;

import com.alibaba.fastjson.JSONObject;
import org.junit.jupiter.api.Test;

import kd.bos.stub.Scenarios;

/** The flow, manual and automatic jobs on their example scenarios: fee AP-001 shared onto inbound rows by qty. */
class FeeShareJobsTest {

    @Test
    void flowSharesTheFeeOnceAndWritesItBack() throws Exception {
        JSONObject records = Scenarios.run("example/flow.json").getJSONObject("records");
        // The scenario runs the share twice; the snapshot of the first leaves the second run nothing to share.
        assertEquals(1, records.getJSONArray("cal_feeshare_newrecord").size());
        assertEquals(1, records.getJSONArray("msmod_fssnapshot").size());
        assertEquals(100, records.getJSONArray("msmod_fssnapshot").getJSONObject(0).getIntValue("qty"));
        assertEquals(Map.of(1101L, "100", 2101L, "25", 2102L, "33.33", 2201L, "41.67"), shared(records, "qty"));
        assertEquals(Map.of(2101L, "25", 2102L, "33.33", 2201L, "41.67", 2301L, "0"), feeAmounts(records));
        // The inbound mapping's formula "curdata * 1.13", rounded to the mapped currency's two decimals.
        assertEquals(Map.of(1101L, "0", 2101L, "28.25", 2102L, "37.66", 2201L, "47.09"), shared(records, "amount"));
    }

    @Test
    void manualSharesTheChosenAmountOntoTheChosenRows() throws Exception {
        JSONObject records = Scenarios.run("example/manual.json").getJSONObject("records");
        assertEquals(Map.of(1101L, "60", 2101L, "22.5", 2201L, "37.5"), shared(records, "qty"));
        assertEquals(Map.of(2101L, "22.5", 2102L, "0", 2201L, "37.5", 2301L, "0"), feeAmounts(records));
    }

    @Test
    void autoSharesOntoTheRowsItsConditionsSelect() throws Exception {
        // The inbound condition "currency = 1 and qty >= 3" takes both rows of IN-001 (qty 3 and 4).
        JSONObject records = Scenarios.run("example/auto.json").getJSONObject("records");
        assertEquals(Map.of(1101L, "100", 2101L, "42.86", 2102L, "57.14"), shared(records, "qty"));
        assertEquals(Map.of(2101L, "42.86", 2102L, "57.14", 2201L, "0", 2301L, "0"), feeAmounts(records));
    }
}
