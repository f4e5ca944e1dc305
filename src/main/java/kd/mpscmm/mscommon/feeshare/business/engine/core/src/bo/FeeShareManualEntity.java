/*
 * Carries a bill config and a map of current main-field values keyed by object for manual fee
 * sharing. It also holds the main field key and an id key derived from that key whenever it is
 * set.
 */
package kd.mpscmm.mscommon.feeshare.business.engine.core.src.bo;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.mpscmm.mscommon.feeshare.business.config.vo.FeeShareBillConfig;

public class FeeShareManualEntity {

	private FeeShareBillConfig billConfig;

	private Map<Object, BigDecimal> curMainFieldValueMap;

	private String mainFieldKey;

	private String mainFieldIdKey;

	public FeeShareManualEntity(FeeShareBillConfig billConfig, Map<Object, BigDecimal> curMainFieldValueMap) {
		super();
		this.billConfig = billConfig;
		this.curMainFieldValueMap = curMainFieldValueMap;
	}

	public FeeShareBillConfig getBillConfig() {
		return billConfig;
	}

	public Map<Object, BigDecimal> getCurMainFieldValueMap() {
		return curMainFieldValueMap;
	}

	/**
	 * For example, "entry.amount" splits into two parts, so the id key becomes "entry", while
	 * "amount" alone gives "id". An empty or null key leaves the previous id key in place.
	 */
	public void setMainFieldKey(String mainFieldKey) {
		this.mainFieldKey = mainFieldKey;
		if (StringUtils.isNotEmpty(mainFieldKey)) {
			// a dotted key lives on an entry, whose id key is the leading part
			String[] split = mainFieldKey.split("\\.");
			if (split.length > 1) {
				this.mainFieldIdKey = split[0];
			} else {
				this.mainFieldIdKey = "id";
			}
		}
	}

	public String getMainFieldKey() {
		return mainFieldKey;
	}

	public String getMainFieldIdKey() {
		return mainFieldIdKey;
	}

}
