package kd.mpscmm.mscommon.feeshare.business.engine.core.backfeeshare;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 抽象反冲策略<br>
 * 所有反冲逻辑变化点由此类向外抛出<br>
 */
public interface IBackFsStrategy {

    /**
     * 单据反冲回写逻辑操作<br>
     * 
     * @param bill 核销单据
     */
    void backWriteOff(DynamicObject bill);

    /**
     * 单据分录反冲回写逻辑操作<br>
     * 
     * @param entry 单据分录
     * @param entryMap 分录数据汇总
     */
    void entryBackWriteOff(DynamicObject entry, Map<String, List<DynamicObject>> entryMap);
}
