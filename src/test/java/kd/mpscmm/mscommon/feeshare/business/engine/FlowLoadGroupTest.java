package kd.mpscmm.mscommon.feeshare.business.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import com.alibaba.fastjson.JSON;
import org.junit.jupiter.api.Test;

import kd.bos.stub.HostRunner;
import kd.bos.stub.Jdbc;
import kd.mpscmm.mscommon.feeshare.business.engine.action.FeeShareActionFactory;
import kd.mpscmm.mscommon.feeshare.business.engine.action.FeeShareActionProcessor;
import kd.mpscmm.mscommon.feeshare.business.engine.core.src.bo.FeeShareMatchGroup;

class FlowLoadGroupTest {

    /** A flow share setting for test_bill on "audit": main rows grouped by material, split by a share rule. */
    private static final String DATA = "{'bos_entityobject': [{'id': 'test_bill', 'number': 'test_bill'}],"
        + "'test_material': [{'id': 1, 'number': 'M1'}, {'id': 2, 'number': 'M2'}],"
        + "'msmod_billalias': [{'id': 11, 'number': 'test_bill', 'falias': 'fee', 'wfbill': 'test_bill'},"
        + " {'id': 12, 'number': 'test_bill', 'falias': 'in', 'wfbill': 'test_bill'}],"
        + "'msmod_writeofftype': [{'id': 1, 'number': 'FS01', 'enable': true, 'writeofftype': 'B', 'writeoffbillentry': ["
        + "  {'writeoffbilltype': 'test_bill', 'wfbillalias': 11, 'ismainshare': true, 'wffieldsubentry':"
        + "   [{'writeoffcalcfield': true, 'valuemethod': 'A', 'writeofffieldkey': 'entry.qty'}]},"
        + "  {'writeoffbilltype': 'test_bill', 'wfbillalias': 12, 'wffieldsubentry':"
        + "   [{'writeoffcalcfield': true, 'valuemethod': 'A', 'writeofffieldkey': 'entry.qty'}]}]}],"
        + "'msmod_matchrule': [{'id': 31, 'enable': true, 'entryentity': [{'srcwfbillalias': 11, 'tgtwfbillalias': 12,"
        + "  'subentryentity': [{'srcfieldkey': 'entry.material', 'comparison': '=', 'tgtfieldkey': 'entry.material'}]}]}],"
        + "'msmod_sharerule': [{'id': 41, 'writeofftype': 1, 'entryentity': [{'wfbillalias': 11, 'subentryentity':"
        + "  [{'shareweight': '0', 'sharewfbillalias': 12, 'valuemethod': 'A', 'sharebillfieldkey': 'entry.qty'}]}]}],"
        + "'msmod_scheme': [{'id': 21, 'enable': true, 'writeofftype': 1, 'matchrule': 31, 'sharerule': 41}],"
        + "'msmod_schemeset': [{'id': 51, 'number': 'SS01', 'enable': true, 'writeofftype': 1, 'msmod_scheme_bill':"
        + "  [{'writeoffbill': 11, 'writeoffop': 'audit', 'rewriteoffop': 'unaudit', 'msmod_sch_subentry': [{'sub_wf_scheme': 21}]}]}],"
        + "'test_bill': [{'id': 10, 'billno': 'B1', 'entry': [{'material': 1, 'qty': 2}, {'material': 2, 'qty': 3}]},"
        + " {'id': 20, 'billno': 'B2', 'entry': [{'material': 1, 'qty': 4}, {'material': 2, 'qty': 0}]}]}";

    @Test
    void flowLoadingAndGroupingGroupsRowsByMatchRuleAndShareRule() {
        Jdbc.reset();
        HostRunner.save(JSON.parseObject(DATA));
        FeeShareExecuteContext context = FeeShareExecuteContext.createFlow("test_bill", Arrays.asList(10L, 20L), "audit");
        FeeShareActionProcessor.build(FeeShareActionFactory.getFlowConfigLoadActions().subList(0, 6)).doProcess(context);

        Map<String, Integer> groupSizes = new TreeMap<>();
        for (FeeShareMatchGroup group : context.getMatchGroupMap()) {
            assertEquals(21L, group.getSchemeConfig().getId());
            assertEquals(41L, group.getShareRuleConfig().getObjId());
            assertEquals(1L, group.getTypeConfig().getId());
            groupSizes.put(group.getGroupKey(), group.getFeeShareObjects().size());
        }
        // Material 1: rows of B1 and B2; material 2: the B1 row only (the zero row is left out).
        assertEquals(Map.of("1#@#", 2, "2#@#", 1), groupSizes);
        assertEquals(List.of(1L, 2L), context.getMatchGroupMap().stream().map(g -> g.getMatchKeys().get(0)).sorted().toList());
    }
}
