/*
 * Finds the target-bill rows that one fee-share match group can share against and turns them into
 * FeeShareObject instances that carry their remaining share quantity. create looks up the target
 * bill config, and the constructor then fixes the main quantity field from either the share-rule
 * numerator or the bill's column config. executeMatch calls getMatchResult, which either narrows
 * cached hint data (by BOTP link ids or by hint keys) or queries the bill data source with a
 * QFilter built from rule, quantity, plugin and condition filters; handleMatchResult then deducts
 * already-shared snapshot quantities and drops unusable rows. Filters added through addFilter or
 * addFilters and the map given to setCurMainFieldValueMap only take effect if set before
 * executeMatch, and condition infos keep accumulating in one list on every build.
 */
package kd.mpscmm.mscommon.feeshare.business.engine.core.match;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.support.util.CollectionUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.mpscmm.mscommon.feeshare.business.config.vo.FeeShareBillConfig;
import kd.mpscmm.mscommon.feeshare.business.config.vo.FeeShareColumnConfig;
import kd.mpscmm.mscommon.feeshare.business.config.vo.FeeShareTypeConfig;
import kd.mpscmm.mscommon.feeshare.business.config.vo.FsFieldInfo;
import kd.mpscmm.mscommon.feeshare.business.config.vo.FsMatchRelationConfig;
import kd.mpscmm.mscommon.feeshare.business.config.vo.sharerule.NumeratorConfig;
import kd.mpscmm.mscommon.feeshare.business.config.vo.sharerule.ShareRuleBillConfig;
import kd.mpscmm.mscommon.feeshare.business.engine.FeeShareExecuteContext;
import kd.mpscmm.mscommon.feeshare.business.engine.FeeShareTypeContext;
import kd.mpscmm.mscommon.feeshare.business.engine.core.match.entity.HintData;
import kd.mpscmm.mscommon.feeshare.business.engine.core.src.bo.FeeShareMatchGroup;
import kd.mpscmm.mscommon.feeshare.business.engine.core.src.bo.FeeShareObject;
import kd.mpscmm.mscommon.feeshare.ext.defaultplugin.proxy.MatchPluginProxy;
import kd.mpscmm.mscommon.feeshare.lang.EngineLang;
import kd.mpscmm.mscommon.writeoff.business.engine.core.match.entity.filter.IWFFilter;
import kd.mpscmm.mscommon.writeoff.business.engine.core.match.entity.filter.impl.AbstractWFFilter;
import kd.mpscmm.mscommon.writeoff.business.engine.core.match.entity.filter.impl.WFConditionFilter;
import kd.mpscmm.mscommon.writeoff.business.engine.core.match.entity.filter.impl.WFMatchFilter;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.bo.WriteOffMatchConditionInfo;
import kd.mpscmm.mscommon.writeoff.lang.NounLang;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IWriteOffMainFieldCalPlugin;

/**
 * 单据匹配 创建 -》执行匹配 -》select 单据 -》 hint匹配 -》提前加载快照 -》枚举明细的值 -》明细处理（过滤核销的）得到最终的目标对象
 * 
 *
 */
public class FeeShareBillMatcher {

    protected static final Log logger = LogFactory.getLog(FeeShareBillMatcher.class);

    /**
     * 单据ID
     */
    protected static final String ID = "id";

    /**
     * 核销主字段ID
     */
    protected static final String WF_MAINFIELD_ID = "wfCalcFieldId";

    /**
     * 匹配关联关系配置
     */
    private FsMatchRelationConfig relationConfig;

    /**
     * 核销类型配置
     */
    private FeeShareTypeConfig writeOffTypeConfig;

    /**
     * 核销匹配组
     */
    private FeeShareMatchGroup writeOffMatchGroup;

    /**
     * 核销执行上下文
     */
    private FeeShareExecuteContext executeContext;

    /**
     * 当前核销类型执行上下文
     */
    private FeeShareTypeContext writeOffTypeContext;

