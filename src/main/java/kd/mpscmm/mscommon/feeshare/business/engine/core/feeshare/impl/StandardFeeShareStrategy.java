/*
 * Splits matched fee-share queues into share groups, spreads each main object's amount over its
 * assist (numerator) rows, and turns each result into a share record bill kept in the snapshot
 * holder. batchExecute sets the order. createShareGroups builds the groups. executeShareAlgorithm
 * queries cross-bill denominators and already-shared quantities once, then computes the rows of
 * every main object on its own cloned assist queue and emits one group per main object. Each group
 * gets its own ShareRecordStrategy, numerator values are written onto the record entries, and the
 * record is checked before it is stored. Allocation errors are logged and attached to the type's
 * log entry, and only the groups finished before the error are returned.
 */
package kd.mpscmm.mscommon.feeshare.business.engine.core.feeshare.impl;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.mpscmm.mscommon.feeshare.business.config.vo.FeeShareTypeConfig;
import kd.mpscmm.mscommon.feeshare.business.config.vo.FsSchemeConfig;
import kd.mpscmm.mscommon.feeshare.business.config.vo.sharerule.DenominatorConfig;
import kd.mpscmm.mscommon.feeshare.business.config.vo.sharerule.ShareRuleBillConfig;
import kd.mpscmm.mscommon.feeshare.business.engine.core.FeeShareHandleGroup;
import kd.mpscmm.mscommon.feeshare.business.engine.core.match.share.CandidateQueueField;
import kd.mpscmm.mscommon.feeshare.business.engine.core.match.share.QueryDenomBillMatcher;
import kd.mpscmm.mscommon.feeshare.business.engine.core.record.FeeShareRecordMapper;
import kd.mpscmm.mscommon.feeshare.business.engine.core.record.impl.ShareRecordStrategy;
import kd.mpscmm.mscommon.feeshare.business.engine.core.src.bo.FeeShareLogInfo;
import kd.mpscmm.mscommon.feeshare.business.engine.core.src.bo.FeeShareMatchGroup;
import kd.mpscmm.mscommon.feeshare.business.engine.core.src.bo.FeeShareObject;
import kd.mpscmm.mscommon.feeshare.business.engine.core.src.bo.ShareGroup;
import kd.mpscmm.mscommon.feeshare.business.engine.plugin.FsPluginExtFactory;
import kd.mpscmm.mscommon.feeshare.ext.scmc.feeshare.BillDynamicMainFieldCal;
import kd.mpscmm.mscommon.feeshare.lang.EngineLang;
import kd.mpscmm.mscommon.writeoff.common.util.MapUtils;
import kd.sdk.mpscmm.mscommon.feeshare.params.FeeShareObjectBase;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IWriteOffMainFieldCalPlugin;

/**
 * 
 * 标准的分摊策略插件<br>
 */

public class StandardFeeShareStrategy extends AbstractTemplateFeeShareStrategy {
	
	
	/**
	 * Used only to log allocation failures caught in executeShareAlgorithm.
	 */
	protected static final Log logger  = LogFactory.getLog(StandardFeeShareStrategy.class);
	
	/**
	 * Keys of the map returned by buildQFilterAndQueryProperties, reused for the per-entity merge
	 * map in queryShareDenominator.
	 */
	private static final String FILTER = "qFilter";
	private static final String SELECT_PROPERTIES = "queryProperties";
	
	/**
	 * Record number for which recordNumerator writes numerators back; "tyx_up_sr" is accepted as
	 * well.
	 */
	private static final String SHARE_FEE_RECORD ="cal_feeshare_newrecord";

