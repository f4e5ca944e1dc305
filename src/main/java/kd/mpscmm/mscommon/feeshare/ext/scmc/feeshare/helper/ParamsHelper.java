/*
 * Reads cost-accounting parameters for an org or a cost account. Some come from the app parameter
 * service under APP_CAL_ID, and others come from the cost account records and their cost policies.
 * The flag for calculating by cost element comes from the policy linked to the cost account. When
 * an org id is given, that account is the org's enabled main account. The batch methods return
 * empty maps for empty input without querying. getCostTypeByOrg groups the valid cost type
 * assignments under keys of the form account@org.
 */
package kd.mpscmm.mscommon.feeshare.ext.scmc.feeshare.helper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

public class ParamsHelper {
    /**
     * 获取核算参数
     * 
     * @param calOrg 核算组织id
     * @param key 参数key
     * @return
     */
    public static Object getAppParam(long calOrg, String key) {
        // The literal "10" and 0L are passed through unchanged along with calOrg. The result is
        // whatever the service holds and may be null, which getMultifactoryaccountByCalOrg
        // handles.
        return SystemParamServiceHelper.getAppParameter(CommonConstant.APP_CAL_ID, "10", calOrg, 0L, key);
    }

    /**
     * 获取是否按成本要素归集参数
     * 
     * @param calOrgId 核算组织id
     * @return
     */
    @Deprecated
    public static boolean getCalByCostElement(long calOrgId) {

        // Only enabled cost accounts of this org are queried.
        QFilter q = new QFilter("calorg", "=", calOrgId)
            .and(new QFilter("enable", "=", '1'));
        DynamicObjectCollection costAccounts = QueryServiceHelper.query("cal_bd_costaccount",
            "id,name,calorg,calsystem,calpolicy,calpolicy.currency,dividebasis,ismainaccount,enable", q.toArray());
        DynamicObject mainCostAccount = null;
        if (costAccounts != null && !costAccounts.isEmpty()) {
            // The first account flagged as main is used. Otherwise the first row returned is used,
            // so [A, B(main)] gives B, and [A, B] with no main gives A.
            mainCostAccount = costAccounts.get(0);
            for (DynamicObject costAccount : costAccounts) {
                if (costAccount.getBoolean("ismainaccount")) {
                    mainCostAccount = costAccount;
                    break;
                }
            }
            // The query returns flat columns, so "calpolicy" reads as the policy id here.
            Long calPolicyId = mainCostAccount.getLong("calpolicy");
            QFilter q1 = new QFilter("id", "=", calPolicyId);
            DynamicObject calPolicy =
                QueryServiceHelper.queryOne("cal_bd_calpolicy", "name,number,calbycostelement",
                    q1.toArray());
            return calPolicy.getBoolean("calbycostelement");

        }
        // An org with no enabled cost account yields false.
        return false;
    }
    
    /**
     * 获取是否按成本要素归集参数
     * 
     * @param costAccountId 核算账簿id
     * @return
     */
    public static boolean getCostElementByCostAccount(long costAccountId) {
    	QFilter q = new QFilter("id", "=", costAccountId)
                .and(new QFilter("enable", "=", '1'));
        DynamicObject costAccount = QueryServiceHelper.queryOne("cal_bd_costaccount",
            "id,name,calorg,calsystem,calpolicy,calpolicy.currency,dividebasis,ismainaccount,enable", q.toArray());
        // An unknown or disabled account yields false rather than an error.
        if(costAccount == null) {
        	return false;
        }
        Long calPolicyId = costAccount.getLong("calpolicy");
        QFilter q1 = new QFilter("id", "=", calPolicyId);
        DynamicObject calPolicy =
            QueryServiceHelper.queryOne("cal_bd_calpolicy", "name,number,calbycostelement",
                q1.toArray());
        return calPolicy.getBoolean("calbycostelement");

    }

    /**
     * 获取核算账簿是否启用多工厂核算
     */
    public static Map<Long, Boolean> getIsMultifactoryByCostAccount(Set<Long> costAccountIds) {
        // Empty or null input returns an empty map and skips the query.
        if (costAccountIds == null || costAccountIds.isEmpty()) {
            return new HashMap<>(0);
        }
        Map<Long, Boolean> result = new HashMap<>(costAccountIds.size());
        QFilter q = new QFilter("id", "in", costAccountIds)
            .and(new QFilter("enable", "=", '1'));
        DynamicObjectCollection costAccounts =
            QueryServiceHelper.query("cal_bd_costaccount",
                "id,calpolicy.multifactoryaccount", q.toArray());
        // Ids that are disabled or not found get no entry, so a lookup for them returns null
        // rather than false.
        for (DynamicObject costAccount : costAccounts) {
            result.put(costAccount.getLong("id"),
                costAccount.getBoolean("calpolicy.multifactoryaccount"));
        }
        return result;
    }

    /**
     * 获取组织下有效的成本类型
     */
    public static Map<String, Set<DynamicObject>> getCostTypeByOrg(Set<Long> orgIds) {
        if (orgIds == null || orgIds.isEmpty()) {
            return new HashMap<>(0);
        }
        Map<String, Set<DynamicObject>> result = new HashMap<>(orgIds.size());
        // A record matches when either its storage org or its cal org is in orgIds, and its
        // bizstatus is "1".
        QFilter orgFilter = new QFilter("storageorgunit", "in", orgIds);
        orgFilter.or(new QFilter("calorg", "in", orgIds));
        QFilter baseFilter = new QFilter("bizstatus", "=", "1");
        // 查询有效的成本类型
        DynamicObjectCollection costTypeOrgs =
            QueryServiceHelper.query("cal_bd_costtypeorg",
                "id,costaccount.id,calorg.id,storageorgunit.id,costtype.id,costtype.currency.amtprecision,effectdate,invaliddate",
                new QFilter[] {orgFilter, baseFilter});
        for (DynamicObject costTypeOrg : costTypeOrgs) {
            String key = costTypeOrg.getString("costaccount.id");
            // The storage org takes priority when its id is positive. For example, account 10 with
            // storage org 20 keys as "10@20", while account 10 with no storage org and cal org 30
            // keys as "10@30".
            if (costTypeOrg.getLong("storageorgunit.id") > 0) {
                key += CommonConstant.KEY_SPRIT + costTypeOrg.getLong("storageorgunit.id");
            } else {
                key += CommonConstant.KEY_SPRIT + costTypeOrg.getLong("calorg.id");
            }
            // Records sharing a key are gathered into one set.
            if (result.containsKey(key)) {
                result.get(key).add(costTypeOrg);
            } else {
                Set<DynamicObject> costTypeOrgSet = new HashSet<>();
                costTypeOrgSet.add(costTypeOrg);
                result.put(key, costTypeOrgSet);
            }
        }
        return result;
    }

    //是否多工厂核算启用
	public static boolean getMultifactoryaccountByCalOrg(Long calorgid) {
		Object multifactoryaccount = ParamsHelper.getAppParam(calorgid,"multifactoryaccount");
		if(null == multifactoryaccount) {
			return false;
		}
		// A missing parameter counts as false. Any other value is cast to Boolean, so a stored
		// non-Boolean value throws ClassCastException.
		return (Boolean) multifactoryaccount;
	}
}
