package kd.mpscmm.mscommon.feeshare.ext.scmc.feeshare.helper;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 本位币金额转换接口
 *
 */
public interface IStandardAmtExchange {

    /**
	 * 根据原币金额按汇率表及币别取本位币金额
	 * 
	 * @param sourceAmt
	 * @param sourcecurrency
	 * @param exratedate
	 * @return
	 */
	BigDecimal exchangeToStandardAmt(BigDecimal sourceAmt, DynamicObject sourcecurrency, Date exratedate);
	
	/**
	 * 根据本位币金额按汇率表及币别取对应币别金额（与上面的操作相反）
	 * 
	 * @param standardAmt
	 * @param targetCurrency
	 * @param exratedate
	 * @return
	 */
	BigDecimal exchangeToSourceAmt(BigDecimal standardAmt, DynamicObject targetCurrency, Date exratedate); 

	/**
	 * 返回组织对应的本位币信息
	 */
	DynamicObject getStandardCurrency();

	/**
	 * 返回组织对应的本位币精度
	 */
	int getStandardAmtPrecision();

	/**
	 * 返回组织对应的汇率转换方式名称
	 */
	String getConvertMode();
	
	/**
	 * 返回汇率表获取时的FID
	 */
	Object getExRateTableID();
	
	/**
	 * 按指定汇率表获取明细币别金额到本位币金额的汇率值
	 * 
	 * @param sourcecurrency
	 * @param exratedate
	 * @return
	 */
	BigDecimal getExchangeRate(DynamicObject sourcecurrency, Date exratedate);
}
