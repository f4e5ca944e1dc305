/*
 * Pre-loads target-bill data for matching, one scheme at a time. Groups are bucketed by scheme id,
 * and schemes marked no-condition are skipped. For each relation of the match rule whose promoter
 * is the source bill alias, a trackup or trackdown BOTP relation is answered by finding linked
 * rows and querying those target entries. Otherwise, a relation flagged on-hint is queried with
 * its hint filter plus common filters. Results are registered on the context's HintDataMatcher
 * under the relation's match id.
 */
package kd.mpscmm.mscommon.feeshare.business.engine.action.impl.step;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.orm.query.QFilter;
import kd.mpscmm.mscommon.feeshare.business.config.vo.FeeShareBillConfig;
import kd.mpscmm.mscommon.feeshare.business.config.vo.FeeShareColumnConfig;
import kd.mpscmm.mscommon.feeshare.business.config.vo.FeeShareTypeConfig;
import kd.mpscmm.mscommon.feeshare.business.config.vo.FsMatchConditionConfig;
import kd.mpscmm.mscommon.feeshare.business.config.vo.FsMatchRelationConfig;
import kd.mpscmm.mscommon.feeshare.business.config.vo.FsMatchRuleConfig;
import kd.mpscmm.mscommon.feeshare.business.config.vo.FsSchemeConfig;
import kd.mpscmm.mscommon.feeshare.business.config.vo.sharerule.NumeratorConfig;
import kd.mpscmm.mscommon.feeshare.business.config.vo.sharerule.ShareRuleBillConfig;
import kd.mpscmm.mscommon.feeshare.business.config.vo.sharerule.ShareRuleConfig;
import kd.mpscmm.mscommon.feeshare.business.engine.FeeShareTypeContext;
import kd.mpscmm.mscommon.feeshare.business.engine.action.AbstractFeeShareStepAction;
import kd.mpscmm.mscommon.feeshare.business.engine.core.match.BillDataSource;
import kd.mpscmm.mscommon.feeshare.business.engine.core.match.HintDataMatcher;
import kd.mpscmm.mscommon.feeshare.business.engine.core.src.bo.FeeShareManualGroup;
import kd.mpscmm.mscommon.feeshare.business.engine.core.src.bo.FeeShareMatchGroup;
import kd.mpscmm.mscommon.feeshare.business.engine.core.src.bo.FeeShareObject;
import kd.mpscmm.mscommon.feeshare.ext.defaultplugin.proxy.MatchPluginProxy;
import kd.mpscmm.mscommon.writeoff.business.config.manager.BillBotpLinkInfoManager;
import kd.mpscmm.mscommon.writeoff.business.engine.core.match.entity.filter.IWFFilter;
import kd.mpscmm.mscommon.feeshare.common.helper.CommonHelper;
import kd.mpscmm.mscommon.writeoff.common.util.MapUtils;

/**
 * Hint查询，按照方案进行批量查询
 */
public class HintQueryBillSetpAction extends AbstractFeeShareStepAction {

    @Override
    protected void doAction() {
        FeeShareTypeContext executeContext = this.getExecuteContext();
        // 所有方案分组列表
        List<FeeShareMatchGroup> matchGroup = executeContext.getMatchGroup();
        // 按照方案进行部分分组
        // key 方案ID value；单据明细
        Map<Long, List<FeeShareMatchGroup>> schemeGroups = this.sortBySchemes(matchGroup);
        // 按照方案依次执行
        for (List<FeeShareMatchGroup> schemeGroup : schemeGroups.values()) {
            // Buckets come from a HashMap, so the order in which schemes are queried is not
            // defined.
            doHintQuery(schemeGroup);
        }
    }

    private Map<Long, List<FeeShareMatchGroup>> sortBySchemes(List<FeeShareMatchGroup> matchGroup) {
        Map<Long, List<FeeShareMatchGroup>> schemeGroups = new HashMap<>(16);
        for (FeeShareMatchGroup writeOffMatchGroup : matchGroup) {
            // Every group must carry a scheme config, since its id is the bucket key.
            MapUtils.mapGetListValue(schemeGroups, writeOffMatchGroup.getSchemeConfig().getId()).add(writeOffMatchGroup);
        }
        return schemeGroups;
    }


