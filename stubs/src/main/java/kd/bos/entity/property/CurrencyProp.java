// Stand-in for the host platform's API (kd.bos): a reference to a currency.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityType;

public class CurrencyProp extends BasedataProp {

    public CurrencyProp(String name, String alias, String type, LocaleString displayName, IDataEntityType parent) {
        super(name, alias, type, displayName, parent);
    }
}
