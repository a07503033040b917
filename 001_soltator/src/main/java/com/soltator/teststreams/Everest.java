package com.soltator.teststreams;

import com.soltator.junit.annotations.TestStream;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Tests which specify this stream are part of the Everest stream, which does not include non-streamed tests.
 * 
 * @see {@link TestStream}
 */
@TestStream(value="Everest", includesNonStreamedTests=false)
@Documented @Retention(RetentionPolicy.RUNTIME)
public @interface Everest {
    String value() default "";
}
