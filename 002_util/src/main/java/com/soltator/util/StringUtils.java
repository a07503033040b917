package com.soltator.util;

import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;

public class StringUtils {

    private static final String ID_CHARS = "abcdefghijklmnopqrstuvwxyz0123456789";

    public static String join(String[] parts, String separator) {
        return String.join(separator, parts);
    }

    public static String join(Iterable<String> parts, String separator) {
        return String.join(separator, parts);
    }

    /** e.g. "rED" gives "Red" */
    public static String toInitialCapOnly(String s) {
        if (s.isEmpty()) return s;
        return s.substring(0, 1).toUpperCase() + s.substring(1).toLowerCase();
    }

    /** random lower-case letters and digits, safe in file names */
    public static String makeRandomId(int length) {
        Random r = ThreadLocalRandom.current();
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            sb.append(ID_CHARS.charAt(r.nextInt(ID_CHARS.length())));
        }
        return sb.toString();
    }

    /** s without suffix if it ends with it, else s unchanged */
    public static String removeFromEnd(String s, String suffix) {
        return s.endsWith(suffix) ? s.substring(0, s.length() - suffix.length()) : s;
    }

    /** s without prefix if it starts with it, else s unchanged */
    public static String removeFromStart(String s, String prefix) {
        return s.startsWith(prefix) ? s.substring(prefix.length()) : s;
    }
}
