// Stand-in for the host platform's API (kd.bos): application parameters, read from the stand-in entity stub_appparameter (value as JSON text).
package kd.bos.servicehelper.parameter;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class SystemParamServiceHelper {

    public static Object getAppParameter(String appId, String viewType, Long orgId, Long acctOrgId, String key) {
        QFilter filter = new QFilter("appid", "=", appId).and("viewtype", "=", viewType).and("org", "=", orgId)
            .and("acctorg", "=", acctOrgId).and("paramkey", "=", key);
        DynamicObject param = QueryServiceHelper.queryOne("stub_appparameter", "value", filter.toArray());
        return param == null ? null : JSON.parse(param.getString("value"));
    }
}
