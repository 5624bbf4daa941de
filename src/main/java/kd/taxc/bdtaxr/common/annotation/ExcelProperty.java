/*
 * Marks a field with its export header path; runtime retention lets the exporter read it by
 * reflection, and an unset value is a single empty string.
 */
package kd.taxc.bdtaxr.common.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 导出列：字段对应的表头（可多级）。BeanUtils 导出时把表头换成元数据或枚举中的显示名称。
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface ExcelProperty {

    String[] value() default {""};
}
