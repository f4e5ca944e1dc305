/*
 * A transaction listener that deletes the snapshots the given context saved in this run when the
 * transaction rolls back. On commit it does nothing.
 */
package kd.mpscmm.mscommon.feeshare.business.engine.core.listener;

import kd.bos.db.tx.CommitListener;
import kd.mpscmm.mscommon.feeshare.business.engine.core.context.FeeShareSnapshotContext;

/**
 * 主事务回滚时删除本次保存的分摊快照
 */
public class FsSnapListener implements CommitListener {

    private final FeeShareSnapshotContext snapshotContext;

    public FsSnapListener(FeeShareSnapshotContext snapshotContext) {
        this.snapshotContext = snapshotContext;
    }

    @Override
    public void onCommitted() {
    }

    @Override
    public void onRollbacked() {
        // The snapshots were saved in their own transaction, so the rollback alone does not remove
        // them.
        snapshotContext.deleteSnapShoots();
    }
}