	/**
	 * <P>1.先按照分摊账期配置进行分组<br> 
	 * 	  2.接着按照分摊规则进行分组， 用于生成账期<br>
	 * 	  3.然后执行分摊策略， 确认单据行的分摊金额<br>
	 * 	  4.接着生成分摊账期<br>
	 * 
	 */
	@Override
	public void batchExecute(List<FeeShareHandleGroup> queueGroups) {
		List<ShareGroup> createShareGroups = createShareGroups(queueGroups);
		
		// An empty result also covers an empty queueGroups, which keeps the get(0) below from
		// failing.
		if(createShareGroups.isEmpty()){
			return ;
		}
		// The scheme config of the first handle group is applied to every record generated in this
		// batch.
		FsSchemeConfig schemeConfig = queueGroups.get(0).getGroup().getSchemeConfig();
		//执行分摊（摊数或摊净）
		List<ShareGroup> writeOffQueueGroups = executeShareAlgorithm(createShareGroups);
		
		// Each group coming out of executeShareAlgorithm holds a single main object, so one record
		// bill is generated per main object.
		for (ShareGroup shareGroup : writeOffQueueGroups) {
			ShareRuleBillConfig shareRuleBillConfig = shareGroup.getShareRuleBillConfig();
			//生成分摊账期
			ShareRecordStrategy recordStrategy= new ShareRecordStrategy();
			recordStrategy.setExecuteContext(getExecuteContext());
			recordStrategy.setTypeConfig(getTypeConfig());
			recordStrategy.setSchemeContextConfig(schemeConfig);
			recordStrategy.setShareRuleBillConfig(shareRuleBillConfig);
			FeeShareRecordMapper recordBill = recordStrategy.generate(shareGroup.getQueues(),null);
			//回写分摊分子到账期分录
			//clone副本对象， 防止改变公共的对象
			List<FeeShareObjectBase> assistQueue = cloneObjs(shareGroup.getAssitQueue());
			recordNumerator(recordBill.getRecordBill() , shareRuleBillConfig , assistQueue);
			//校验账期的合法性
			FsPluginExtFactory.check(recordBill.getRecordBill(), getTypeConfig());
			//生成快照信息
			getSnapShootHolder().addRecordBill(recordBill);
		}
		
		
	}

	/**
	 * 按照核销/分摊账期配置， 按照核销或者分摊账期规则生成 不同的核销或者分摊账期组。
	 *
	 * @param queueGroups
	 * @return
	 */
	public List<ShareGroup> createShareGroups(List<FeeShareHandleGroup> queueGroups){
		List<ShareGroup> shareGroups = new ArrayList<>(16);
		for (FeeShareHandleGroup handleGroup : queueGroups) {
			// Main-match groups keep their roles: the match group's own objects become the main
			// queue and the matched queues become the assist queue.
			if(handleGroup.isMainMatch()) {
				FeeShareMatchGroup group = handleGroup.getGroup();
				//一个主队列（wf）生成一个账期组
				ShareGroup shareGroup = new ShareGroup(group.getShareRuleBillConfig(),
						 extractObjs(group.getFeeShareObjects()), extractObjs(handleGroup.getMatchedQueues()));
				shareGroups.add(shareGroup);
			}else {
				//根据单据分摊策略所属的分摊单据进行分组
				List<FeeShareObjectBase> mainQueue = extractObjs(handleGroup.getMatchedQueues());
				Map<Object, List<FeeShareObjectBase>> splitBySrbillConfig = new HashMap<>(16);
				//分配主队列，不支持懒加载分摊规则单据配置
				for (FeeShareObjectBase fsObj : mainQueue) {
					ShareRuleBillConfig billConifg = getShareRuleConfig().getShareBillConifg(fsObj);
					// Objects for which no bill config is found are dropped and get no group.
					if(billConifg!=null) {
						MapUtils.mapGetListValue(splitBySrbillConfig, billConifg.getObjId()).add(fsObj);
					}
				}
				//无分母时副队列只取第一张单据的行
				List<FeeShareObjectBase> assistQueue = extractObjs(handleGroup.getGroup().getFeeShareObjects());
				for (Map.Entry<Object, List<FeeShareObjectBase>> mainQueueEntry : splitBySrbillConfig.entrySet()) {
					// The map key is cast to Long, so config object ids must be Long values.
					ShareRuleBillConfig shareBillConfig = getShareRuleConfig().getShareBillConfig((Long) mainQueueEntry.getKey());
					List<FeeShareObjectBase> newMainQueue = cloneObjs(mainQueueEntry.getValue());
					List<FeeShareObjectBase> newAsisstQueue = new ArrayList<>(16);
					Long fbillId = null;
					for (FeeShareObjectBase assistWfObj : assistQueue) {
						Long curbillId = (Long)assistWfObj.getBillPk();
						// With a denominator every assist row is kept. Without one, only rows
						// whose bill pk equals the first row's are kept; bill pks 7, 7, 9 keep the
						// two rows of bill 7.
						if(shareBillConfig.getDenominator() != null || fbillId==null||  Long.compare(fbillId, curbillId) ==0) {
							fbillId = curbillId;
							// Every kept row is rebuilt as a share assist object for this config,
							// so each config group works on its own objects.
							FeeShareObject assistObj =  FeeShareObject.createShareAssist(getTypeConfig(),getTypeConfig().getAssistShareConfig(),assistWfObj.getDyObj(),shareBillConfig);
							newAsisstQueue.add(assistObj.getFeeShareObjectBase());
						}
					}
					ShareGroup group = new ShareGroup(shareBillConfig, newMainQueue, newAsisstQueue);
					shareGroups.add(group);
				}
			}
		}
		return shareGroups;
	}

