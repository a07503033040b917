package com.soltator.teststreams;

import com.soltator.junit.annotations.TestStream;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Tests which specify this stream are part of the Nevis stream, which also includes the ArthursSeat stream.
 * 
 * @see {@link TestStream}
 */
@TestStream(value="Nevis", includesStreams = {ArthursSeat.class})
@Documented @Retention(RetentionPolicy.RUNTIME)
public @interface Nevis {
    // Defaults to empty so the annotation can be written bare; the stream name comes from
    // @TestStream.
    String value() default "";
}
