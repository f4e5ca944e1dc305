package kd.mpscmm.mscommon.writeoff.lang;

import kd.bos.dataentity.resource.ResManager;

/**
 * Nouns naming the match conditions in the match log, loaded from resource group
 * "mpscmm-mscommon-writeoff".
 */
public class NounLang {

	/** "BOTP关联关系" */
	public static String botpLink() {
		return ResManager.loadKDString("BOTP关联关系", "botpLink",
				"mpscmm-mscommon-writeoff");
	}

	/** "核销主字段【{0}】" */
	public static String mainField(String fieldKey) {
		return ResManager.loadKDString("核销主字段【{0}】", "mainField",
				"mpscmm-mscommon-writeoff", fieldKey);
	}

	/** "扩展插件【{0}】过滤条件" */
	public static String extFilter(Class<?> pluginClass) {
		return ResManager.loadKDString("扩展插件【{0}】过滤条件", "extFilter",
				"mpscmm-mscommon-writeoff", pluginClass.getName());
	}
}
