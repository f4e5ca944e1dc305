/*
 * Matches finance payable entries (ap_finapbill) to cost record rows for actual fee sharing.
 * matchCondition packs nine fields of the payable entry into one '#'-joined match value.
 * getMatchFilter splits that value back and picks a route by bill type: either through purchase
 * verify records (cal_purwfrecord), or up the link tree via handleLinkUpNodes and findSourceNodes
 * and then through fee share records (cal_feeshare_newrecord) to the costing-generated cost
 * records. Each dead end returns the never-true filter "1 != 1", so no target rows match. The
 * field order written in matchCondition and the indexes read in getMatchFilter must stay in step.
 */
package kd.mpscmm.mscommon.feeshare.ext.scmc.cal.plugin;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.runtime.BFRowLinkUpNode;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.mpscmm.mscommon.feeshare.common.consts.WriteOffTypeIdConst;
import kd.mpscmm.mscommon.writeoff.common.util.CommonUtils;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IMatchPlugin;
import kd.sdk.mpscmm.mscommon.writeoff.params.MatchPluginResult;
import kd.sdk.mpscmm.mscommon.writeoff.params.WriteOffObjectArgs;
import kd.sdk.mpscmm.mscommon.writeoff.params.WriteOffObjectBase;

/**
 * 实际费用分摊
 */
public class ActualShareMatchPlugin implements IMatchPlugin {

	private static final Log logger = LogFactory.getLog(ActualShareMatchPlugin.class);

	/**
	 * These bill type ids are compared with the packed billtypeid in getMatchFilter to choose how
	 * to trace upstream.
	 */
	private static final Long BILLTYPE_ADJUST = 535203350950479872L;// 调整单
	private static final Long BILLTYPE_STDPURAP = 688848270033699840L;// 采购发票
	private static final Long BILLTYPE_PRODUCTOMAP = 1032360624543254528L;// 委外加工厂商应付单

	/**
	 * 扩展插件适用的核销类型
	 * 
	 * @return 核销类型Id的集合
	 */
	@Override
	public Set<Long> getWriteOffTypeIds() {
		return CommonUtils.getIdSet(WriteOffTypeIdConst.HXLB_ACTUALFEE_SHARE);
	}

