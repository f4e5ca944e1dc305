// Stand-in for the host platform's API (kd.bos): deletes the stored objects that pass the filters.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.stub.Store;

public class DeleteServiceHelper {

    public static void delete(String entity, QFilter[] filters) {
        List<Object> pks = new ArrayList<>();
        for (DynamicObject object : BusinessDataServiceHelper.load(entity, "id", filters)) {
            pks.add(object.getPkValue());
        }
        Store.delete(entity, pks.toArray());
    }
}
