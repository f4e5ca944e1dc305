/*
 * Builds one record of the "msmod_wf_nlog" entity for a write-off sequence and fills it in memory
 * until the caller saves it. createLog makes the record with a generated id, status "S", the
 * sequence and the type config's object, plus trace and user ids when a request context exists.
 * During a run, callers add source bill numbers and ids, append match rows to "entryentity1" and
 * task rows to "entryentity", and set error data. preSave then writes the collected source bill
 * data into the record and returns it for the caller to persist.
 */
package kd.mpscmm.mscommon.feeshare.business.engine.core.src.bo;

import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.mpscmm.mscommon.feeshare.business.config.vo.FeeShareTypeConfig;
import kd.mpscmm.mscommon.feeshare.business.config.vo.FsMatchRelationConfig;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.bo.WriteOffMatchConditionInfo;
import kd.mpscmm.mscommon.writeoff.common.util.CommonUtils;

public class FeeShareLogInfo {

	/**
	 * Every setter writes into this record; being final, one log instance always fills the same
	 * record.
	 */
	private final DynamicObject wfLogObj;

	/**
	 * Only the entity from the latest addSrcBillInfo call is kept.
	 */
	private String billEntity;

	/**
	 * Sets drop repeated numbers and ids; HashSet keeps no fixed order, so the joined strings in
	 * preSave follow hash order.
	 */
	private Set<String> billNos = new HashSet<>(16);

	private Set<Object> billIds = new HashSet<>(16);

	private String op;

	private FeeShareTypeConfig typeConfig;

	/**
	 * Private, so instances come only from createLog.
	 */
	private FeeShareLogInfo(DynamicObject wfLogObj) {
		this.wfLogObj = wfLogObj;
	}

	public static FeeShareLogInfo createLog(String wfSeq, FeeShareTypeConfig typeConfig) {

		DynamicObject newLogObj = BusinessDataServiceHelper.newDynamicObject("msmod_wf_nlog");
		// The id is taken from DB.genLongId for the log table, so it is known before the record is
		// saved.
		newLogObj.set("id", DB.genLongId("t_msmod_wfnlog"));

		RequestContext requestContext = RequestContext.get();

		// Outside a request, trace id and creator stay unset.
		if (requestContext != null) {
			newLogObj.set("traceid", requestContext.getTraceId());
			newLogObj.set("creater", requestContext.getCurrUserId());
		}

		newLogObj.set("createdate", new Date());
		newLogObj.set("status", "S");
		newLogObj.set("wfseq", wfSeq);
		newLogObj.set("wftype", typeConfig.getObj());
		FeeShareLogInfo logInfo = new FeeShareLogInfo(newLogObj);
		logInfo.typeConfig = typeConfig;
		return logInfo;
	}

	/**
	 * Each call overwrites the entity but adds to the number and id sets, so bills from several
	 * entities are all stored under the last entity given.
	 */
	public  void addSrcBillInfo(String billEntity, String billNo, Object id) {
		this.billEntity = billEntity;
		billNos.add(billNo);
		billIds.add(id);
	}

	/**
	 * Takes only the target bill type from the relation config and hands the rest to the overload
	 * below.
	 */
	public  void setMatchLogsInfo(FeeShareMatchGroup writeOffMatchGroup, List<FeeShareObject> matchedObjs,
			FsMatchRelationConfig relationConfig, List<WriteOffMatchConditionInfo> matchchCondition, QFilter matchQFilter,
			String matchstatus) {

		String targetBillType = relationConfig.getTargetBillType();
		setMatchLogsInfo(writeOffMatchGroup, matchedObjs, targetBillType, matchchCondition,matchstatus);
		 
	}