	/**
	 * <p> 分摊算法如下：</p>
	 * <span style="width:90px;float:left;">&nbsp;</span><span>分摊金额/分母汇总 *（单个分子或通配公式） = 本次分摊金额</span><br>
	 * <span style="width:90px;float:left;">&nbsp;</span><span>分摊金额/分子汇总 *（单个分母 或毛重）= 本次分摊金额</span><br>
	 * <span>如果分摊金额 != 累计本次已分摊金额， 最后一次分摊对累计差异额处理： </span><br>
	 * <span style="width:90px;float:left;">&nbsp;</span><span>如果累计分摊金额 > 累计本次分摊后金额，迭代最后一次最大的分摊金额* + （差异额）</span><br>
	 * <span style="width:90px;float:left;">&nbsp;</span><span>如果累计分摊金额 < 累计本次分摊后金额，迭代最后一次最大的分摊金额* - （差异额）</span><br>
	 * @param shareGroups 按照核销单据分组的逻辑处理
	 * @return 分摊后多逻辑组
	 */
	protected List<ShareGroup> executeShareAlgorithm(List<ShareGroup> shareGroups) {
		List<ShareGroup> sharedList = new ArrayList<>(16);
		try{
			// Cross-bill denominator rows and already-shared quantities are fetched once for all
			// groups before the loop.
			List<Map<String, Object>> demoMap = queryShareDenominator(shareGroups);
			Map<Object, BigDecimal> hasShareQtyMap = BillDynamicMainFieldCal.queryShareRecord(shareGroups ,getTypeConfig() );
			for (ShareGroup shareGroup : shareGroups) {
				ShareRuleBillConfig shareRuleBillConfig = shareGroup.getShareRuleBillConfig();
				List<FeeShareObjectBase> mainShareQueue = shareGroup.getMainQueue();
				List<FeeShareObjectBase> assistQueue = shareGroup.getAssitQueue();
				DenominatorConfig denominator = shareRuleBillConfig.getDenominator();
				IWriteOffMainFieldCalPlugin 	 mainShareFiled = getTypeConfig().getMainShareConfig().getWriteOffColumnConfig().getWfFieldInfo().getMainFieldCalClass();
				// When no denominator is configured the denominator total equals the numerator
				// total, so that case takes the tail-difference branch.
				BigDecimal allSubNumesAmount = getAllSubNumesAmount(shareRuleBillConfig, assistQueue);
				BigDecimal allSubDemosAmount = getSubDemosAmount(shareRuleBillConfig, assistQueue, allSubNumesAmount,
						demoMap);
				for (FeeShareObjectBase mainObject : mainShareQueue) {
					int precision = mainShareFiled.mainFieldPrecision(mainObject);
					BigDecimal shareAmount = mainObject.getWriteOffNumber();
					// Each main object gets its own clone, because calculateShareAmt overwrites
					// write-off numbers on the assist rows.
					List<FeeShareObjectBase> newAssistQueue = cloneObjs( assistQueue );
					// Dividing by the larger numerator total makes the rows add up to the full
					// amount. For example, 100 over numerators 30 and 20 with a denominator of 40
					// gives 60 and 40.
					if(allSubNumesAmount.compareTo(allSubDemosAmount) > 0) {
						calculateShareAmtWithTailDiff(shareRuleBillConfig, newAssistQueue, shareAmount, allSubNumesAmount,precision);
					}else if(allSubNumesAmount.compareTo(allSubDemosAmount) == 0){
						//分子汇总等于分母汇总时按分母汇总计算并处理尾差
						calculateShareAmtWithTailDiff(shareRuleBillConfig, newAssistQueue, shareAmount, allSubDemosAmount,precision);
					}else {
						// When the denominator exceeds the numerators, only a part is spread and
						// no tail fix is made. For example, 100 over 30 and 20 with a denominator
						// of 200 gives 15 and 10, and the main object's fee-share number becomes
						// 25.
						BigDecimal sharedAmount = BigDecimal.ZERO;
						//如果分母不为空且存在动态分摊逻辑，扣除已分摊数量后计算
						if(denominator!=null && denominator.getWfFieldInfo().getMainFieldCalClass() instanceof BillDynamicMainFieldCal) {
							// Quantities already shared are looked up by the main object's pk,
							// with zero when none is found.
							BigDecimal hasSharedQty = hasShareQtyMap.getOrDefault(mainObject.getPkValue(), BigDecimal.ZERO);
							BillDynamicMainFieldCal mainFieldCal = ((BillDynamicMainFieldCal)denominator.getWfFieldInfo().getMainFieldCalClass());
							sharedAmount = mainFieldCal.shareAmountCal(shareRuleBillConfig, newAssistQueue, shareAmount, allSubDemosAmount, precision, hasSharedQty);
						}else {
							sharedAmount = calculateShareAmt(shareRuleBillConfig, newAssistQueue, shareAmount, allSubDemosAmount,precision);
						}
						
						mainObject.setFeeShareNumber(sharedAmount);
					}
					// Set in every branch, so each main object counts as complete once its rows
					// are computed.
					mainObject.setWfComplete(true);
					List<FeeShareObjectBase> newMainQueue = Collections.singletonList(mainObject);
					ShareGroup newShareGroup = new ShareGroup(shareRuleBillConfig, newMainQueue, newAssistQueue);
					sharedList.add(newShareGroup);
				}
			}
		}catch (Exception e) {
			//报错不影响流程继续执行
			logger.info("分摊失败："+ExceptionUtils.getExceptionStackTraceMessage(e));
			// A failure, such as a zero denominator, ends the loop. The error is stored only if
			// the type has a log entry, and the groups built so far are still returned.
			FeeShareLogInfo logInfo = getExecuteContext().getWriteOffLogByTypeId(getTypeConfig().getId());
			if(logInfo!=null)
				logInfo.setErrorMessage(e);
		}
		return sharedList;
	}