    /**
     * 额外过滤条件
     */
    private List<IWFFilter> additionQFilter = new ArrayList<>(16);

    /**
     * 当前主字段值
     */
    private Map<Object, BigDecimal> curMainFieldValueMap = null;

    /**
     * 核销匹配单据配置
     */
    private final FeeShareBillConfig writeOffBillConfig;

    /**
     * 目标单据
     */
    private String billTypeEntity = null;

    /**
     * 核销主字段
     */
    private String mainField;

    /**
     * 核销主字段来源 false:分录计算字段 true:单据字段
     */
    private boolean isBillField = true;

    /**
     * 核销计算字段ID
     */
    private String wfCalcFieldIdName;

    /**
     * 主字段计算插件
     */
    private IWriteOffMainFieldCalPlugin mainFieldCalClass;

    /**
     * 核销份数配置
     */
    private NumeratorConfig numeratorConfig = null;

    /**
     * 核销匹配条件信息，用于设置日志追踪信息前端展示
     */
    protected List<WriteOffMatchConditionInfo> writeOffMatchConditionInfos = new ArrayList<>(16);

    /**
     * 匹配条件过滤器
     */
    private QFilter matchConditionQFilter;

    /**
     * 创建核销匹配器
     * 
     * @param writeOffMatchGroup
     * @param relationConfig
     * @param executeContext
     * @param writeOffTypeContext
     * @return
     */
    public static FeeShareBillMatcher create(FeeShareMatchGroup writeOffMatchGroup,
            FsMatchRelationConfig relationConfig, FeeShareExecuteContext executeContext,
            FeeShareTypeContext writeOffTypeContext) {
        // The rows to match come from the bill config named by the relation's target bill type
        // key; if that config is missing, a business exception is thrown before any matcher
        // exists.
        FeeShareTypeConfig writeOffTypeConfig = writeOffMatchGroup.getTypeConfig();
        String targetBillTypeKey = relationConfig.getTargetBillTypeKey();
        FeeShareBillConfig targetBillConfig = writeOffTypeConfig.getBillConf(targetBillTypeKey);
        if (targetBillConfig == null) {
            throw new KDBizException(ResManager.loadKDString("找不到匹配方单据配置。", "WriteOffBillMatcher_0", "mpscmm-mscommon-feeshare"));
        }
        return new FeeShareBillMatcher(writeOffTypeConfig, targetBillConfig, relationConfig, writeOffMatchGroup,
                executeContext, writeOffTypeContext, false);
    }

    protected FeeShareBillMatcher(FeeShareTypeConfig writeOffTypeConfig, FeeShareBillConfig writeOffBillConfig,
            FsMatchRelationConfig relationConfig, FeeShareMatchGroup writeOffMatchGroup,
            FeeShareExecuteContext executeContext, FeeShareTypeContext writeOffTypeContext, boolean isSelf) {
        this.relationConfig = relationConfig;
        this.writeOffTypeConfig = writeOffMatchGroup.getTypeConfig();
        this.writeOffMatchGroup = writeOffMatchGroup;
        this.executeContext = executeContext;
        this.writeOffTypeContext = writeOffTypeContext;
        this.writeOffBillConfig = writeOffBillConfig;
        // initMatchInfo reads relationConfig, writeOffMatchGroup and writeOffBillConfig, so it
        // must run after those assignments.
        initMatchInfo();

    }

