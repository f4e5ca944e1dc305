/*
 * Checks how the flow and manual share jobs choose fee bills, group them, refuse them and log each
 * case. Each test edits the scenario JSON before Scenarios.run. flowOfThreeBills builds the common
 * starting point, while rows and condition rewrite stored configuration. shared, errorTypes and
 * the output's "result" map read back the outcome. Result keys are either a bill id or "bill -
 * type - row - scheme".
 */
package kd.mpscmm.mscommon.feeshare.business.engine.action;

import static kd.bos.stub.Scenarios.data;
import static kd.bos.stub.Scenarios.example;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.stub.Scenarios;
import kd.bos.stub.Store;
import kd.mpscmm.mscommon.feeshare.lang.EngineLang;
import kd.mpscmm.mscommon.writeoff.business.config.manager.WriteOffParamManager;

/**
 * The loading and grouping rules, each on a variation of the examples: fee AP-001 (row 1101, 100, CNY) shared by qty
 * onto the CNY inbound rows 2101, 2102, 2201 (2301 is in USD). Flow variations add AP-002 (row 1201, 90, USD) and
 * AP-003 (row 1301, 50, CNY) to the request.
 */
class LoadAndGroupRulesTest {

    /** AP-001's share onto the CNY inbound rows. */
    private static final Map<Long, String> AP_001 = Map.of(1101L, "100", 2101L, "25", 2102L, "33.33", 2201L, "41.67");

    /**
     * Conditions are stored as JSON text. The filter row decides which bills are loaded at all,
     * and the expression (the high condition) is then checked against the loaded rows.
     */
    @Nested
    class Conditions {

        @Test
        void mainBillsFailingTheTypesBillConditionOrHighConditionAreNotShared() throws Exception {
            JSONObject scenario = flowOfThreeBills();
            // The write-off type's first bill entry holds the fee (main) bill's condition. AP-002
            // (currency 2) fails the filter, AP-003 (50) fails e_amount > 60, and only AP-001
            // (100) passes.
            rows(scenario, "msmod_writeofftype", "writeoffbillentry").getJSONObject(0)
                .put("filterconditiondesc_tag", condition("currency", "=", 1, "detailentry.e_amount > 60"));
            JSONObject output = Scenarios.run(scenario);
            // AP-002 is not loaded (condition); AP-003 is loaded and refused (high condition), with a message.
            assertEquals(AP_001, shared(output));
            // Only AP-003 appears in the result, because only a loaded bill can be refused with a
            // message. AP-002 is never loaded, so it gets no key.
            assertEquals(Set.of("1003 - 1 - 1301 - 0"), output.getJSONObject("result").keySet());
        }

        @Test
        void mainBillsFailingTheSchemeSetBillsConditionsAreNotShared() throws Exception {
            JSONObject scenario = flowOfThreeBills();
            // The same condition is placed on the scheme set's bill entry instead. This test
            // checks only what gets shared, not the messages.
            rows(scenario, "msmod_schemeset", "msmod_scheme_bill").getJSONObject(0)
                .put("filterconditiondesc_tag", condition("currency", "=", 1, "detailentry.e_amount > 60"));
            assertEquals(AP_001, shared(Scenarios.run(scenario)));
        }

        @Test
        void targetRowsFailingTheirBillConditionOrHighConditionAreNotShared() throws Exception {
            JSONObject scenario = flowOfThreeBills();
            // With AP-001 as the only fee bill, the target condition is the only thing that
            // varies.
            scenario.getJSONObject("run").put("billnos", List.of("AP-001"));
            // The type's second bill entry holds the target (inbound) bill's condition. Row 2201
            // belongs to IN-002 and fails the filter; of IN-001's rows, 2101 (qty 3) fails qty > 3
            // and 2102 (qty 4) takes all 100.
            rows(scenario, "msmod_writeofftype", "writeoffbillentry").getJSONObject(1)
                .put("filterconditiondesc_tag", condition("billno", "!=", "IN-002", "billentry.qty > 3"));
            // 2201 fails the condition, 2101 (qty 3) the high condition.
            assertEquals(Map.of(1101L, "100", 2102L, "100"), shared(Scenarios.run(scenario)));
        }

