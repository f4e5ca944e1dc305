/*
 * Contract for looking up the fee-share quantity held for a given fee-share object.
 */
package kd.mpscmm.mscommon.feeshare.business.engine.core.context;

import java.math.BigDecimal;

import kd.mpscmm.mscommon.feeshare.business.engine.core.src.bo.FeeShareObject;

/**
 * 核销数量存储 接口
 */

public interface IFeeShareQtyHolder {
    public BigDecimal getFeeShareQty(FeeShareObject writeOffObject) ;
}
