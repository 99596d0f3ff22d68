package com.xk72.util;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/**
 * Marks a type whose name must stay as written, because it is saved or looked up by name.
 */
@Documented
@Target(ElementType.TYPE)
public @interface Keep {
}
