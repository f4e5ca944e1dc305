/*
 * Builds the localized message text that the fee-share write-off and share-rule engine shows for
 * configuration, matching, locking and validation failures. Each static method loads a template by
 * key from the "mpscmm-mscommon-feeshare" resource group, with the Chinese text as its default. It
 * then fills the template in one of two ways: with String.format for %s-style templates, or by
 * handing the values to loadKDString for {0}-style templates. Some methods read a number or name
 * from a config's DynamicObject, and some look up entity metadata for a display name. The methods
 * keep no state and can be called in any order.
 */
package kd.mpscmm.mscommon.feeshare.lang;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.mpscmm.mscommon.feeshare.business.config.vo.FeeShareBillConfig;
import kd.mpscmm.mscommon.feeshare.business.config.vo.FeeShareTypeConfig;
import kd.mpscmm.mscommon.feeshare.business.config.vo.FlowFeeShareConfig;
import kd.mpscmm.mscommon.feeshare.business.config.vo.FsMatchRelationConfig;
import kd.mpscmm.mscommon.feeshare.business.config.vo.FsMatchRuleConfig;
import kd.mpscmm.mscommon.feeshare.business.config.vo.FsSchemeConfig;
import kd.mpscmm.mscommon.feeshare.business.config.vo.sharerule.ShareRuleBillConfig;
import kd.mpscmm.mscommon.feeshare.business.config.vo.sharerule.ShareRuleConfig;
import kd.mpscmm.mscommon.feeshare.business.engine.core.src.bo.FeeShareMatchGroup;

/**
 * Stateless holder of static message factories. Any config argument and the DynamicObject it
 * returns must be non-null, because the methods dereference them without checks.
 */
public class EngineLang {

	/******************** 方案 ********************/
	/** 没有匹配的流程核销配置 */
	public static String noMatchedWriteOffScheme() {
		// The second argument is the resource key and the third is the resource group. The Chinese
		// literal is the fallback when no translation is found for the key.
		return ResManager.loadKDString("没有匹配的流程核销配置。", "noMatchedWriteOffScheme",
				"mpscmm-mscommon-feeshare");
	}
	
	/** 核销方案未启用 */
	public static String writeOffSchemeNoEnable() {
		return ResManager.loadKDString("核销方案未启用。", "writeOffSchemeNoEnable",
				"mpscmm-mscommon-feeshare");
	}
	
	/** 核销类别未启用 */
	public static String writeOffTypeNoEnable() {
		return ResManager.loadKDString("核销类别未启用。", "writeOffTypeNoEnable",
				"mpscmm-mscommon-feeshare");
	}
	
	/** 方案的匹配规则未启用 */
	public static String matchRuleNotEnable(FsSchemeConfig schemeConfig) {
		// Shows the scheme's "number" field. A missing scheme object fails here with a
		// NullPointerException instead of producing a message.
		return String.format(ResManager.loadKDString(
				"核销方案【%s】的匹配规则不存在或未启用，流程核销无法执行。", "matchRuleNotEnable",
				"mpscmm-mscommon-feeshare"), schemeConfig.getObj().getString("number"));
	}

	/** 核销类别未匹配 **/
	public static String writeOffTypeNotMatch(FeeShareTypeConfig typeConfig) {
		// %1s only sets a minimum width of one, so any non-empty name prints just as it would with
		// %s.
		return String.format(ResManager.loadKDString(
				"核销类别【%1s】匹配失败。", "writeOffTypeNotMatch",
				"mpscmm-mscommon-feeshare"), typeConfig.getName());
	}
	
	/** 不满足核销类别的过滤条件 */
	public static String writeOffTypeNotFilter(FeeShareTypeConfig typeConfig, FeeShareBillConfig billConfig) {
		// The first placeholder joins number and name with a bar, so number T01 and name Freight
		// give "T01|Freight". The bill alias fills the second placeholder.
		return String.format(ResManager.loadKDString(
				"未满足核销类别【%1s】【%2s】的过滤条件。", "writeOffTypeNotMatchCondition",
				"mpscmm-mscommon-feeshare"), typeConfig.getObj().getString("number") + "|"+typeConfig.getName(), billConfig.getBillAlias());
	}
	
