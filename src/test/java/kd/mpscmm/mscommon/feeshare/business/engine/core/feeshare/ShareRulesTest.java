package kd.mpscmm.mscommon.feeshare.business.engine.core.feeshare;

import static kd.bos.stub.Scenarios.data;
import static kd.bos.stub.Scenarios.example;
import static kd.bos.stub.Scenarios.feeAmounts;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.stub.Scenarios;
import kd.bos.stub.Store;
import kd.mpscmm.mscommon.feeshare.lang.EngineLang;

/**
 * The rules the share jobs rest on, each on a variation of example/flow.json: fee row 1101 of 100 (CNY, precision 2)
 * shared by qty onto inbound rows 2101, 2102, 2201 (row 2301 is in USD and not matched); the write-back adds each
 * share to the row's feeamount.
 */
class ShareRulesTest {

    @Nested
    class ShareArithmetic {

        @Test
        void sharesRoundToTheMainFieldsPrecisionAndTheTailGoesToTheLargestLine() throws Exception {
            JSONObject scenario = example("flow.json");
            data(scenario).getJSONArray("bd_currency").getJSONObject(0).put("amtprecision", 0);
            setRows(scenario, "qty", 2, 4, 3);
            // 22.22, 44.44 and 33.33 round to 22, 44 and 33; the missing 1 goes to the largest.
            JSONObject records = Scenarios.run(scenario).getJSONObject("records");
            assertEquals(Map.of(1101L, "100", 2101L, "22", 2102L, "45", 2201L, "33"), Scenarios.shared(records, "qty"));
        }

        @Test
        void numeratorsBelowTheDenominatorShareOnlyTheirPart() throws Exception {
            JSONObject scenario = example("flow.json");
            // Denominator feeamount 6 + 8 + 10 = 24 (loaded through a field-load setting) over numerators 3 + 4 + 5.
            data(scenario).getJSONArray("msmod_sharerule").getJSONObject(0).getJSONArray("entryentity").getJSONObject(0)
                .getJSONArray("subentryentity").getJSONObject(1).put("sharebillfieldkey", "billentry.feeamount");
            data(scenario).put("msmod_loadbillfield", JSON.parseArray("[{'id': 81, 'billentity': 'im_purinbill',"
                + " 'entryentity': [{'fieldkey': 'billentry.feeamount'}]}]"));
            setRows(scenario, "feeamount", 6, 8, 10);
            scenario.put("run", scenario.getJSONArray("run").subList(0, 1));
            JSONObject records = Scenarios.run(scenario).getJSONObject("records");
            assertEquals(Map.of(1101L, "50", 2101L, "12.5", 2102L, "16.67", 2201L, "20.83"), Scenarios.shared(records, "qty"));
            // The fee row has used up only the part shared.
            assertEquals("50", Store.loadAll("msmod_fssnapshot").get(0).getBigDecimal("qty").stripTrailingZeros().toPlainString());
        }

        @Test
        void aZeroDenominatorIsLoggedAndTheRunGoesOn() throws Exception {
            JSONObject scenario = example("flow.json");
            setRows(scenario, "qty", 3, -8, 5);
            scenario.put("run", scenario.getJSONArray("run").subList(0, 1));
            scenario.getJSONArray("print").add("msmod_wf_nlog");
            JSONObject records = Scenarios.run(scenario).getJSONObject("records");
            assertEquals(0, records.getJSONArray("cal_feeshare_newrecord").size());
            assertEquals(Map.of(2101L, "0", 2102L, "0", 2201L, "0", 2301L, "0"), feeAmounts(records));
            JSONArray logs = records.getJSONArray("msmod_wf_nlog");
            assertEquals(1, logs.size());
            assertEquals(EngineLang.denmonIsZero(), logs.getJSONObject(0).getString("executeinfo"));
        }
    }

    @Nested
    class Snapshot {

