/*
 * Queries a bill entity for its id, the entry id when an entry key is given, and every field
 * registered for that entity, and returns flat rows.
 */
package kd.mpscmm.mscommon.feeshare.business.engine.core.match;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.mscommon.feeshare.business.config.manager.BillFieldInfoManager;

/**
 * 单据数据源：按已登记的字段查询单据，按分录展开，每个分录行一行
 */
public class BillDataSource {

    private final BillFieldInfoManager billFieldInfoManager;

    public BillDataSource(BillFieldInfoManager billFieldInfoManager) {
        this.billFieldInfoManager = billFieldInfoManager;
    }

    public DynamicObjectCollection queryBillData(String entity, String entryKey, QFilter... filters) {
        Set<String> fields = new LinkedHashSet<>(16);
        // The LinkedHashSet keeps id first and drops registered fields that repeat id or the entry
        // id.
        fields.add("id");
        // With a null or empty entry key, only header fields are added and no entry id is
        // selected.
        if (StringUtils.isNotEmpty(entryKey)) {
            fields.add(entryKey + ".id");
        }
        fields.addAll(billFieldInfoManager.getFields(entity));
        return QueryServiceHelper.query(entity, BillFieldInfoManager.buildSelectField(entity, entryKey, fields), filters);
    }
}