	/** 核销数量为0 **/
	public static String curWriteOffIsZero(FeeShareTypeConfig typeConfig, FeeShareBillConfig billConfig) {
		return String.format(ResManager.loadKDString(
				"核销类别【%s】核销数量为0。", "curWriteOffIsZero",
				"mpscmm-mscommon-feeshare"), typeConfig.getName(), billConfig.getBillAlias());
	}
	
	/** 不满足流程核销配置过滤条件 */
	public static String notMatchFlowSchemeFilter(FlowFeeShareConfig workFlowShemeConfig) {
		// The flow write-off config is identified by its "number" field.
		return String.format(ResManager.loadKDString("未满足流程核销配置【%s】的过滤条件。",
				"notMatchFlowSchemeFilter", "mpscmm-mscommon-feeshare"),
				workFlowShemeConfig.getObj().getString("number"));
	}
	
	/** 无适用的核销对象 */
	public static String notFlowSchemeObjs(FlowFeeShareConfig workFlowShemeConfig) {
		return String.format(ResManager.loadKDString("无核销对象适用流程核销配置【%s】",
				"notFlowSchemeObjs", "mpscmm-mscommon-feeshare"),
				workFlowShemeConfig.getObj().getString("number"));
	}
	
	/** 方案无匹配条件，不允许执行 */
	public static String notAllowExecuteNoCondition(FsSchemeConfig schemeConfig) {
		return String.format(ResManager.loadKDString(
				"核销方案【%s】无匹配条件，流程核销无法执行。", "notAllowExecuteNoCondition",
				"mpscmm-mscommon-feeshare"), schemeConfig.getObj().getString("number"));
	}
	
	
	/** "当前单据根据核销方案【%1s】匹配单据【%2s】失败，没有符合条件的单据。" */
	public static String matchBillFail(FeeShareMatchGroup writeOffMatchGroup,
			FsMatchRelationConfig relationConfig) {
		// 方案
		DynamicObject wfSchemeObj = writeOffMatchGroup.getSchemeConfig().getObj();
		// 目标单据类型
		String targetBillType = relationConfig.getTargetBillType();
		// Resolves the target bill type to its entity metadata so the message can show a readable
		// display name instead of the type key.
		MainEntityType entityType = MetadataServiceHelper.getDataEntityType(targetBillType);
		String format = ResManager.loadKDString(
				"当前单据根据核销方案【%1s】匹配单据【%2s】失败，没有符合条件的单据。", "matchBillFail",
				"mpscmm-mscommon-feeshare");
		// Shows the scheme's "name", whereas the other scheme messages show its "number". The
		// display name is passed as an object, so %s renders it through its toString.
		return String.format(format, wfSchemeObj.getString("name"),
				entityType.getDisplayName());
	}
	
	
	/**********************核销执行时**********************/
	
	/** "核销执行失败：%s" */
	public static String executeFail(Exception e) {
		// Only the exception's message is shown. An exception with a null message produces the
		// text "null".
		return String.format(ResManager.loadKDString("核销执行失败：%s", "executeFail",
				"mpscmm-mscommon-feeshare"), e.getMessage());
	}
	
	/** "单据获取锁失败，请稍后再重试。" */
	public static String billGetLockFail() {
		return ResManager.loadKDString("单据获取锁失败，请稍后再重试。", "billGetLockFail",
				"mpscmm-mscommon-feeshare");
	}
	
	/** 单据%s获取锁失败，请稍后再重试 */
	public static String specbillGetLockFail(String billNo) {
		// Names the specific bill whose lock failed. billLockFailed instead appends a lock id
		// after the sentence.
		return String.format(ResManager.loadKDString("单据%s获取锁失败，请稍后再重试", "specbillGetLockFail",
				"mpscmm-mscommon-feeshare"), billNo);
	}
	
