package kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff;

import kd.sdk.mpscmm.mscommon.writeoff.extpoint.IWriteOffBasePlugin;

/**
 * Extension point of the write-off strategy.
 */
public interface IWriteOffStrategyPlugin extends IWriteOffBasePlugin {
}