        @Test
        void aBillWithNoMainRowLeftIsNotShared() throws Exception {
            JSONObject scenario = flowOfThreeBills();
            scenario.getJSONObject("run").put("billnos", List.of("AP-001", "AP-003"));
            // AP-001's only row is set to 0. AP-003's 50 is then split by the qtys 3, 4 and 5:
            // 50×3/12 = 12.5, 50×4/12 = 16.67 and 50×5/12 = 20.83.
            rows(scenario, "ap_finapbill", "detailentry").getJSONObject(0).put("e_amount", 0);
            // AP-001's only row has nothing to share and is left out, with a message: AP-003 (50) alone is shared.
            JSONObject output = Scenarios.run(scenario);
            assertEquals(Map.of(1301L, "50", 2101L, "12.5", 2102L, "16.67", 2201L, "20.83"), shared(output));
            assertEquals(Set.of("1001 - 1 - 1101 - 0"), output.getJSONObject("result").keySet());
        }
    }

    @Nested
    class Grouping {

        @Test
        void billsWhoseMatchFieldsDifferAreSharedInTheirOwnGroups() throws Exception {
            JSONObject scenario = flowOfThreeBills();
            // AP-001 is in CNY and AP-002 in USD, so their match fields differ. Each forms its own
            // group, and AP-002's 90 goes only to the USD row 2301.
            scenario.getJSONObject("run").put("billnos", List.of("AP-001", "AP-002"));
            Map<Long, String> shared = new TreeMap<>(AP_001);
            shared.putAll(Map.of(1201L, "90", 2301L, "90"));
            assertEquals(shared, shared(Scenarios.run(scenario)));
        }

        @Test
        void theShareRuleSplitsAGroupByTheBillEachOfItsEntriesTakes() throws Exception {
            JSONObject scenario = flowOfThreeBills();
            // Setting AP-002 to CNY puts all three fee bills into one match group, so that only
            // the share rule can split them.
            data(scenario).getJSONArray("ap_finapbill").getJSONObject(1).put("currency", 1);
            JSONArray entries = rows(scenario, "msmod_sharerule", "entryentity");
            JSONObject first = entries.getJSONObject(0);
            // A deep copy of the first rule entry, made through a JSON round trip with field order
            // kept. Editing the copy leaves the first entry untouched.
            JSONObject second = JSON.parseObject(first.toJSONString(), Feature.OrderedField);
            first.put("filterconditiondesc_tag", condition("billno", "=", "AP-001", null));
            second.put("filterconditiondesc_tag", condition("billno", "=", "AP-002", null));
            // The second entry's target conditions allow only IN-002, whose row is 2201.
            for (Object sub : second.getJSONArray("subentryentity")) {
                ((JSONObject) sub).put("standfilterconditiondesc_tag", condition("billno", "=", "IN-002", null));
            }
            entries.add(second);
            // One match group (all CNY), split: AP-001 by the first entry, AP-002 by the second (onto IN-002 only);
            // AP-003 fits no entry and is left out.
            Map<Long, String> shared = new TreeMap<>(AP_001);
            // Row 2201 gets a share from two records, expected as "90+41.67": 90 from AP-002 and
            // 41.67 from AP-001.
            shared.putAll(Map.of(1201L, "90", 2201L, "90+41.67"));
            assertEquals(shared, shared(Scenarios.run(scenario)));
        }
    }

    @Nested
    class FlowLoaderMessages {