	/** "网络互斥锁加锁失败。" */
	public static String mutexLockFail() {
		return ResManager.loadKDString("网络互斥锁加锁失败。", "mutexLockFail",
				"mpscmm-mscommon-feeshare");
	}
	
	/**"只有主辅结构核销记录才支持冲销。" */
	public static String onlyMainAsissSuportChargeOff() {
		return ResManager.loadKDString("只有主辅结构核销记录才支持冲销。", "onlyMainAsissSuportChargeOff",
				"mpscmm-mscommon-feeshare");
	}
	
	/**调用最终一致失败，%s。*/
	public static String kdtxCallFail(Exception e) {
		// Embeds only the exception's message, with no stack or cause chain.
		return String.format(ResManager.loadKDString("调用最终一致失败，%s。", "kdtxCallFail",
				"mpscmm-mscommon-feeshare"), e.getMessage());
	}
	
	/**"单据加锁失败，请稍后再试。%s。" */
	public static String billLockFailed(String needLockId) {
		return String.format(ResManager.loadKDString("单据加锁失败，请稍后再试。%s。", "billLockFailed",
				"mpscmm-mscommon-feeshare"), needLockId);
	}
	
	/** 反核销校验失败 */
	public static String unWriteOffFail() {
		return ResManager.loadKDString("反核销校验失败。", "unWriteOffFail",
				"mpscmm-mscommon-feeshare");
	}
	
	/** 核销校验失败 */
	public static String writeOffValidateFail() {
		return ResManager.loadKDString("核销校验失败。", "writeOffValidateFail",
				"mpscmm-mscommon-feeshare");
	}
	
	/**
	 * 插件匹配单据失败。
	 */
	public static String pluginFilterFail(FeeShareMatchGroup writeOffMatchGroup,
			FsMatchRelationConfig relationConfig) {
		// 方案
		DynamicObject wfSchemeObj = writeOffMatchGroup.getSchemeConfig().getObj();
		// 目标单据类型
		String targetBillType = relationConfig.getTargetBillType();
		// Same lookup and arguments as matchBillFail, but the text says a plugin rejected the
		// match rather than no bill qualifying.
		MainEntityType entityType = MetadataServiceHelper.getDataEntityType(targetBillType);
		String format = ResManager.loadKDString(
				"当前单据根据核销方案【%1s】匹配单据【%2s】失败，插件匹配失败。", "pluginFilterFail",
				"mpscmm-mscommon-feeshare");
		return String.format(format, wfSchemeObj.getString("name"),
				entityType.getDisplayName());
	}
	/**
	 * 通用映射配置%s不存在或已被禁用
	 */
	public static String wfMappingFail(String number) {
		// The resource key is "writeoffMappingFail", not the method name. Search the resources by
		// that key.
		return String.format(ResManager.loadKDString("通用映射配置%s不存在或已被禁用。", "writeoffMappingFail",
				"mpscmm-mscommon-feeshare"),number);
	}
	
	/**
	 * "冲销-"
	 */
	public static String chargeOff() {
		// Returns a prefix ending in a hyphen, meant to be joined in front of other text.
		return ResManager.loadKDString("冲销-","chargeOff",
				"mpscmm-mscommon-feeshare");
	}
	
	/**"自动生成单据合并分录生成需要填写主字段字段。" */
	public static String mergeValidateFail() {
		// The resource key "mainFieldValidate" differs from the method name.
		return ResManager.loadKDString("自动生成单据合并分录生成需要填写主字段字段。","mainFieldValidate",
				"mpscmm-mscommon-feeshare");
	}
	
