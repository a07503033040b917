/*
 * Serializable value whose equals and hashCode rest only on a random int fixed per instance, so a
 * serialized round trip yields an equal object.
 */
package com.soltator.util.osgi.tests.nonexportedpkg;

import java.io.Serializable;
import java.util.Random;

public class Bar implements Serializable {

    private static final long serialVersionUID = -4140598295646169999L;

    private final int val = new Random().nextInt();

    @Override
    public boolean equals(Object obj) {
        return (obj instanceof Bar && val == ((Bar) obj).val);
    }

    @Override
    public int hashCode() {
        return val;
    }
}
