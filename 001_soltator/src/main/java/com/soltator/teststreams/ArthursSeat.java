package com.soltator.teststreams;

import com.soltator.junit.annotations.TestStream;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Tests which specify this stream are part of the ArthursSeat stream.
 * 
 * @see {@link TestStream}
 */
@TestStream("ArthursSeat")
@Documented @Retention(RetentionPolicy.RUNTIME)
public @interface ArthursSeat {
    /**
     * Defaults to empty so the annotation can be written with no arguments.
     */
    String value() default "";
}
