// Stand-in for the host platform's API (kd.bos): callback of a transaction, registered by TX.addCommitListener.
package kd.bos.db.tx;

public interface CommitListener {

    /** Runs after the transaction committed. */
    void onCommitted();

    /** Runs after the transaction rolled back. */
    default void onRollbacked() {
    }
}
