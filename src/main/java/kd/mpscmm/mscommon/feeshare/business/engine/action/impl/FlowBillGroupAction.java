/*
 * Builds the match groups for a workflow-triggered fee share request. getBillGroup walks every fee
 * share type config, takes the bill config whose bill type equals the requested entity, and sends
 * it down a main-share or assist-share path. Both paths query the requested bill ids under the
 * bill config's filters and wrap each row as a FeeShareObject. They put those objects in one
 * FeeShareBillGroup and hand it to splitGroup. splitGroup matches the objects against the workflow
 * operate configs for the request's operation key and groups them per scheme by match rule.
 * Skipped rows and configs are mostly recorded in the execute context's execute info rather than
 * thrown; the exception is a missing share rule field on the assist path.
 */
package kd.mpscmm.mscommon.feeshare.business.engine.action.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.mpscmm.mscommon.feeshare.business.config.vo.FeeShareBillConfig;
import kd.mpscmm.mscommon.feeshare.business.config.vo.FeeShareTypeConfig;
import kd.mpscmm.mscommon.feeshare.business.config.vo.FlowFeeShareBillOperateConfig;
import kd.mpscmm.mscommon.feeshare.business.config.vo.FlowFeeShareConfig;
import kd.mpscmm.mscommon.feeshare.business.config.vo.FlowFeeShareSchemeContextConfig;
import kd.mpscmm.mscommon.feeshare.business.config.vo.FsFieldInfo;
import kd.mpscmm.mscommon.feeshare.business.config.vo.FsMatchRuleConfig;
import kd.mpscmm.mscommon.feeshare.business.config.vo.FsSchemeConfig;
import kd.mpscmm.mscommon.feeshare.business.config.vo.sharerule.ShareRuleBillConfig;
import kd.mpscmm.mscommon.feeshare.business.config.vo.sharerule.ShareRuleConfig;
import kd.mpscmm.mscommon.feeshare.business.engine.FeeShareExecuteContext;
import kd.mpscmm.mscommon.feeshare.business.engine.core.src.bo.FeeShareBillGroup;
import kd.mpscmm.mscommon.feeshare.business.engine.core.src.bo.FeeShareMatchGroup;
import kd.mpscmm.mscommon.feeshare.business.engine.core.src.bo.FeeShareObject;
import kd.mpscmm.mscommon.feeshare.business.engine.param.impl.FlowFeeShareReqParam;
import kd.mpscmm.mscommon.feeshare.common.helper.FeeShareGroupHelper;
import kd.mpscmm.mscommon.feeshare.lang.EngineLang;
import kd.mpscmm.mscommon.writeoff.common.log.WriteOffExeucteInfo;

import org.apache.commons.collections.CollectionUtils;

public class FlowBillGroupAction extends AbstractBillGroupAction {