    /**
     * 初始化相关数据，在构造函数中调用
     */
    private void initMatchInfo() {
        billTypeEntity = relationConfig.getTargetBillType(); // 用哪个单据的实体
        ShareRuleBillConfig shareRuleBillConfig = writeOffMatchGroup.getShareRuleBillConfig();
        FeeShareColumnConfig writeOffColumnConfig = writeOffBillConfig.getWriteOffColumnConfig();
        // The numerator path is taken only when the bill has no column config and the group has a
        // share rule; its non-null numeratorConfig later switches row creation to
        // createShareAssist, adds the numerator's condition filters and skips snapshot loading.
        if (writeOffColumnConfig == null && shareRuleBillConfig != null) { // 走分摊份数
            this.numeratorConfig = shareRuleBillConfig.getNumerator(); // 设置份数配置
            FsFieldInfo numerator = this.numeratorConfig.getWfFieldInfo(); // 从分摊份数中获取相应的字段信息
            this.isBillField = numerator.isWfBillField(); // 是单据字段(默认)
            this.mainField = numerator.getWriteOffFieldKey();
            this.wfCalcFieldIdName = numerator.getWfCalcFieldIdName();
            this.mainFieldCalClass = numerator.getMainFieldCalClass();
        } else { // 走业务单据配置
            // Reached with a null column config only when there is also no share rule, so the bill
            // has no main field source at all.
            if (writeOffColumnConfig == null) { // 未配置映射，这里兜底
                throw new KDBizException(EngineLang.NotCongfigMainField(writeOffBillConfig));
            }
            this.isBillField = writeOffColumnConfig.isWfBillField(); // 默认单据
            this.mainField = writeOffColumnConfig.getWriteOffFieldKey();
            // On this path the calc field id name comes from the bill config itself rather than
            // from the column config.
            this.wfCalcFieldIdName = writeOffBillConfig.getWfCalcFieldIdName(); // wfCalcFieldId
            this.mainFieldCalClass = writeOffColumnConfig.mainFieldCalClass();
        }

    }

    /**
     * 执行匹配
     * 
     * @return
     */
    public List<FeeShareObject> executeMatch() {
        // Every no-match branch of getMatchResult returns an empty list, so handleMatchResult only
        // ever sees at least one row.
        List<DynamicObject> matchEntryDatas = getMatchResult(); // 获取匹配数据
        if (matchEntryDatas.isEmpty()) {
            return Collections.emptyList(); // 返回空List
        }
        return handleMatchResult(matchEntryDatas);
    }

