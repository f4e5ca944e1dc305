/*
 * Loads the workflow fee share configuration for one request into the config manager. doAction
 * finds the enabled scheme sets whose bill rows name the requested entity and operation key, and
 * registers a FlowFeeShareConfig for each. It then loads from cache the enabled schemes and fee
 * share types those sets reference, plus the record mappings the types reference, and registers
 * each. Type priorities come from the enabled sort setting for the same operation and entity.
 * Missing scheme sets stop the load, while missing schemes or types are only recorded in execute
 * info.
 */
package kd.mpscmm.mscommon.feeshare.business.engine.action.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.mscommon.feeshare.business.config.vo.FeeShareTypeConfig;
import kd.mpscmm.mscommon.feeshare.business.config.vo.FlowFeeShareBillOperateConfig;
import kd.mpscmm.mscommon.feeshare.business.config.vo.FlowFeeShareConfig;
import kd.mpscmm.mscommon.feeshare.business.config.vo.FlowFeeShareSchemeContextConfig;
import kd.mpscmm.mscommon.feeshare.business.config.vo.FsRecordMappingConfig;
import kd.mpscmm.mscommon.feeshare.business.config.vo.FsSchemeConfig;
import kd.mpscmm.mscommon.feeshare.business.engine.action.AbstractFeeShareAction;
import kd.mpscmm.mscommon.feeshare.business.engine.param.impl.FlowFeeShareReqParam;
import kd.mpscmm.mscommon.feeshare.lang.EngineLang;
import kd.mpscmm.mscommon.writeoff.common.util.DynamicObjectUtil;

/**
 * 流程分摊工作流配置加载
 */
public class FlowFeeShareLoadAction extends AbstractFeeShareAction {
	
	/**
	 * Order matters. Scheme and type ids are gathered from the built FlowFeeShareConfigs before
	 * the scheme and type queries. Record mapping ids are gathered from the built type configs
	 * before the mapping query.
	 */
	protected void doAction() {
		// 工作流请求参数
		FlowFeeShareReqParam reqParam = (FlowFeeShareReqParam) this.getExecuteContext().getReqParam();
		// 操作编码
		String operationKey = reqParam.getOperationKey();
		// 单据标识
		String reqBillEntity = reqParam.getReqbillEntity();
		// 查询工作流流程分摊设置单据 基础资料:核销方案集
		List<DynamicObject> schemeSetObjList = getSchemeSetList(operationKey, reqBillEntity);
		
		// With no scheme set, every requested bill id gets the no-matched-scheme entry and nothing
		// is registered.
		if (schemeSetObjList.isEmpty()) {
			this.getExecuteContext().getExecuteInfo().addInfos(reqParam.getReqbillIds(), EngineLang.noMatchedWriteOffScheme());
			return;
		}
		
		// The sets drop ids repeated across scheme sets or operate configs, so each scheme and
		// type is queried once.
		Set<Long> schemeIds = new HashSet<>(16);// 分摊方案Ids集合
		Set<Long> writeOffTypeIds = new HashSet<>(16);// 分摊类别Ids集合
		for (DynamicObject schemeSets : schemeSetObjList) {
			FlowFeeShareConfig workFlowConfigs = FlowFeeShareConfig.build(schemeSets, operationKey, reqBillEntity);
			this.getConfigManager().addWorkflowSchemeConfig(workFlowConfigs);
			
			writeOffTypeIds.add(workFlowConfigs.getFeeShareTypeId());
			for (FlowFeeShareBillOperateConfig wfBillOperConfig : workFlowConfigs.getOperateConfigs()) {
				for (FlowFeeShareSchemeContextConfig schemeContext : wfBillOperConfig.getSchemeContextConfigs()) {
					schemeIds.add(schemeContext.getSchemeId());
				}
			}
		}
		
		// 分摊方案集合
		QFilter schemeFilter = new QFilter("id", "in", schemeIds).and("enable", "=", Boolean.TRUE);
        // Only enabled schemes are returned, so a disabled scheme id is left out of the config
        // manager without any entry of its own.
        Map<Object, DynamicObject> schemeEntities = BusinessDataServiceHelper.loadFromCache("msmod_scheme", schemeFilter.toArray());
        for (DynamicObject schemeEntity : schemeEntities.values()) {
            FsSchemeConfig schemeConfig = FsSchemeConfig.build(schemeEntity);
            this.getConfigManager().addSchemeContextConfig(schemeConfig);
        }
        // 核销方案不存在
        if (schemeEntities.isEmpty()) {
            // Recorded only when no scheme at all was enabled; loading still goes on to the types.
            this.getExecuteContext().getExecuteInfo().addInfos(reqParam.getReqbillIds(), EngineLang.writeOffSchemeNoEnable());
        }
        
        // 分摊类别集合
        QFilter typeFilter = new QFilter("id", "in", writeOffTypeIds).and("enable", "=", Boolean.TRUE);
        Map<Object, DynamicObject> writeOffObjs = BusinessDataServiceHelper.loadFromCache("msmod_writeofftype", typeFilter.toArray());
        // 获取流程分摊类别排序Map
        Map<Long, Integer> wfTypeSortMap = getWfTypeSortMap();
        // 记录映射
        Set<Long> recordMappingIds = new HashSet<>(16);
        for (DynamicObject writeOffObj : writeOffObjs.values()) {
            Long wrtieOffId = DynamicObjectUtil.getPkValue(writeOffObj);
            // Each type config is built with the workflow param from the execute context. The
            // record mapping ids from all types are pooled into one set.
            FeeShareTypeConfig fsTypeConfig = FeeShareTypeConfig.build(writeOffObj, this.getExecuteContext().getWfParam());
            recordMappingIds.addAll(fsTypeConfig.getRecordMappingIdByWfType());
            // Priority is the seq from getWfTypeSortMap; a type missing from that map gets null.
            fsTypeConfig.setPriority(wfTypeSortMap.get(wrtieOffId));
            this.getConfigManager().addFeeShareTypeConfig(fsTypeConfig);
        }
        
        // Mappings are loaded by id alone, with no enable condition.
        QFilter mappingFilter = new QFilter("id", "in", recordMappingIds);
        Map<Object, DynamicObject> allRecordMappingObjs = BusinessDataServiceHelper.loadFromCache("sbs_billfieldmapping", mappingFilter.toArray());
        for (DynamicObject mapping : allRecordMappingObjs.values()) {
            FsRecordMappingConfig rmConfig = FsRecordMappingConfig.build(mapping);
            this.getConfigManager().addRecordMappingConfig(rmConfig);
        }
        // 核销类别不存在
        if (writeOffObjs.isEmpty()) {
            // Checked after the mapping query, so an empty type result still runs that query with
            // an empty id set.
            this.getExecuteContext().getExecuteInfo().addInfos(reqParam.getReqbillIds(), EngineLang.writeOffTypeNoEnable());
        }
	}
	