	/**
	 * The result joins the groups from every type config that lists the requested entity. Types
	 * without such a bill config add nothing, so an entity configured in no type yields an empty
	 * list.
	 */
	@Override
	protected List<FeeShareMatchGroup> getBillGroup() {
		
		FeeShareExecuteContext executeContext = getExecuteContext();
		FlowFeeShareReqParam reqParam = (FlowFeeShareReqParam)executeContext.getReqParam();
		String reqbillEntity = reqParam.getReqbillEntity();
		List<FeeShareMatchGroup> groups = new ArrayList<>(16);
		
		// 从配置管理器中获取类别配置
		List<FeeShareTypeConfig> typeConfigs = this.getConfigManager().getAllFeeShareTypeConfigs();

		// Groups are appended in the order getAllFeeShareTypeConfigs returns the types, and the
		// returned list keeps that order.
		for (FeeShareTypeConfig typeConfig : typeConfigs) {

			log.info("读取类别" + typeConfig.getName() + "分组配置");
			// 是否配置了参与分摊平台的单据
			List<FeeShareBillConfig> bills =  typeConfig.getBillConfigs().stream()
					.filter(n -> n.getBillType().equals(reqbillEntity))
					.collect(Collectors.toList());

			if (CollectionUtils.isEmpty(bills)) {
				continue;
			}

			List<FeeShareMatchGroup> billGroup = null;
			// Only the first matching bill config per type is used; any further configs with the
			// same bill type are ignored.
			FeeShareBillConfig feeShareBillConfig = bills.get(0);
			
			// isMainShare picks the path. Main share objects are checked for a zero current
			// write-off and the high condition, and assist objects are not. Only the main path is
			// later split by share rule.
			if (feeShareBillConfig.isMainShare()) {
				billGroup = doShareMainGroup(typeConfig, feeShareBillConfig, reqParam);
			} else {
				billGroup = doShareAssistGroup(typeConfig, feeShareBillConfig, reqParam);
			}
			groups.addAll(billGroup);
		}
		return groups;
	}

	
	/**
	 * Returns an empty list in three cases: the query finds no rows, every row is filtered out
	 * below, or splitGroup finds no operate config.
	 */
	private List<FeeShareMatchGroup> doShareMainGroup(FeeShareTypeConfig typeConfig, FeeShareBillConfig billTypeConfig,
			FlowFeeShareReqParam reqParam) {

		FsFieldInfo wfFieldInfo = billTypeConfig.getWriteOffColumnConfig().getWfFieldInfo();
		String mainFieldEntry = billTypeConfig.getMainFieldEntry();
		// 获取拼接filters
		List<QFilter> filters = new ArrayList<>(16);
		filters.addAll(billTypeConfig.getFilters());
		// Restricts the query to the requested bill ids, on top of the bill config's own filters.
		filters.add(new QFilter("id", "in", reqParam.getReqbillIds()));
		// 查询单据
		DynamicObjectCollection dataEntities = this.getExecuteContext().getBillDataSource()
				.queryBillData(reqParam.getReqbillEntity(), mainFieldEntry,
						filters.toArray(new QFilter[filters.size()]));
		
		if (CollectionUtils.isEmpty(dataEntities)) {
			// 没有查询到数据
			log.info("分摊平台：不满足分摊类别条件或单据不存在。" + reqParam.getReqbillIds());
			
			return Collections.emptyList();
		} else {
			
			List<FeeShareObject> feeShareObjects = new ArrayList<>();

			for (DynamicObject dataEntity : dataEntities) {
				FeeShareObject feeShareObj = FeeShareObject.create(typeConfig, billTypeConfig, dataEntity, wfFieldInfo);
				// A row with a zero current write-off is logged under the type id and left out of
				// the group.
				if (feeShareObj.isCurWriteOffZero()) {
					// 本次写销金额不能为0
					WriteOffExeucteInfo executeInfo = this.getExecuteContext().getExecuteInfo();
					executeInfo.addInfo(dataEntity.getPkValue(), typeConfig.getId(), feeShareObj.getPkValue(), 0L,
							EngineLang.curWriteOffIsZero(typeConfig, billTypeConfig));
					continue;
				}
				// A row failing the bill config's high condition is logged the same way with its
				// own message and also left out.
				if (!billTypeConfig.checkHighCondtion(feeShareObj.getFeeShareObjectBase())) {
					// 核销类别未匹配过滤条件
					WriteOffExeucteInfo executeInfo = this.getExecuteContext().getExecuteInfo();
					executeInfo.addInfo(dataEntity.getPkValue(), typeConfig.getId(), feeShareObj.getPkValue(), 0L,
							EngineLang.writeOffTypeNotFilter(typeConfig, billTypeConfig));
					continue;
				}
				
				feeShareObjects.add(feeShareObj);
			}
			
			// When every row was skipped, each queried row also gets a type-not-matched entry. A
			// rejected row therefore ends up with two entries: its own reason and this one.
			if (CollectionUtils.isEmpty(feeShareObjects)) {
                for (DynamicObject dataEntity : dataEntities) {
                	this.getExecuteContext().getExecuteInfo().addInfo(dataEntity.getPkValue(), typeConfig.getId(), EngineLang.writeOffTypeNotMatch(typeConfig));
                }
                return Collections.emptyList();
            }
			
			// All kept objects go into one bill group. splitGroup is then called with
			// isShareAssist false, so its groups are also split by share rule.
			FeeShareBillGroup feeShareGroup = new FeeShareBillGroup(typeConfig, billTypeConfig);
			feeShareGroup.addFeeShareObjects(feeShareObjects);
			//工作流的分摊
			return splitGroup(typeConfig, reqParam, feeShareGroup,false);
		}
	}
	
