// Stand-in for the host platform's API (kd.bos): a text in the current (only) locale.
package kd.bos.dataentity.entity;

import java.util.Map;

public class LocaleString {

    private final String value;

    public LocaleString(String value) {
        this.value = value;
    }

    /** The "zh_CN" text of a locale map, else its first text. */
    public static LocaleString fromMap(Map<String, String> map) {
        String text = map.get("zh_CN");
        if (text == null && !map.isEmpty()) {
            text = map.values().iterator().next();
        }
        return new LocaleString(text);
    }

    public String getLocaleValue() {
        return value;
    }

    @Override
    public String toString() {
        return value;
    }
}
