/*
 * Holds every configuration loaded for one fee-share run, each kind in its own map keyed by id.
 * Write-back configs are keyed by fee share type id instead, and workflow scheme configs sit in a
 * list. Loaders call the add methods, and the engine later reads through the getters. A match rule
 * can be reached directly by its id, or through a scheme by way of the scheme's match rule id. The
 * LinkedHashMaps keep load order, so the getAll lists follow the order of the add calls.
 */
package kd.mpscmm.mscommon.feeshare.business.config.manager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.mpscmm.mscommon.feeshare.business.config.vo.FeeShareTypeConfig;
import kd.mpscmm.mscommon.feeshare.business.config.vo.FlowFeeShareConfig;
import kd.mpscmm.mscommon.feeshare.business.config.vo.FsMatchRuleConfig;
import kd.mpscmm.mscommon.feeshare.business.config.vo.FsRecordMappingConfig;
import kd.mpscmm.mscommon.feeshare.business.config.vo.FsSchemeConfig;
import kd.mpscmm.mscommon.feeshare.business.config.vo.FsWriteBackConfig;
import kd.mpscmm.mscommon.feeshare.business.config.vo.sharerule.ShareRuleConfig;

/**
 * 一次分摊执行加载的全部配置，按ID缓存；回写配置按分摊类别ID缓存
 */
public class FeeShareConfigManager {

    /**
     * Adding a config whose key is already present replaces the earlier value, but the entry keeps
     * its original position in iteration order.
     */
    private final Map<Long, FeeShareTypeConfig> typeConfigs = new LinkedHashMap<>(8);
    private final Map<Long, FsSchemeConfig> schemeConfigs = new LinkedHashMap<>(8);
    private final Map<Long, FsMatchRuleConfig> matchRuleConfigs = new LinkedHashMap<>(8);
    private final Map<Long, ShareRuleConfig> shareRuleConfigs = new LinkedHashMap<>(8);
    private final Map<Long, FsWriteBackConfig> writeBackConfigs = new LinkedHashMap<>(8);
    private final Map<Long, FsRecordMappingConfig> mappingConfigs = new LinkedHashMap<>(8);
    private final List<FlowFeeShareConfig> workflowSchemes = new ArrayList<>(8);

    public void addFeeShareTypeConfig(FeeShareTypeConfig config) {
        typeConfigs.put(config.getId(), config);
    }

    public FeeShareTypeConfig getWfTypeConfigById(Long typeId) {
        return typeConfigs.get(typeId);
    }

    public List<FeeShareTypeConfig> getAllFeeShareTypeConfigs() {
        // Returns a copy, so the caller can change the list without touching the cache.
        return new ArrayList<>(typeConfigs.values());
    }

    public void addSchemeContextConfig(FsSchemeConfig config) {
        schemeConfigs.put(config.getId(), config);
    }

    public List<FsSchemeConfig> getAllSchemeConfigs() {
        return new ArrayList<>(schemeConfigs.values());
    }

    public FsSchemeConfig getSchemeConfigById(Long schemeId, Long typeId) {
        return schemeConfigs.get(schemeId);
    }

    public void addMatchRuleConfig(FsMatchRuleConfig config) {
        // The key is objId cast to Long; an objId of any other type throws ClassCastException.
        matchRuleConfigs.put((Long) config.getObjId(), config);
    }

    /**
     * 规则ID为空或规则未加载（未启用）时返回null
     */
    public FsMatchRuleConfig getMatchRuleConfigById(Long ruleId, Long typeId) {
        return matchRuleConfigs.get(ruleId);
    }

    public FsMatchRuleConfig getMatchRuleConfigBySchemeId(Long schemeId, Long typeId) {
        FsSchemeConfig schemeConfig = getSchemeConfigById(schemeId, typeId);
        // Returns null when the scheme is not loaded; otherwise returns the rule for the scheme's
        // match rule id, which is null when that rule is absent.
        return schemeConfig == null ? null : getMatchRuleConfigById(schemeConfig.getMatchRuleId(), typeId);
    }

    public void addShareRuleConfig(ShareRuleConfig config) {
        shareRuleConfigs.put((Long) config.getObjId(), config);
    }

    public ShareRuleConfig getShareRuleConfigById(Long shareRuleId) {
        return shareRuleConfigs.get(shareRuleId);
    }

    public void addWriteBackConfg(FsWriteBackConfig config) {
        // Keyed by fee share type id, so each type holds one write-back config and a later add for
        // the same type replaces the earlier one.
        writeBackConfigs.put(config.getFeeShareTypeId(), config);
    }

    public FsWriteBackConfig getWriteBackConfigById(Long typeId) {
        return writeBackConfigs.get(typeId);
    }

    public void addRecordMappingConfig(FsRecordMappingConfig config) {
        mappingConfigs.put((Long) config.getObjId(), config);
    }

    public Collection<FsRecordMappingConfig> getAllConfig() {
        // Unlike the getAll methods above, this returns the map's live values view rather than a
        // copy.
        return mappingConfigs.values();
    }

    public FsRecordMappingConfig getMappingConfigById(Long mappingId) {
        return mappingConfigs.get(mappingId);
    }

    public void addWorkflowSchemeConfig(FlowFeeShareConfig config) {
        workflowSchemes.add(config);
    }

    public List<FlowFeeShareConfig> getAllWorkflowScheme() {
        // Returns the backing list itself, so additions by the caller become part of the manager's
        // state.
        return workflowSchemes;
    }

    public FlowFeeShareConfig getWorkflowSchemeByWriteOffTypeId(Long typeId) {
        // Returns the first config, in add order, whose fee share type id equals typeId, or null
        // if none matches; a null typeId throws NullPointerException.
        return workflowSchemes.stream().filter(n -> typeId.equals(n.getFeeShareTypeId())).findFirst().orElse(null);
    }
}
