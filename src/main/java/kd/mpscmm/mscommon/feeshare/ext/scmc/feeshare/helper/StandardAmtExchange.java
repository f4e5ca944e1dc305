/*
 * Holds a fixed standard currency, exchange rate table id and amount precision, and returns them
 * through the getters that the conversion logic in AbstractStandardAmtExchange relies on. The
 * values are set once at construction and never change.
 */
package kd.mpscmm.mscommon.feeshare.ext.scmc.feeshare.helper;

import kd.bos.dataentity.entity.DynamicObject;

public class StandardAmtExchange extends AbstractStandardAmtExchange {
   
	private DynamicObject standardcurrency; 
	private Long exratetableid;
	@Deprecated
	private String convertmode;
	private int precision;
	
	/**
	 * 初始化时获取金额精度
	 */
	@Deprecated
	public StandardAmtExchange(DynamicObject standardcurrency, Long exratetableid, String convertmode) {
		init(standardcurrency, exratetableid, convertmode);
	}
	
	/**
	 * 初始化时获取金额精度
	 */
	public StandardAmtExchange(DynamicObject standardcurrency, Long exratetableid) {
		// convertmode stays null on this path, so getConvertMode returns null.
		init(standardcurrency, exratetableid, null);
	}
	
	private void init(DynamicObject standardcurrency, Long exratetableid, String convertmode) {
		this.standardcurrency = standardcurrency;
		this.exratetableid = exratetableid;
		this.convertmode = convertmode;
		// The precision is copied once from the currency's "amtprecision", so later changes to
		// that object are not seen. A null currency fails here.
		this.precision = this.standardcurrency.getInt("amtprecision");
	}
	
	@Override
	public DynamicObject getStandardCurrency(){
		return this.standardcurrency;
	}
	
	@Override
	@Deprecated
	public String getConvertMode(){
		return this.convertmode;
	}
	
	@Override
	public Object getExRateTableID(){
		return this.exratetableid;
	}
	
	@Override
	public int getStandardAmtPrecision(){
		return this.precision;
	}
}
