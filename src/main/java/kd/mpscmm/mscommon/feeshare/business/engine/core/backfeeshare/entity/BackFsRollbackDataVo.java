/*
 * Keeps what a rollback of one entry's fee share reversal needs: the entry as it was before the
 * change, that entry's write-back detail with rollback SQL and old values, and the share type it
 * belongs to.
 */
package kd.mpscmm.mscommon.feeshare.business.engine.core.backfeeshare.entity;

import kd.bos.dataentity.entity.DynamicObject;
import kd.mpscmm.mscommon.feeshare.business.config.vo.FeeShareTypeConfig;

/**
 * 存储回滚所需的修改前原值<br>
 * 
 *
 */

public class BackFsRollbackDataVo {

    /** 分录改变之前的值 */
    private DynamicObject oldEntry;
    /** 分录反核销明细 */
    private EntryBackFeeShareDetail writeOffDetail;
    /** 核销类型 */
    private FeeShareTypeConfig conf;

    public DynamicObject getOldEntry() {
        return oldEntry;
    }

    public void setOldEntry(DynamicObject oldEntry) {
        this.oldEntry = oldEntry;
    }

    public EntryBackFeeShareDetail getWriteOffDetail() {
        return writeOffDetail;
    }

    public void setWriteOffDetail(EntryBackFeeShareDetail writeOffDetail) {
        this.writeOffDetail = writeOffDetail;
    }

    public FeeShareTypeConfig getConf() {
        return conf;
    }

    public void setConf(FeeShareTypeConfig conf) {
        this.conf = conf;
    }
}
