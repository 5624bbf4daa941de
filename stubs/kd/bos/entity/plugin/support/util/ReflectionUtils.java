// Stand-in for the Kingdee platform's ReflectionUtils: opening a field for reflective reading and writing.
package kd.bos.entity.plugin.support.util;

import java.lang.reflect.Field;

public class ReflectionUtils {

    public static void makeAccessible(Field field) {
        field.setAccessible(true);
    }
}
