/*
 * Describes how the main share quantity or amount of a bill is obtained: from a bill field, from a
 * formula over bill fields, or from a plugin class. Each factory installs a calculation plugin
 * through setMainFieldCalClass. That method also derives wfCalcFieldIdName, the id path of the row
 * the value is computed on, from the plugin's entry key. The built-in FieldCal reads the field or
 * evaluates the formula. It also lists the fields a query must load, including the precision
 * field, and returns that precision from the currency or unit control field.
 */
package kd.mpscmm.mscommon.feeshare.business.config.vo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntryType;
import kd.bos.entity.formula.BOSExpression;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.QtyProp;
import kd.bos.formula.FormulaEngine;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.mpscmm.mscommon.feeshare.common.util.MatcherUtil;
import kd.mpscmm.mscommon.feeshare.ext.defaultplugin.DefaultStandardPluginFactory;
import kd.sdk.mpscmm.mscommon.feeshare.params.FeeShareObjectBase;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IWriteOffMainFieldCalPlugin;

/**
 * 主字段（核销/分摊数量字段）信息：取值方式 A 单据字段、B 公式、C 插件
 */
public class FsFieldInfo {

    /**
     * None of the factories set this; it changes only through setId.
     */
    private Long id;

    /**
     * True only for instances made by buildFieldKey.
     */
    private boolean wfBillField;

    private String writeOffFieldKey;

    private String wfCalcFieldIdName;

    private IWriteOffMainFieldCalPlugin mainFieldCalClass;

    /**
     * A：单据字段，例如 billentry.qty，计算字段ID为 billentry.id，表头字段为 id
     */
    public static FsFieldInfo buildFieldKey(String entity, String fieldKey) {
        FsFieldInfo info = new FsFieldInfo();
        info.wfBillField = true;
        info.writeOffFieldKey = fieldKey;
        // A null formula selects the plain field-read path in FieldCal.
        info.setMainFieldCalClass(new FieldCal(entity, fieldKey, null));
        return info;
    }

    /**
     * B：按公式计算，公式变量为单据字段；字段标识行上的 writeofffieldkey 用作主字段（精度）
     */
    public static FsFieldInfo buildFormula(String entity, DynamicObject columnEntry, String formula) {
        FsFieldInfo info = new FsFieldInfo();
        // In formula mode, writeofffieldkey is used only to find the entry and the precision
        // field, because the value itself comes from the formula.
        info.writeOffFieldKey = columnEntry.getString("writeofffieldkey");
        info.setMainFieldCalClass(new FieldCal(entity, info.writeOffFieldKey, formula));
        return info;
    }

    /**
     * C：插件计算，优先取标准插件中的同名类，否则按类名创建
     */
    public static FsFieldInfo buildPlugin(String entity, String pluginClassName, Long ownerEntryId) {
        FsFieldInfo info = new FsFieldInfo();
        IWriteOffMainFieldCalPlugin plugin = null;
        // The loop has no break, so if several standard plugins share the class name, the last one
        // wins; a match is reused rather than created again.
        for (IWriteOffMainFieldCalPlugin standard : DefaultStandardPluginFactory.getWfMainFiledPlugin()) {
            if (standard.getClass().getName().equals(pluginClassName)) {
                plugin = standard;
            }
        }
        if (plugin == null) {
            try {
                // Requires an accessible no-argument constructor; reflective failures are rethrown
                // as IllegalArgumentException carrying the class name, while a wrong type fails
                // the cast with ClassCastException.
                plugin = (IWriteOffMainFieldCalPlugin) Class.forName(pluginClassName).getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException(pluginClassName, e);
            }
        }
        info.setMainFieldCalClass(plugin);
        return info;
    }

