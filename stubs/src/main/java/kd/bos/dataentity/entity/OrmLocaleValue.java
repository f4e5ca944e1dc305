// Stand-in for the host platform's API (kd.bos): the value of a multi-language field as read from the store.
package kd.bos.dataentity.entity;

public class OrmLocaleValue extends LocaleString {

    public OrmLocaleValue(String value) {
        super(value);
    }
}
