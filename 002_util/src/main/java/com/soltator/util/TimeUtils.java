package com.soltator.util;

import com.soltator.util.exception.RuntimeInterruptedException;

public class TimeUtils {

    /** the current time, e.g. "2010-03-01 14:05:09.123" */
    public static String makeDateString() {
        return String.format("%tF %<tT.%<tL", System.currentTimeMillis());
    }

    /** a readable duration, e.g. "250ms", "1.5s", "3m 20s", "2h 5m", "1d 3h" */
    public static String makeTimeString(long millis) {
        if (millis < 1000) return millis+"ms";
        long s = millis/1000, m = s/60, h = m/60, d = h/24;
        if (m == 0) return (millis/1000.0)+"s";
        if (h == 0) return m+"m "+(s%60)+"s";
        if (d == 0) return h+"h "+(m%60)+"m";
        return d+"d "+(h%24)+"h";
    }

    /** as makeTimeString, but also shows durations under a millisecond, e.g. "12us", "800ns" */
    public static String makeTimeStringNano(long nanos) {
        if (nanos >= 1000000) return makeTimeString(nanos/1000000);
        if (nanos >= 1000) return (nanos/1000)+"us";
        return nanos+"ns";
    }

    /** sleeps, rethrowing an interrupt unchecked */
    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeInterruptedException("Interrupted while sleeping "+makeTimeString(millis), e);
        }
    }

    /** millis left of timeoutMillis counted from startTime; negative once passed */
    public static long timeRemaining(long startTime, long timeoutMillis) {
        return timeoutMillis - (System.currentTimeMillis() - startTime);
    }
}
