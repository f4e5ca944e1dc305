package kd.mpscmm.mscommon.writeoff.common.consts;

/**
 * Templates a write-off record bill inherits from.
 */
public enum WriteoffTemplateTypeEnum {

    /** 主辅核销模板: 主单据在表头, 辅单据在分录 */
    TEMPLATE_MAIN_ASSIST,

    /** 上下游核销模板: 每个单据一行分录 */
    TEMPLATE_UP_DOWN
}
