/*
 * Stores fee share logs and updates the status of log task rows, with database work kept apart
 * from the caller's transaction. saveLogs converts each log info to an entity and saves it with no
 * transaction. saveLogsWithExeption stamps the error on each log, deletes the stored rows by id
 * and saves them again in a new transaction. The task log updates write the status, time and, for
 * failures, the reason straight to t_msmod_wfnlogentry on the "scm" route.
 */
package kd.mpscmm.mscommon.feeshare.common.helper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mpscmm.mscommon.feeshare.business.engine.core.src.bo.FeeShareLogInfo;
import kd.mpscmm.mscommon.writeoff.common.util.CommonUtils;

public class FeeShareLogHelper {

    public static void saveLogs(Collection<FeeShareLogInfo> logs) {
        List<DynamicObject> logObjs = new ArrayList<>(16);
        for (FeeShareLogInfo writeOffNLogInfo : logs) {
            logObjs.add(writeOffNLogInfo.preSave());
        }
        // 在事务外保存日志，避免影响到主事务
        try (TXHandle tx = TX.notSupported()) {
            SaveServiceHelper.save(logObjs.toArray(new DynamicObject[logObjs.size()]));
        }
    }


    public static void saveLogsWithExeption(Collection<FeeShareLogInfo> logs, Exception e) {
        List<Long> ids = new ArrayList<>(16);
        List<DynamicObject> logObjs = new ArrayList<>(16);
        for (FeeShareLogInfo writeOffNLogInfo : logs) {
            long logid = writeOffNLogInfo.getWfLogObj().getLong("id");
            ids.add(logid);
            String errorType = writeOffNLogInfo.getErrorType();
            // An error type that is already set is kept; only a missing one is set to "D".
            writeOffNLogInfo.setErrorType(errorType == null ? "D" : errorType);
            writeOffNLogInfo.setErrorMessage(e);
            logObjs.add(writeOffNLogInfo.preSave());
        }
        // 在新事务中保存日志，避免影响到主事务
        try (TXHandle tx = TX.requiresNew()) {
            // The rows are deleted by id before the rebuilt objects are saved, so each log is
            // replaced rather than written twice. Both steps run in one new transaction.
            DeleteServiceHelper.delete("msmod_wf_nlog", new QFilter("id", "in", ids).toArray());
            SaveServiceHelper.save(logObjs.toArray(new DynamicObject[logObjs.size()]));
        }
    }


    public static void updateTaskLogSuccess(long logTaskId) {

        // The status is set to 'S' and the time to now for the one entry id; the failure details
        // column is left as it is.
        String sql = "update t_msmod_wfnlogentry set ftaskexectime = ? , ftaskstatus = 'S' where fentryid = ?";
        Object[] param = new Object[]{new Date(), logTaskId};
        try (TXHandle tx = TX.notSupported()) {
            DB.execute(new DBRoute("scm"), sql, param);
        }
    }


    public static void updateTaskLogFail(long logTaskId, String failReason) {
        // The reason is cut to 250 characters before it is written to ftaskexecinfo.
        String failStr = CommonUtils.cutStr(failReason, 250);
        String sql = "update t_msmod_wfnlogentry set ftaskexectime = ? , ftaskstatus = 'F' , ftaskexecinfo = ? where fentryid = ?";
        Object[] param = new Object[]{new Date(), failStr, logTaskId};
        try (TXHandle tx = TX.requiresNew()) {
            DB.execute(new DBRoute("scm"), sql, param);
        }
    }

    public static void updateTaskLogFail(long logTaskId, Exception e) {
        // The stored reason is the exception's simple class name, a colon and its message, such as
        // "IllegalStateException:bad state", and is then cut to 250 characters.
        updateTaskLogFail(logTaskId, e.getClass().getSimpleName() + ":" + e.getMessage());
    }

    @Deprecated
    public static String cutStr(String message, int size) {
        return CommonUtils.cutStr(message, size);
    }


}
