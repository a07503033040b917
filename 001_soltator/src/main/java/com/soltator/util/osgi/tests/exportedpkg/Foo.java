/*
 * Serializable values whose equality rests on a random int drawn once per instance, so a
 * deserialized copy equals its source while separately built objects almost always differ; the
 * nested class repeats the pattern.
 */
package com.soltator.util.osgi.tests.exportedpkg;

import java.io.Serializable;
import java.util.Random;

public class Foo implements Serializable {

    private static final long serialVersionUID = -4140598295646169999L;

    /**
     * Drawn at construction; serialization carries it, and hashCode returns it.
     */
    private final int val = new Random().nextInt();

    @Override
    public boolean equals(Object obj) {
        return (obj instanceof Foo && val == ((Foo) obj).val);
    }

    @Override
    public int hashCode() {
        return val;
    }

    public static class MyNested implements Serializable {
        private static final long serialVersionUID = -3511519949385341760L;

        private final int val = new Random().nextInt();

        @Override
        public boolean equals(Object obj) {
            return (obj instanceof MyNested && val == ((MyNested) obj).val);
        }

        @Override
        public int hashCode() {
            return val;
        }
    }
}
