/*
 * Runs the `call` job of example scenario files through Scenarios and checks the printed result
 * array item by item. The items cover common settings, periods, parameters, exchanged amounts and
 * task logs. One test edits an example in memory and runs it again. Another reads the printed log
 * records instead of the result.
 */
package kd.mpscmm.mscommon.feeshare;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import org.junit.jupiter.api.Test;

import kd.bos.stub.Scenarios;

/** The helpers other modules call, through the `call` job on their example scenarios. */
class HelperCallsTest {

    @Test
    void commonSettingsAreReadFromTheCostingSetting() throws Exception {
        JSONArray result = Scenarios.run("example/call-commonsetting.json").getJSONArray("result");
        assertEquals(JSON.parseArray("[[1,2],[3],['A','B'],['qty','amount'],['material','lot'],['110','120'],['project']]"),
            result.subList(0, 7));
        // The out types list the default (11); the in types do not, so their first row (13) is taken.
        assertEquals(List.of(11, 13), List.of(result.getJSONObject(7).get("id"), result.getJSONObject(8).get("id")));
        // Items 9 to 11 follow the two type rows. subList's end is exclusive, so 12 stops after
        // item 11.
        assertEquals(JSON.parseArray("[[2],true,['im_purinbill']]"), result.subList(9, 12));
        // With no estimate standard set, the list reads as empty, as the other list settings do.
        JSONObject scenario = Scenarios.example("call-commonsetting.json");
        // Blanks the estimate standards of the first costing setting before the second run, so
        // only item 2 is checked again.
        Scenarios.data(scenario).getJSONArray("cal_setting").getJSONObject(0).put("esstandards", "");
        assertEquals(JSON.parseArray("['']"), Scenarios.run(scenario).getJSONArray("result").get(2));
    }

    @Test
    void periodsAreTheCurrentPeriodsOfTheCostAccounts() throws Exception {
        JSONArray result = Scenarios.run("example/call-period.json").getJSONArray("result");
        assertEquals(12, result.getJSONObject(0).getIntValue("id"));
        assertEquals(202402, result.getJSONObject(1).getIntValue("id"));
        JSONObject periods = result.getJSONObject(2);
        // Keys are the cost accounts as strings, and each maps to its current period: 202402 for
        // 101 and 202401 for 102.
        assertEquals(List.of(202402, 202401), List.of(periods.getJSONObject("101").get("id"), periods.getJSONObject("102").get("id")));
        // The size check proves no other key got a period entry.
        assertEquals(2, periods.size());
    }

    @Test
    void paramsComeFromTheAppParameterAndTheCostAccounts() throws Exception {
        JSONArray result = Scenarios.run("example/call-params.json").getJSONArray("result");
        assertEquals(JSON.parseArray("[true,false,true,true,{'101':false,'102':true}]"), result.subList(0, 5));
        // Result 5 maps keys joined with "@" to lists of rows, each holding an id.
        assertEquals(JSON.parseObject("{'101@1':[{'id':41}],'101@2':[{'id':42}]}"), result.getJSONObject(5));
    }

    @Test
    void amountsAreExchangedAtTheRateInForceOnTheDate() throws Exception {
        JSONArray result = Scenarios.run("example/call-amtexchange.json").getJSONArray("result");
        // Each amount is compared by its string form, so scale matters: "100.00" would not match
        // "100".
        assertEquals(List.of("710.04", "100.00", "50.00"),
            result.stream().map(v -> v.toString()).toList());
    }

    @Test
    void taskLogRowsReadSuccessAndFailureWithItsMessage() throws Exception {
        JSONObject log = Scenarios.run("example/call-tasklog.json").getJSONObject("records")
            .getJSONArray("msmod_wf_nlog").getJSONObject(0);
        JSONArray rows = log.getJSONArray("entryentity");
        assertEquals("S", rows.getJSONObject(0).getString("taskstatus"));
        // A failed row carries status F and keeps its error message in taskexecinfo.
        assertEquals(List.of("F", "cost record locked"),
            List.of(rows.getJSONObject(1).getString("taskstatus"), rows.getJSONObject(1).getString("taskexecinfo")));
    }
}
