/*
 * Holds a bill configuration and a map of serialized conditions, and turns them into write-off
 * filters for automatic fee sharing. getQFilter always starts with the page filter read from the
 * "pageFilter" entry. It then adds one condition filter for each of "wfTypeFilter" and
 * "wfTypeCFilter" that is non-empty, built against the entity named by the bill config's bill
 * type. At least one of those two entries must be present, or the call throws a business
 * exception.
 */
package kd.mpscmm.mscommon.feeshare.business.engine.core.src.bo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;
import kd.mpscmm.mscommon.feeshare.business.config.vo.FeeShareBillConfig;
import kd.mpscmm.mscommon.writeoff.business.engine.core.match.entity.filter.FilterFactory;
import kd.mpscmm.mscommon.writeoff.business.engine.core.match.entity.filter.IWFFilter;
import kd.mpscmm.mscommon.writeoff.business.engine.core.match.entity.filter.impl.QWFFilter;

public class FeeShareAutoManualEntiy {

	private FeeShareBillConfig billConfig;

	private Map<String, String> conditionMap;

	public FeeShareAutoManualEntiy(FeeShareBillConfig billConfig, Map<String, String> conditionMap) {
		super();
		this.billConfig = billConfig;
		this.conditionMap = conditionMap;
	}

	public FeeShareBillConfig getBillConfig() {
		return billConfig;
	}

	public Map<String, String> getConditionMap() {
		return conditionMap;
	}

	/**
	 * Returns two or three filters, always in this order: the page filter, then the "wfTypeFilter"
	 * condition, then the "wfTypeCFilter" condition. For example, with only "wfTypeCFilter" set,
	 * the list holds the page filter and that one condition.
	 */
	public List<IWFFilter> getQFilter() {

		List<IWFFilter> filter = new ArrayList<>(3);

		String entityName = billConfig.getBillType();
		String pageFilter = conditionMap.get("pageFilter");
		QFilter billFilter = QFilter.fromSerializedString(pageFilter);
		QWFFilter pagewfFilter = FilterFactory.createQFilter(billFilter);
		filter.add(pagewfFilter);

		String wfTypeFilter = conditionMap.get("wfTypeFilter");
		String wfTypeCFilter = conditionMap.get("wfTypeCFilter");

		// This check runs after the page filter is already built, so a missing type condition
		// discards that work and raises the localized error instead of returning a list.
		if (StringUtils.isEmpty(wfTypeFilter) && StringUtils.isEmpty(wfTypeCFilter)) {
			throw new KDBizException(ResManager.loadKDString("分摊类别过滤条件为空不能启用自动分摊。",
					"ManualWorkflowWriteOffEngine_1", "mpscmm-mscommon-feeshare"));
		}

		CRCondition condition = null;
		if (!StringUtils.isEmpty(wfTypeFilter)) {
			condition = SerializationUtils.fromJsonString(wfTypeFilter, CRCondition.class);
		}

		if (condition != null) {
			FilterBuilder filterBuilder = new FilterBuilder(EntityMetadataCache.getDataEntityType(entityName),
					condition.getFilterCondition());
			// The builder is built before it is handed to the factory, so the wrapped condition
			// carries the finished filter.
			filterBuilder.buildFilter(false);
			filter.add(FilterFactory.createCondition(filterBuilder));
		}

		CRCondition cCondition = null;
		if (!StringUtils.isEmpty(wfTypeCFilter)) {
			cCondition = SerializationUtils.fromJsonString(wfTypeCFilter, CRCondition.class);
		}

		if (cCondition != null) {
			FilterBuilder filterBuilder = new FilterBuilder(EntityMetadataCache.getDataEntityType(entityName),
					cCondition.getFilterCondition());
			filterBuilder.buildFilter(false);
			filter.add(FilterFactory.createCondition(filterBuilder));
		}

		return filter;

	}
}