	/**
	 * Takes the entry to query from a share rule numerator field instead of the bill config. It
	 * then builds assist objects without the zero or condition checks used on the main path.
	 */
	private List<FeeShareMatchGroup> doShareAssistGroup(FeeShareTypeConfig typeConfig, FeeShareBillConfig billTypeConfig,
			FlowFeeShareReqParam reqParam) {
		FlowFeeShareConfig workFlowShemeConfig = this.getConfigManager().getWorkflowSchemeByWriteOffTypeId(typeConfig.getId());
		List<FlowFeeShareBillOperateConfig> operateConfigs = workFlowShemeConfig
				.getBillOperateConfigByOper(billTypeConfig.getBillAlias(), reqParam.getOperationKey());
		// No operate config for this bill alias and operation key means there is nothing to group.
		// splitGroup would reach the same result from the same lookup.
		if (operateConfigs == null || operateConfigs.isEmpty()) {
			log.info("分摊平台获取单据分组失败，没有匹配的流程分摊单据配置。" +billTypeConfig.getBillAlias());
			return Collections.emptyList();
		}


		// mainColumn is overwritten for every scheme context, so the value kept comes from the
		// last scheme context of the last operate config. It is that context's first numerator
		// field whose calc field id name is not "id", or its last field if all are "id". Example:
		// numerators id, qty, amount give qty.
		FsFieldInfo mainColumn = null;
		for (FlowFeeShareBillOperateConfig workflowBillOperateConfig : operateConfigs) {

			List<FlowFeeShareSchemeContextConfig> configs = workflowBillOperateConfig.getSchemeContextConfigs();

			for (FlowFeeShareSchemeContextConfig config : configs) {
				
				FsSchemeConfig sc = this.getConfigManager().getSchemeConfigById(config.getSchemeId(), typeConfig.getId());
				ShareRuleConfig srConfig = this.getConfigManager().getShareRuleConfigById(sc.getShareRuleId());
				
				List<ShareRuleBillConfig> srBillConfigs = srConfig.getShareBillConfigs();
				for (ShareRuleBillConfig shareRuleBillConfig : srBillConfigs) {
					String wfCalcFieldIdName = shareRuleBillConfig.getNumerator().getWfFieldInfo().getWfCalcFieldIdName();
					mainColumn = shareRuleBillConfig.getNumerator().getWfFieldInfo();//实体字段取值
					if ("id".equals(wfCalcFieldIdName)) {
						continue;
					} else {
						break;
					}
				}
			}
		}
		// Null only when no share rule bill config was visited at all, for example when the scheme
		// contexts are empty. This is treated as a configuration error.
		if (mainColumn == null) throw new KDBizException("Sharerule Config erro.");
		// The calc class of the chosen numerator field decides which entry the bills are queried
		// at.
		String mainFieldEntry = mainColumn.getMainFieldCalClass().mainFieldEntry();
		
		// 获取拼接filters
		List<QFilter> filters = new ArrayList<>(16);
		filters.addAll(billTypeConfig.getFilters());
		filters.add(new QFilter("id", "in", reqParam.getReqbillIds()));
		// 查询单据
		DynamicObjectCollection dataEntities = this.getExecuteContext().getBillDataSource()
				.queryBillData(reqParam.getReqbillEntity(), mainFieldEntry,
						filters.toArray(new QFilter[filters.size()]));
		
		if (CollectionUtils.isEmpty(dataEntities)) {
			// 没有查询到数据
			log.info("分摊平台：不满足分摊类别条件或单据不存在。" + reqParam.getReqbillIds());
			
			return Collections.emptyList();
		} else {
			
			List<FeeShareObject> shareObjs = new ArrayList<>(16);
			for (DynamicObject dataEntity : dataEntities) {
				// Every queried row is kept. createShareAssist receives mainFieldEntry instead of
				// the write-off field info used on the main path.
				FeeShareObject feeShareObject = FeeShareObject.createShareAssist(typeConfig, billTypeConfig, dataEntity, mainFieldEntry);
				shareObjs.add(feeShareObject);
			}
			FeeShareBillGroup feeShareGroup = new FeeShareBillGroup(typeConfig, billTypeConfig);
			feeShareGroup.addFeeShareObjects(shareObjs);
			// Passing true makes splitGroup skip the share rule split.
			return splitGroup(typeConfig, reqParam, feeShareGroup,true);
		}
	}

