package kd.sdk.mpscmm.mscommon.writeoff.extpoint;

import java.util.Set;

/**
 * Base of every write-off extension point: a plug-in applies to the write-off types it names.
 */
public interface IWriteOffBasePlugin {

    /**
     * @return ids of the write-off types this plug-in applies to
     */
    Set<Long> getWriteOffTypeIds();
}
