// Stand-in for the host platform's API (kd.bos): saves objects to the store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.Store;

public class SaveServiceHelper {

    public static void save(DynamicObject[] objects) {
        Store.save(objects);
    }
}