	/**
	 * Produces one flat list of match groups across all operate configs and their scheme contexts.
	 * Every returned group carries the operate config and share rule config it came from.
	 */
	private List<FeeShareMatchGroup> splitGroup(FeeShareTypeConfig typeConfig, FlowFeeShareReqParam reqParam,
			FeeShareBillGroup feeShareBillGroup, boolean isShareAssist) {

		List<FeeShareMatchGroup> groups = new ArrayList<>(16);
		// Expects the type to have a workflow scheme config registered, since the result is used
		// directly.
		FlowFeeShareConfig workFlowShemeConfig = this.getConfigManager().getWorkflowSchemeByWriteOffTypeId(typeConfig.getId());
		FeeShareBillConfig billTypeConfig = feeShareBillGroup.getBillTypeConfig();
		List<FlowFeeShareBillOperateConfig> operateConfigs = workFlowShemeConfig
				.getBillOperateConfigByOper(billTypeConfig.getBillAlias(), reqParam.getOperationKey());
		
		if (operateConfigs == null || operateConfigs.isEmpty()) {
			log.info("分摊平台获取单据分组失败，没有匹配的流程分摊单据配置。" +billTypeConfig.getBillAlias());
			return Collections.emptyList();
		}
		
		// The same list is handed to getMatchedObjAndRemove for each operate config, so it is
		// checked for emptiness before every pass.
		List<FeeShareObject> typeWriteOffObjs =  feeShareBillGroup.getFeeShareObjects();
		for (FlowFeeShareBillOperateConfig wfFlowConfig : operateConfigs) {
			// 获取过滤后的数据
			if (typeWriteOffObjs.isEmpty()) {
				this.getExecuteContext().getExecuteInfo().addInfo(typeWriteOffObjs, EngineLang.notFlowSchemeObjs(workFlowShemeConfig));
				continue;
			}
			// Objects matched here are grouped only under this operate config's scheme contexts.
			List<FeeShareObject> matchedObj = FeeShareGroupHelper.getMatchedObjAndRemove(wfFlowConfig,
					typeWriteOffObjs);
			// 拿过滤后的数据 按照分摊方案开始分组
			if (matchedObj.isEmpty()) {
				this.getExecuteContext().getExecuteInfo().addInfo(typeWriteOffObjs, EngineLang.notMatchFlowSchemeFilter(workFlowShemeConfig));
				continue;
			}

			// 所有本次操作分摊方案 处理
			List<FlowFeeShareSchemeContextConfig> schemeContextConfigs = wfFlowConfig.getSchemeContextConfigs();
            for (FlowFeeShareSchemeContextConfig schemeContextConfig : schemeContextConfigs) {
            	// 获取分摊方案
            	FsSchemeConfig schemeConfig = this.getConfigManager().getSchemeConfigById(schemeContextConfig.getSchemeId(), typeConfig.getId());
                
                // Schemes flagged as no-condition are not run here. The matched objects are logged
                // against the scheme id, and the next scheme context is tried.
                if (schemeConfig.isNoCondition()) {
                	this.getExecuteContext().getExecuteInfo().addInfo(matchedObj, schemeConfig.getId(), EngineLang.notAllowExecuteNoCondition(schemeConfig));
                	continue;
                }

                // 核销方案匹配规则
                FsMatchRuleConfig matchRuleConfig = this.getConfigManager().getMatchRuleConfigById(schemeConfig.getMatchRuleId(), typeConfig.getId());
                // A null match rule is logged through matchRuleNotEnable and the scheme is
                // skipped.
                if(matchRuleConfig == null) {
                	this.getExecuteContext().getExecuteInfo().addInfo(matchedObj, schemeConfig.getId(), EngineLang.matchRuleNotEnable(schemeConfig));
                	continue;
                }
                // Match rules that do large-text matching on the target side for this bill alias
                // are rejected here.
                if (matchRuleConfig.isTargetDoLargeTextMatch(billTypeConfig.getBillAlias())) {
                	this.getExecuteContext().getExecuteInfo().addInfo(matchedObj, schemeConfig.getId(), EngineLang.NotSupportTargetDoLargetTextMatch(matchRuleConfig));
                	continue;
                }

                List<FeeShareMatchGroup> writeOffMatchGroups = FeeShareGroupHelper.groupByMatchRule(wfFlowConfig,
                		typeConfig, billTypeConfig, schemeConfig, matchRuleConfig, matchedObj, this.getExecuteContext().getPluginFactory());
                ShareRuleConfig shareRuleConfig = this.getConfigManager().getShareRuleConfigById(schemeConfig.getShareRuleId());
                // Only the main path splits by share rule. An empty split means no share rule bill
                // matched, and that scheme adds nothing.
                if(!isShareAssist) {
                	writeOffMatchGroups = FeeShareGroupHelper.splitByShareRule(writeOffMatchGroups, shareRuleConfig);
                	if (writeOffMatchGroups.isEmpty()) {
                		this.getExecuteContext().getExecuteInfo().addInfo(matchedObj, schemeConfig.getId(), EngineLang.noMatchedShareRuleBill(shareRuleConfig));
                		continue;
                	}
                }
                
                // Assist groups receive the share rule config as well, even though they were never
                // split by it.
                for (FeeShareMatchGroup writeOffMatchGroup : writeOffMatchGroups) {
                	writeOffMatchGroup.setWfFlowConfig(wfFlowConfig);
                	writeOffMatchGroup.setShareRuleConfig(shareRuleConfig);
                } 
                groups.addAll(writeOffMatchGroups);
            }
		}
		return groups;
	}

    
}