	/**"匹配规则不存在或已被禁用。" */
	public static String matchRuleValidateFail() {
		return ResManager.loadKDString("匹配规则不存在或已被禁用。","matchRuleValidateFail",
				"mpscmm-mscommon-feeshare");
	}
	/**"核销类别不存在或已被禁用。" */
	public static String wfTypeValidateFail() {
		return ResManager.loadKDString("核销类别不存在或已被禁用。","wfTypeValidateFail",
				"mpscmm-mscommon-feeshare");
	}
	/**"匹配规则{0}已被禁用。" */
	public static String matchValidateFailBan(String number) {
		// The {0} template is filled by loadKDString's trailing arguments rather than by
		// String.format.
		return ResManager.loadKDString("匹配规则{0}已被禁用。","matchValidateFailBan",
				"mpscmm-mscommon-feeshare",number);
	}
	/**"匹配规则id[{0}]不存在。" */
	public static String matchValidateFailDelete(Long id) {
		// String.valueOf turns the id into text, so a null id shows as "null" instead of throwing.
		return ResManager.loadKDString("匹配规则id[{0}]不存在。","matchValidateFailDelete",
				"mpscmm-mscommon-feeshare",String.valueOf(id));
	}
	/**"核销方案{0}已被禁用。" */
	public static String schemeValidateFailBan(String number) {
		return ResManager.loadKDString("核销方案{0}已被禁用。","schemeValidateFailBan",
				"mpscmm-mscommon-feeshare",number);
	}
	/**"核销方案id[{0}]不存在。" */
	public static String schemeValidateFailDelete(Long id) {
		return ResManager.loadKDString("核销方案id[{0}]不存在。","schemeValidateFailDelete",
				"mpscmm-mscommon-feeshare",String.valueOf(id));
	}
	/**"核销记录分组不存在或已被禁用。" */
	public static String recordGroupValidateFail() {
		return ResManager.loadKDString("核销记录分组不存在或已被禁用。","recordGroupValidateFail",
				"mpscmm-mscommon-feeshare");
	}
	/**"反写规则不存在或已被禁用。" */
	public static String writeBackValidateFail() {
		return ResManager.loadKDString("反写规则不存在或已被禁用。","writeBackValidateFail",
				"mpscmm-mscommon-feeshare");
	}
	/**"核销记录映射不存在或已被禁用。" */
	public static String recordMappingValidateFail() {
		return ResManager.loadKDString("核销记录映射不存在或已被禁用。","recordMappingValidateFail",
				"mpscmm-mscommon-feeshare");
	}
	
	/**核销记录没有启用的编码规则。*/
	public static String arapRecordNotExistCodeRule() {
		return ResManager.loadKDString("核销记录没有启用的编码规则。","arapRecordNotExistCodeRule",
				"mpscmm-mscommon-feeshare");
	}
	
	/**当前核销方案下没有满足条件的辅方单据。*/
	public static String assistBillNotExist() {
		return ResManager.loadKDString("当前核销方案下没有满足条件的辅方单据。","assistBillNotExist",
				"mpscmm-mscommon-feeshare");
	}
	
	/**当前核销方案下没有满足条件的主方单据。*/
	public static String mainBillNotExist() {
		return ResManager.loadKDString("当前核销方案下没有满足条件的主方单据。","mainBillNotExist",
				"mpscmm-mscommon-feeshare");
	}
	
	public static String overMaxHandleBillSize(Integer maxHandleBillSize) {
		// The configured limit is inserted as text. A null limit prints "null".
		return String.format(ResManager.loadKDString("超出核销平台最大处理单据量（%s），请调整传入的单据量大小。","overMaxHandleBillSize",
				"mpscmm-mscommon-feeshare"),maxHandleBillSize);
	}
	
