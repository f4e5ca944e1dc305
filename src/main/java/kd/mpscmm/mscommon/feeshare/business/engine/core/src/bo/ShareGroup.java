/*
 * Carries the main and assist queues of fee-share objects for one share-rule bill config. The
 * lists are stored by reference, so changes the caller makes to them show through the getters and
 * through getQueues.
 */
package kd.mpscmm.mscommon.feeshare.business.engine.core.src.bo;

import java.util.ArrayList;
import java.util.List;

import kd.mpscmm.mscommon.feeshare.business.config.vo.sharerule.ShareRuleBillConfig;
import kd.sdk.mpscmm.mscommon.feeshare.params.FeeShareObjectBase;

/**
 * 分摊组：一条分摊规则单据配置下的主队列（被分摊方）和辅队列（分摊到的单据行）
 */
public class ShareGroup {

    private final ShareRuleBillConfig shareRuleBillConfig;

    private final List<FeeShareObjectBase> mainQueue;

    private final List<FeeShareObjectBase> assistQueue;

    public ShareGroup(ShareRuleBillConfig shareRuleBillConfig, List<FeeShareObjectBase> mainQueue,
        List<FeeShareObjectBase> assistQueue) {
        this.shareRuleBillConfig = shareRuleBillConfig;
        this.mainQueue = mainQueue;
        this.assistQueue = assistQueue;
    }

    public ShareRuleBillConfig getShareRuleBillConfig() {
        return shareRuleBillConfig;
    }

    public List<FeeShareObjectBase> getMainQueue() {
        return mainQueue;
    }

    public List<FeeShareObjectBase> getAssitQueue() {
        return assistQueue;
    }

    /**
     * 生成记录的队列顺序：主队列在前，辅队列在后
     */
    public List<List<FeeShareObjectBase>> getQueues() {
        // Builds a new two-element outer list on each call, but the inner lists are the stored
        // queues themselves. Index 0 is always the main queue and index 1 the assist queue.
        List<List<FeeShareObjectBase>> queues = new ArrayList<>(2);
        queues.add(mainQueue);
        queues.add(assistQueue);
        return queues;
    }
}
