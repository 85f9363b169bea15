/*
 * Runtime-retained marker for methods; it has no attributes, so only its presence on a method can
 * be read.
 */
package com.pelvirio.bpms.core.log;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.METHOD })
public @interface ApplicationLogged {
}
