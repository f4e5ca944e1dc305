/*
 * Looks up accounting periods for cost accounts in "cal_sysctrlentity" records, whose entry rows
 * pair a cost account with its current and start periods. For a single account, getCurrentPeriod
 * calls getSysCtrlEntity, which returns the matching entry row. For a batch, getCurrentPeriods
 * calls getSysPeriods, which loads all matching records through loadSysPeriods and maps each
 * requested account id to its current period.
 */
package kd.mpscmm.mscommon.feeshare.ext.scmc.feeshare.helper;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 会计期间帮助类
 */
public class PeriodHelper {
    public static DynamicObject getSysCtrlEntity(Long costAccountID) {
        DynamicObject retValue = null;
        QFilter filter = new QFilter("entry.costaccount.id", "=", costAccountID);
        String fields = "org,entry.currentperiod,entry.startperiod,"
                + "entry.costaccount,entry.currentperiod.begindate,entry.currentperiod.enddate,"
                + "entry.currentperiod.periodyear,entry.currentperiod.periodnumber,"
                + "entry.startperiod.id,entry.startperiod.begindate,entry.startperiod.enddate,"
                + "entry.calpolicy,entry.calpolicy.periodtype,entry.isenabled";
        DynamicObject sysPeriod = BusinessDataServiceHelper.loadSingle("cal_sysctrlentity",
            fields, new QFilter[] {filter});
        if (sysPeriod == null) {
            return null;
        }
        DynamicObjectCollection entrys = sysPeriod.getDynamicObjectCollection("entry");
        // Scans the entry rows for this cost account. The first match wins, and no match returns
        // null.
        for (int i = 0; i < entrys.size(); i++) {
            DynamicObject entryInfo = entrys.get(i);
            long recordCostAccountID = entryInfo.getLong("costaccount.id");
            if (costAccountID == recordCostAccountID) {
                retValue = entryInfo;
                break;
            }
        }
        return retValue;
    }

    public static Map<Long, DynamicObject> getCurrentPeriods(Set<Long> costAccountID) {
        return getSysPeriods(costAccountID);
    }
    
    public static Map<Long, DynamicObject> getSysPeriods(Set<Long> costAccountIdSet) {
        DynamicObject[] sysPeriod = loadSysPeriods(costAccountIdSet);
        // If several entry rows name the same cost account, the last one read overwrites the
        // earlier ones in the map.
        Map<Long, DynamicObject> periodMap = new HashMap<>();
        for (DynamicObject period : sysPeriod) {
            DynamicObjectCollection entrys = period.getDynamicObjectCollection("entry");
            for (DynamicObject entryInfo : entrys) {
                Long recordCostAccountID = entryInfo.getLong("costaccount.id");
                // Rows for accounts outside the requested set are ignored. Requested accounts with
                // no row get no key.
                if (costAccountIdSet.contains(recordCostAccountID)) {
                    periodMap.put(recordCostAccountID, entryInfo.getDynamicObject("currentperiod"));
                }
            }
        }
        return periodMap;
    }
    
    private static DynamicObject[] loadSysPeriods(Set<Long> costAccountIdSet) {
    	QFilter filter = new QFilter("entry.costaccount.id", "in", costAccountIdSet);
        String fields = "org,entry.currentperiod,entry.startperiod,"
                + "entry.costaccount,entry.currentperiod.begindate,entry.currentperiod.enddate,"
                + "entry.startperiod.begindate,entry.startperiod.enddate,"
                + "entry.currentperiod.periodyear,entry.currentperiod.periodnumber,"
                + "entry.calpolicy,entry.calpolicy.periodtype,entry.isenabled";
        // 核算权限组织的当前期间
        return BusinessDataServiceHelper.load("cal_sysctrlentity",
            fields, new QFilter[] {filter});
    }
    
    public static DynamicObject getCurrentPeriod(Long costAccountID) {
        // Returns null when no record or no matching entry row exists.
        DynamicObject sysCtrl = getSysCtrlEntity(costAccountID);
        if (sysCtrl != null) {
            return sysCtrl.getDynamicObject("currentperiod");
        }
        return null;
    }
}
