/*
 * Parses the condition strings a subclass supplies into filter forms and checks values against
 * them. On first use, initCondition runs each non-empty string from getExpressions through
 * addExpression once. For the plain part it produces a BOSExpression, a QFilter and a
 * WFConditionFilter; any advanced part is kept as a raw string, and every referenced variable goes
 * into fieldList. checkCondtion reads the plain expressions' variables from a FeeShareObjectBase
 * and requires every expression to be true, and checkHighCondtion does the same for the advanced
 * expressions. The parsed results are cached per instance, so later changes to the source strings
 * are not seen.
 */
package kd.mpscmm.mscommon.feeshare.business.config.vo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.formula.BOSExpression;
import kd.bos.formula.FormulaEngine;
import kd.bos.orm.query.QFilter;
import kd.mpscmm.mscommon.feeshare.common.helper.ConditionHelper;
import kd.mpscmm.mscommon.writeoff.business.config.vo.AbstractObjMappingConfig;
import kd.mpscmm.mscommon.writeoff.business.engine.core.match.entity.filter.FilterFactory;
import kd.mpscmm.mscommon.writeoff.business.engine.core.match.entity.filter.impl.WFConditionFilter;
import kd.sdk.mpscmm.mscommon.feeshare.params.FeeShareObjectBase;

public abstract class AbstractFSCondtionConfig extends AbstractObjMappingConfig {

    /**
     * These lists stay null until initCondition fills them; index i of filters, expressions and
     * wfConditionFilters always comes from the same condition string.
     */
    private List<QFilter> filters;
    private List<BOSExpression> expressions;
    private List<WFConditionFilter> wfConditionFilters;
    private List<String> highExpressions;

    // 过滤条件用到的字段列表
    private List<String> fieldList;

    public AbstractFSCondtionConfig(DynamicObject obj){
        super(obj);
    }

    /**
     * The guard checks only expressions and highExpressions, so a list given through setFieldList
     * before the first parse is replaced here.
     */
    private void initCondition(){
        // 已解析过则直接返回
        if(expressions != null && highExpressions != null)
            return;
        expressions = new ArrayList<>(2);
        highExpressions = new ArrayList<>(2);
        filters = new ArrayList<>(2);
        fieldList = new ArrayList<>(2);
        wfConditionFilters = new ArrayList<>(2);

        String[] expressionArray = this.getExpressions();
        if(expressionArray != null)
        for(String expression: expressionArray){
            addExpression(expression);
        }
    }

    protected abstract String[] getExpressions();

    private void addExpression(String condition){
        if(StringUtils.isNotEmpty(condition)){
            // 普通过滤条件预处理
            CRCondition condtion = ConditionHelper.parseCondtion(condition);
            FilterBuilder buildFilter = ConditionHelper.buildFilter(this.getBillType(), condtion);
            // With no filter builder the plain part is skipped, but the advanced part below is
            // still read from the parsed condition.
            if(buildFilter != null) {
                String[] filterStrings = buildFilter.buildFilterScript();
                String exprStr = filterStrings[0];
                // The three plain forms are added only together, which keeps their lists
                // index-aligned; an empty script adds none of them.
                if(StringUtils.isNotEmpty(exprStr)) {
                    WFConditionFilter conditionFilter = FilterFactory.createCondition(buildFilter);
                    this.wfConditionFilters.add(conditionFilter);
                    BOSExpression expression = new BOSExpression(exprStr);
                    Set<String> vars = expression.getVars();
                    QFilter filter = buildFilter.getQFilter();
                    // 添加过滤条件 和 字段组合条件
                    expressions.add(expression);
                    filters.add(filter);
                    // fieldList is a list, so a variable used by several expressions appears more
                    // than once.
                    fieldList.addAll(vars);
                }
            }

            // 添加高级过滤条件
            String highExpression = condtion.getExpression();
            if(StringUtils.isNotEmpty(highExpression)){
                // Advanced variables go into fieldList but not into getCondtionParam, so
                // checkCondtion never reads their values.
                String[] extractVariables = FormulaEngine.extractVariables(highExpression);
                for(String vars : extractVariables){
                    fieldList.add(vars);
                }
                highExpressions.add(highExpression);
            }
        }
    }

    protected abstract String getBillType();

    /**
     * Example: expressions using variables a and b give the parameter set {a, b}, whose values are
     * read from the object and fed to each expression.
     */
    public boolean checkCondtion(FeeShareObjectBase feeShareObject){
        // 1  获取该单据下需要校验的过滤字段 value
        Map<String, Object> params = ConditionHelper.getValueFromFeeShareObjectBase(getCondtionParam(), feeShareObject);
        // 2  拼装校验
        return checCondtionByParamMap(params);
    }

    public Map<String,Object> getCondtionValueMap(FeeShareObjectBase feeShareObject){
        return ConditionHelper.getValueFromFeeShareObjectBase(this.getCondtionParam(), feeShareObject);
    }

    public boolean checCondtionByParamMap(Map<String, Object> params){
        initCondition();
        for(BOSExpression bosExpression : expressions){
            // Each result is unboxed as Boolean, so a formula returning null or a non-Boolean
            // throws; the loop stops at the first false, and an empty list yields true.
            if(!(Boolean)FormulaEngine.execExcelFormula(bosExpression.getExpr(), params)) {
                return false;
            }

        }
        return true;
    }

    protected Set<String> getCondtionParam(){
        initCondition();
        Set<String> params = new HashSet<>();
        for(BOSExpression expr : expressions){
            params.addAll(expr.getVars());
        }
        return params;
    }

    public boolean checkHighCondtion(FeeShareObjectBase feeShareObj){
        // Stops at the first advanced expression that fails; with none, the result is true.
        initCondition();
        // 高级条件拼装
        for(String highExpression : highExpressions) {
            if(!ConditionHelper.checkHighCondition(highExpression, feeShareObj, null)){
                return false;
            }
        }
        return true;
    }

    public List<WFConditionFilter> getWfConditionFilters() {
        initCondition();
        return wfConditionFilters;
    }

    public List<QFilter> getFilters() {
        initCondition();
        return filters;
    }

    public List<BOSExpression> getFilterExpressions() {
        // Unlike the other getters this does not parse, so it returns an empty list until some
        // other call has run initCondition.
        if(expressions == null){
            return Collections.emptyList();
        }
        return expressions;
    }

    public List<String> getFieldList() {
        initCondition();
        return fieldList;
    }

    public void setFieldList(List<String> fieldList) {
        this.fieldList = fieldList;
    }
}
