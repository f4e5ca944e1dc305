/*
 * Base for fee-share type contexts. It holds the type configuration given at construction, and
 * this class offers no setter for it.
 */
package kd.mpscmm.mscommon.feeshare.business.engine.core.context;

import kd.mpscmm.mscommon.feeshare.business.config.vo.FeeShareTypeConfig;

public  abstract class AbstractFeeShareTypeContext {

    // 类别信息
    private FeeShareTypeConfig typeConfig;


    public AbstractFeeShareTypeContext(FeeShareTypeConfig typeConfig) {
        this.typeConfig = typeConfig;
    }

    public FeeShareTypeConfig getTypeConfig() {
        return typeConfig;
    }
}
