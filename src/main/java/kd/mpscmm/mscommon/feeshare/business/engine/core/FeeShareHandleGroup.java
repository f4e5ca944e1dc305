/*
 * Pairs one rule match group with the share objects matched under it, starting with an empty,
 * replaceable list. isMainMatch reports whether the group carries a share rule bill config.
 */
package kd.mpscmm.mscommon.feeshare.business.engine.core;

import java.util.ArrayList;
import java.util.List;

import kd.mpscmm.mscommon.feeshare.business.engine.core.src.bo.FeeShareMatchGroup;
import kd.mpscmm.mscommon.feeshare.business.engine.core.src.bo.FeeShareObject;

/**
 * 处理组
 */
public class FeeShareHandleGroup {
    /**
     * 关联的规则组
     */
    private FeeShareMatchGroup group;
    /**
     * 规则组中匹配的队列
     */
    private List<FeeShareObject> matchedQueues = new ArrayList<>();

    public FeeShareHandleGroup(FeeShareMatchGroup group) {
        this.group = group;
    }

    public FeeShareMatchGroup getGroup() {
        return group;
    }

    public List<FeeShareObject> getMatchedQueues() {
        return matchedQueues;
    }

    public void setMatchedQueues(List<FeeShareObject> matchedQueues) {
        this.matchedQueues = matchedQueues;
    }

    /**
     * True only when the wrapped group has a non-null bill config. A group left null by the
     * constructor makes this throw NullPointerException.
     */
    public boolean isMainMatch() {
        return group.getShareRuleBillConfig() != null;
    }
}
