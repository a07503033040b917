package com.soltator.junit.annotations;

import java.lang.annotation.Annotation;
import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks an annotation as a test stream: tests annotated with it belong to the named stream.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.ANNOTATION_TYPE)
public @interface TestStream {
    /** the stream's name */
    String value();

    /** whether the stream also runs tests that name no stream */
    boolean includesNonStreamedTests() default true;

    /** other streams whose tests this stream also runs */
    Class<? extends Annotation>[] includesStreams() default {};
}
