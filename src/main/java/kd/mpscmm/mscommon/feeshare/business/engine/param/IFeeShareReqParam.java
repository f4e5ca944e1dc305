/*
 * Marker interface with no methods, implemented by fee-share request parameter classes.
 */
package kd.mpscmm.mscommon.feeshare.business.engine.param;

public interface IFeeShareReqParam {
}
