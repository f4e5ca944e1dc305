package kd.mpscmm.mscommon.writeoff.common.util;

import kd.bos.exception.KDBizException;

/**
 * A business warning: the user must act before going on.
 */
public class WfWarnException extends KDBizException {

    public WfWarnException(String message) {
        super(message);
    }
}