	/**
	 * The query narrows scheme sets by entity and enable flag. The loop below then re-checks each
	 * bill row so that the operation key must match too.
	 */
	private List<DynamicObject> getSchemeSetList(String operationKey, String reqbillEntity) {
		
		QFilter billFilter = new QFilter("msmod_scheme_bill.writeoffbill.wfbill", "=", reqbillEntity)
				.and("writeofftype.writeofftype", "=", "B")
				.and("enable", "=", Boolean.TRUE);// 可用
		Map<Object, DynamicObject> schemeSetObjs = BusinessDataServiceHelper.loadFromCache(
				"msmod_schemeset", billFilter.toArray());
		
                 
		List<DynamicObject> schemeSetObjList = new ArrayList<>(8);
		for (DynamicObject schemeObj : schemeSetObjs.values()) {// 工作流流程分摊设置
			DynamicObjectCollection schemeBills = schemeObj.getDynamicObjectCollection("msmod_scheme_bill");// 单据配置
			
			for (DynamicObject schemeBill : schemeBills) {
				// 单据配置操作
				String op = schemeBill.getString("writeoffop");
				// 单据配置单据
				DynamicObject writeOffBill = schemeBill.getDynamicObject("writeoffbill");
				// 工作流实体
				String billEntity = writeOffBill.getDynamicObject("wfbill").getString("number");
				// writeoffop holds comma-separated operation keys matched exactly, with no
				// trimming. For example, "save,audit" matches operationKey "audit", but "save,
				// audit" does not.
				String[] ops = op.split(",");
				Set<String> opSet = new HashSet<>(Arrays.asList(ops));
				// 单据类型和约定的单据标识相同，并且操作中 包含 写标审批操作标识 
				if (reqbillEntity.equals(billEntity) && (opSet.contains(operationKey))) {
					schemeSetObjList.add(schemeObj);
					// One matching row is enough; break keeps a scheme set from being added twice.
					break;
				}
			}
		}
		return schemeSetObjList;
	}
	
	
	/**
	 * Maps each type id to its seq in the enabled sort settings for the request's operation key
	 * and entity. If a type appears in several rows, the last row read wins.
	 */
	private Map<Long, Integer> getWfTypeSortMap() {
		// 流程请求参数
		FlowFeeShareReqParam param = (FlowFeeShareReqParam) this.getExecuteContext().getReqParam();
		
		Map<Long, Integer> wfTypeSortMap = new HashMap<>(16);
		QFilter qFilter = new QFilter("writeoffop", "=", param.getOperationKey());
		qFilter.and("writeoffbill", "=", param.getReqbillEntity());
		qFilter.and("enable", "=", Boolean.TRUE);// 所选业务事件操作可用
	    DynamicObjectCollection query = QueryServiceHelper.query("msmod_writeofftype_sort",
	    		"entryentity.writeofftype,entryentity.seq", qFilter.toArray());// 类别 顺序
	    
	    for (DynamicObject ob : query) {// 一个类别一个顺序
	        wfTypeSortMap.put(ob.getLong("entryentity.writeofftype"), ob.getInt("entryentity.seq"));
	    }
	    return wfTypeSortMap;
	}
}