    private void setMainFieldCalClass(IWriteOffMainFieldCalPlugin plugin) {
        this.mainFieldCalClass = plugin;
        String entry = plugin.mainFieldEntry();
        // Example: entry "billentry" gives "billentry.id"; a null or empty entry means a
        // header-level calculation and gives "id".
        this.wfCalcFieldIdName = StringUtils.isEmpty(entry) ? "id" : entry + ".id";
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public IWriteOffMainFieldCalPlugin getMainFieldCalClass() {
        return mainFieldCalClass;
    }

    public boolean isWfBillField() {
        return wfBillField;
    }

    public String getWriteOffFieldKey() {
        return writeOffFieldKey;
    }

    public String getWfCalcFieldIdName() {
        return wfCalcFieldIdName;
    }

    /**
     * 内置主字段计算：读取单据字段或按公式计算；精度取金额字段币别的 amtprecision 或数量字段单位的 precision。
     */
    private static class FieldCal implements IWriteOffMainFieldCalPlugin {

        private final String fieldKey;
        private final String formula;
        private final String entry;
        private final String precisionField;
        /**
         * Field paths a query must load for this calculation; filled in the constructor and
         * returned as is by calNeedFields.
         */
        private final List<String> needFields = new ArrayList<>(4);

        FieldCal(String entity, String fieldKey, String formula) {
            this.fieldKey = fieldKey;
            this.formula = formula;
            if (formula == null) {
                // Field mode needs only the field itself, while formula mode needs every variable
                // that BOSExpression finds in the formula.
                needFields.add(fieldKey);
            } else {
                needFields.addAll(new BOSExpression(formula).getVars());
            }
            String entryKey = null;
            // Only fieldKey is examined when it is set, and the needed fields only when it is
            // empty; the first dotted path whose head is an entry key wins. Example: key empty and
            // formula "billentry.qty*billentry.price" give entry "billentry", whereas "org.number"
            // would not count.
            for (String field : StringUtils.isEmpty(fieldKey) ? needFields : Collections.singletonList(fieldKey)) {
                String[] paths = field.split("\\.");
                if (entryKey == null && paths.length > 1
                        && MetadataServiceHelper.getDataEntityType(entity).getAllEntities().containsKey(paths[0])) {
                    entryKey = paths[0];
                }
            }
            this.entry = entryKey;
            IDataEntityProperty prop = MatcherUtil.getProperty(entity, fieldKey);
            String ctrl = prop instanceof AmountProp ? ((AmountProp) prop).getControlPropName()
                    : prop instanceof QtyProp ? ((QtyProp) prop).getControlPropName() : null;
            IDataEntityProperty ctrlProp = MatcherUtil.getProperty(entity, ctrl);
            if (ctrlProp == null) {
                this.precisionField = null;
            } else {
                // A control field on an entry is prefixed with the entry name, so a unit on
                // billentry gives "billentry.unit.precision", while a header currency gives
                // "currency.amtprecision"; the path is added to needFields so the query loads it.
                String ctrlPath = ctrlProp.getParent() instanceof EntryType ? ctrlProp.getParent().getName() + "." + ctrl : ctrl;
                this.precisionField = ctrlPath + (prop instanceof AmountProp ? ".amtprecision" : ".precision");
                needFields.add(precisionField);
            }
        }

        public String mainFieldEntry() {
            return entry;
        }

        public List<String> calNeedFields() {
            return needFields;
        }

        public BigDecimal mainFieldCal(DynamicObject row) {
            Object value;
            if (formula == null) {
                value = row.get(fieldKey);
            } else {
                Map<String, Object> vars = new HashMap<>(8);
                for (String var : needFields) {
                    // Every needed field becomes a variable under its full path, including the
                    // precision field appended in the constructor.
                    vars.put(var, row.get(var));
                }
                value = FormulaEngine.execExcelFormula(formula, vars);
            }
            // Null becomes zero; any other value is parsed from its toString, so a non-numeric
            // result throws NumberFormatException.
            return value == null ? BigDecimal.ZERO : new BigDecimal(value.toString());
        }

        /**
         * 未找到币别或单位时按10位精度
         */
        public int mainFieldPrecision(FeeShareObjectBase obj) {
            Object precision = precisionField == null ? null : obj.getValue(precisionField);
            // Example: a stored precision of 2 returns 2; a non-integer value throws
            // NumberFormatException.
            return precision == null ? 10 : Integer.parseInt(precision.toString());
        }

        public Set<Long> getWriteOffTypeIds() {
            return Collections.emptySet();
        }
    }
}
