/*
 * Runs the validation form's example scenarios, example/form-*.json, through Scenarios.run. Each
 * test reads what the form returned under "result" and what it saved under "records". The groups
 * helper flattens the schemeset_entry grid into a map from match key to the bill numbers of that
 * group's subentry rows. This lets one row per group be compared with a single map equality.
 */
package kd.mpscmm.mscommon.feeshare.form;

import static kd.bos.stub.Scenarios.feeAmounts;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import org.junit.jupiter.api.Test;

import kd.bos.stub.Scenarios;

/** The validation form driven as the host drives it, on its example scenarios. */
class FeeShareValidateFormTest {

    @Test
    void billTypeF7ListsTypesOfEnabledSharesAndChoosingOneListsItsOperations() throws Exception {
        JSONObject result = Scenarios.run("example/form-f7.json").getJSONObject("result");
        // The first F7 lookup lists the entity types used by enabled shares.
        assertEquals(List.of("ap_finapbill", "im_purinbill"), result.getJSONArray("f7").getJSONObject(0).getJSONArray("list"));
        // The operation combo's keys are compared in order, after choosing a bill type.
        assertEquals(List.of("submit", "audit", "unaudit"),
            List.copyOf(result.getJSONObject("combo").getJSONObject("writeoffop").keySet()));
    }

    @Test
    void groupingAndPreMatchShowOneRowPerGroupWithItsBills() throws Exception {
        JSONArray results = Scenarios.run("example/form-group.json").getJSONArray("result");
        // The match keys "1 " and "2 " carry a trailing space, because they are compared exactly
        // as matchkeyinfo holds them.
        assertEquals(Map.of("1 ", "AP-001", "2 ", "AP-002"), groups(results.getJSONObject(0).getJSONObject("values")));
        // The pre-match of AP-001 alone, after the grouping of both, refills the rows.
        assertEquals(Map.of("1 ", "AP-001"), groups(results.getJSONObject(1).getJSONObject("values")));
    }

    @Test
    void executeShowsTheGroupsAndWritesRecordsAndBillsBack() throws Exception {
        JSONObject output = Scenarios.run("example/form-execute.json");
        // Execute shows two group rows and writes one record per group.
        assertEquals(2, groups(output.getJSONObject("result").getJSONObject("values")).size());
        JSONArray records = output.getJSONObject("records").getJSONArray("cal_feeshare_newrecord");
        assertEquals(2, records.size());
        // The two groups of one scheme and flow step run in the order the bills were chosen.
        assertEquals("AP-001", records.getJSONObject(0).getJSONArray("entry").getJSONObject(0).getString("billno"));
        // The CNY rows carry AP-001's 25/33.33/41.67 split, and row 2301 ends at 45.
        assertEquals(Map.of(2101L, "25", 2102L, "33.33", 2201L, "41.67", 2301L, "45"), feeAmounts(output.getJSONObject("records")));
    }

    @Test
    void unexecuteRemovesTheRecordsAndRestoresTheBills() throws Exception {
        JSONObject output = Scenarios.run("example/form-reverse.json");
        // Unexecute leaves no share record, and every inbound feeamount is back at 0.
        assertTrue(output.getJSONObject("records").getJSONArray("cal_feeshare_newrecord").isEmpty());
        assertEquals(Map.of(2101L, "0", 2102L, "0", 2201L, "0", 2301L, "0"), feeAmounts(output.getJSONObject("records")));
    }

    @Test
    void clickWithoutBillTypeAndSubRowWithoutParentRowAreRefused() throws Exception {
        JSONObject result = Scenarios.run("example/form-warning.json").getJSONObject("result");
        // The two warnings are compared literally, with their "warning: " prefix, in the order
        // they were shown.
        assertEquals(List.of("warning: 请先录入Bill type。", "warning: 请先选择【Groups】的行。"), result.getJSONArray("shown"));
    }

    /** Match keys of each result row, with the bill numbers of its group objects. */
    private static Map<String, String> groups(JSONObject values) {
        // A TreeMap sorts the result by match key, so the comparison does not depend on row order.
        Map<String, String> groups = new TreeMap<>();
        for (Object row : values.getJSONArray("schemeset_entry")) {
            JSONObject group = (JSONObject) row;
            StringBuilder billNos = new StringBuilder();
            for (Object sub : group.getJSONArray("subentryentity")) {
                // Bill numbers are appended with no separator; a group with one bill yields just
                // that bill's number.
                billNos.append(((JSONObject) sub).getString("wfobjbillno"));
            }
            groups.put(group.getString("matchkeyinfo"), billNos.toString());
        }
        return groups;
    }
}
