/*
 * Holds small shared helpers: one turns a bill object into its primary key as a string, one sets a
 * user on the request context when none is set, and two build fixed filters for matching all rows
 * or no rows.
 */
package kd.mpscmm.mscommon.feeshare.common.helper;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class CommonHelper {

    public static String getWfBillKey(DynamicObject wfBillObject) {
        // A null bill object gives null rather than the string "null"; otherwise the primary key
        // is turned into a string.
        return (wfBillObject == null) ? null : String.valueOf(wfBillObject.getPkValue());
    }

    public static void setUserId() {
        RequestContext requestContext = RequestContext.get();
        // The user is set only when the context has none, so a user that is already set is never
        // replaced.
        if (requestContext.getUserId() == null) {
            //未设置用户时使用默认用户
            requestContext.setUserId("1");
        }
    }

    public static QFilter getAllFilter() {
        // Compares the literal 1 with 1, so the condition holds for every row; the one below uses
        // "!=" and so holds for none.
        return new QFilter("1", "=", 1);
    }

    public static QFilter getEmptyFilter() {
        return new QFilter("1", "!=", 1);
    }
}
