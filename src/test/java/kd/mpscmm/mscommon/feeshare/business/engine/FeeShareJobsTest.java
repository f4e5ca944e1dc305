package kd.mpscmm.mscommon.feeshare.business.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;
import java.util.TreeMap;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import org.junit.jupiter.api.Test;

import kd.bos.stub.Scenarios;

/** The flow, manual and automatic jobs on their example scenarios: fee AP-001 shared onto inbound rows by qty. */
class FeeShareJobsTest {

    @Test
    void flowSharesTheFeeOnceAndWritesItBack() throws Exception {
        JSONObject records = Scenarios.run("example/flow.json").getJSONObject("records");
        // The scenario runs the share twice; the snapshot leaves the second run nothing to share.
        assertEquals(1, records.getJSONArray("cal_feeshare_newrecord").size());
        assertEquals(Map.of(1101L, "100", 2101L, "25", 2102L, "33.33", 2201L, "41.67"), shared(records));
        assertEquals(Map.of(2101L, "25", 2102L, "33.33", 2201L, "41.67", 2301L, "0"), feeAmounts(records));
        // The inbound mapping's formula "curdata * 1.13", rounded to the mapped currency's two decimals.
        assertEquals(Map.of(1101L, "0", 2101L, "28.25", 2102L, "37.66", 2201L, "47.09"),
            amounts(records.getJSONArray("cal_feeshare_newrecord"), "entry", "billentryid", "amount"));
    }

    @Test
    void manualSharesTheChosenAmountOntoTheChosenRows() throws Exception {
        JSONObject records = Scenarios.run("example/manual.json").getJSONObject("records");
        assertEquals(Map.of(1101L, "60", 2101L, "22.5", 2201L, "37.5"), shared(records));
        assertEquals(Map.of(2101L, "22.5", 2102L, "0", 2201L, "37.5", 2301L, "0"), feeAmounts(records));
    }

    @Test
    void autoSharesOntoTheRowsItsConditionsSelect() throws Exception {
        JSONObject records = Scenarios.run("example/auto.json").getJSONObject("records");
        assertEquals(Map.of(1101L, "100", 2101L, "42.86", 2102L, "57.14"), shared(records));
        assertEquals(Map.of(2101L, "42.86", 2102L, "57.14", 2201L, "0", 2301L, "0"), feeAmounts(records));
    }

    /** Shared amount of each bill row over all share records. */
    private static Map<Long, String> shared(JSONObject records) {
        return amounts(records.getJSONArray("cal_feeshare_newrecord"), "entry", "billentryid", "qty");
    }

    /** The written-back fee amount of each inbound row. */
    private static Map<Long, String> feeAmounts(JSONObject records) {
        return amounts(records.getJSONArray("im_purinbill"), "billentry", "id", "feeamount");
    }

    private static Map<Long, String> amounts(JSONArray bills, String entry, String key, String amount) {
        Map<Long, String> amounts = new TreeMap<>();
        for (int i = 0; i < bills.size(); i++) {
            for (Object row : bills.getJSONObject(i).getJSONArray(entry)) {
                JSONObject r = (JSONObject) row;
                amounts.put(r.getLong(key), r.getBigDecimal(amount).stripTrailingZeros().toPlainString());
            }
        }
        return amounts;
    }
}
