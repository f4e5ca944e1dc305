/*
 * Turns saved filter conditions into query filters, expressions and function instances, and
 * evaluates condition expressions against bill rows or fee share objects. A JSON condition is
 * parsed into a CRCondition, and buildFilter turns it into a FilterBuilder. That builder then
 * yields either a QFilter for database queries or a script for a BOSExpression. createUdFunctions
 * creates instances of the functions that expression uses. The value helpers read each expression
 * parameter from a bill entry or a fee share object and reduce multi-language values to the
 * current locale's text. checkHighCondition evaluates a formula string directly, and each variable
 * it names is read from the given object.
 */
package kd.mpscmm.mscommon.feeshare.common.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.formula.BOSExpression;
import kd.bos.entity.formula.CalcExprParser;
import kd.bos.entity.formula.ExpressionContext;
import kd.bos.entity.formula.OutValue;
import kd.bos.entity.formula.RowDataModel;
import kd.bos.entity.function.BOSUDFunction;
import kd.bos.entity.function.FunctionManage;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.user.UserService;
import kd.mpscmm.mscommon.writeoff.common.util.CommonUtils;
import kd.sdk.mpscmm.mscommon.feeshare.params.FeeShareObjectBase;

public class ConditionHelper {


    /**
     * desc 解析json数据
     *
     * @param condition json数据
     * @return kd.bos.entity.botp.CRCondition
     */
    public static CRCondition parseCondtion(String condition) {
        // The JSON must describe a CRCondition; the framework serializer does the mapping.
        return SerializationUtils.fromJsonString(condition, CRCondition.class);
    }


    /**
     * 根据过滤条件获取QFilter对象
     *
     * @param billType
     * @param filterCondition
     * @return
     */
    public static QFilter getQFiltersFromConditon(String billType, CRCondition filterCondition) {
        FilterBuilder filter = buildFilter(billType, filterCondition);
        // A CRCondition with no FilterCondition gives null here, so callers must treat null as "no
        // filter".
        if (filter == null) {
            return null;
        }
        return filter.getQFilter();
    }

    /**
     * desc 根据过滤条件获取过滤函数
     *
     * @param billType        billType
     * @param filterCondition filterCondition
     * @return kd.bos.entity.formula.BOSExpression
     */
    public static BOSExpression getExpressionFromCondtion(String billType, CRCondition filterCondition) {
        FilterBuilder filter = buildFilter(billType, filterCondition);
        if (filter == null) {
            return null;
        }
        // Only the first script string from the builder is used as the expression text.
        String[] filterStrings = filter.buildFilterScript();
        return new BOSExpression(filterStrings[0]);

    }

    /*
     *根据过滤函数创建UDF处理器
     */
    public static BOSUDFunction[] createUdFunctions(BOSExpression function, ExpressionContext expContext) {
        // Null in gives null out, while an expression that calls no functions gives an empty
        // array; callers can tell the two cases apart.
        if (function == null) {
            return null;
        }
        // 用到的函数
        Set<String> funcs = function.getFuncs();
        if (funcs.isEmpty()) {
            return new BOSUDFunction[0];
        }
        FunctionManage funcLib = FunctionManage.get();
        List<BOSUDFunction> instances = new ArrayList<BOSUDFunction>(16);
        //创建函数实例
        for (final String funcName : funcs) {
            // Function names that are not registered in FunctionManage are skipped without error.
            // For example, if the expression uses two functions and only one is registered, the
            // array holds one instance.
            if (funcLib.getFuncMap().containsKey(funcName)) {
                BOSUDFunction instance = funcLib.getFuncMap().get(funcName).getInstance(expContext);
                instances.add(instance);
            }
        }
        return instances.toArray(new BOSUDFunction[0]);
    }


    public static FilterBuilder buildFilter(String billType, CRCondition filterCondition) {
        FilterCondition condition = filterCondition.getFilterCondition();
        if (condition == null) {
            return null;
        }
        // Filter fields are resolved against the metadata of the entity named by billType, so that
        // entity must exist in the metadata cache.
        FilterBuilder filterBuilder = new FilterBuilder(EntityMetadataCache.getDataEntityType(billType), condition);
        UserService userService = new UserService();
        // The builder is given a UserService before it builds, so user-dependent parts of the
        // condition can be resolved.
        filterBuilder.setUserService(userService);
        filterBuilder.buildFilter(false);
        return filterBuilder;
    }


