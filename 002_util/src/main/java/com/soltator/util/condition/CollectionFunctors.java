/*
 * Builds Functor objects over collections and maps for use in conditions. SELF hands back the
 * collection it was given. The SIZE variants report a size that is read at evaluation time, not at
 * construction. Each SIZE message pairs the size with the collection's own string form, for use in
 * failure reports.
 */
package com.soltator.util.condition;

import java.util.Collection;
import java.util.List;
import java.util.Map;

public class CollectionFunctors {

    public static <T> Functor<Collection<T>> SELF(final Collection<T> coll) {
        return new Functor.FunctorWithMessage<Collection<T>>() {
            public Collection<T> evaluate() {
                return coll;
            }
            public String getMessage() {
                return "SELF("+coll+")";
            }
        };
    }

    /**
     * Re-evaluates collFunc on every call. getMessage does so twice, once for the size and once
     * for the listed contents, so the two parts can differ if the list changes in between.
     */
    public static <T> Functor<Integer> SIZE(final Functor<List<T>> collFunc) {
        return new Functor.FunctorWithMessage<Integer>() {
            public Integer evaluate() {
                return collFunc.evaluate().size();
            }
            public String getMessage() {
                return "SIZE("+evaluate()+")["+collFunc.evaluate()+"]";
            }
        };
    }

    public static Functor<Integer> SIZE(final Collection<?> coll) {
        return new Functor.FunctorWithMessage<Integer>() {
            public Integer evaluate() {
                return coll.size();
            }
            public String getMessage() {
                return "SIZE("+evaluate()+")["+coll+"]";
            }
        };
    }

    public static Functor<Integer> SIZE(final Map<?, ?> coll) {
        return new Functor.FunctorWithMessage<Integer>() {
            public Integer evaluate() {
                return coll.size();
            }
            public String getMessage() {
                return "SIZE("+evaluate()+")["+coll+"]";
            }
        };
    }

}
