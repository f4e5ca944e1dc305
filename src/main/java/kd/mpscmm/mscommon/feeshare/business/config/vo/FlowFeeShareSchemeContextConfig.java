/*
 * Wraps one scheme row under a workflow bill row and exposes the row's seq and the id of the
 * scheme it references.
 */
package kd.mpscmm.mscommon.feeshare.business.config.vo;

import kd.bos.dataentity.entity.DynamicObject;
import kd.mpscmm.mscommon.writeoff.business.config.vo.AbstractObjMappingConfig;

/**
 * 流程分摊单据配置下的方案行（msmod_sch_subentry）：sub_wf_scheme 分摊方案，按 seq 顺序执行
 */
public class FlowFeeShareSchemeContextConfig extends AbstractObjMappingConfig {

    FlowFeeShareSchemeContextConfig(DynamicObject obj) {
        super(obj);
    }

    public Integer getSort() {
        return getObj().getInt("seq");
    }

    public Long getSchemeId() {
        // Read through the same sub_wf_scheme reference whose enable flag FlowFeeShareConfig
        // checks.
        return getObj().getDynamicObject("sub_wf_scheme").getLong("id");
    }
}