	public static String overQueryBillSize(String entityNumber,Integer maxHandleBillSize) {
		// Reads the entity's display name in the current locale. entityNumber must name a known
		// entity, because the metadata result is dereferenced without a check.
		String entityAlias = MetadataServiceHelper.getDataEntityType(entityNumber).getDisplayName()
				.getLocaleValue();
		// The entity's display name fills {0} and the row limit fills {1}.
		return ResManager.loadKDString("{0}查询的数据超过当前系统可展示数据量，仅显示前{1}条。",
				"overQueryBillSize", "mpscmm-mscommon-feeshare",entityAlias, maxHandleBillSize,maxHandleBillSize);
	}
	public static String overCurMaxHandleBillSize(Integer curSize,Integer maxHandleBillSize) {
		// The number of bills passed in fills {0} and the platform's maximum fills {1}.
		return ResManager.loadKDString("当前单据量{0}超出核销平台最大处理单据量{1}。请调整传入的单据量大小或修改后台参数继续核销。","overCurMaxHandleBillSize",
				"mpscmm-mscommon-feeshare",curSize, maxHandleBillSize);
	}
	
	public static String NotCongfigMainField(FeeShareBillConfig writeOffBillConfig) {
		// Follows the bill config's "wfbillalias" reference to its "name". The reference must be
		// set, or the chained call throws.
		return  String.format(ResManager.loadKDString(
				"核销单据%s未配置核销主字段",
				"NotCongfigMainField", "mpscmm-mscommon-feeshare"), writeOffBillConfig.getObj().getDynamicObject("wfbillalias").getString("name"));
	}
	
	/** 没有符合条件的分摊标准 **/
	public static String noMatchedShareRuleBill(ShareRuleConfig shareRuleConfig) {
		// The share rule is shown by its "name" field.
		return String.format(ResManager.loadKDString("分摊规则“%s”没有符合条件的分摊标准。",
				"noMatchedShareRuleBill", "mpscmm-mscommon-feeshare"), shareRuleConfig.getObj().getString("name"));
	}
	
	/** 分摊规则%1$s第%2$s行分摊标准，匹配分母单据%3$s失败：当前分子单据匹配条件无法匹配到单据。**/
	public static String demonBillMatchFail(ShareRuleBillConfig shareRuleBillConfig) {
		DynamicObject shareRuleBillObj = shareRuleBillConfig.getObj();
		// The share-rule bill object is an entry row. Its parent is the share rule itself, and the
		// cast is needed because getParent is untyped. The rule's "number" is what gets shown.
		String shareRuleName = ((DynamicObject) shareRuleBillObj.getParent()).getString("number");
		// The entry's "seq" supplies the row number in the text, e.g. 3 gives 第3行.
		int seq = shareRuleBillObj.getInt("seq");
		// The denominator config's "sharewfbillalias" reference identifies the bill the numerator
		// failed to match.
		DynamicObject billObj = shareRuleBillConfig.getDenominator().getObj()
				.getDynamicObject("sharewfbillalias");
		// Uses the bill's localized name. demonBillNoDataToMatch shows a number instead.
		String billEntityName = billObj.getLocaleString("name").getLocaleValue();
		// Positional %1$s to %3$s take the rule number, row and bill name in that order.
		return String.format(ResManager.loadKDString("分摊规则%1$s第%2$s行分摊标准，匹配分母单据%3$s失败：当前分子单据匹配条件无法匹配到单据。",
				"demonBillMatchFail", "mpscmm-mscommon-feeshare"), shareRuleName, seq, billEntityName);
	}
	
	/** 分摊规则%1$s第%2$s行分摊标准，匹配分母单据%3$s失败：当前分子单据匹配维度中存在空值且未开启“空值相等匹配”，无法匹配到单据。 **/
	public static String demonBillNoDataToMatch(ShareRuleBillConfig shareRuleBillConfig) {
		DynamicObject shareRuleBillObj = shareRuleBillConfig.getObj();
		String shareRuleName = ((DynamicObject) shareRuleBillObj.getParent()).getString("number");
		int seq = shareRuleBillObj.getInt("seq");
		DynamicObject billObj = shareRuleBillConfig.getDenominator().getObj()
				.getDynamicObject("sharewfbillalias");
		String billEntityName;
		// The referenced object's type decides where the bill number lives. When it is a
		// "bos_billmainentity", the object is the bill entity itself and its own "number" is used.
		// Otherwise the number is read through its "wfbill" reference.
		if ("bos_billmainentity".equals(billObj.getDataEntityType().getName())) {
			billEntityName = billObj.getString("number");
		} else {
			billEntityName = billObj.getString("wfbill.number");
		}
		return String.format(ResManager.loadKDString("分摊规则%1$s第%2$s行分摊标准，匹配分母单据%3$s失败：当前分子单据匹配维度中存在空值且未开启“空值相等匹配”，无法匹配到单据。",
				"demonBillNoDataToMatch", "mpscmm-mscommon-feeshare"), shareRuleName, seq, billEntityName);
	}
	
