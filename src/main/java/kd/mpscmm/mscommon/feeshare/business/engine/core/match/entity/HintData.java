/*
 * Holds target rows loaded in advance for one match relation and finds, in memory, the rows that
 * match a group of source objects. addMatchData indexes each row under a key built from its target
 * match fields in hintConfigs order. getMatchedBillByHintKey builds the same kind of key from each
 * source object's source fields, so the two field lists must line up one to one. For BOTP data,
 * getMatchedBillByBotpLink uses the link map from source entry to target ids instead. Both match
 * methods filter rows by an optional formula and keep one row per value of the calc id field.
 */
package kd.mpscmm.mscommon.feeshare.business.engine.core.match.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.formula.FormulaEngine;
import kd.bos.orm.query.QFilter;
import kd.mpscmm.mscommon.feeshare.business.config.vo.FeeShareBillConfig;
import kd.mpscmm.mscommon.feeshare.business.config.vo.FsMatchConditionConfig;
import kd.mpscmm.mscommon.feeshare.business.engine.core.src.bo.FeeShareObject;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.bo.WriteOffMatchConditionInfo;

/**
 * Hint数据：一个匹配关系预先查询的目标单据行，按Hint条件的目标字段值建索引，在内存中匹配源分组
 */
public class HintData {

    private List<DynamicObject> rows = new ArrayList<>(0);

    private List<QFilter> filters = new ArrayList<>(0);

    private List<FsMatchConditionConfig> hintConfigs = new ArrayList<>(0);

    /**
     * Keyed by the joined field values; each value is a list because several rows can share the
     * same values.
     */
    private final Map<String, List<DynamicObject>> hintIndex = new HashMap<>(16);

    /**
     * 源分录ID -> 关联的目标分录ID，非BOTP数据时为null
     */
    private Map<Long, Set<Long>> linkInfo;

    /**
     * Set by getHintDataIds, so callers can tell whether the ids were already taken.
     */
    private boolean alreadyGetIds = false;

    public void addMatchData(List<DynamicObject> rows, List<QFilter> filters, FeeShareBillConfig tgtBill,
            List<FsMatchConditionConfig> hintConfigs) {
        this.rows = rows;
        this.filters = filters;
        this.hintConfigs = hintConfigs;
        // Example: with two hint fields valued 10 and a reference with pk 7, the row goes under
        // "10#@#7#@#".
        for (DynamicObject row : rows) {
            List<Object> values = new ArrayList<>(hintConfigs.size());
            for (FsMatchConditionConfig hintConfig : hintConfigs) {
                values.add(row.get(hintConfig.getTgtMatchKey()));
            }
            hintIndex.computeIfAbsent(buildKey(values), k -> new ArrayList<>(4)).add(row);
        }
    }

    public void addBotpMatchData(List<DynamicObject> rows, List<QFilter> filters, Map<Long, Set<Long>> srcToTgtIds,
            String track, FeeShareBillConfig tgtBill, List<FsMatchConditionConfig> hintConfigs) {
        addMatchData(rows, filters, tgtBill, hintConfigs);
        // Set after indexing, so a BOTP instance has both the index and the link map.
        this.linkInfo = srcToTgtIds;
    }

    public boolean isNoMatchData() {
        // Depends on rows only; an instance that was never filled has an empty list and reports no
        // data.
        return rows.isEmpty();
    }

    public Collection<WriteOffMatchConditionInfo> getConditionInfos() {
        List<WriteOffMatchConditionInfo> infos = new ArrayList<>(filters.size());
        for (QFilter filter : filters) {
            // One info per filter, built from the filter's text.
            infos.add(new WriteOffMatchConditionInfo(filter.toString(), null, ""));
        }
        return infos;
    }

    /**
     * 对象关联的目标ID合集；非BOTP数据返回null
     */
    public Set<Long> getLinkInfo(List<FeeShareObject> objs) {
        // A null result marks non-BOTP data, so callers must not treat it as an empty set.
        if (linkInfo == null) {
            return null;
        }
        Set<Long> ids = new HashSet<>(16);
        for (FeeShareObject obj : objs) {
            Set<Long> linkIds = linkInfo.get(obj.getPkValue());
            // Objects with no links add nothing; for BOTP data the result can be empty but is not
            // null.
            if (linkIds != null) {
                ids.addAll(linkIds);
            }
        }
        return ids;
    }

    public List<DynamicObject> getMatchedBillByBotpLink(String wfCalcFieldIdName, String expr, Set<Long> linkIds) {
        Map<Object, DynamicObject> matched = new LinkedHashMap<>(16);
        for (DynamicObject row : rows) {
            // The row's calc id value is looked up in the link ids. The first matching row per id
            // is kept, and later rows with that id are skipped.
            if (linkIds.contains(row.get(wfCalcFieldIdName)) && check(expr, row)) {
                matched.putIfAbsent(row.get(wfCalcFieldIdName), row);
            }
        }
        return new ArrayList<>(matched.values());
    }

    /**
     * 按对象的源字段值取索引行，再按表达式过滤；按计算字段ID去重
     */
    public List<DynamicObject> getMatchedBillByHintKey(String wfCalcFieldIdName, String expr, List<FeeShareObject> objs) {
        Map<Object, DynamicObject> matched = new LinkedHashMap<>(16);
        for (FeeShareObject obj : objs) {
            List<Object> values = new ArrayList<>(hintConfigs.size());
            for (FsMatchConditionConfig hintConfig : hintConfigs) {
                values.add(obj.getValue(hintConfig.getSrcMatchKey()));
            }
            // A key that is not in the index gives an empty list, so that object adds no rows.
            for (DynamicObject row : hintIndex.getOrDefault(buildKey(values), new ArrayList<>(0))) {
                // The id check comes first, so the formula is not run for a row whose id already
                // matched through an earlier object.
                if (!matched.containsKey(row.get(wfCalcFieldIdName)) && check(expr, row)) {
                    matched.put(row.get(wfCalcFieldIdName), row);
                }
            }
        }
        return new ArrayList<>(matched.values());
    }

    public boolean isAlreadyGetIds() {
        return alreadyGetIds;
    }

    public List<Object> getHintDataIds() {
        // The flag is set even when rows is empty.
        alreadyGetIds = true;
        // The LinkedHashSet drops header ids that repeat across entry rows of one bill and keeps
        // their first order.
        Set<Object> ids = new LinkedHashSet<>(16);
        for (DynamicObject row : rows) {
            ids.add(row.get("id"));
        }
        return new ArrayList<>(ids);
    }

    private static String buildKey(List<Object> values) {
        StringBuilder key = new StringBuilder();
        for (Object value : values) {
            // A DynamicObject contributes its primary key, so a reference field and a raw id with
            // the same value give the same key part; a null value gives "null".
            key.append(value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value).append("#@#");
        }
        return key.toString();
    }

    /**
     * 表达式按行计算，变量取行上同名字段值
     */
    private static boolean check(String expr, DynamicObject row) {
        // A null or empty expression accepts every row.
        if (StringUtils.isEmpty(expr)) {
            return true;
        }
        Map<String, Object> vars = new HashMap<>(8);
        // Each variable named in the expression takes the value of the row field with the same
        // name.
        for (String var : FormulaEngine.extractVariables(expr)) {
            vars.put(var, row.get(var));
        }
        // Only a Boolean true result passes; any other result, a number included, rejects the row.
        return Boolean.TRUE.equals(FormulaEngine.execExcelFormula(expr, vars));
    }
}
