package com.renleto.util;

import java.lang.annotation.Annotation;

/**
 * Accepts the classes that carry the given annotation.
 */
final class AnnotationChecker<A extends Annotation> {
    private final Class<A> annotationClass;

    AnnotationChecker(Class<A> annotationClass) {
        this.annotationClass = annotationClass;
    }

    /**
     * Only annotations retained at run time are seen; both annotations in this package are.
     */
    boolean accept(Class<?> cls) {
        return cls.isAnnotationPresent(annotationClass);
    }
}