    /**
     * 获取匹配计算字段数据
     * 
     * @return 匹配到的单据数据
     */
    public List<DynamicObject> getMatchResult() {
        // With a type context, the shared loader may hold hint data cached earlier; a fresh
        // HintDataMatcher has an empty map, so getHintData returns null and the direct query
        // branch runs.
        HintDataMatcher hintDataLoader = null;
        if (writeOffTypeContext != null) {
            hintDataLoader = writeOffTypeContext.getHintDataLoader();
        } else {
            hintDataLoader = new HintDataMatcher();
        }
        Long matchId = this.relationConfig.getMatchId();
        String targetAlias = this.writeOffBillConfig.getBillAlias();
        // The cache key is the match id, "#", then the bill alias; for example, match id 7 and
        // alias "ap" look up "7#ap".
        HintData hintData = hintDataLoader.getHintData(matchId, targetAlias);
        List<DynamicObject> matchedBillData; // 匹配到的单据
        if (hintData != null) {
            // When the hint step found nothing, its own condition infos are copied so the trace
            // still shows what was searched, and no query is run.
            if (hintData.isNoMatchData()) { // 始终传入原始匹配条件在空情况下
                logger.info("核销平台查询Hint匹配单据结果为空。");
                this.writeOffMatchConditionInfos.addAll(hintData.getConditionInfos());
                return Collections.emptyList();
            }
            // Built with isHint true, so filters added through addFilter and the bill's condition
            // filters are left out of hint matching.
            String expressionStr = this.buildMatchExpression();
            Set<Long> linkInfo = hintData.getLinkInfo(this.writeOffMatchGroup.getFeeShareObjects());
            // A null link set means no BOTP link applies and matching falls back to hint keys; an
            // empty set means a link exists but no row is linked, so nothing can match.
            if (linkInfo != null) {
                if (linkInfo.isEmpty()) {
                    logger.info("核销平台查询BotpLink匹配单据结果为空。");
                    // 记录日志
                    this.writeOffMatchConditionInfos
                            .add(new WriteOffMatchConditionInfo(NounLang.botpLink(), "=", EngineLang.noBotpLink()));
                    return Collections.emptyList();
                }
                // Restricts the calc field id to the linked ids, and is joined with " and " to any
                // rule expression or used alone when that expression is empty.
                String botpLinkExpr = new WFMatchFilter(this.wfCalcFieldIdName, "in", linkInfo).toExpression();
                if (StringUtils.isNotEmpty(expressionStr)) {
                    expressionStr = expressionStr + " and " + botpLinkExpr;
                } else {
                    expressionStr = botpLinkExpr;
                }
                this.writeOffMatchConditionInfos
                        .add(new WriteOffMatchConditionInfo(NounLang.botpLink(), "=", botpLinkExpr));
                matchedBillData =
                        hintData.getMatchedBillByBotpLink(this.wfCalcFieldIdName, expressionStr, linkInfo);
            } else {
                matchedBillData = hintData.getMatchedBillByHintKey(this.wfCalcFieldIdName, expressionStr,
                        this.writeOffMatchGroup.getFeeShareObjects());
            }
            if (CollectionUtils.isEmpty(matchedBillData)) {
                logger.info("核销平台Hint匹配单据结果为空：" + this.billTypeEntity + ":" + expressionStr);
                return Collections.emptyList();
            }
            // This branch is only reached with a non-null type context, because without one the
            // loader is new and returns no hint data; snapshots are skipped in numerator mode,
            // where they are never read, and when the hint data already holds the ids.
            if (this.numeratorConfig == null && !hintData.isAlreadyGetIds()) {
                // 加载快照 提升效率
                this.writeOffTypeContext.loadSnapShootMap(hintData.getHintDataIds(), this.billTypeEntity);
            }
        } else {
            // Kept so getMatchConditionQFilter can return it; on the hint path the field keeps
            // whatever value it had, null unless a direct query ran earlier.
            QFilter queryFilter = buildMatchQFilter();
            this.matchConditionQFilter = queryFilter;
            // Rows are read from the entry named by the main field calc plugin, so each returned
            // object is one entry row.
            matchedBillData = this.executeContext.getBillDataSource().queryBillData(this.billTypeEntity,
                    this.mainFieldCalClass.mainFieldEntry(), queryFilter);
            if (CollectionUtils.isEmpty(matchedBillData)) {
                logger.info("核销平台查询匹配单据结果为空：" + this.billTypeEntity + ":" + queryFilter.toString());
                return Collections.emptyList();
            }
            // The bill-count limit is enforced only here on the direct query path; hint results
            // are not counted.
            List<Object> idList = getMatchBillIds(matchedBillData);
            if (this.numeratorConfig == null && this.writeOffTypeContext != null) {
                // 加载快照 提升效率
                this.writeOffTypeContext.loadSnapShootMap(idList, this.billTypeEntity);
            }
        }
        return matchedBillData;
    }

    /**
     * 获取原始单据单据id信息
     * 
     * @param matchedBillData
     * @return
     */
    private List<Object> getMatchBillIds(List<DynamicObject> matchedBillData) {
        // Ids come from each row's "id" property; with the default limit of 5000, 5000 rows pass
        // and 5001 throw.
        List<Object> idList = matchedBillData.stream().map(n -> n.get(ID)).collect(Collectors.toList());
        if (idList.size() > this.getMaxHandleSize().intValue()) { // 超过最大处理单据，警告（越多，后续处理的可能就越多）
            throw new KDBizException(EngineLang.overMaxHandleBillSize(this.getMaxHandleSize()));
        }
        return idList;
    }

    /**
     * 构建Hint匹配sql
     * 
     * @return
     */
    private String buildMatchExpression() {
        // Produces the same filter set as buildMatchQFilter but as a string expression, which the
        // hint data evaluates instead of a database query.
        List<IWFFilter> filters = buildMatchWFFilter(true);
        return IWFFilter.toSingleExpression(filters);
    }