        /**
         * Each setup breaks one link of the flow loader's chain. The result must hold exactly one
         * key with exactly one message, and nothing may be shared.
         */
        @ParameterizedTest
        @CsvSource({"no scheme set", "scheme disabled", "type disabled", "match rule disabled"})
        void theRunReportsWhyTheBillWasNotShared(String setup) throws Exception {
            JSONObject scenario = flowOfThreeBills();
            scenario.getJSONObject("run").put("billnos", List.of("AP-001"));
            // By default the message is keyed by bill id alone. Only the match-rule case is keyed
            // by the bill's row under the scheme.
            String key = "1001";
            String expected;
            if ("match rule disabled".equals(setup)) {
                data(scenario).getJSONArray("msmod_matchrule").getJSONObject(0).put("enable", false);
                // Said of the bill's row under the scheme (bill - type - row - scheme).
                key = "1001 - 1 - 1101 - 21";
                // The expected message is compared as a literal string and names scheme SC01.
                expected = "核销方案【SC01】的匹配规则不存在或未启用，流程核销无法执行。";
            } else if ("no scheme set".equals(setup)) {
                // The op is changed to submit, so the bill gets the no-matched-scheme message.
                scenario.getJSONObject("run").put("op", "submit");
                expected = EngineLang.noMatchedWriteOffScheme();
            } else if ("scheme disabled".equals(setup)) {
                data(scenario).getJSONArray("msmod_scheme").getJSONObject(0).put("enable", false);
                expected = EngineLang.writeOffSchemeNoEnable();
            } else {
                data(scenario).getJSONArray("msmod_writeofftype").getJSONObject(0).put("enable", false);
                expected = EngineLang.writeOffTypeNoEnable();
            }
            JSONObject output = Scenarios.run(scenario);
            assertEquals(Map.of(key, List.of(expected)), output.getJSONObject("result"));
            assertEquals(Map.of(), shared(output));
        }
    }

    /**
     * Each test expects exactly one run-log row, and checks the errortype written on it.
     */
    @Nested
    class RunLogErrorTypes {

        @Test
        void aFlowRunThatMatchesNothingIsLoggedB() throws Exception {
            JSONObject scenario = flowOfThreeBills();
            scenario.getJSONObject("run").put("billnos", List.of("AP-001"));
            // The added currency EUR (id 3) is taken by AP-001, but no inbound row is in EUR, so
            // the run matches nothing.
            data(scenario).getJSONArray("bd_currency").add(Map.of("id", 3, "number", "EUR", "amtprecision", 2));
            data(scenario).getJSONArray("ap_finapbill").getJSONObject(0).put("currency", 3);
            assertEquals(Map.of(), shared(Scenarios.run(scenario)));
            assertEquals(List.of("B"), errorTypes());
        }

        @Test
        void aManualShareOverTheRowsAmountIsRefusedAndLoggedC() throws Exception {
            JSONObject scenario = example("manual.json");
            // The first element of the amounts list maps fee row ids to the amounts to share.
            // Asking 150 of row 1101, which holds 100, is refused, and no record stays.
            scenario.getJSONObject("run").getJSONArray("amounts").set(0, Map.of("1101", 150));
            assertThrows(KDBizException.class, () -> Scenarios.run(scenario));
            assertEquals(List.of("C"), errorTypes());
            assertEquals(0, Store.loadAll("cal_feeshare_newrecord").size());
        }

        @Test
        void aWriteBackThatFailsIsLoggedDWithItsTaskF() throws Exception {
            JSONObject scenario = flowOfThreeBills();
            // The write-back adds to the inbound bill number, a text: its SQL fails after the records were saved.
            rows(scenario, "msmod_rewriterule", "rewritebillentity").getJSONObject(0).getJSONArray("rewtformulentity")
                .getJSONObject(0).put("rewtfieldnum", "billno");
            // The write-back's SQL fails after the records were saved. The exception propagates
            // out of the run, and the next assertion shows that the saved records were removed
            // again.
            assertThrows(IllegalStateException.class, () -> Scenarios.run(scenario));
            assertEquals(List.of("D"), errorTypes());
            assertEquals(0, Store.loadAll("cal_feeshare_newrecord").size());
            // The log's second task row is the write-back task. Its status is F, and its exec info
            // starts with the exception name and the failing SQL.
            DynamicObject task = Store.loadAll("msmod_wf_nlog").get(0).getDynamicObjectCollection("entryentity").get(1);
            assertEquals(List.of("kdtxBackWriteBill", "F"), List.of(task.getString("taskname"), task.getString("taskstatus")));
            assertTrue(task.getString("taskexecinfo").startsWith("IllegalStateException:update t_im_purinbill set fbillno"));
        }

