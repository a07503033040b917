/*
 * Holds a validated version string and orders versions by splitting them on dots after padding
 * short forms to three parts. Equality and hashing use the raw string, while ordering uses the
 * padded parts, and INFINITE sorts above every other version.
 */
package com.soltator.util.versioning;

import java.io.Serializable;
import java.math.BigInteger;

/**
 * For representing software/api version numbers.
 * 
 * A version number is of the format: <code>Int1.Int2.Int3.String</code>. It must
 * at least start with a number.
 */
public class VersionNumber implements Comparable<VersionNumber>, Serializable {
    private static final long serialVersionUID = 3278236594622791511L;
    
    /**
     * Built through the private constructor because "infinite" does not match the pattern.
     */
    public static final VersionNumber INFINITE = new VersionNumber("infinite", true);
    
    public static final VersionNumber DEFAULT = new VersionNumber("0.0.0");
    
    /**
     * One to three dot-separated numbers, then an optional dot and a suffix of letters, digits,
     * underscores or hyphens, such as "1.2.3.beta-1".
     */
    final static String VERSION_NUMBER_REGEX = "\\d+(\\.\\d+){0,2}(\\.[0-9a-zA-Z_\\-]+)?";
    
    private final String version;
    
    /**
     * @param version must match {@link #VERSION_NUMBER_REGEX}
     */
    public VersionNumber(String version) {
        if (version == null) {
            throw new NullPointerException("version must not be null");
        }
        if (!version.matches(VERSION_NUMBER_REGEX)) {
            throw new IllegalArgumentException("Malformed version number: "+version);
        }
        this.version = version;
    }

    // skips format validation, for internal constants such as INFINITE
    private VersionNumber(String version, boolean toMarkAsInternal) {
        this.version = version;
    }

    /**
     * "1.2" against "1.10" pads to "1.2.0" and "1.10.0"; the second parts compare 2 with 10 as
     * numbers, giving a negative result where text order would not. When all shared parts match,
     * the longer list is greater, so "1.0.0" is below "1.0.0.beta". Padding also makes "1" and
     * "1.0.0" compare as 0.
     */
    @Override
    public int compareTo(VersionNumber o) {
        if (this.equals(o)) {
            return 0;
        } else if (this.equals(INFINITE)) {
            return 1;
        } else if (o.equals(INFINITE)) {
            return -1;
        } else {
            // Part by part: numeric parts compare as numbers, a text suffix as text.
            String[] partsThis = normalize(version).split("\\.");
            String[] partsThat = normalize(o.version).split("\\.");
            for (int i = 0; i < Math.min(partsThis.length, partsThat.length); i++) {
                // BigInteger keeps long digit runs from overflowing; a pair with any non-numeric
                // part is compared by String order, character by character.
                int result = (partsThis[i].matches("\\d+") && partsThat[i].matches("\\d+"))
                        ? new BigInteger(partsThis[i]).compareTo(new BigInteger(partsThat[i]))
                        : partsThis[i].compareTo(partsThat[i]);
                if (result != 0) return result;
            }
            return partsThis.length - partsThat.length;
        }
    }
    
    /**
     * Pads only one- or two-part strings; "1.2.beta" already has three parts and stays unpadded,
     * so its suffix lines up against another version's third number.
     */
    private String normalize(String orig) {
        String[] parts = orig.split("\\.");
        switch (parts.length) {
            case 1: 
                return orig+".0.0";
            case 2: 
                return orig+".0";
        }
        return orig;
    }
    
    @Override
    public int hashCode() {
        return version.hashCode();
    }
    
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof VersionNumber && ((VersionNumber)obj).version.equals(version)) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public String toString() {
        return version;
    }
}