	/**
	 * 适用的匹配规则
	 * 
	 * @return 匹配规则Id的集合
	 */
	@Override
	public Set<Long> getMachRuleIds() {
		return CommonUtils.getIdSet(WriteOffTypeIdConst.PPGZ_ACT_SHARE_PLUGIN_MATCH);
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
		// Always true, so every result is treated as an exact match rather than one-to-many.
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
		// Other entities get an empty list, so no match condition is produced for them.
		if (!"ap_finapbill".equals(entityKey)) {
			logger.info("ActualShareMatchPlugin:核销对象不是财务应付");
			return results;
		}
		Object billId = writeOffObject.getWfBillPk();
		Object entryId = writeOffObject.getPkValue();
		String entryKey = writeOffObject.getMainFieldEntityType().getName();
		Long billTypeId = (Long) writeOffObject.getValue("billtypeid");
		Long expenseItemId = (Long) writeOffObject.getValue("detailentry.expenseitem");
		String e_sourcebillid = (String) writeOffObject.getValue("detailentry.e_sourcebillid");
		String e_sourcebillentryid = (String) writeOffObject.getValue("detailentry.e_sourcebillentryid");
		Boolean iswrittenoff = (Boolean) writeOffObject.getValue("iswrittenoff");
		MatchPluginResult response = new MatchPluginResult();
		StringBuilder matchInfoBuild = new StringBuilder();
		// Field order is entityKey, billTypeId, billId, entryKey, entryId, expenseItemId,
		// e_sourcebillid, e_sourcebillentryid, iswrittenoff, read back as indexes 0 to 8, e.g.
		// "ap_finapbill#535203350950479872#100#detailentry#200#0#300#400#false"; a null field is
		// appended as the text "null".
		matchInfoBuild.append(entityKey).append('#').append(billTypeId).append('#').append(billId).append('#')
				.append(entryKey).append('#').append(entryId).append('#').append(expenseItemId).append('#')
				.append(e_sourcebillid).append('#').append(e_sourcebillentryid).append('#').append(iswrittenoff);
		response.setMatchValue(matchInfoBuild.toString());
		response.setMatchName("actualshare");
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
		logger.info("ActualShareMatchPlugin:开始构造过滤条件");
		if (!"cal_costrecord_subentity".equals(targetEntity)) {
			logger.info("ActualShareMatchPlugin:目标单不是成本记录:" + targetEntity);
			// "1 != 1" is always false, so the query for this target returns no rows.
			return QFilter.of("1 != 1");
		}
		if (value == null) {
			logger.info("ActualShareMatchPlugin:无匹配结果");
			return QFilter.of("1 != 1");
		}
		String[] values = value.toString().split("#");
		String entityKey = values[0];
		Long billTypeId = Long.valueOf(values[1]);// 单据类型
		Long billId = Long.valueOf(values[2]);// 财务应付单据Id
		String entryKey = values[3];
		Long entryId = Long.valueOf(values[4]);// 财务应付分录行Id
		Long expenseItemId = Long.valueOf(values[5]);// 费用项目
		String e_sourcebillid = values[6];// 源单据Id
		String e_sourcebillentryid = values[7];// 源单分录Id
		Boolean iswrittenoff = Boolean.valueOf(values[8]);

		// 构造上游单据及分录行ids
		Set<Long> srcBillIds = new HashSet<>(8);// 上游单据ids
		Set<Long> srcBillEntryIds = new HashSet<>(8);// 上游单据分录行entryids

		// Branch order matters: a written-off purchase invoice must hit the second branch before
		// the third, whose test would also accept it. Adjustment bill, expense item 0, not written
		// off: source fields go to purchase verify records. Adjustment bill otherwise, or
		// written-off invoice: trace to upstream ap_finapbill. Invoice not written off, or
		// outsourced processing payable: trace to upstream ap_busbill.
		if (Long.compare(billTypeId, BILLTYPE_ADJUST) == 0) {// 调整单
			if (expenseItemId == 0 && !iswrittenoff) {// 商品
				return getPurWriteOffFilter(e_sourcebillid, e_sourcebillentryid);
			} else {// 商品（已核销）、费用、物流费
				this.handleLinkUpNodes(entityKey, entryKey, billId, entryId, "ap_finapbill", srcBillIds,
						srcBillEntryIds);
			}
		} else if (Long.compare(billTypeId, BILLTYPE_STDPURAP) == 0 && iswrittenoff) {
			this.handleLinkUpNodes(entityKey, entryKey, billId, entryId, "ap_finapbill", srcBillIds, srcBillEntryIds);
		} else if (Long.compare(billTypeId, BILLTYPE_STDPURAP) == 0
				|| Long.compare(billTypeId, BILLTYPE_PRODUCTOMAP) == 0) {// 向上追溯
			this.handleLinkUpNodes(entityKey, entryKey, billId, entryId, "ap_busbill", srcBillIds, srcBillEntryIds);
		}
		// A bill type outside the three constants leaves both sets empty and ends here too.
		if (srcBillIds.isEmpty()) {
			logger.info("ActualShareMatchPlugin:未找到上游应付单");
			return QFilter.of("1 != 1");
		}

		// 上游单据关联的费用分摊勾稽记录
		return getFeeShareCostRecordFilter(targetEntry, srcBillIds, srcBillEntryIds);
	}

