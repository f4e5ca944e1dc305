/*
 * Serves one write-off type as a reverse write-off plug-in on three extension points at once. Its
 * checks pass every record, it adds no roll-back SQL, and its hooks before record deletion, before
 * roll-back and after write-back do nothing. The only real work is deleting the bills the
 * write-off generated. getWriteOffTypeIds reports the single type id given to the constructor.
 */
package kd.mpscmm.mscommon.writeoff.ext.defaultplugin;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.mpscmm.mscommon.writeoff.common.util.CommonUtils;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.unwirteoff.IUnWfEndWriteBackPlugin;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.unwirteoff.IUnWriteOffCheckPlugin;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.unwirteoff.IUnWriteOffPlugin;

/**
 * 反核销默认插件<br>
 * 适用于创建时的核销类别：检查通过，无额外反写SQL，删除自动生成的单据
 */
public class DefaultUnWfPlugin implements IUnWfEndWriteBackPlugin, IUnWriteOffPlugin, IUnWriteOffCheckPlugin {

    /** 核销类别id */
    private final Long typeId;

    public DefaultUnWfPlugin(Long typeId) {
        this.typeId = typeId;
    }

    /**
     * @param isCa 是否冲销范本
     */
    public DefaultUnWfPlugin(Long typeId, Boolean isCa) {
        // The flag is taken and dropped, so both constructors build the same plug-in.
        this(typeId);
    }

    @Override
    public Set<Long> getWriteOffTypeIds() {
        return CommonUtils.getIdSet(typeId);
    }

    @Override
    public void endWriteBack(String dbRouteKey, List<DynamicObject> records) {
    }

    @Override
    public void autoBillDelete(String billType, List<Long> ids) {
        // Builds one "id in" filter over all the given ids, so the bills of that type are deleted
        // in a single call.
        DeleteServiceHelper.delete(billType, new QFilter("id", "in", ids).toArray());
    }

    @Override
    public void beforeWfRecordDelete(List<DynamicObject> records) {
    }

    @Override
    public void beforeBackWriteOff(DynamicObject record) {
    }

    @Override
    public Map<String, Map<String, List<Object[]>>> buildBackSql(List<DynamicObject> records) {
        // Null stands for no SQL; MapUtils.add treats a null map as adding nothing.
        return null;
    }

    @Override
    public boolean check(DynamicObject record) {
        // Returning true lets every single record through to the reverse.
        return true;
    }

    @Override
    public void check(List<DynamicObject> records) {
    }
}
