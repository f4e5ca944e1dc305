/*
 * Wraps one scheme row and reads its name, unconditional-match flag, id, and the ids of its linked
 * match and share rules straight from the DynamicObject on each call.
 */
package kd.mpscmm.mscommon.feeshare.business.config.vo;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 对象映射-- 分摊单规则方案子项
 *
 *
 */
public class FsSchemeConfig extends AbstractObjToFSTypeConfig {


    public static FsSchemeConfig build(DynamicObject obj){
        FsSchemeConfig config = new FsSchemeConfig(obj);
        return config ;
    }

    private FsSchemeConfig(DynamicObject obj) {
        super(obj);
    }

    public String getName() {
        return getObj().getString("name");
    }

    /**
     * Tells the parent class which field of the row holds the write-off type.
     */
    @Override
    protected String writeOffTypeKey(){
        return "writeofftype";
    }

    /**
     * 方案是否无条件
     * @return
     */
    public boolean isNoCondition(){
        return getObj().getBoolean("isunconditionmatch");
    }

    /**
     * 方案Id
     * @return
     */
    public Long getId(){
        // The cast requires the row's primary key to be a Long.
        return (Long) getObjId();
    }

    /**
     * Returns null, not zero, when no match rule is linked. getShareRuleId applies the same rule
     * to "sharerule".
     */
    public Long getMatchRuleId(){
        DynamicObject matchrule = getObj().getDynamicObject("matchrule");
        if(matchrule!= null){
            return (Long) matchrule.getPkValue();
        }else {
            return null;
        }
    }

    public Long getShareRuleId(){
        DynamicObject matchrule = getObj().getDynamicObject("sharerule");
        if(matchrule!= null){
            return (Long) matchrule.getPkValue();
        }else {
            return null;
        }
    }

}