	/**
	 * 获取分摊分母， 支持单据配置和自定义插件配置
	 * @param shareRuleBillConfig
	 * @param candidateQueue
	 * @param allSubNumesAmount 
	 * @param demoMap 异单匹配查询到的分母单据数据
	 * @return
	 */
	private BigDecimal getSubDemosAmount(ShareRuleBillConfig shareRuleBillConfig,List<FeeShareObjectBase> candidateQueue, BigDecimal allSubNumesAmount, List<Map<String, Object>> demoMap) {
		BigDecimal allSubDemosAmount = BigDecimal.ZERO;
		DenominatorConfig denominator = shareRuleBillConfig.getDenominator();
		// A missing denominator falls back to the numerator total, so shares add up to the full
		// amount.
		if(denominator==null) {
			allSubDemosAmount = allSubNumesAmount;
		}else {
			if(denominator.isPluginMatch()) {
				//插件匹配的分母
				allSubDemosAmount = FsPluginExtFactory.getShareDenominator(denominator.getObj(), candidateQueue, getTypeConfig());
			}else if(shareRuleBillConfig.onSameBillAlias()){
				//同单匹配的分母
				allSubDemosAmount = new CandidateQueueField(denominator).getDenominator(denominator.getObj(), candidateQueue);
			}else {
				//异单匹配配置的分母
				allSubDemosAmount = new QueryDenomBillMatcher(shareRuleBillConfig).getDenominatorByMatchExpression(candidateQueue , demoMap);
			}
		}
		return allSubDemosAmount;
	}

	/**
	 * 如果分摊规则的核销数量配置为 绝对值， 则获取核销数量的绝对值。 
	 * @param shareRuleBillConfig
	 * @param candidateQueue
	 * @return
	 */
	private BigDecimal getAllSubNumesAmount(ShareRuleBillConfig shareRuleBillConfig,List<FeeShareObjectBase> candidateQueue) {
		BigDecimal allSubNumesAmount=BigDecimal.ZERO;
		for (FeeShareObjectBase subObj : candidateQueue) {
			BigDecimal curWriteOffNumber = subObj.getCurWriteOffNumber();
			// With the absolute flag, numerators -5 and 3 add up to 8 rather than -2.
			if(shareRuleBillConfig.getNumerator().isAbsolute()) {
				curWriteOffNumber = curWriteOffNumber.abs();
			}
			allSubNumesAmount = allSubNumesAmount.add(curWriteOffNumber);
		}
		return allSubNumesAmount;
	}