	/**
	 * 获取采购钩稽关系应付记录
	 * 
	 * @param e_sourcebillid
	 * @param e_sourcebillentryid
	 * @return
	 */
	private QFilter getPurWriteOffFilter(String e_sourcebillid, String e_sourcebillentryid) {
		// The adjustment entry must carry both source bill id and source entry id, since both are
		// parsed with Long.valueOf below.
		if (StringUtils.isEmpty(e_sourcebillid) || StringUtils.isEmpty(e_sourcebillentryid)) {
			logger.info("ActualShareMatchPlugin:采购发票的借贷项调整单未记录源单信息");
			return QFilter.of("1 != 1");
		}
		Long srcbillid = Long.valueOf(e_sourcebillid);
		Long srcbillentryid = Long.valueOf(e_sourcebillentryid);
		// First query finds verify records whose entry points at that source entry under one of
		// the four payable verify relations; the second reads the header billid and billentryid of
		// those records.
		QFilter recordQ = new QFilter("entry.e_billid", "=", srcbillid);
		recordQ.and("entry.e_billentryid", "=", srcbillentryid);
		recordQ.and("verifyrelation", "in", new String[] { "appurin", "appurreturn", "apomin", "apominreturn" });// 应付钩稽类型
		Set<Long> ids = new HashSet<>(4);
		try (
				DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_purwfrecord", "id",
						recordQ.toArray(), null)) {
			for (Row row : ds) {
				ids.add(row.getLong("id"));
			}
		}
		Set<Long> bizbillids = new HashSet<>(4);
		Set<Long> bizbillentryids = new HashSet<>(4);
		try (
				DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_purwfrecord",
						"billid,billentryid", new QFilter("id", "in", ids).toArray(), null)) {
			for (Row row : ds) {
				bizbillids.add(row.getLong("billid"));
				bizbillentryids.add(row.getLong("billentryid"));
			}
		}
		// Bill ids and entry ids are matched as separate sets, so any collected bill id combined
		// with any collected entry id passes.
		QFilter targetFilter = new QFilter("bizbillid", "in", bizbillids);
		targetFilter.and("entry.bizbillentryid", "in", bizbillentryids);
		return targetFilter;
	}

	/**
	 * 上游单据关联的成本记录
	 * 
	 * @param targetEntry
	 * @param srcBillIds
	 * @param srcBillEntryIds
	 * @return
	 */
	private QFilter getFeeShareCostRecordFilter(String targetEntry, Set<Long> srcBillIds, Set<Long> srcBillEntryIds) {
		// 上游应付单分摊勾稽记录
		QFilter recordQ = new QFilter("entry.billid", "in", srcBillIds);
		recordQ.and("entry.billentryid", "in", srcBillEntryIds);
		// Loads fee share records whose entries hold the upstream bill and entry ids collected by
		// handleLinkUpNodes.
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
				// Only entry rows with a nonzero calentryid, i.e. generated by costing,
				// contribute; their billid and billentryid are taken as the cost record id and
				// cost record entry id.
				if (Long.compare(calentryid, 0L) != 0) {
					costRecordIds.add(entry.getLong("billid"));// 成本记录
					costRecordEntryIds.add(entry.getLong("billentryid"));// 成本记录分录行
				}
			}
		}
		if (costRecordIds.isEmpty()) {
			logger.info("ActualShareMatchPlugin:从费用分摊勾稽记录中没有获取到核算成本记录");
			return QFilter.of("1 != 1");
		}
		// targetEntry is the caller-supplied entry field of the cost record; both sets are applied
		// independently, as in getPurWriteOffFilter.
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
		// Loads the upstream link trees for the single current row; each returned node is a tree
		// root searched by findSourceNodes.
		List<BFRowLinkUpNode> linkUpNodes = BFTrackerServiceHelper.loadLinkUpNodes(curEntity, curEntryKey,
				new Long[] { curId }, new Long[] { curEntryId }, null);
		TableDefine tableDefine = EntityMetadataCache.loadMainTableDefine(targetEntity);// 上游元数据信息
		// The main table id of targetEntity is how findSourceNodes recognises nodes of that
		// entity.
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
	 * Depth-first search that stops at the first node on each path whose main table matches
	 * sMainTableId and whose bill id differs from id; nodes above a hit are not visited. The bill
	 * id check skips the starting bill when the target entity is its own, as with ap_finapbill to
	 * ap_finapbill. Example: 100 (finapbill) -> 50 (busbill) searched for the busbill table yields
	 * only 50.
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
