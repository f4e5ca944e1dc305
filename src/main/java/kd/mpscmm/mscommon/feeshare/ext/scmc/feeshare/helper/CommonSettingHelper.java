/*
 * Reads one fixed settings record of type "cal_setting" and turns its fields into arrays, sets and
 * trimmed strings that the calculation code uses. Every getter calls getSettingObj first, so each
 * call loads the record again. Most settings are entries whose rows point at base data through
 * "fbasedataid". The array getters keep one slot per row and leave a slot null when that row has
 * no base data. The set getters skip such rows. The extended-field methods query the enabled
 * purchase-in bill rules and copy the listed fields from one record to another. getBillType picks
 * a default bill type only when the settings also list it.
 */
package kd.mpscmm.mscommon.feeshare.ext.scmc.feeshare.helper;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 公共设置项帮助类
 */
public class CommonSettingHelper {

    /**
     * 公共设置项ID
     */
    public static final long ID = 683799445774680063L;

    /**
     * 获取计算费用过滤的业务类型
     */
    public static DynamicObject[] getExpenseBillType() {
        DynamicObject setting = getSettingObj();
        DynamicObjectCollection col = setting.getDynamicObjectCollection("expensebilltype");

        // The array has one slot per entry row. A row without base data leaves its slot null, so
        // rows [A, empty, B] give [A, null, B] and callers must expect null elements.
        DynamicObject[] billtypes = new DynamicObject[col.size()];
        for (int i = 0; i < billtypes.length; i++) {
            DynamicObject billTypeDyc = col.get(i).getDynamicObject("fbasedataid");
            if (billTypeDyc != null) {
                billtypes[i] = billTypeDyc;
            }

        }
        return billtypes;
    }

    /**
     * 免计算费用的关联业务类型
     */
    public static Object[] getZeroInOutBizTypeIds() {
        DynamicObject setting = getSettingObj();
        DynamicObjectCollection col = setting.getDynamicObjectCollection("zeroinoutbiztype");

        // Works like getExpenseBillType but on the "zeroinoutbiztype" entry, and stores each
        // primary key value rather than the object. Empty rows still leave null slots.
        Object[] billtypes = new Object[col.size()];
        for (int i = 0; i < billtypes.length; i++) {
            DynamicObject bizDyc = col.get(i).getDynamicObject("fbasedataid");
            if (bizDyc != null) {
                billtypes[i] = bizDyc.getPkValue();
            }

        }
        return billtypes;
    }

    /**
     * 获取计算费用过滤的业务类型Ids
     */
    public static Object[] getExpenseBillTypeIDs() {
        DynamicObject setting = getSettingObj();
        DynamicObjectCollection col = setting.getDynamicObjectCollection("expensebilltype");

        // Reads the same "expensebilltype" entry as getExpenseBillType and returns primary keys in
        // the same order, with nulls in the same slots.
        Object[] billtypes = new Object[col.size()];
        for (int i = 0; i < billtypes.length; i++) {
            DynamicObject bizDyc = col.get(i).getDynamicObject("fbasedataid");
            if (bizDyc != null) {
                billtypes[i] = bizDyc.getPkValue();
            }

        }
        return billtypes;
    }

    /**
     * 预估调整的估价标准
     */
    public static String[] getEstimatestandards() {
        DynamicObject setting = getSettingObj();
        String standards = setting.getString("esstandards");
        // Same trimming as getDivideBasisStr, for example ",a,b," -> "a,b" -> ["a","b"].
        if (standards.startsWith(CommonConstant.COMMA_TAG)) {
            standards = standards.substring(1, standards.length());
        }
        if (standards.endsWith(CommonConstant.COMMA_TAG)) {
            standards = standards.substring(0, standards.length() - 1);
        }
        // A string that is empty after trimming, such as "" or ",,", splits into one empty
        // element, not into an empty array.
        return standards.split(",");
    }

    /**
     * 获取预估成本的库存币别
     */
    public static DynamicObject getEsCurrency() {
        DynamicObject setting = getSettingObj();
        return setting.getDynamicObject("escurrency");
    }

    /**
     * 获取分摊基准设置
     */
    public static String[] getDivideBasis() {
        // Interior gaps survive the split, so "a,,b" gives ["a","","b"]. Trailing empty strings
        // are dropped by String.split.
        String divideBasisStr = getDivideBasisStr();
        return divideBasisStr.split(",");
    }

