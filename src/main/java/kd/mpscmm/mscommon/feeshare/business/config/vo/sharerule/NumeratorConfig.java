/*
 * Numerator side of a share rule; it keeps every denominator behaviour and differs only in type.
 */
package kd.mpscmm.mscommon.feeshare.business.config.vo.sharerule;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 共享分摊规则配置
 * 分子
 *
 */
public class NumeratorConfig extends DenominatorConfig {

    NumeratorConfig(DynamicObject obj) {
        super(obj);
    }
}
