/*
 * Runtime-retained annotation for types that carries one integer order value, which defaults to 1.
 */
package kd.taxc.bdtaxr.common.draft.engine.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Order {
    int value() default 1;
}
