// Stand-in for the host platform's API (kd.bos): a bill entity; its bill number field is "billno".
package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;

public class BillEntityType extends MainEntityType {

    public BillEntityType(String name, String alias, LocaleString displayName, String pkType, String dbRouteKey,
                          Long tableId) {
        super(name, alias, displayName, pkType, dbRouteKey, tableId);
    }

    public String getBillNo() {
        return "billno";
    }
}
