// Stand-in for the host platform's API (kd.bos): collection checks.
package kd.bos.orm.util;

import java.util.Collection;

public final class CollectionUtils {

    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }
}
