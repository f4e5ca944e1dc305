/*
 * Subclasses supply the standard currency, the rate table id and the standard precision, and both
 * conversion methods get their rate from getExchangeRate.
 */
package kd.mpscmm.mscommon.feeshare.ext.scmc.feeshare.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * 本位币金额转换<br>
 * 按汇率表取币别到本位币的汇率：本位币金额 = 原币金额 × 汇率，原币金额 = 本位币金额 ÷ 汇率，
 * 结果按各自币别的金额精度四舍五入
 */
public abstract class AbstractStandardAmtExchange implements IStandardAmtExchange {

    @Override
    public BigDecimal exchangeToStandardAmt(BigDecimal sourceAmt, DynamicObject sourcecurrency, Date exratedate) {
        BigDecimal rate = getExchangeRate(sourcecurrency, exratedate);
        // Example: 10 at rate 7.1234 with a standard precision of 2 gives 71.23.
        return sourceAmt.multiply(rate).setScale(getStandardAmtPrecision(), RoundingMode.HALF_UP);
    }

    @Override
    public BigDecimal exchangeToSourceAmt(BigDecimal standardAmt, DynamicObject targetCurrency, Date exratedate) {
        BigDecimal rate = getExchangeRate(targetCurrency, exratedate);
        // Example: 100 at rate 7 with a target precision of 2 gives 14.29.
        return standardAmt.divide(rate, targetCurrency.getInt("amtprecision"), RoundingMode.HALF_UP);
    }

    @Override
    public BigDecimal getExchangeRate(DynamicObject sourcecurrency, Date exratedate) {
        Object standardCurrencyId = getStandardCurrency().getPkValue();
        // 币别即本位币，汇率为1
        if (standardCurrencyId.equals(sourcecurrency.getPkValue())) {
            return BigDecimal.ONE;
        }
        // The casts need both currency ids and the table id to be Long values.
        return BaseDataServiceHelper.getExchangeRate((Long) getExRateTableID(), (Long) sourcecurrency.getPkValue(),
            (Long) standardCurrencyId, exratedate);
    }
}