    /**
     * 构建匹配条件
     * 
     * @return
     */
    private QFilter buildMatchQFilter() {
        List<IWFFilter> filters = buildMatchWFFilter(false);
        return IWFFilter.toSingleQFilter(filters);
    }

    /**
     * 构建匹配条件
     * 
     * @return
     */
    private List<IWFFilter> buildMatchWFFilter(boolean isHint) {
        List<IWFFilter> filters = new ArrayList<>();
        List<IWFFilter> matchRuleFilter =
                this.relationConfig.buildMatchRuleFilter(this.writeOffMatchGroup, this.wfCalcFieldIdName, !isHint); // 匹配条件过滤
        filters.addAll(matchRuleFilter); // 匹配规则
        // 如果核销主字段为单据字段,核销数量不为0
        if (this.isBillField) {
            WFMatchFilter qtyFilter = new WFMatchFilter(this.mainField, "!=", BigDecimal.ZERO);
            qtyFilter.setInfo(new WriteOffMatchConditionInfo(NounLang.mainField(this.mainField), "!=",
                    String.valueOf(BigDecimal.ZERO)));// 构造一个核销数量不为0的条件
            filters.add(qtyFilter);
        }
        List<IWFFilter> wfExtQfilter = wfExtQfilter(this.billTypeEntity, this.wfCalcFieldIdName);// 匹配插件扩展过滤
        if (wfExtQfilter != null) {
            filters.addAll(wfExtQfilter);
        }
        if (this.numeratorConfig != null) {
            filters.addAll(this.numeratorConfig.getWfConditionFilters());
        }
        // Extra filters and the bill's condition filters are applied only when building the
        // database QFilter.
        if (!isHint) {
            if (!additionQFilter.isEmpty()) {
                filters.addAll(additionQFilter);
            }
            List<WFConditionFilter> wfConditionFilters = this.writeOffBillConfig.getWfConditionFilters();
            filters.addAll(wfConditionFilters);
        }
        // Filters that are not AbstractWFFilter, or that carry no info, still filter the query but
        // never appear in the trace; each call appends again, so building twice duplicates
        // entries.
        for (IWFFilter filter : filters) { // 没有条件信息的过滤条件不被添加
            if (filter instanceof AbstractWFFilter) {
                AbstractWFFilter wfFilter = (AbstractWFFilter)filter;
                WriteOffMatchConditionInfo info = wfFilter.getInfo();
                if (info != null) {
                    writeOffMatchConditionInfos.add(info);
                }
            }
        }
        return filters;
    }

    /**
     * 获取匹配插件扩展的过滤条件，无扩展条件时返回null
     * 
     * @param billTypeEntity
     * @param wfCalcFieldIdName
     * @return
     */
    protected List<IWFFilter> wfExtQfilter(String billTypeEntity, String wfCalcFieldIdName) {
        // The plugin gets only the last match key, so the group must have at least one match key
        // or get(size - 1) fails.
        List<Object> fieldValue = this.writeOffMatchGroup.getMatchKeys();
        List<IWFFilter> wfExtQfilter = getMatchPluginProxy().getMatchFilters(
                fieldValue.get(fieldValue.size() - 1), billTypeEntity, wfCalcFieldIdName);
        // An empty plugin result is turned into null, which buildMatchWFFilter treats as nothing
        // to add.
        if (wfExtQfilter == null || wfExtQfilter.isEmpty()) {
            return null;
        }
        return wfExtQfilter;
    }

    /**
     * 获取匹配插件代理
     * 
     * @return
     */
    private MatchPluginProxy getMatchPluginProxy() {
        // A new proxy is requested from the plugin factory on every call, and each filter build
        // makes one call.
        return this.executeContext.getPluginFactory().createMatchPluginProxy(this.writeOffTypeConfig,
                this.relationConfig.getMatchRuleConfig());
    }

