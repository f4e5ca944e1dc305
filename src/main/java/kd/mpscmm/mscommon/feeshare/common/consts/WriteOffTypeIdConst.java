package kd.mpscmm.mscommon.feeshare.common.consts;

/**
 * 预置分摊类别、匹配规则ID
 */
public class WriteOffTypeIdConst {

    /**
     * 核销类别：实际费用分摊
     */
    public static final Long HXLB_ACTUALFEE_SHARE = 1001L;

    /**
     * 核销类别：暂估费用分摊
     */
    public static final Long HXLB_ESTFEE_SHARE = 1002L;

    /**
     * 匹配规则：实际费用分摊插件匹配
     */
    public static final Long PPGZ_ACT_SHARE_PLUGIN_MATCH = 2001L;

    /**
     * 匹配规则：暂估费用分摊插件匹配
     */
    public static final Long PPGZ_EST_SHARE_PLUGIN_MATCH = 2002L;
}
