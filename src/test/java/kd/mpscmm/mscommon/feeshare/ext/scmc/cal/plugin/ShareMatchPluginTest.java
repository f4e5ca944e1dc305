package kd.mpscmm.mscommon.feeshare.ext.scmc.cal.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONObject;
import org.junit.jupiter.api.Test;

import kd.bos.stub.Scenarios;

/**
 * Flow shares of the preset actual and estimated types: the cost-record rows are the ones the upstream links and
 * the earlier share record lead to (4101, 4102 of 4001; not 4103, which costing did not make); a bill whose link
 * chain ends early, or an adjustment with no source bill recorded, is shared onto nothing.
 */
class ShareMatchPluginTest {

    @Test
    void actualShareFollowsTheLinksUpToTheEstimateBill() throws Exception {
        JSONObject output = Scenarios.run("example/flow-actualshare.json");
        assertEquals(Map.of(1101L, "100", 4101L, "75", 4102L, "25"), shared(output));
        assertEquals(Set.of("1002 - 1001 - 1201 - 21", "1003 - 1001 - 1301 - 21"), output.getJSONObject("result").keySet());
    }

    @Test
    void estimatedShareOfAReversalFollowsTheLinksUpToTheEstimateBill() throws Exception {
        JSONObject output = Scenarios.run("example/flow-estshare.json");
        assertEquals(Map.of(3201L, "-40", 4101L, "-30", 4102L, "-10"), shared(output));
        assertEquals(Set.of("3003 - 1002 - 3301 - 21"), output.getJSONObject("result").keySet());
    }

    /** Shared amount of each bill row over the records the run wrote (the earlier record 9001 left out). */
    private static Map<Long, String> shared(JSONObject output) {
        JSONObject records = output.getJSONObject("records");
        records.getJSONArray("cal_feeshare_newrecord").removeIf(r -> ((JSONObject) r).getLongValue("id") == 9001L);
        return Scenarios.shared(records, "qty");
    }
}