    /**
     * 获取分摊基准设置
     */
    public static String getDivideBasisStr() {
        DynamicObject setting = getSettingObj();
        String divideBasisStr = setting.getString("dividebasiscols");
        // Only one comma comes off each end, so ",,a" becomes ",a" and still splits with a leading
        // empty element.
        if (divideBasisStr.startsWith(CommonConstant.COMMA_TAG)) {
            divideBasisStr = divideBasisStr.substring(1, divideBasisStr.length());
        }
        if (divideBasisStr.endsWith(CommonConstant.COMMA_TAG)) {
            divideBasisStr = divideBasisStr.substring(0, divideBasisStr.length() - 1);
        }
        return divideBasisStr;
    }
    
    /**
     * 获取计算维度设置
     */
    public static String getCalDimensionStr() {
        DynamicObject setting = getSettingObj();
        String calDimensionStr = setting.getString("caldimensioncols");
        // Trimmed the same way as the divide-basis string. The result is returned unsplit for
        // callers that need the joined form, and getCalDimension splits it.
        if (calDimensionStr.startsWith(CommonConstant.COMMA_TAG)) {
            calDimensionStr = calDimensionStr.substring(1, calDimensionStr.length());
        }
        if (calDimensionStr.endsWith(CommonConstant.COMMA_TAG)) {
            calDimensionStr = calDimensionStr.substring(0, calDimensionStr.length() - 1);
        }
        return calDimensionStr;
    }
    
    /**
     * 获取计算维度设置
     */
    public static String[] getCalDimension() {
        String calDimensionStr = getCalDimensionStr();
        return calDimensionStr.split(",");
    }

    /**
     * Single load point for the settings record, keyed by the fixed ID under entity "cal_setting".
     * Nothing here caches the result, so every getter pays for one load.
     */
    public static DynamicObject getSettingObj() {
        // 取得初始化好的公共设置项
        return BusinessDataServiceHelper.loadSingle(ID, "cal_setting");
    }

    /**
     * 获取业务编号实体
     */
    public static Set<String> getBizEntityNumbers(String entryName) {
        DynamicObject setting = getSettingObj();
        // entryName chooses which multi-base-data field of the settings record to read. Rows
        // without base data are skipped, and the set merges repeated numbers.
        DynamicObjectCollection biztypes = setting.getDynamicObjectCollection(entryName);

        Set<String> numbers = new HashSet<>();
        for (DynamicObject biztype : biztypes) {
            DynamicObject bizTypeDyc = biztype.getDynamicObject("fbasedataid");
            if (bizTypeDyc == null) {
                continue;
            }
            numbers.add(bizTypeDyc.getString("number"));
        }
        return numbers;
    }

    /**
     * 获取采购入库核算规则中启用的扩展字段
     */
    public static Set<String> getExFieldSet() {
        Set<String> exFieldSet = new HashSet<>();
        // Only rules whose source bill number is "im_purinbill" and whose enable flag is "1" are
        // read.
        QFilter filter = new QFilter("sourcebill.number", "=", "im_purinbill");
        filter.and(new QFilter("enable", "=", "1"));
        DynamicObjectCollection purRules = QueryServiceHelper.query("cal_calbillrule",
            "id,fieldmap.calfield,fieldmap.isextendfield", filter.toArray(), null);
        for (DynamicObject rule : purRules) {
            // Only field-map rows flagged as extended fields are kept. The set merges the same
            // field name when it comes from several rules.
            if (rule.getBoolean("fieldmap.isextendfield")) {
                exFieldSet.add(rule.getString("fieldmap.calfield"));
            }

        }
        return exFieldSet;
    }

    public static void setExFieldValue(Set<String> exFieldSet, MainEntityType destEntiyType,
        MainEntityType srcEntityType, DynamicObject destInfo, DynamicObject srcInfo) {
        // 采购的扩展字段处理
        if (exFieldSet != null && !exFieldSet.isEmpty()) {

            for (String exField : exFieldSet) {
                IDataEntityProperty srcProperty = srcEntityType.findProperty(exField);
                IDataEntityProperty destProperty = destEntiyType.findProperty(exField);
                // A field is copied only when both entity types define it. Fields missing on
                // either side are skipped without error.
                if (srcProperty != null && destProperty != null) {
                    if (srcProperty instanceof BasedataProp) {
                        // For a base data property, the value stored under the field name with
                        // "_id" appended is written. So for field x, destInfo gets
                        // srcInfo.get("x_id") rather than the referenced object.
                        destInfo.set(exField, srcInfo.get(exField + "_id"));
                    } else {
                        destInfo.set(exField, srcInfo.get(exField));
                    }
                }
            }
        }
    }