	/**
	 * 按照原币精度计算分摊后金额
	 * @param shareRuleBillConfig 分摊规则配置
	 * @param candidateQueue      分摊队列
	 * @param allShareAmount      待分摊金额
 	 * @return
	 */
	private BigDecimal calculateShareAmt(ShareRuleBillConfig shareRuleBillConfig,List<FeeShareObjectBase> candidateQueue,BigDecimal allShareAmount,BigDecimal allSubDemosAmount,int precision) {
		// A zero denominator would make divide fail, so a business exception with the engine's
		// message is thrown instead.
		if(BigDecimal.ZERO.compareTo(allSubDemosAmount)==0) {
			throw new KDBizException(EngineLang.denmonIsZero());
		}
		BigDecimal sharedAmount = BigDecimal.ZERO;
		for (FeeShareObjectBase subObj : candidateQueue) {
			BigDecimal curWriteOffNumber = subObj.getCurWriteOffNumber();
			if(shareRuleBillConfig.getNumerator().isAbsolute()) {
				curWriteOffNumber = curWriteOffNumber.abs();
			}
			// Multiplying before dividing keeps the full precision until the single HALF_UP
			// rounding. For example, 100 over numerators 1, 1, 1 with a denominator of 3 gives
			// 33.33 for each row.
			BigDecimal curShareAmt = allShareAmount.multiply(curWriteOffNumber).divide(allSubDemosAmount, precision,RoundingMode.HALF_UP);
			subObj.setWriteOffNumber(curShareAmt);
			sharedAmount = sharedAmount.add(curShareAmt);
		}
		return sharedAmount;
	}
	
	/**
	 * 按照原币精度计算分摊后金额, 此时载入尾差处理
	 * @param shareRuleBillConfig 分摊规则配置
	 * @param candidateQueue      分摊队列
	 * @param allShareAmount      待分摊金额
	 */
	private void calculateShareAmtWithTailDiff(ShareRuleBillConfig shareRuleBillConfig,List<FeeShareObjectBase> candidateQueue,BigDecimal allShareAmount,BigDecimal allSubDemosAmount,int precision) {
		BigDecimal calculateShareAmt = calculateShareAmt(shareRuleBillConfig, candidateQueue, allShareAmount, allSubDemosAmount,precision);
		//为尾差赋值避免 分摊后金额如：99.99 + 99.99 + 0.02 = 200.00  而分摊金额为200.01
		BigDecimal diffAmount = allShareAmount.subtract(calculateShareAmt);
		if(BigDecimal.ZERO.compareTo(diffAmount)!=0) {
			handleDiff(candidateQueue, diffAmount);
		}
	}
	
	/**
	 * 尾差处理：将差异额加到分摊金额绝对值最大的对象上
	 * @param candidateQueue
	 * @param diffAmt
	 */
	private void handleDiff(List<FeeShareObjectBase> candidateQueue, BigDecimal diffAmt) {
		BigDecimal maxAmt = BigDecimal.ZERO;
		FeeShareObjectBase maxObj  = null;
		for (FeeShareObjectBase writeObject : candidateQueue) {
			BigDecimal objShareAmt = writeObject.getWriteOffNumber();
			// The strict greater-than comparison means ties go to the earliest row, so 33.33 three
			// times makes the first row 33.34.
			if(maxObj==null || objShareAmt.abs().compareTo(maxAmt) > 0) {
				maxAmt = objShareAmt.abs();
				maxObj = writeObject;
			}
		}

		// maxObj is null only for an empty queue, and then the difference is discarded.
		if(maxObj!=null && diffAmt.compareTo(BigDecimal.ZERO)!=0) {
			BigDecimal amtWithDiff = maxObj.getWriteOffNumber().add(diffAmt);
			maxObj.setWriteOffNumber(amtWithDiff);
		}
	}

