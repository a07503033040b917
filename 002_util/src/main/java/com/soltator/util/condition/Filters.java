/*
 * Provides reusable Filter predicates that test one value at a time: equality, strict
 * greater-than, an open range, and negation of another filter. The static factories are shorthand
 * for the constructors. Each filter's toString describes its test, so a composed filter such as
 * not(between(1, 5)) prints as "!(> 1 && < 5)".
 */
package com.soltator.util.condition;

public class Filters {

    public static <T> Not<T> not(Filter<T> delegate) {
        return new Not<T>(delegate);
    }

    public static <T> Equals<T> equal(T val) {
        return new Equals<T>(val);
    }

    public static <T extends Comparable<T>> GreaterThan<T> greaterThan(T val) {
        return new GreaterThan<T>(val);
    }

    public static <T extends Comparable<T>> Between<T> between(T lower, T upper) {
        return new Between<T>(lower, upper);
    }

    public static class Not<T> implements Filter<T> {
        private final Filter<T> delegate;
        public Not(Filter<T> delegate) {
            this.delegate = delegate;
        }
        @Override
        public boolean accept(T val) {
            return !delegate.accept(val);
        }
        @Override
        public String toString() {
            return "!(" + delegate + ")";
        }
    }

    public static class Equals<T> implements Filter<T> {
        private final T expected;
        public Equals(T expected) {
            this.expected = expected;
        }

        @Override
        public boolean accept(T val) {
            // A null expected value accepts only null. Otherwise expected.equals decides, so the
            // expected object's equals rules apply, not those of val.
            return (expected != null ? expected.equals(val) : val == null);
        }
        @Override
        public String toString() {
            return "==" + expected;
        }
    }

    public static class GreaterThan<T extends Comparable<T>> implements Filter<T> {
        private final T expected;
        public GreaterThan(T expected) {
            this.expected = expected;
        }

        @Override
        public boolean accept(T val) {
            // Compares from the expected side: expected.compareTo(val) < 0 means val sorts after
            // expected, so a value equal to expected is rejected.
            if (expected.compareTo(val) < 0)
                return true;
            return false;
        }
        @Override
        public String toString() {
            return "> " + expected;
        }
    }

    public static class Between<T extends Comparable<T>> implements Filter<T> {
        private final T lower;
        private final T upper;
        public Between(T lower, T upper) {
            this.lower = lower;
            this.upper = upper;
        }

        @Override
        public boolean accept(T val) {
            // Both bounds are exclusive: with bounds 1 and 5, the values 1 and 5 are rejected and
            // 3 is accepted.
            if (lower.compareTo(val) < 0 && upper.compareTo(val) > 0)
                return true;
            return false;
        }
        @Override
        public String toString() {
            return "> " + lower + " && < " + upper;
        }
    }
}
