package kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff;

import kd.sdk.mpscmm.mscommon.writeoff.extpoint.IWriteOffBasePlugin;

/**
 * Extension point called after a write-off has written the bills back.
 */
public interface IWfEndWriteBackPlugin extends IWriteOffBasePlugin {
}