    /**
     * 处理匹配数据
     * 
     * @param matchEntryDatas
     * @return
     */
    private List<FeeShareObject> handleMatchResult(List<DynamicObject> matchEntryDatas) {
        List<FeeShareObject> targetBillList = new ArrayList<>(12);
        Object entryPk = null;
        for (DynamicObject entryDynamicObject : matchEntryDatas) {
            // The calc field id value is the key for curMainFieldValueMap lookups below.
            entryPk = entryDynamicObject.get(this.wfCalcFieldIdName);
            FeeShareObject writeOffObject = null;
            if (this.numeratorConfig != null) { // 使用配置中的份数字段来赋值核销数
                writeOffObject =
                        FeeShareObject.createShareAssist(this.writeOffTypeConfig, this.writeOffBillConfig,
                                entryDynamicObject, numeratorConfig);
            } else {
                writeOffObject =
                        FeeShareObject.create(this.writeOffTypeConfig, this.writeOffBillConfig, entryDynamicObject);
                // Without a type context nothing is deducted; for example, 100 shareable with 30
                // already shared in the snapshot leaves 70.
                BigDecimal snapShotQty = this.writeOffTypeContext == null ? BigDecimal.ZERO
                        : this.writeOffTypeContext.getFeeShareQty(writeOffObject); // 已核销数
                writeOffObject.setFeeShareNumber(writeOffObject.getFeeShareNumber().subtract(snapShotQty)); // 可核销数扣减已核销数,可核销-已核销
            }
            // When a current value map is set, its value for this row replaces the quantity worked
            // out above in both the numerator and snapshot cases.
            if (this.curMainFieldValueMap != null) { // 如果当前业务存在主字段数值的情况下
                BigDecimal curWFDecimal = this.curMainFieldValueMap.get(entryPk);
                writeOffObject.setFeeShareNumber(curWFDecimal);
            }
            // Rows with nothing left to share are dropped before the costlier high-condition
            // check.
            if (writeOffObject.isCurWriteOffZero() || writeOffObject.isWfNumZero()) {
                continue; // 剩余核销数量为0的单据删除，不转换为FeeShareAbstractObject
            }
            if (!writeOffBillConfig.checkHighCondtion(writeOffObject.getFeeShareObjectBase())) {
                continue; // 高级业务条件过滤
            }
            targetBillList.add(writeOffObject);
        }

        return targetBillList;
    }

    private Integer getMaxHandleSize() {
        // A configured maximum takes priority; when the parameter is null the limit falls back to
        // 5000 bills.
        Integer maxHandleBillSize = this.executeContext.getWfParam().getMaxHandleBillSize();
        if (maxHandleBillSize != null) {
            return maxHandleBillSize;
        }
        return 5000;
    }

    /**
     * 添加额外的过滤条件
     * 
     * @param additionQFilter
     */
    public void addFilter(IWFFilter additionQFilter) {
        // Extra filters affect only the direct query path and must be added before executeMatch.
        this.additionQFilter.add(additionQFilter);
    }

    /**
     * 添加额外的过滤条件（多个）
     * 
     * @param additionQFilters
     */
    public void addFilters(List<IWFFilter> additionQFilters) {
        this.additionQFilter.addAll(additionQFilters);
    }

    /**
     * 设置当前业务计算字段相关的计算值
     * 
     * @param curMainFieldValueMap
     */
    public void setCurMainFieldValueMap(Map<Object, BigDecimal> curMainFieldValueMap) {
        // Keys must be calc field id values as read from matched rows, and a null map turns the
        // override off.
        this.curMainFieldValueMap = curMainFieldValueMap;
    }

    /**
     * 获取核销匹配条件
     * 
     * @return
     */
    public QFilter getMatchConditionQFilter() {
        // Null until a direct query has run, because hint matching never builds a QFilter.
        return this.matchConditionQFilter;
    }

    /**
     * 获取核销匹配条件详细
     * 
     * @return
     */
    public List<WriteOffMatchConditionInfo> getWriteOffMatchConditionInfos() {
        // Returns the live list, so callers see later additions and can change it.
        return this.writeOffMatchConditionInfos;
    }
}
