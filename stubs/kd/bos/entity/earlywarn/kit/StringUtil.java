// Stand-in for the Kingdee platform's earlywarn kit StringUtil: text tests.
package kd.bos.entity.earlywarn.kit;

public class StringUtil {

    public static boolean isNotBlank(String s) {
        return s != null && !s.trim().isEmpty();
    }

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