        @Test
        void aManualShareFailingOtherwiseIsLoggedD() throws Exception {
            JSONObject scenario = example("manual.json");
            // The chosen inbound row is in USD: the fee matches nothing.
            scenario.getJSONObject("run").getJSONArray("amounts").set(1, Map.of("2301", 9));
            assertThrows(KDBizException.class, () -> Scenarios.run(scenario));
            assertEquals(List.of("D"), errorTypes());
        }
    }

    @Nested
    class ManualLimits {

        @Test
        void aMissingMainBillIsRefused() throws Exception {
            JSONObject scenario = example("manual.json");
            // Row id 9999 belongs to no fee bill, so the run is refused with the missing-main-bill
            // message.
            scenario.getJSONObject("run").getJSONArray("amounts").set(0, Map.of("9999", 60));
            assertEquals(EngineLang.mainBillNotExist(),
                assertThrows(KDBizException.class, () -> Scenarios.run(scenario)).getMessage());
        }

        @Test
        void moreMainRowsThanTheMaximumAreRefused() throws Exception {
            // The loop runs i from 0 to max inclusive, which builds max + 1 rows, each of amount 1
            // with ids from 100000 up. That is one row over the limit.
            int max = WriteOffParamManager.create().getMaxHandleBillSize();
            JSONObject scenario = example("manual.json");
            JSONArray rows = new JSONArray();
            JSONObject amounts = new JSONObject();
            for (int i = 0; i <= max; i++) {
                rows.add(Map.of("id", 100000 + i, "e_amount", 1));
                amounts.put(String.valueOf(100000 + i), 1);
            }
            // These rows replace AP-001's own detail rows.
            data(scenario).getJSONArray("ap_finapbill").getJSONObject(0).put("detailentry", rows);
            scenario.getJSONObject("run").getJSONArray("amounts").set(0, amounts);
            assertEquals(EngineLang.overMaxHandleBillSize(max),
                assertThrows(KDBizException.class, () -> Scenarios.run(scenario)).getMessage());
        }
    }

    /** example/flow.json run once on AP-001, AP-002 (90, USD) and AP-003 (50, CNY), printing records and bills. */
    private static JSONObject flowOfThreeBills() throws Exception {
        JSONObject scenario = example("flow.json");
        data(scenario).getJSONArray("ap_finapbill").addAll(JSON.parseArray(
            "[{'id': 1002, 'billno': 'AP-002', 'currency': 2, 'detailentry': [{'id': 1201, 'e_amount': 90}]},"
            + " {'id': 1003, 'billno': 'AP-003', 'currency': 1, 'detailentry': [{'id': 1301, 'e_amount': 50}]}]"));
        JSONObject run = scenario.getJSONArray("run").getJSONObject(0);
        run.put("billnos", List.of("AP-001", "AP-002", "AP-003"));
        // "run" is replaced by its first step as a single object, so the tests reach it with
        // getJSONObject("run").
        scenario.put("run", run);
        return scenario;
    }

    /** The rows of an entry of the first record of a form. */
    private static JSONArray rows(JSONObject scenario, String form, String entry) {
        // Reads the entry rows of the form's first record in the scenario data.
        return data(scenario).getJSONArray(form).getJSONObject(0).getJSONArray(entry);
    }

    /** A stored condition: one filter row, and a high-condition expression when given. */
    private static String condition(String field, String compare, Object value, String expression) {
        // The condition is stored as JSON text, with one filter row. The expression key is added
        // only when an expression is given.
        JSONObject condition = new JSONObject();
        condition.put("filterCondition", Map.of("rows", List.of(Map.of("fieldName", field, "compareType", compare,
            "value", value))));
        if (expression != null) {
            condition.put("expression", expression);
        }
        return condition.toJSONString();
    }

    /** The amount each bill row got, over all share records. */
    private static Map<Long, String> shared(JSONObject output) {
        // Reads the shares from the records in the run's output.
        return Scenarios.shared(output.getJSONObject("records"), "qty");
    }

    private static List<String> errorTypes() {
        List<String> types = new ArrayList<>();
        // Reads the errortype of every run log in the Store, in the order loadAll returns them.
        for (DynamicObject log : Store.loadAll("msmod_wf_nlog")) {
            types.add(log.getString("errortype"));
        }
        return types;
    }
}
