package com.soltator.util.versioning;

import java.io.Serializable;

import org.osgi.framework.Version;

/**
 * Immutable
 *      
 */
public class VersionNumberRange implements Serializable {

    private static final long serialVersionUID = -6583722857128933363L;

    /** Upper bound used when only a minimum version is given */
    private static final Version MAX_VERSION = new Version(Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE);

    /** The default range, which matches 0.0.0 or above. */
    public static final VersionNumberRange DEFAULT = new VersionNumberRange("0.0.0");

    /** OSGi version number format: major.minor.micro.tag */
    private static final String VERSION_NUMBER_REGEX = "\\d+(\\.\\d+){0,2}(\\.[0-9a-zA-Z_\\-]+)?";

    /**
     * syntax is either a single VERSION_NUMBER (meaning that version or above), or two VERSION_NUMBERs
     * separated by a comma, delimited by parenthesis or square brackets.
     * square brackets is inclusive; parentheses is exclusive. For example:
     * [1.0,2.0): versions at least 1.0.0 and below 2.0.0
     * [1.0,2.0]: versions at least 1.0.0 and up to 2.0.0
     * [1.0,1.0]: versions exactly 1.0.0
     * (1.0,2.0): versions above 1.0.0 up to but not including 2.0.0 
     */
    private static final String VERSION_NUMBER_RANGE_REGEX =
            "(" +
            VERSION_NUMBER_REGEX + "|" +
            "(\\[|\\()" + VERSION_NUMBER_REGEX + "," + VERSION_NUMBER_REGEX + "(\\]|\\))" +
            ")";

    private final Version min;
    private final Version max;
    private final boolean minInclusive;
    private final boolean maxInclusive;
    private final String range;
    /** the way we store internally is different from the way we present back the string */
    private final String fullRange;
    
    public VersionNumberRange(String range) {
        if (range == null) {
            throw new NullPointerException("Range must not be null");
        }
        // String.matches needs the whole input to match, so the empty string is rejected. A
        // bracketed form always has exactly one comma, which the substrings below rely on.
        if (!range.matches(VERSION_NUMBER_RANGE_REGEX)) {
            throw new IllegalArgumentException("Malformed version number range: " + range);
        }
        
        // This is -1 for a single version, but it is only used in the bracketed branch.
        int commaIndex = range.indexOf(",");
        char firstChar = range.charAt(0);
        char lastChar = range.charAt(range.length()-1);
        // A bare version number always starts with a digit, so a bracket here means the two-bound
        // form.
        if ('[' == firstChar || '(' == firstChar) {
            minInclusive = '[' == firstChar;
            maxInclusive = ']' == lastChar;
            min = new Version(range.substring(1, commaIndex));
            max = new Version(range.substring(commaIndex+1, range.length()-1));
        } else {
            minInclusive = true;
            min = new Version(range);
            max = MAX_VERSION;
            maxInclusive = false;
        }
        this.range = range;
        // Whenever max equals MAX_VERSION, fullRange collapses to the min alone. Otherwise,
        // versions are normalised through Version.toString, so "[1.0,2)" becomes "[1.0.0,2.0.0)".
        if (max.equals(MAX_VERSION)) {
            fullRange = min.toString();
        } else {
            fullRange = (minInclusive ? "[" : "(") + min + "," + max + (maxInclusive ? "]" : ")");
        }
    }

    public Version getMin() {
        return min;
    }

    public Version getMax() {
        return max;
    }

    public boolean isMinInclusive() {
        return minInclusive;
    }

    public boolean isMaxInclusive() {
        return maxInclusive;
    }

    public boolean contains(Version version) {
        // For example, "(1.0,2.0]" excludes 1.0.0 and includes 2.0.0. An inverted range such as
        // "[2.0,1.0]" is accepted and contains no version.
        boolean minok = minInclusive ? min.compareTo(version) <= 0 : min.compareTo(version) < 0;
        boolean maxok = maxInclusive ? max.compareTo(version) >= 0 : max.compareTo(version) > 0;
    
        if (minok && maxok) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns a complete String representation, which may differ from the one passed
     * in the constructor (eg. if only the min was specified, or the version numbers were normalised).
     */
    public String toFullString() {
        return fullRange;
    }

    @Override
    public String toString() {
        return range;
    }

    @Override
    public boolean equals(Object obj) {
        // Equality and hashCode use the normalised fullRange, so "1.0" equals "1.0.0" even though
        // toString returns each raw input.
        if (obj instanceof VersionNumberRange && fullRange.equals(((VersionNumberRange)obj).fullRange)) {
            return true;
        } else {
            return false;
        }
    }
    
    @Override
    public int hashCode() {
        return fullRange.hashCode();
    }
}
