package kd.mpscmm.mscommon.writeoff.common.helper;

import kd.bos.entity.MainEntityType;
import kd.mpscmm.mscommon.writeoff.common.consts.WriteoffTemplateTypeEnum;

/**
 * Helpers about write-off record bills.
 */
public class WriteOffRecordHelper {

    /**
     * @param recordEntity a record bill built on a write-off record template
     * @return the type of its template, null when the template is not known
     */
    public static WriteoffTemplateTypeEnum getWfTemplateTypeByChildEntity(String recordEntity) {
        MainEntityType template = EntityParseHelper.getInheritEntity(recordEntity);
        if (template != null && "msmod_updownamounttpl".equals(template.getName())) {
            return WriteoffTemplateTypeEnum.TEMPLATE_UP_DOWN;
        }
        return null;
    }
}
