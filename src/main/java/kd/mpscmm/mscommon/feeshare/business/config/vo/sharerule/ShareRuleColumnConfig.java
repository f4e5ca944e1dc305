/*
 * An empty class with no fields or methods; it holds no configuration.
 */
package kd.mpscmm.mscommon.feeshare.business.config.vo.sharerule;

public class ShareRuleColumnConfig {
}
