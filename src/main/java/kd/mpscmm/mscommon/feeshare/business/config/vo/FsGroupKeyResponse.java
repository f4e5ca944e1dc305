/*
 * Mutable result holder: groupKey is set once the key is built, and plugin condition names
 * accumulate alongside it.
 */
package kd.mpscmm.mscommon.feeshare.business.config.vo;

import java.util.ArrayList;
import java.util.List;

/**
 * 分组Key：字段值拼接的分组key及匹配插件条件名称
 */
public class FsGroupKeyResponse {

    private String groupKey;

    /**
     * Names keep their add order, and duplicates are not removed.
     */
    private List<String> pluginConditionNames = new ArrayList<>(4);

    public String getGroupKey() {
        return groupKey;
    }

    public void setGroupKey(String groupKey) {
        this.groupKey = groupKey;
    }

    public void addPluginConditionName(String name) {
        pluginConditionNames.add(name);
    }
}