    public static Map<String, Object> getValueFromFeeShareObjectBase(Set<String> params, FeeShareObjectBase feeShareObj) {
        Map<String, Object> paramValues = new HashMap<>(16);
        // Each parameter name is passed as it stands to the object's getValue, and localized
        // values are flattened.
        for (String param : params) {
            Object result = feeShareObj.getValue(param);
            paramValues.put(param, handleValue(result));
        }
        return paramValues;
    }

    /**
     * 字段值获取
     *
     * @param params        过滤条件中算法函数包含的参数
     * @param billEntryObj 单据行动态对象
     */
    public static Map<String, Object> getValueFromBillEntryObj(Set<String> params, DynamicObject billEntryObj) {
        // The entry must have a bill head as its parent, and the head's entity type is used to
        // find each property.
        DynamicObject billHeadObj = (DynamicObject) billEntryObj.getParent();
        Map<String, Object> paramValues = new HashMap<>(16);
        BillEntityType entityType = (BillEntityType) billHeadObj.getDataEntityType();

        for (String param : params) {
            // Only the first segment of a dotted key decides where the value is read from. For
            // "material.name", "material" is looked up. If its parent is an EntryType, the value
            // comes from the entry row; otherwise it comes from the head. The full dotted key is
            // still used for the read.
            String[] splitProps = param.split("\\.");
            String propKey = splitProps[0];
            IDataEntityProperty prop = entityType.findProperty(propKey);
            IDataEntityType parentType = prop.getParent();

            DynamicObject curObj;
            if (parentType instanceof EntryType) {
                curObj = billEntryObj;
            } else {
                curObj = billHeadObj;
            }
            RowDataModel billEntry = CommonUtils.getBillEntry(curObj);
            paramValues.put(param, handleValue((billEntry.getValue(param))));
        }
        return paramValues;
    }

    private static Object handleValue(Object value) {
        // A multi-language value is reduced to the text for the current locale, so the results are
        // plain values that can be compared.
        if (value instanceof OrmLocaleValue) {
            return ((OrmLocaleValue) value).getLocaleValue();
        }
        return value;
    }

    public static boolean checkHighCondition(String preCondition, DynamicObject checkObj, MainEntityType checkObjMainEntiy) {
        // Both public overloads only reorder their arguments to reach the matching private
        // evaluator.
        return checkHighCondition(checkObjMainEntiy, preCondition, checkObj);
    }

    public static boolean checkHighCondition(String highExpression, FeeShareObjectBase writeOffObjectBase, MainEntityType checkObjMainEntiy) {
        return checkHighCondition(checkObjMainEntiy, highExpression, writeOffObjectBase);
    }


    private static boolean checkHighCondition(MainEntityType type, String preCondition, DynamicObject dynamicObject) {
        ExpressionContext context = new ExpressionContext() {
            @Override
            public Boolean tryGetValue(String s, OutValue<Object> outValue) {
                // A null field value is reported as "not found" instead of being passed to the
                // expression as null.
                Object o = dynamicObject.get(s);
                if (o == null) {
                    return false;
                } else {
                    ((OutValue) outValue).set(o);
                    return true;
                }
            }
        };
        // The expression result is cast to Boolean and unboxed, so the formula must evaluate to a
        // true or false value.
        return (Boolean) CalcExprParser.getExpressionValue(preCondition, context, FunctionManage.get());
    }

    private static boolean checkHighCondition(MainEntityType type, String preCondition, FeeShareObjectBase objbase) {
        ExpressionContext context = new ExpressionContext() {
            @Override
            public Boolean tryGetValue(String s, OutValue<Object> outValue) {
                // Same lookup as the bill version, but values come from the fee share object's
                // getValue.
                Object o = objbase.getValue(s);
                if (o == null) {
                    return false;
                } else {
                    ((OutValue) outValue).set(o);
                    return true;
                }
            }
        };
        return (Boolean) CalcExprParser.getExpressionValue(preCondition, context, FunctionManage.get());
    }


}
