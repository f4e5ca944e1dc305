package kd.mpscmm.mscommon.feeshare.business.engine.core.match;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.mpscmm.mscommon.feeshare.business.config.vo.FeeShareBillConfig;
import kd.mpscmm.mscommon.feeshare.business.config.vo.FsMatchConditionConfig;
import kd.mpscmm.mscommon.feeshare.business.engine.core.match.entity.HintData;

/**
 * Hint匹配器
 *
 */
public class HintDataMatcher {

    /**
     * logger单例实例
     */
    public static final Log log = LogFactory.getLog(HintDataMatcher.class);

    /**
     * Hint匹配数据map
     */
    private Map<String, HintData> hintDataMap = new HashMap<>(16);

    /**
     * 获取缓存hint和botpLink匹配数据
     * 
     * @param matchEntryId 匹配单据id
     * @param targetBillAlias 目标单据标识
     * @return {@link HintData}
     */
    public HintData getHintData(Long matchEntryId, String targetBillAlias) {
        // Null when nothing was cached for this match id and alias; the bill matcher then queries
        // bills directly.
        return hintDataMap.get(buildKey(matchEntryId, targetBillAlias));
    }

    /**
     * 添加botpLink匹配数据缓存
     * 
     * @param matchEntryId 匹配单据id
     * @param hintQueryResults hint查询结果
     * @param buildBotpLinkQueryFilter Botp link查询过滤
     * @param srcToTgtList 源到目标Map
     * @param trackInfo 追踪信息
     * @param tgtBillConf 匹配单据配置
     * @param botpFields BOTP字段
     */
    public void addBotpLinkMatchData(Long matchEntryId, List<DynamicObject> hintQueryResults,
            List<QFilter> buildBotpLinkQueryFilter, Map<Long, Set<Long>> srcToTgtList, String trackInfo,
            FeeShareBillConfig tgtBillConf, List<FsMatchConditionConfig> botpFields) {
        // An existing entry under the same key is replaced, not merged.
        String buildKey = buildKey(matchEntryId, tgtBillConf.getBillAlias());
        HintData hintData = new HintData();
        hintData.addBotpMatchData(hintQueryResults, buildBotpLinkQueryFilter, srcToTgtList, trackInfo, tgtBillConf,
                botpFields);
        hintDataMap.put(buildKey, hintData);
    }

    /**
     * 添加hint匹配数据缓存
     * 
     * @param matchEntryId 匹配单据id
     * @param hintQueryResults hint查询结果
     * @param hintQueryFilters hint查询过滤
     * @param tgtBillConf 匹配单据配置
     * @param hintConfigs hint配置字段
     */
    public void addMatchData(Long matchEntryId, List<DynamicObject> hintQueryResults, List<QFilter> hintQueryFilters,
            FeeShareBillConfig tgtBillConf, List<FsMatchConditionConfig> hintConfigs) {
        String buildKey = buildKey(matchEntryId, tgtBillConf.getBillAlias());
        HintData hintData = new HintData();
        hintData.addMatchData(hintQueryResults, hintQueryFilters, tgtBillConf, hintConfigs);
        hintDataMap.put(buildKey, hintData);
    }

    /**
     * 构建缓存hint和botpLink匹配数据的key
     * 
     * @param matchEntryId 匹配单据id
     * @param billAlias 单据标识
     * @return String
     */
    private String buildKey(Long matchEntryId, String billAlias) {
        // Key format is "id#alias", e.g. 1001 and "tgt" give "1001#tgt"; a null id yields
        // "null#tgt".
        return matchEntryId + "#" + billAlias;
    }

    /**
     * 清除缓存数据
     */
    public void clearCachedData() {
        hintDataMap.clear();
    }

    /**
     * 获取Hint数据
     * 
     * @return the hintDataMap
     */
    public Map<String, HintData> getHintDataMap() {
        // Returns the live map, so changes made through it alter the cache.
        return hintDataMap;
    }

    
}