	/**
	 * Appends one row to the match entries with the scheme name, the target bill display name, the
	 * status and a markdown text. That text holds the condition table followed by the group and
	 * match sizes.
	 */
	public  void  setMatchLogsInfo(FeeShareMatchGroup writeOffMatchGroup, List<FeeShareObject> matchedObjs,
			String targetBillType, List<WriteOffMatchConditionInfo> matchchCondition,  String matchstatus) {
		DynamicObject wfSchemeObj = writeOffMatchGroup.getSchemeConfig().getObj();	
		  
		MainEntityType entityType = MetadataServiceHelper.getDataEntityType(targetBillType);

		DynamicObjectCollection  entries = wfLogObj.getDynamicObjectCollection("entryentity1");
		DynamicObject newEntry = entries.addNew();
		long entryId = DB.genLongId("t_msmod_matchlogentry");
		newEntry.set("id", entryId);
		
		newEntry.set("scheme", wfSchemeObj.getString("name"));
		newEntry.set("targetbill", entityType.getDisplayName());
		newEntry.set("matchstatus", matchstatus);
		
		StringBuilder markDownStrBuilder = new StringBuilder();
		String markDownStr = buildMarkDownStr(matchchCondition, entityType.getDisplayName().toString());
		markDownStrBuilder.append(markDownStr);
		// Size lines are added only for lists that are present; a group of 5 objects and 2 matches
		// yields "Group Size:5" and then "Match Size:2", each on its own line.
		if(writeOffMatchGroup !=null && writeOffMatchGroup.getFeeShareObjects()!=null ) {
			markDownStrBuilder.append("\n");
			markDownStrBuilder.append(String.format("Group Size:%s", writeOffMatchGroup.getFeeShareObjects().size()));
		}
		if(matchedObjs!=null ) {
			markDownStrBuilder.append("\n");
			markDownStrBuilder.append(String.format("Match Size:%s", matchedObjs.size()));
		}
		// The short field is set empty, and the full markdown goes only into the tag field.
		newEntry.set("matchcondition", "");
		newEntry.set("matchcondition_tag", markDownStrBuilder.toString());
	}
 
	public void setErrorMessage(Exception e) {
		// The exception message is shortened by cutStr to 200 before it is stored.
		this.getWfLogObj().set("executeinfo", CommonUtils.cutStr(e.getMessage(), 200));
	}

	public void setErrorType(String errorType) {
		this.getWfLogObj().set("errortype", errorType);
	}

	public String getErrorType() {
		return this.getWfLogObj().getString("errortype");
	}

	/**
	 * Writes a markdown heading with the target bill name, then a three-column table of property,
	 * comparison and value, one row per condition. "=" and "!=" are shown as the localized words
	 * for equal and not equal; any other mark is written as given. For example, prop "org", "="
	 * and value 100 give the row "org|<equal word>|100|". A null list yields the header rows only.
	 */
	private String buildMarkDownStr(List<WriteOffMatchConditionInfo> matchchCondition, String targetBillName) {
		String targetBill = ResManager.loadKDString("目标单据：", "WriteOffNLogInfo_targetBill",
				"mpscmm-mscommon-feeshare");
		String prop = ResManager.loadKDString("属性", "WriteOffNLogInfo_prop", "mpscmm-mscommon-feeshare");
		String comparison = ResManager.loadKDString("比较符", "WriteOffNLogInfo_comparison", "mpscmm-mscommon-feeshare");
		String value = ResManager.loadKDString("比较值", "WriteOffNLogInfo_value", "mpscmm-mscommon-feeshare");
		String comparisonStr = ResManager.loadKDString("等于", "WriteOffNLogInfo_comparisonStr",
				"mpscmm-mscommon-feeshare");
		String uncomparisonStr = ResManager.loadKDString("不等于", "WriteOffNLogInfo_uncomparisonStr",
				"mpscmm-mscommon-feeshare");

		StringBuilder sb = new StringBuilder();
		sb.append("\n").append("# **");
		sb.append(targetBill).append(targetBillName);
		sb.append("**").append("\n");
		sb.append(prop).append("|").append(comparison).append("|").append(value).append("\n");
		sb.append("----").append("|").append("----").append("|").append("----").append("\n");
		if (matchchCondition != null) {
			for (WriteOffMatchConditionInfo condition : matchchCondition) {
				sb.append(condition.getPropName()).append("|");
				String comparisonMark = condition.getComparison();
				if ("!=".equals(comparisonMark)) {
					sb.append(uncomparisonStr).append("|");
				} else if ("=".equals(comparisonMark)) {
					sb.append(comparisonStr).append("|");
				} else {
					sb.append(comparisonMark).append("|");
				}
				sb.append(condition.getValue()).append("|").append("\n");
			}
		}
		return sb.toString();
	}