	/**
	 * 异单匹配配置的分母
	 * @param shareGroups
	 * @return
	 */
	private List<Map<String, Object>> queryShareDenominator(List<ShareGroup> shareGroups) {
		Map<String, Map<String, Object>> queryMap = new HashMap<>(16);
		for (ShareGroup shareGroup : shareGroups) {
			ShareRuleBillConfig shareRuleBillConfig = shareGroup.getShareRuleBillConfig();
			DenominatorConfig denominator = shareRuleBillConfig.getDenominator();
			// Only cross-bill denominators need a query; plugin and same-bill denominators are
			// computed from the assist queue itself.
			if(denominator==null || denominator.isPluginMatch() || shareRuleBillConfig.onSameBillAlias()) {
				continue;
			}
			List<FeeShareObjectBase> assistQueue = shareGroup.getAssitQueue();
			String billEntityNum = denominator.getBillEntity();
			//同一分母单据的查询条件合并后一次查询
			Map<String, Object> selectProAndFilterMap = new QueryDenomBillMatcher(shareRuleBillConfig).buildQFilterAndQueryProperties(assistQueue);
			QFilter qFilter = (QFilter) selectProAndFilterMap.get(FILTER);
			Set<String> selectProperties = (Set<String>) selectProAndFilterMap.get(SELECT_PROPERTIES);
			
			// Groups that share a denominator entity are merged: their filters are joined with OR
			// and their property sets united, giving one query per entity.
			Map<String, Object> queryObj = queryMap.get(billEntityNum);
			if(queryObj == null) {
				Map<String, Object> qFilterAndSelectPropertiesMap = new HashMap<>(16);
				qFilterAndSelectPropertiesMap.put(FILTER, qFilter);
				qFilterAndSelectPropertiesMap.put(SELECT_PROPERTIES, selectProperties);
				queryMap.put(billEntityNum, qFilterAndSelectPropertiesMap);
			} else {
				((QFilter)queryObj.get(FILTER)).or(qFilter);
				((Set<String>)queryObj.get(SELECT_PROPERTIES)).addAll(selectProperties);
			}
		}

		List<Map<String, Object>> targetValueList = new ArrayList<>();
		for (Map.Entry<String, Map<String, Object>> entry : queryMap.entrySet()) {
			String billNumber = entry.getKey();
			Map<String, Object> value = entry.getValue();
			Set<String> selectProperties = (Set<String>)value.get(SELECT_PROPERTIES);
			QFilter qFilters = (QFilter)value.get(FILTER);
			// try-with-resources closes each DataSet once its rows are copied.
			try (DataSet queryDataSet = QueryServiceHelper.queryDataSet("queryDemosBillInfo", billNumber, String.join(",", selectProperties), new QFilter[] {qFilters}, null)) {
				for (Row row : queryDataSet) {
					Map<String, Object> targetValueMap = new HashMap<>(16);
					// Every row becomes a map of its selected fields. Rows from all entities go
					// into one list with no entity marker.
					for (String targetField : selectProperties) {
						targetValueMap.put(targetField, row.get(targetField));
					}
					targetValueList.add(targetValueMap);
				}
			}
		}
		return targetValueList;
	}
	private void recordNumerator(DynamicObject recordBill , ShareRuleBillConfig shareRuleBillConfig , List<FeeShareObjectBase> assistQueue) {
		FeeShareTypeConfig typeConfig = getTypeConfig();
		String recordNum = typeConfig.getRecordNum();
		// Only these two record numbers receive numerator values.
		if(SHARE_FEE_RECORD.equals(recordNum) || "tyx_up_sr".equals(recordNum)) {
			String recordEntryType = typeConfig.getRecordEntryType();
			String fieldKey = shareRuleBillConfig.getNumerator().getWfFieldInfo().getWriteOffFieldKey();
			Map<Long, BigDecimal> map = new HashMap<>(16);
			for (FeeShareObjectBase feeShareObjectBase : assistQueue) {
				// Maps each assist row's pk to its numerator field value; for duplicate pks the
				// last row wins.
				map.put((Long)feeShareObjectBase.getPkValue(),(BigDecimal)feeShareObjectBase.getValue(fieldKey));
			}
			for (DynamicObject dynamicObject : recordBill.getDynamicObjectCollection(recordEntryType)) {
				// Record entries are matched on billentryid, and entries without a match keep
				// their current numerator.
				BigDecimal qty = map.get(dynamicObject.getLong("billentryid"));
				if(qty != null )
					dynamicObject.set("numerator", qty);
			}
		}
	}

	@Override
	public Set<Long> getWriteOffTypeIds() {
		// Returns null; this strategy lists no write-off type ids.
		return null;
	}

}