    /**
     * Hint查询
     */
    private void doHintQuery(List<FeeShareMatchGroup> groups) {
        // The first group supplies the scheme, type config and source bill config for the whole
        // bucket.
        FeeShareMatchGroup writeOffMatchGroup = groups.get(0);
        FsSchemeConfig schemeConfig = writeOffMatchGroup.getSchemeConfig();
        if(schemeConfig.isNoCondition()){
            return;
        }
        FeeShareTypeConfig typeConfig = writeOffMatchGroup.getTypeConfig();
        FeeShareBillConfig srcBillConf = writeOffMatchGroup.getBillTypeConfig();
        String srcBillAlias = srcBillConf.getBillAlias();
        // The match rule is looked up by the scheme's rule id together with the type id.
        FsMatchRuleConfig matchRuleConfigById = this.getWFExecuteContext().getConfigManager().getMatchRuleConfigById(schemeConfig.getMatchRuleId(), typeConfig.getId());
        // 根据此规则进行Hint过滤条件的生成
        // 先获取当前源单类型的规则条件
        List<FsMatchRelationConfig> byPromoter = matchRuleConfigById.getByPromoter(srcBillAlias);
        for (FsMatchRelationConfig matchRelationConfig : byPromoter) {
            //目标单据
            FeeShareBillConfig tgtBillConf = typeConfig.getBillConf(matchRelationConfig.getTargetBillTypeKey());
            //执行botp关系的计算
            MatchPluginProxy matchPluginProxy = this.getExecuteContext().getPluginFactory().createMatchPluginProxy(typeConfig, matchRuleConfigById);
            String botpTrackRelation = matchPluginProxy.botpTrackRelation(srcBillConf.getObj(), tgtBillConf.getObj());
            // A BOTP relation takes precedence: continue skips the hint branch even when the
            // relation is also on-hint.
            if ("trackup".equals(botpTrackRelation) || "trackdown".equals(botpTrackRelation)) {
                this.log.info(String.format("HintQueryBill：核销方案【%s】执行批量Botp关系查询，关系为%s", schemeConfig.getName(), botpTrackRelation));
                this.doBotpLinkQuery(botpTrackRelation, groups, schemeConfig, matchRelationConfig, tgtBillConf);
                continue;
            }
            if (matchRelationConfig.isOnHint()) {
                this.log.info(String.format("HintQueryBill：核销方案【%s】执行批量Hint条件查询", schemeConfig.getName()));
                this.doHintQuery(groups, schemeConfig, matchRelationConfig, tgtBillConf);
            }
        }

    }

    private void doBotpLinkQuery(String botpTrackRelation, List<FeeShareMatchGroup> groups, FsSchemeConfig schemeConfig, FsMatchRelationConfig matchRelationConfig, FeeShareBillConfig tgtBillConf) {

        FeeShareBillConfig srcBillConf = groups.get(0).getBillTypeConfig();
        // Without a write-off column config on the source bill, nothing is registered for this
        // relation, not even an empty result.
        if (srcBillConf.getWriteOffColumnConfig() == null) {
            return;
        }
        //按源单据ID汇总源单明细ID
        Map<Long, Set<Long>> billToFieldIds = new HashMap<>(16);
        for (FeeShareMatchGroup group : groups) {
            List<FeeShareObject> feeShareObjects = group.getFeeShareObjects();
            for (FeeShareObject writeOffObject : feeShareObjects) {
                // Builds source bill id to detail row ids, with both cast to Long. Example: rows
                // 11 and 12 of bill 1 give {1: [11, 12]}.
                MapUtils.mapGetSetValue(billToFieldIds, (Long) writeOffObject.getBillPk()).add((Long) writeOffObject.getPkValue());
            }
        }
        //botp关联的目标节点
        Map<Long, List<BFRowId>> findNodes = null;
        if ("trackup".equals(botpTrackRelation)) {
            //下查上，查询上游单据
            findNodes = new BillBotpLinkInfoManager().findLinkUpNodes(srcBillConf.getBillType(),
                    srcBillConf.getMainFieldEntry(),
                    billToFieldIds,
                    tgtBillConf.getBillType());
        } else if ("trackdown".equals(botpTrackRelation)) {
            //上查下，查询下游单据
            findNodes = new BillBotpLinkInfoManager().findLinkDownNodes(srcBillConf.getBillType(),
                    srcBillConf.getMainFieldEntry(),
                    billToFieldIds,
                    tgtBillConf.getBillType());
        }
        // When no links are found, an empty result with the empty filter is still registered, so
        // the matcher has an entry for this match id.
        if (findNodes == null || findNodes.isEmpty()) {
            HintDataMatcher hintDataLoader = this.getExecuteContext().getHintDataLoader();
            //不存在关联关系，加入空的匹配数据
            hintDataLoader.addMatchData(matchRelationConfig.getMatchId(),
                    Collections.emptyList(),
                    Collections.singletonList(CommonHelper.getEmptyFilter()),
                    tgtBillConf,
                    Collections.emptyList());
            return;
        }
        Map<Long, Set<Long>> srcToTgtList = new HashMap<>(16);
        // Each key's BFRowId list becomes a set of target entry ids, so duplicate rows collapse.
        for (Map.Entry<Long, List<BFRowId>> nodes : findNodes.entrySet()) {
            Set<Long> targetIds = new HashSet<>(16);
            for (BFRowId row : nodes.getValue()) {
                targetIds.add(row.getEntryId());
            }
            srcToTgtList.put(nodes.getKey(), targetIds);
        }
        String entryKey = this.getEntryKey(tgtBillConf, schemeConfig);
        List<QFilter> buildBotpLinkQueryFilter = this.buildBotpLinkQueryFilter( matchRelationConfig, tgtBillConf, groups, entryKey, srcToTgtList);
        //构造Hint匹配条件
        List<FsMatchConditionConfig> botpFields = new ArrayList<>(2);
        // Hint matching for BOTP links pairs the entry id with the entry id.
        botpFields.add(FsMatchConditionConfig.build(entryKey + ".id", entryKey + ".id"));
        BillDataSource billDataSource = this.getWFExecuteContext().getBillDataSource();
        DynamicObjectCollection hintQueryResults = billDataSource.queryBillData(tgtBillConf.getBillType(), entryKey, buildBotpLinkQueryFilter.toArray(new QFilter[buildBotpLinkQueryFilter.size()]));
        HintDataMatcher hintDataLoader = this.getExecuteContext().getHintDataLoader();
        hintDataLoader.addBotpLinkMatchData(matchRelationConfig.getMatchId(),
                hintQueryResults,
                buildBotpLinkQueryFilter,
                srcToTgtList,
                botpTrackRelation,
                tgtBillConf,
                botpFields);
    }