        @Test
        void otherRunsSnapshotsCountTowardsTheRowsAmountAndARefusedRunLeavesNone() throws Exception {
            JSONObject scenario = example("flow.json");
            // Another run's snapshot of 30 on fee row 1101, filed under another bill id: this run's load (by bill)
            // misses it, as it misses one saved meanwhile; its 100 would take the row to 130.
            data(scenario).put("msmod_fssnapshot", JSON.parseArray("[{'id': 91, 'billentity': 'ap_finapbill',"
                + " 'billid': 1, 'entryid': 1101, 'wftype': 1, 'qty': 30, 'status': 'B'}]"));
            assertThrows(KDBizException.class, () -> Scenarios.run(scenario));
            assertEquals(0, Store.loadAll("cal_feeshare_newrecord").size());
            List<DynamicObject> snapshots = Store.loadAll("msmod_fssnapshot");
            assertEquals(List.of(91L), snapshots.stream().map(s -> s.getLong("id")).toList());
            for (DynamicObject bill : Store.loadAll("im_purinbill")) {
                for (DynamicObject row : bill.getDynamicObjectCollection("billentry")) {
                    assertEquals(0, row.getBigDecimal("feeamount").signum());
                }
            }
        }

        @Test
        void reversingOneTargetBillTakesOffOnlyItsRecordsShare() throws Exception {
            JSONObject scenario = example("manual.json");
            data(scenario).getJSONArray("ap_finapbill").getJSONObject(0).getJSONArray("detailentry").getJSONObject(0)
                .put("e_amount", 70);
            JSONObject manual = scenario.getJSONObject("run");
            // 45 of the fee row of 70 onto IN-001, 20 onto IN-002, the reversal of IN-002, then 25 onto IN-002.
            JSONArray runs = new JSONArray();
            runs.addAll(List.of(manual(manual, 45, "2101"), manual(manual, 20, "2201"),
                JSON.parseObject("{'job': 'reverse', 'entity': 'im_purinbill', 'op': 'unaudit', 'billnos': ['IN-002']}"),
                manual(manual, 25, "2201")));
            scenario.put("run", runs);
            JSONObject records = Scenarios.run(scenario).getJSONObject("records");
            assertEquals(Map.of(1101L, "45+25", 2101L, "45", 2201L, "25"), Scenarios.shared(records, "qty"));
            assertEquals(0, new BigDecimal(70).compareTo(Store.loadAll("msmod_fssnapshot").stream()
                .map(s -> s.getBigDecimal("qty")).reduce(BigDecimal.ZERO, BigDecimal::add)));
            // The row is used up: a further 45 is refused.
            runs.add(manual(manual, 45, "2101"));
            assertTrue(assertThrows(KDBizException.class, () -> Scenarios.run(scenario)).getMessage()
                .startsWith("核销反写超额校验失败。"));
        }
    }

    @Nested
    class WriteBack {

        /** Method 0 adds, 1 subtracts, 2 overwrites; the reversal of example/reverse.json restores 10, 20, 30, 40. */
        @ParameterizedTest
        @CsvSource({"0, 35, 53.33, 71.67", "1, -15, -13.33, -11.67", "2, 25, 33.33, 41.67"})
        void writesBackByItsMethodAndTheReversalRestoresTheValueBefore(String method, String a, String b, String c)
            throws Exception {
            JSONObject scenario = example("reverse.json");
            data(scenario).getJSONArray("msmod_rewriterule").getJSONObject(0).getJSONArray("rewritebillentity")
                .getJSONObject(0).getJSONArray("rewtformulentity").getJSONObject(0).put("rewtmethod", method);
            setRows(scenario, "feeamount", 10, 20, 30, 40);
            JSONArray runs = scenario.getJSONArray("run");
            scenario.put("run", runs.subList(0, 1));
            assertEquals(Map.of(2101L, a, 2102L, b, 2201L, c, 2301L, "40"), feeAmounts(Scenarios.run(scenario).getJSONObject("records")));
            scenario.put("run", runs);
            assertEquals(Map.of(2101L, "10", 2102L, "20", 2201L, "30", 2301L, "40"),
                feeAmounts(Scenarios.run(scenario).getJSONObject("records")));
        }
    }

    /** The manual job sharing the amount of fee row 1101 onto one inbound row. */
    private static JSONObject manual(JSONObject manual, int amount, String row) {
        JSONObject run = (JSONObject) manual.clone();
        run.put("amounts", List.of(Map.of("1101", amount), Map.of(row, 1)));
        return run;
    }

    /** Sets a field on the inbound rows 2101, 2102, 2201 (and 2301), in that order. */
    private static void setRows(JSONObject scenario, String field, Object... values) {
        int i = 0;
        for (Object bill : data(scenario).getJSONArray("im_purinbill")) {
            for (Object row : ((JSONObject) bill).getJSONArray("billentry")) {
                if (i < values.length) {
                    ((JSONObject) row).put(field, values[i++]);
                }
            }
        }
    }
}
