package kd.mpscmm.mscommon.writeoff.business.config.vo;

/**
 * BOTP settings of a bill the write-off generates downstream.
 */
public class BillBotpConfig {

    /** 是否删除源单 */
    private Boolean delete;

    /** 下推过滤条件 */
    private String filterString;

    /** 下推使用规则 */
    private String botpRule;

    public Boolean getDelete() {
        return delete;
    }

    public String getFilterString() {
        return filterString;
    }

    public String getBotpRule() {
        return botpRule;
    }
}
