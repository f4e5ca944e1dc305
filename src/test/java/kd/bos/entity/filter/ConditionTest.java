package kd.bos.entity.filter;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.formula.BOSExpression;
import kd.bos.entity.formula.BOSExpressionContext;
import kd.bos.entity.formula.CalcExprParser;
import kd.bos.entity.formula.RowDataModel;
import kd.bos.entity.function.FunctionManage;
import kd.bos.formula.FormulaEngine;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class ConditionTest {

    private static final String JSON = "{\"filterCondition\":{\"rows\":["
            + "{\"fieldName\":\"wfseq\",\"compareType\":\"in\",\"value\":[\"S1\",\"S2\"]},"
            + "{\"fieldName\":\"creator\",\"compareType\":\"=\",\"value\":7},"
            + "{\"fieldName\":\"curwfamount\",\"compareType\":\"!=\",\"value\":0}]},"
            + "\"expression\":\"creator.number == 'U7' and curwfamount * 2 > 10\"}";

    @Test
    void filterAndScriptAgreeAndExpressionReadsDottedVariables() {
        CRCondition condition = SerializationUtils.fromJsonString(JSON, CRCondition.class);
        FilterBuilder builder = new FilterBuilder(EntityMetadataCache.getDataEntityType("cal_feeshare_newrecord"),
                condition.getFilterCondition());
        builder.buildFilter(false);
        QFilter filter = builder.getQFilter();
        BOSExpression script = new BOSExpression(builder.buildFilterScript()[0]);

        DynamicObject user = BusinessDataServiceHelper.newDynamicObject("bos_user");
        user.set("id", 7L);
        user.set("number", "U7");
        DynamicObject[] rows = {row(bill("S1", user), "6.5"), row(bill("S1", user), "0"), row(bill("S3", user), "5")};
        boolean[] expected = {true, false, false};
        for (int i = 0; i < rows.length; i++) {
            RowDataModel model = new RowDataModel(rows[i]);
            Map<String, Object> vars = new HashMap<>();
            for (String var : script.getVars()) {
                vars.put(var, model.getValue(var));
            }
            assertEquals(expected[i], filter.test(rows[i]));
            assertEquals(expected[i], FormulaEngine.execExcelFormula(script.getExpr(), vars));
        }
        assertEquals(true, CalcExprParser.getExpressionValue(condition.getExpression(),
                new BOSExpressionContext(new RowDataModel(rows[0])), FunctionManage.get()));
        assertEquals(false, CalcExprParser.getExpressionValue(condition.getExpression(),
                new BOSExpressionContext(new RowDataModel(rows[2])), FunctionManage.get()));
        assertEquals(new BigDecimal("1.5"), FormulaEngine.execExcelFormula("curdata * bill.rate",
                Map.of("curdata", new BigDecimal("3"), "bill.rate", new BigDecimal("0.5"))));
    }

    private static DynamicObject bill(String seq, DynamicObject creator) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("cal_feeshare_newrecord");
        bill.set("wfseq", seq);
        bill.set("creator", creator);
        return bill;
    }

    private static DynamicObject row(DynamicObject bill, String amount) {
        DynamicObject row = bill.getDynamicObjectCollection("entry").addNew();
        row.set("curwfamount", new BigDecimal(amount));
        return row;
    }
}
