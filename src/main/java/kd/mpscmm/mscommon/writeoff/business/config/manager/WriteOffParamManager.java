/*
 * Holds the settings of one run with fixed defaults: sharing is on and at most 5000 bills are
 * handled per pass, and create returns a fresh instance holding them.
 */
package kd.mpscmm.mscommon.writeoff.business.config.manager;

/**
 * Write-off parameters of one run.
 */
public class WriteOffParamManager {

    /** 平台是否支持共享分摊 */
    private boolean writeOffShare = true;

    /** 单次最大处理单据数 */
    private Integer maxHandleBillSize = 5000;

    public static WriteOffParamManager create() {
        return new WriteOffParamManager();
    }

    public boolean isWriteOffShare() {
        return writeOffShare;
    }

    public Integer getMaxHandleBillSize() {
        return maxHandleBillSize;
    }
}
