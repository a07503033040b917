/*
 * Adapts AtomicInteger, AtomicLong and AtomicBoolean into Functor objects, so conditions can watch
 * values that other threads change. Each returned functor keeps a reference to the atomic and
 * reads it again on every evaluate call, with no caching. getMessage uses the atomic's own
 * toString, which prints its current value, so the text reflects the moment it is built.
 */
package com.soltator.util.condition;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class AtomicFunctors {

    public static Functor<Integer> UNPACK(final AtomicInteger val) {
        return new Functor.FunctorWithMessage<Integer>() {
            public Integer evaluate() {
                return val.get();
            }
            public String getMessage() {
                return "val="+val;
            }
        };
    }

    public static Functor<Long> UNPACK(final AtomicLong val) {
        return new Functor.FunctorWithMessage<Long>() {
            public Long evaluate() {
                return val.get();
            }
            public String getMessage() {
                return "val="+val;
            }
        };
    }

    public static Functor<Boolean> UNPACK(final AtomicBoolean val) {
        return new Functor.FunctorWithMessage<Boolean>() {
            public Boolean evaluate() {
                return val.get();
            }
            public String getMessage() {
                return "val="+val;
            }
        };
    }

}
