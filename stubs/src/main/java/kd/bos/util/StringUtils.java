// Stand-in for the host platform's API (kd.bos): null-safe string check.
package kd.bos.util;

public class StringUtils {

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
