package kd.mpscmm.mscommon.feeshare.business.engine.core.backfeeshare.entity;

import kd.mpscmm.mscommon.writeoff.business.engine.core.backwriteoff.entity.BackWfParam;

/**
 * 反核销入口参数VO<br>
 * 
 *
 */
public class BackFsParam extends BackWfParam {

    /** property-uid */
    private static final long serialVersionUID = 8915113174346944901L;


}
