package kd.mpscmm.mscommon.writeoff.business.engine.core.backwriteoff.entity;

import java.io.Serializable;

/**
 * Base of the reverse write-off request parameters.
 */
public class BackWfParam implements Serializable {
}
