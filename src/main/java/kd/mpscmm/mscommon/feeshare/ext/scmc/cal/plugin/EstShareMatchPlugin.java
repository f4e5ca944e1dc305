/*
 * Matches reversal estimated payable entries (ap_busbill with isadjust true) to cost record rows
 * for estimated fee sharing. matchCondition packs five fields of the entry into a '#'-joined match
 * value. getMatchFilter splits it, rejects non-reversal bills, walks the link tree up to an
 * earlier ap_busbill, and reads its fee share records to collect the costing-generated cost record
 * ids. Each dead end returns the never-true filter "1 != 1". The packing order and the indexes
 * read back must match.
 */
package kd.mpscmm.mscommon.feeshare.ext.scmc.cal.plugin;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.runtime.BFRowLinkUpNode;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.mpscmm.mscommon.feeshare.common.consts.WriteOffTypeIdConst;
import kd.mpscmm.mscommon.writeoff.common.util.CommonUtils;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IMatchPlugin;
import kd.sdk.mpscmm.mscommon.writeoff.params.MatchPluginResult;
import kd.sdk.mpscmm.mscommon.writeoff.params.WriteOffObjectArgs;
import kd.sdk.mpscmm.mscommon.writeoff.params.WriteOffObjectBase;

/**
 * 暂估费用分摊(冲回)
 */
public class EstShareMatchPlugin implements IMatchPlugin {

	private static final Log logger = LogFactory.getLog(EstShareMatchPlugin.class);

	/**
	 * 扩展插件适用的核销类型
	 * 
	 * @return 核销类型Id的集合
	 */
	@Override
	public Set<Long> getWriteOffTypeIds() {
		return CommonUtils.getIdSet(WriteOffTypeIdConst.HXLB_ESTFEE_SHARE);
	}

	/**
	 * 适用的匹配规则
	 * 
	 * @return 匹配规则Id的集合
	 */
	@Override
	public Set<Long> getMachRuleIds() {
		return CommonUtils.getIdSet(WriteOffTypeIdConst.PPGZ_EST_SHARE_PLUGIN_MATCH);
	}

	/**
	 * 是否精确匹配，returns true表示精确匹配，false表示一对多
	 * 
	 * @param response
	 * @param srcValue
	 * @return
	 */
	@Override
	public Boolean matchCompare(MatchPluginResult response, Object srcValue) {
		// Always true, so every result is treated as an exact match.
		return true;
	}

	/**
	 * 拼装匹配条件，并设置MatchPluginResult：匹配度、匹配字段标示、比较逻辑
	 * 
	 * @param writeOffObjectArgs
	 * @return
	 */
	@Override
	public List<MatchPluginResult> matchCondition(WriteOffObjectArgs writeOffObjectArgs) {
		List<MatchPluginResult> results = new ArrayList<>(1);
		WriteOffObjectBase writeOffObject = writeOffObjectArgs.getWriteOffObjectBase();
		String entityKey = writeOffObject.getWFBillEntityName();
		// Other entities get an empty list, so no match condition is produced.
		if (!"ap_busbill".equals(entityKey)) {
			logger.info("EstShareMatchPlugin:核销对象不是暂估应付");
			return results;
		}
		Object billId = writeOffObject.getWfBillPk();
		Object entryId = writeOffObject.getPkValue();
		String entryKey = writeOffObject.getMainFieldEntityType().getName();
		// Unboxing to boolean means a null isadjust throws NullPointerException here.
		boolean isAdjust = (Boolean) writeOffObject.getValue("isadjust");
		MatchPluginResult response = new MatchPluginResult();
		StringBuilder matchInfoBuild = new StringBuilder();
		// Field order is entityKey, billId, entryKey, entryId, isAdjust, read back as indexes 0 to
		// 4, e.g. "ap_busbill#100#entry#200#true".
		matchInfoBuild.append(entityKey).append('#').append(billId).append('#').append(entryKey).append('#').append(entryId).append('#').append(isAdjust);
		response.setMatchValue(matchInfoBuild.toString());
		response.setMatchName("estshare");
		response.setComparison("in");
		results.add(response);
		return results;
	}