    public List<QFilter> buildBotpLinkQueryFilter(FsMatchRelationConfig matchRelationConfig, FeeShareBillConfig tgtBillConf, List<FeeShareMatchGroup> groups, String entryKey,
                                                  Map<Long, Set<Long>> srcToTgtList) {
        // Filters target rows by the union of all linked entry ids. The field is "<entry>.id", or
        // "id" when there is no entry key; for example, entry "billentry" gives "billentry.id".
        String wfMainFieldId = null;
        if (StringUtils.isNotEmpty(entryKey)) {
            wfMainFieldId = entryKey + ".id";
        }else {
            wfMainFieldId = "id";
        }
        Set<Long> ids = new HashSet<>(16);
        for (Set<Long> rows : srcToTgtList.values()) {
            ids.addAll(rows);
        }
        List<QFilter> botpLinkFilters = new ArrayList<>(16);
        //botp关系的过滤条件
        botpLinkFilters.add(new QFilter(wfMainFieldId, "in", ids));
        //通用的
        botpLinkFilters.addAll(this.getCommonFilter(tgtBillConf));
        return botpLinkFilters;
    }



    /**
     * 执行Hint查询
     */
    private void doHintQuery(List<FeeShareMatchGroup> groups, FsSchemeConfig schemeConfig, FsMatchRelationConfig matchRelationConfig, FeeShareBillConfig tgtBillConf) {
        // For share types the entry key may be null when no share bill config supplies an entry.
        String entryKey = this.getEntryKey(tgtBillConf, schemeConfig);
        //查询过滤条件
        List<QFilter> hintQueryFilters = buildHintQueryFilter(matchRelationConfig, tgtBillConf, groups, entryKey);
        List<FsMatchConditionConfig> hintConfigs = matchRelationConfig.getHintConfigs();

        //执行查询
        this.queryHintData(tgtBillConf, matchRelationConfig, hintQueryFilters, entryKey, hintConfigs);
    }

    /**
     * 构建Hint查询过滤条件
     * @param matchRelationConfig 方案中的推导关系配置
     * @param tgtBillConf 实际匹配的目标单据
     * @param groups 当前方案中实际匹配的源单据
     * @param entryKey 单据分录标识
     */
    public List<QFilter> buildHintQueryFilter(FsMatchRelationConfig matchRelationConfig, FeeShareBillConfig tgtBillConf,
                                              List<FeeShareMatchGroup> groups, String entryKey) {
        // Unlike the BOTP filter, the field stays null when there is no entry key, and that null
        // is passed as is to getHintFilter.
        String wfMainFieldId = null;
        if (StringUtils.isNotEmpty(entryKey)) {
            wfMainFieldId = entryKey + ".id";
        }
        List<QFilter> hintQueryFilters = new ArrayList<>(16);
        List<QFilter> hintFilter = matchRelationConfig.getHintFilter(groups, wfMainFieldId);
        hintQueryFilters.addAll(hintFilter);
        hintQueryFilters.addAll(this.getCommonFilter(tgtBillConf));

        return hintQueryFilters;
    }