    public static void setExFieldValue(MainEntityType destEntiyType, MainEntityType srcEntityType,
        DynamicObject destInfo, DynamicObject srcInfo) {
        // Runs the rule query on every call. When copying many records, fetch the set once with
        // getExFieldSet and call the five-argument overload instead.
        Set<String> exFieldSet = getExFieldSet();
        setExFieldValue(exFieldSet, destEntiyType, srcEntityType, destInfo, srcInfo);
    }

    public static DynamicObject getCostAdjustOutBillType() {
        // Reads the "caloutbilltypes" entry and prefers the standard bill type numbered
        // "im_SalOutBill_STD_BT_S" when the settings list it.
        return getBillType("caloutbilltypes", "im_SalOutBill_STD_BT_S");

    }

    public static DynamicObject getCostAdjustInBillType() {
        return getBillType("calinbilltypes", "im_PurInBill_STD_BT_S");

    }

    /**
     * Returns the default bill type when the entry lists it, otherwise the base data of the first
     * row, and null when the entry is empty. For example, a list [X, D] gives D, a list [X, Y]
     * gives X, and an empty list gives null.
     */
    private static DynamicObject getBillType(String billTypeName, String defaultBillTypeNum) {
        DynamicObject setting = getSettingObj();
        DynamicObjectCollection billTypes = setting.getDynamicObjectCollection(billTypeName);
        DynamicObject defaultBillType = BusinessDataServiceHelper.load("bos_billtype", "billtype",
            new QFilter[] {new QFilter("number", "=", defaultBillTypeNum)})[0];
        boolean isContain = false;
        if (billTypes.size() >= 1) {
            for (DynamicObject billtype : billTypes) {
                DynamicObject bizTypeDyc = billtype.getDynamicObject("fbasedataid");
                if (bizTypeDyc != null) {
                    // The ids are compared as strings read from both objects.
                    if (defaultBillType.getString("id").equals(bizTypeDyc.getString("id"))) {
                        isContain = true;
                        break;
                    }
                }
            }
            if (isContain) {
                return defaultBillType;

            } else {
                // This is the first row, not its base data. If that row's "fbasedataid" is empty,
                // the call below returns null even though the list was not empty.
                DynamicObject billTypeDyc = billTypes.get(0);
                if (billTypeDyc == null) {
                    return null;
                }
                return billTypeDyc.getDynamicObject("fbasedataid");
            }
        } else {
            return null;
        }

    }

    
    /**
     * 取不更新余额的业务类型ID
     */
    public static Set<Long> getNotUpdBalBizType() {
        DynamicObject setting = getSettingObj();
        DynamicObjectCollection bizTypeColl = setting.getDynamicObjectCollection("notupdatebalance");
        Set<Long> bizTypeIdSet = new HashSet<>(bizTypeColl.size());
        for (DynamicObject bizType : bizTypeColl) {
            DynamicObject bizTypeDyc = bizType.getDynamicObject("fbasedataid");
            if (bizTypeDyc == null) {
                continue;
            }
            // Ids are collected as longs, and rows with no base data add nothing.
            bizTypeIdSet.add(bizTypeDyc.getLong("id"));
        }
        return bizTypeIdSet;
    }
    
    /**
     * 是否使用新计划模型，true-新计划，false-旧计划
     */
    public static Boolean isUseNewPlan() {
        DynamicObject settingObj = getSettingObj();
        // The primitive boolean from the record is boxed into the returned Boolean.
        return settingObj.getBoolean("usenewplan");
        
    }

    /**
     * 取审核到对象Id
     */
	public static Set<String> getCheckObject() {
		DynamicObject setting = getSettingObj();
        // Works like getNotUpdBalBizType, but collects the base data ids as strings from the
        // "checkobject" entry.
        DynamicObjectCollection checkobjects = setting.getDynamicObjectCollection("checkobject");
        Set<String> objectIdSet = new HashSet<>(checkobjects.size());
        for (DynamicObject object : checkobjects) {
            DynamicObject checkDyc = object.getDynamicObject("fbasedataid");
            if (checkDyc == null) {
                continue;
            }
            objectIdSet.add(checkDyc.getString("id"));
        }
        return objectIdSet;
	}

}