	/**
	 * getMatchFilter用于拼装匹配字段在目标数据中对应的过滤条件。供查询待匹配数据使用。
	 * 
	 * @param value 匹配值
	 * @param targetEntity 待匹配数据单据标识
	 * @param targetEntry 待匹配数据分录标识
	 * @return 匹配条件
	 */
	@Override
	public QFilter getMatchFilter(Object value, String targetEntity, String targetEntry) {
		logger.info("EstShareMatchPlugin:开始构造过滤条件");
		if (!"cal_costrecord_subentity".equals(targetEntity)) {
			logger.info("EstShareMatchPlugin:目标单不是成本记录:" + targetEntity);
			// "1 != 1" is always false, so the query returns no rows.
			return QFilter.of("1 != 1");
		}
		if (value == null) {
			logger.info("EstShareMatchPlugin:无匹配结果");
			return QFilter.of("1 != 1");
		}
		String[] values = value.toString().split("#");
		String entityKey = values[0]; 
		Long billId = Long.valueOf(values[1]);// 暂估应付单据Id
		String entryKey = values[2]; 
		Long entryId = Long.valueOf(values[3]);// 暂估应付分录Id
		boolean isAdjust = Boolean.parseBoolean(values[4]);// 是否冲回单
		// Only reversal bills yield a real filter; an ordinary estimated payable ends here with no
		// matches.
		if (!isAdjust) {
			logger.info("EstShareMatchPlugin:非冲回单分摊");
			return QFilter.of("1 != 1");
		}
        
		// 构造上游单据及分录行ids
        Set<Long> srcBillIds = new HashSet<>(8);// 上游单据ids
        Set<Long> srcBillEntryIds = new HashSet<>(8);// 上游单据分录行entryids
        // The target entity equals the current one; findSourceNodes skips nodes whose bill id
        // equals billId, so the reversal bill itself is passed over and the earlier estimated
        // payable it traces back to is collected.
        this.handleLinkUpNodes(entityKey, entryKey, billId, entryId, "ap_busbill", srcBillIds, srcBillEntryIds);
        if (srcBillIds.isEmpty()) {
            logger.info("EstShareMatchPlugin:未找到上游暂估应付单");
            return QFilter.of("1 != 1");
        }
        
        // 上游应付单分摊勾稽记录
        QFilter recordQ = new QFilter("entry.billid", "in", srcBillIds);
     	recordQ.and("entry.billentryid", "in", srcBillEntryIds);
     	// Loads fee share records whose entries hold the upstream estimated payable bill and entry
     	// ids.
     	DynamicObject[] records = BusinessDataServiceHelper.load("cal_feeshare_newrecord",
     			"entry.billid,entry.billentryid,entry.calentryid", recordQ.toArray());
     	
     	// 上游应付单分摊记录关联的核算生成的成本记录
     	Set<Long> costRecordIds = new HashSet<>(16);
     	Set<Long> costRecordEntryIds = new HashSet<>(16);
     	for (DynamicObject record : records) {
     		// 上游应付单分摊勾稽记录分录行
     		DynamicObjectCollection entrys = record.getDynamicObjectCollection("entry");
     		for (DynamicObject entry : entrys) {
     			Long calentryid = entry.getLong("calentryid");// 核算生成
     			// Entry rows with calentryid 0 are skipped; the others supply the cost record id
     			// and cost record entry id.
     			if (Long.compare(calentryid, 0L) != 0) {
     				costRecordIds.add(entry.getLong("billid"));// 成本记录
     				costRecordEntryIds.add(entry.getLong("billentryid"));// 成本记录分录行
     			}
     		}
     	}
     	if (costRecordIds.isEmpty()) {
     		logger.info("EstShareMatchPlugin:从费用分摊勾稽记录中没有获取到核算成本记录");
            return QFilter.of("1 != 1");
     	}
     	// Bill ids and entry ids are applied as separate sets, so any combination of a collected
     	// id and a collected entry id passes.
     	QFilter targetFilter = new QFilter("id", "in", costRecordIds);
     	targetFilter.and(targetEntry, "in", costRecordEntryIds);
     	
		return targetFilter;
	}

	/**
	 * 向上追溯单据关系
	 * 
	 * @param curEntity 当前单
	 * @param curEntryKey 当前单分录标识
	 * @param curId
	 * @param curEntryId
	 * @param targetEntity 目标单
	 * @param ids
	 */
	private void handleLinkUpNodes(String curEntity, String curEntryKey, Long curId, Long curEntryId,
			String targetEntity, Set<Long> ids, Set<Long> entryIds) {
		// Loads the upstream link trees for the single current row; findSourceNodes searches each
		// one.
		List<BFRowLinkUpNode> linkUpNodes = BFTrackerServiceHelper.loadLinkUpNodes(curEntity, curEntryKey,
				new Long[] { curId }, new Long[] { curEntryId }, null);
		TableDefine tableDefine = EntityMetadataCache.loadMainTableDefine(targetEntity);// 上游元数据信息
		Long upTableId = tableDefine.getTableId();
		for (BFRowLinkUpNode linkUpNode : linkUpNodes) {
			List<BFRowLinkUpNode> sourceNodes = findSourceNodes(linkUpNode, upTableId, curId);
			for (BFRowLinkUpNode sourceNode : sourceNodes) {
				ids.add(sourceNode.getRowId().getBillId());
				entryIds.add(sourceNode.getRowId().getEntryId());
			}
		}
	}

	/**
	 * Depth-first search returning, on each path, the first node in the table sMainTableId whose
	 * bill id differs from id; nodes above a hit are not visited.
	 */
	private static List<BFRowLinkUpNode> findSourceNodes(BFRowLinkUpNode node, Long sMainTableId, Long id) {
		List<BFRowLinkUpNode> nodes = new ArrayList<>(10);
		if (node.getRowId().getMainTableId().compareTo(sMainTableId) == 0
				&& node.getRowId().getBillId().compareTo(id) != 0) {
			nodes.add(node);
		} else {
			for (BFRowLinkUpNode sNode : node.getSNodes().values()) {
				nodes.addAll(findSourceNodes(sNode, sMainTableId, id));
			}
		}
		return nodes;
	}

}