    private String getEntryKey(FeeShareBillConfig tgtBillConf, FsSchemeConfig schemeConfig) {
        FeeShareTypeConfig typeConfig = tgtBillConf.getTypeConfig();
        // For share types, the first share bill config whose numerator has a non-empty main field
        // entry wins. The result is null if there is no share rule id or no such entry. Otherwise
        // the target's write-off column config gives the entry.
        if(typeConfig.isShare()){
            Long shareRuleId = schemeConfig.getShareRuleId();
            if(shareRuleId !=null){
                ShareRuleConfig shareRuleConfig = this.getWFExecuteContext().getConfigManager().getShareRuleConfigById(shareRuleId);
                List<ShareRuleBillConfig> shareBillConfigs = shareRuleConfig.getShareBillConfigs();
                for (ShareRuleBillConfig shareRuleBillConfig : shareBillConfigs) {
                    NumeratorConfig numerator = shareRuleBillConfig.getNumerator();
                    String mainFieldEntry = numerator.getWfFieldInfo().getMainFieldCalClass().mainFieldEntry();
                    if(StringUtils.isEmpty(mainFieldEntry)){
                        continue;
                    }
                    return mainFieldEntry;
                }
            }
            return null;
        } else {
            return tgtBillConf.getWriteOffColumnConfig().mainFieldCalClass().mainFieldEntry();
        }
    }

    /**
     * 通用过滤条件：
     * 方案中声明的目标单据类型过滤条件
     * 手工核销中指定的目标过滤条件
     * 核销字段为单据字段时，核销字段不等于0
     */
    private List<QFilter> getCommonFilter(FeeShareBillConfig tgtBillConf) {
        // Starts from the target bill's configured filters.
        List<QFilter> filters = new ArrayList<>(16);
        List<QFilter> wfTypeFilter = tgtBillConf.getFilters();
        filters.addAll(wfTypeFilter);
        // 加入手工核销中对应的目标过滤条件
        List<FeeShareManualGroup> manualGroups = this.getWFExecuteContext().getWriteOffManualGroups();
        for (FeeShareManualGroup mGroup : manualGroups) {
            List<IWFFilter> filter = mGroup.getFilter();
            // A manual group counts only when its bill alias equals the target's and its filter
            // list is non-empty; its filters are merged into one QFilter.
            if (tgtBillConf.getBillAlias().equals(mGroup.getBillTypeConfig().getBillAlias()) && (!filter.isEmpty())) {
                filters.add(IWFFilter.toSingleQFilter(mGroup.getFilter()));
            }
        }
        //核销字段为单据字段时，过滤掉核销字段为0的数据
        FeeShareColumnConfig writeOffColumnConfig = tgtBillConf.getWriteOffColumnConfig();
        // Excludes rows whose write-off amount is zero, but only when the write-off field is a
        // bill field.
        if (writeOffColumnConfig != null && writeOffColumnConfig.getWfFieldInfo().isWfBillField()) {
            String mainField = writeOffColumnConfig.getWriteOffFieldKey();
            filters.add(new QFilter(mainField, "!=", BigDecimal.ZERO));
        }
        return filters;
    }


    /**
     * 执行查询
     */
    private void queryHintData(FeeShareBillConfig tgtBillConf, FsMatchRelationConfig matchRelationConfig, List<QFilter> hintQueryFilters, String entryKey, List<FsMatchConditionConfig> hintConfigs) {
        // An empty filter list registers nothing with the matcher, unlike the BOTP no-link case.
        if (hintQueryFilters.isEmpty()) {
            this.log.info("核销Hint查询错误，无法生成Hint查询过滤条件");
            return;
        }

        this.log.info("核销Hint查询过滤条件：" + hintQueryFilters);

        // A filter rendering as "1 != 1" is treated as always false, so the database query is
        // skipped and an empty result is registered instead.
        boolean isExistEmptyQFilter = this.isExistEmptyQFilter(hintQueryFilters);
        List<DynamicObject> hintQueryResults = null;
        if (isExistEmptyQFilter) {
            hintQueryResults = Collections.emptyList(); //提前判断，不用再查询了
        } else {
            BillDataSource billDataSource = this.getWFExecuteContext().getBillDataSource();
            hintQueryResults = billDataSource.queryBillData(tgtBillConf.getBillType(), entryKey, hintQueryFilters.toArray(new QFilter[hintQueryFilters.size()]));
            this.log.info("Hint匹配查询数据量Size：" + hintQueryResults.size());
        }
        HintDataMatcher hintDataLoader = this.getExecuteContext().getHintDataLoader();
        hintDataLoader.addMatchData(matchRelationConfig.getMatchId(), hintQueryResults, hintQueryFilters, tgtBillConf, hintConfigs);
    }

    /**
     * The check is an exact comparison of each filter's string form with "1 != 1".
     */
    private boolean isExistEmptyQFilter(List<QFilter> hintQueryFilters) {
        for (QFilter qFilter : hintQueryFilters) {
            if ("1 != 1".equals(qFilter.toString())) {
                return true;
            }
        }
        return false;
    }

}
