/*
 * Builds localized messages for the write-off forms. Each method looks up its text by key in the
 * resource group and fills the numbered placeholders with its arguments, in order.
 */
package kd.mpscmm.mscommon.writeoff.lang;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;

/**
 * Texts of the write-off forms, loaded from resource group "mpscmm-mscommon-writeoff".
 */
public class FormLang {

	/** "第{0}行：分子单据【{1}】与分母单据【{2}】不同，请配置分子到分母的单据匹配条件。" */
	public static String plsConfigSrcToTgtBillMatchEntry(int seq, DynamicObject numeBillAlias, DynamicObject denomBillAlias) {
		// The row number fills {0}, and the two bills' display names, read from their "name"
		// field, fill {1} and {2}.
		return ResManager.loadKDString("第{0}行：分子单据【{1}】与分母单据【{2}】不同，请配置分子到分母的单据匹配条件。",
				"plsConfigSrcToTgtBillMatchEntry", "mpscmm-mscommon-writeoff", seq,
				numeBillAlias.getString("name"), denomBillAlias.getString("name"));
	}

	/** "请先选择【{0}】的行。" */
	public static String plsParentEntrySelect(String parentEntryName) {
		return ResManager.loadKDString("请先选择【{0}】的行。", "plsParentEntrySelect",
				"mpscmm-mscommon-writeoff", parentEntryName);
	}

	/** "所选单据不存在。" */
	public static String billNotExist() {
		return ResManager.loadKDString("所选单据不存在。", "billNotExist",
				"mpscmm-mscommon-writeoff");
	}
}