	/**
	 * Appends a task row with status "A" and returns its generated id so the caller can refer to
	 * that row later. Request info is stored as its String.valueOf text, shortened to 200 in
	 * reqinfo and whole in reqinfo_tag; a null request leaves both unset.
	 */
	public  Long addTaskEntry(String taskName, String taskClass, String branchcode, String businessid, Object reqInfo) {

		DynamicObjectCollection  entries = wfLogObj.getDynamicObjectCollection("entryentity");
		DynamicObject newEntry = entries.addNew();
		long entryId = DB.genLongId("t_msmod_wfnlogentry");
		newEntry.set("id", entryId);
		newEntry.set("taskClass", taskClass);
		newEntry.set("branchcode", branchcode);
		newEntry.set("businessid", businessid);
		newEntry.set("taskname", taskName);
		newEntry.set("taskstatus", "A");

		if (reqInfo != null) {
			String reqInfoStr = String.valueOf(reqInfo);
			newEntry.set("reqinfo", CommonUtils.cutStr(reqInfoStr, 200));
			newEntry.set("reqinfo_tag", reqInfoStr);
		}
		return entryId;
	}

	public DynamicObject getWfLogObj() {
		return wfLogObj;
	}

	/**
	 * Copies the collected bill numbers, ids and entity into the record before it is saved. Each
	 * call puts the current sets ahead of what is already stored, so a second call repeats the
	 * entries.
	 */
	public DynamicObject preSave() {
		fillSrcBillNos();
		fillSrcBillIds();
		fillSrcBillEntity();
		return wfLogObj;
	}

	private void fillSrcBillNos() {
		StringBuilder strs = new StringBuilder();
		boolean isFrist = true;
		for (String billNo : billNos) {
			if (!isFrist) {
				strs.append(",");
			}

			strs.append(billNo);

			isFrist = false;
		}

		// The numbers are joined with commas, e.g. {A1, A2} gives "A1,A2". This joined text is
		// placed ahead of the value already in srcbillno, the shortened field rather than its tag.
		String billInfo = getWfLogObj().getString("srcbillno");

		if (StringUtils.isNotEmpty(billInfo)) {
			strs.append(",");
			strs.append(billInfo);
			billInfo = strs.toString();
		} else {
			billInfo = strs.toString();
		}

		// srcbillno receives the text shortened by cutStr to 50, and srcbillno_tag receives the
		// full text.
		getWfLogObj().set("srcbillno", CommonUtils.cutStr(billInfo, 50));
		getWfLogObj().set("srcbillno_tag", billInfo);
	}

	private void fillSrcBillIds() {
		StringBuilder strs = new StringBuilder();
		boolean isFrist = true;
		for (Object billId : billIds) {
			if (!isFrist) {
				strs.append(",");
			}

			strs.append(billId);

			isFrist = false;
		}

		// Here the earlier value comes from the full tag field, so previously stored ids are kept
		// whole.
		String billInfo = getWfLogObj().getString("srcbillid_tag");

		if (StringUtils.isNotEmpty(billInfo)) {
			strs.append(",");
			strs.append(billInfo);
			billInfo = strs.toString();
		} else {
			billInfo = strs.toString();
		}

		// The id field takes the text shortened to 25, and the tag takes all of it.
		getWfLogObj().set("srcbillid", CommonUtils.cutStr(billInfo, 25));
		getWfLogObj().set("srcbillid_tag", billInfo);
	}

	private void fillSrcBillEntity() {
		// Without a recorded source entity the reference stays unset; otherwise a reference object
		// whose id is the entity name is set.
		if (StringUtils.isNotEmpty(billEntity)) {
			DynamicObject billEntityObj = BusinessDataServiceHelper.newDynamicObject("bos_billmainentity");
			billEntityObj.set("id", billEntity);
			getWfLogObj().set("srcbillentity", billEntityObj);
		}
	}

	public String getOp() {
		return op;
	}

	public void setOp(String op) {
		this.op = op;
	}

	public FeeShareTypeConfig getTypeConfig() {
		return typeConfig;
	}

}
