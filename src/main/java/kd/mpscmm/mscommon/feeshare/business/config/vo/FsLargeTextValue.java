/*
 * Represents a large text by a key derived from its bytes, so equal texts give equal objects that
 * can be grouped and compared without keeping the text.
 */
package kd.mpscmm.mscommon.feeshare.business.config.vo;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * 大文本匹配值：以文本摘要作为分组及比较的key
 */
public class FsLargeTextValue {

    private final String key;

    private FsLargeTextValue(String text) {
        // nameUUIDFromBytes hashes the UTF-8 bytes with MD5 into a name-based UUID, so the same
        // text always yields the same key; a null text throws NullPointerException.
        this.key = UUID.nameUUIDFromBytes(text.getBytes(StandardCharsets.UTF_8)).toString();
    }

    public static FsLargeTextValue create(String text) {
        return new FsLargeTextValue(text);
    }

    public String getKey() {
        return key;
    }

    @Override
    public boolean equals(Object o) {
        // Equality and hashCode depend only on the key.
        return o instanceof FsLargeTextValue && key.equals(((FsLargeTextValue) o).key);
    }

    @Override
    public int hashCode() {
        return key.hashCode();
    }
}