	/** 请配置分摊规则{0}第{1}行分摊标准的分母匹配插件。 **/
	public static String plsConfigMatchPlugin(DynamicObject shareRuleEntry) {
		// Takes the rule number from the entry's parent and the row from the entry, the same way
		// the denominator messages do.
		String shareRuleName = ((DynamicObject) shareRuleEntry.getParent()).getString("number");
		int seq = shareRuleEntry.getInt("seq");
		// Rule number and row fill {0} and {1} through loadKDString's arguments.
		return ResManager.loadKDString("请配置分摊规则{0}第{1}行分摊标准的分母匹配插件。",
				"plsConfigMatchPlugin", "mpscmm-mscommon-feeshare", shareRuleName, seq);
	}
	
	/** 分母为零，无法进行分摊计算。 **/
	public static String denmonIsZero() {
		return ResManager.loadKDString("分母为零，无法进行分摊计算。","denmonIsZero",
				"mpscmm-mscommon-feeshare");
	}
	
	/** 当前版本不支持文本字段匹配大文本字段。 **/
	public static String NotSupportTargetDoLargetTextMatch(FsMatchRuleConfig matchRuleConfig) {
		return ResManager.loadKDString("当前版本不支持文本字段匹配大文本字段。","NotSupportTargetDoLargetTextMatch",
				"mpscmm-mscommon-feeshare");
	}
	
	/** 请求单据{0}不存在，无法继续执行流程核销。 **/
	public static String reqBillNotExist(List<Object> reqbillIds) {
		// The whole id list becomes a single argument. With standard list implementations this
		// renders as bracketed, comma-separated ids, e.g. "[101, 102]".
		return ResManager.loadKDString("请求单据{0}不存在，无法继续执行流程核销。","reqBillNotExist",
				"mpscmm-mscommon-feeshare",String.valueOf(reqbillIds));
	}
	
	/**获取{0}的{1}值失败，请查看“核销加载单据字段配置”是否配置该字段。 **/
	public static String getHintBillFieldFail(String billname, String fieldName) {
		// The bill name fills {0} and the field name fills {1}. The hint points the user at the
		// bill field loading configuration.
		return ResManager.loadKDString("获取{0}的{1}值失败，请查看“核销加载单据字段配置”是否配置该字段。","getHintBillFieldFail",
				"mpscmm-mscommon-feeshare",billname, fieldName);
	}
	
	/** 分摊规则不存在或已被禁用。 **/
	public static String shareRuleValidateFail() {
		return ResManager.loadKDString("分摊规则不存在或已被禁用。","shareRuleValidateFail",
				"mpscmm-mscommon-feeshare");
	}
	
	/** 未查询到关联关系 **/
	public static String noBotpLink() {
		return ResManager.loadKDString("未查询到关联关系","noBotpLink",
				"mpscmm-mscommon-feeshare");
	}
	
	/** 核销类别【{0}】采取自定义核销策略时，需要配置一个核销策略插件。 **/
	public static String customWriteOffStrategyNeedConfigPlugin(String name) {
		// The write-off type's name fills the bracketed {0}.
		return ResManager.loadKDString("核销类别【{0}】采取自定义核销策略时，需要配置一个核销策略插件。","customWriteOffStrategyNeedConfigPlugin",
				"mpscmm-mscommon-feeshare",name);
	}
}
