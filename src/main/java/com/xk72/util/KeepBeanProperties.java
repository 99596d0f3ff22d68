package com.xk72.util;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/**
 * Marks a type whose bean properties (getters and setters) must stay as written, because they are
 * saved by name.
 */
@Documented
@Target(ElementType.TYPE)
public @interface KeepBeanProperties {
}
