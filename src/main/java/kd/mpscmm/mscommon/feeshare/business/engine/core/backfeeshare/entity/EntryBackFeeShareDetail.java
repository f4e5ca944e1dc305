/*
 * Records, for one bill entry, every write-back made while reversing a fee share, together with
 * the entry's name and main field. backWriteBill runs each write-back rule through
 * FeeShareWriteBackHelper, which fills a fresh BackWriteDetail per rule. It appends that detail
 * here and gathers the returned statements into a map from SQL text to parameter lists. The
 * details keep new and old values, rollback SQL and parameters, route key and target field for
 * later undo or reporting. getWfBackWriteDetailList leaves out those flagged "1".
 */
package kd.mpscmm.mscommon.feeshare.business.engine.core.backfeeshare.entity;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.mpscmm.mscommon.feeshare.business.config.vo.FsWriteBackRuleConfig;
import kd.mpscmm.mscommon.feeshare.common.helper.FeeShareWriteBackHelper;
import kd.sdk.mpscmm.mscommon.feeshare.params.FeeShareObjectBase;

import org.apache.commons.collections.CollectionUtils;

/**
 * <pre>
 * 单据分录反核销明细
 * </pre>
 * 
 *
 */
public class EntryBackFeeShareDetail {

    /** 核销明细 */
    private List<BackWriteDetail> backWriteDetailList;

    private String mainField;
    private String entryName;

    /**
     * 获取真实流程中核销明细，即 {@code flag} 值不为 {@code 1} 的明细
     */
    public List<BackWriteDetail> getWfBackWriteDetailList() {
        // Throws NullPointerException if no detail was ever added or set, because the list is
        // created only on first add. A null flag counts as a real-flow detail, since
        // "1".equals(null) is false.
        List<BackWriteDetail> collect = backWriteDetailList.stream().filter(n -> !"1".equals(n.getFlag()))
            .collect(Collectors.toList());
        return collect;
    }

    public Map<String, List<Object[]>> backWriteBill(FeeShareObjectBase writeOffObject,
        List<FsWriteBackRuleConfig> backRuleConfigs, DynamicObject recordEntry) {
        Map<String, List<Object[]>> sqlParamMap = new HashMap<>(8);
        for (FsWriteBackRuleConfig writeBackConfig : backRuleConfigs) {
            // A new detail per rule is appended even when the helper returns no SQL, so the detail
            // list grows by one for each rule config.
            BackWriteDetail detail = new BackWriteDetail();
            // 调用下推反写方法，第四个参数用于接收反写明细
            List<Map<String, Object>> sqlsMap =
                FeeShareWriteBackHelper.writeBack(writeBackConfig, writeOffObject, recordEntry, detail);
            addBackWriteDetail(detail);
            // Each returned map is read by the keys "sql" and "params", and statements with the
            // same text share one list. For example, two rules yielding the same UPDATE with
            // params a and b give {UPDATE: [a, b]}.
            if (CollectionUtils.isNotEmpty(sqlsMap)) {
                for (Map<String, Object> sqlMap : sqlsMap) {
                    String sql = (String)sqlMap.get("sql");
                    Object[] param = (Object[])sqlMap.get("params");
                    if (sqlParamMap == null) {
                        sqlParamMap = new HashMap<>(16);
                    }
                    List<Object[]> paramList = sqlParamMap.get(sql);
                    if (paramList == null) {
                        paramList = new ArrayList<>(16);
                    }
                    paramList.add(param);
                    sqlParamMap.put(sql, paramList);
                }
            }
        }
        // The result is an empty map, not null, when no rule yields SQL or the rule list is empty.
        // A null rule list throws before this point.
        return sqlParamMap;
    }

    public List<BackWriteDetail> getBackWriteDetailList() {
        return backWriteDetailList;
    }

    public void setBackWriteDetailList(List<BackWriteDetail> backWriteDetailList) {
        this.backWriteDetailList = backWriteDetailList;
    }

    /**
     * Creates the list lazily, so getBackWriteDetailList returns null until the first detail
     * arrives or a list is set.
     */
    public void addBackWriteDetail(BackWriteDetail detail) {
        if (backWriteDetailList == null) {
            backWriteDetailList = new ArrayList<>();
        }
        backWriteDetailList.add(detail);
    }

    public String getMainField() {
        return mainField;
    }

    public void setMainField(String mainField) {
        this.mainField = mainField;
    }

    public String getEntryName() {
        return entryName;
    }

    public void setEntryName(String entryName) {
        this.entryName = entryName;
    }

    /**
     * Describes one write-back to another bill. value and oldValue hold numeric amounts, while
     * coverValue and coverOldValue hold the new and prior value for basedata or large fields.
     * Either kind can therefore be restored.
     */
    public static class BackWriteDetail {
        /** 核销明细标记,为{@code 1}表示退回核销，其他表示真实流程中核销 */
        private String flag;
        /** 回写的表名 */
        private String otherBillNo;
        /** 更新前的原值 */
        private BigDecimal oldValue;
        /** 更新金额 */
        private BigDecimal value;
        /** 回滚sql */
        private String rollbackSql;
        /** 回滚sql参数 */
        private Object[] sqlParam;
        private String dbRouteKey;
        /** 金额对应更新的表字段 */
        private String billField;

        /**
         * 更新值 -- 基础数据或者大字段跟值
         */
        private Object coverValue;
        /**
         * 更新前值 -- 基础数据或者大字段的回滚值
         */
        private Object coverOldValue;

        /** 下推反写的类型 */
        private String writeBackType;

        public String getOtherBillNo() {
            return otherBillNo;
        }

        public void setOtherBillNo(String otherBillNo) {
            this.otherBillNo = otherBillNo;
        }

        /**
         * Gives the changed amount as a plain string with no exponent, so 1E+3 becomes "1000". It
         * returns an empty string when no amount was set.
         */
        public String changeValueString() {
            if (value == null) {
                return "";
            }
            return value.toPlainString();
        }

        public Object[] getSqlParam() {
            return sqlParam;
        }

        public void setSqlParam(Object[] sqlParam) {
            this.sqlParam = sqlParam;
        }

        public String getRollbackSql() {
            return rollbackSql;
        }

        public void setRollbackSql(String rollbackSql) {
            this.rollbackSql = rollbackSql;
        }

        public String getDbRouteKey() {
            return dbRouteKey;
        }

        public void setDbRouteKey(String dbRouteKey) {
            this.dbRouteKey = dbRouteKey;
        }

        public String getFlag() {
            return flag;
        }

        public void setFlag(String flag) {
            this.flag = flag;
        }

        public String getBillField() {
            return billField;
        }

        public void setBillField(String billField) {
            this.billField = billField;
        }

        public BigDecimal getValue() {
            return value;
        }

        public void setValue(BigDecimal value) {
            this.value = value;
        }

        public Object getCoverValue() {
            return coverValue;
        }

        public void setCoverValue(Object coverValue) {
            this.coverValue = coverValue;
        }

        public BigDecimal getOldValue() {
            return oldValue;
        }

        public void setOldValue(BigDecimal oldValue) {
            this.oldValue = oldValue;
        }

        public Object getCoverOldValue() {
            return coverOldValue;
        }

        public void setCoverOldValue(Object coverOldValue) {
            this.coverOldValue = coverOldValue;
        }

        public String getWriteBackType() {
            return writeBackType;
        }

        public void setWriteBackType(String writeBackType) {
            this.writeBackType = writeBackType;
        }
    }

}
