/*
 * Finds the stream annotations on this class at run time by looking for TestStream on each
 * annotation's own type. It then checks the name, the non-streamed flag and the included streams
 * declared on Nevis, Everest and ArthursSeat.
 */
package com.soltator.teststreams;

import static org.junit.Assert.*;

import com.soltator.junit.annotations.TestStream;

import java.lang.annotation.Annotation;
import java.util.*;

import org.junit.Test;

@Nevis
@Everest
public class TestStreamsTest {

	@Test
	public void streamsOfATestAreReadAtRunTime() {
		// Keyed by stream name. A second annotation with the same name would replace the first.
		Map<String, TestStream> streams = new TreeMap<>();
		for (Annotation a : getClass().getAnnotations()) {
			// Only annotations whose type is meta-annotated with TestStream count. The others give
			// null and are skipped.
			TestStream s = a.annotationType().getAnnotation(TestStream.class);
			if (s != null) streams.put(s.value(), s);
		}
		assertEquals(Set.of("Everest", "Nevis"), streams.keySet());
		assertFalse(streams.get("Everest").includesNonStreamedTests());
		assertTrue(streams.get("Nevis").includesNonStreamedTests());
		assertArrayEquals(new Class<?>[] {ArthursSeat.class}, streams.get("Nevis").includesStreams());
		TestStream arthursSeat = ArthursSeat.class.getAnnotation(TestStream.class);
		assertEquals("ArthursSeat", arthursSeat.value());
		assertTrue(arthursSeat.includesNonStreamedTests());
		assertEquals(0, arthursSeat.includesStreams().length);
	}
}
