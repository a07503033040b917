package com.soltator.util.executors;

import com.soltator.util.Loggers;
import com.soltator.util.collections.CollectionsUtils;
import com.soltator.util.exception.ExceptionUtils;
import com.soltator.util.exception.RuntimeInterruptedException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Includes factories for creating and combining tasklets.
 * 
 * In particular see documentation for {@link Tasklet} and {@link Callback}.
 *
 */
public class Tasklets {

    static final Logger LOG = Loggers.getLogger(Tasklets.class);
    
    /**
     * @return a tasklet that does nothing but report success to the callback
     */
    public static Tasklet noopTasklet() {
        return new NoopTasklet();
    }
    
    /**
     * Runs work on the calling thread. A failure is reported to the callback and also rethrown
     * unchecked.
     */
    public static Tasklet synchronousTasklet(final Runnable work) {
        return new Tasklet() {
            @Override public void doRun(Callback callback) {
                try {
                    work.run();
                    callback.onSuccess();
                } catch (Throwable t) {
                    callback.onFailure(t);
                    throw ExceptionUtils.throwRuntime(t);
                }
            }
            @Override public String toString() {
                return "Tasklet("+work+")";
            }
        };
    }
    
    /**
     * Does nothing, then delegates the success message
     */
    public static final class NoopTasklet extends Tasklet {
        private final String description;
        
        public NoopTasklet() {
            this.description = null;
        }
        
        public NoopTasklet(String description) {
            this.description = description;
        }
        
        @Override
        public void doRun(Callback callback) {
            callback.onSuccess(); // no-op! just delegate
        }
        
        @Override
        public String toString() {
            return "no-op"+(description != null ? "("+description+")" : "");
        }
    }

    /**
     * An action to be run, written in continuation-passing-style to minimize
     * thread-blocking.
     * 
     * The tasklet is given a {@link Callback}, to be notified
     * on successful completion (via {@link Callback#onSuccess()})
     * or on failure (via {@link Callback#onFailure(Throwable)}).
     * The tasklet is responsible for calling {@link Callback#onSuccess()}
     * or {@link Callback#onFailure(Throwable)}. 
     * 
     * Different groups of tasklets can be coordinated using the 
     * helpers {@link Tasklets#makeParallel(Collection)} or 
     * {@link Tasklets#makeSequential(Collection)}.
     * 
     * Typical usage is:
     * 
     * makeSequential(
     *         makeParallel(
     *                 sendMessage1(msg),
     *                 sendMessage2(msg)),
     *         updateDatabase())
     *         .run(callback);
     * 
     * Subclasses cannot override {@link #run(Callback)} but
     * instead should implement {@link #doRun(Callback)}.
     * 
     * @see {@link Callback}, {@link Callbacks}.
     */
    public static abstract class Tasklet {
        private final String description;
        private volatile Callback callback;
        private volatile boolean obsolete = false;

        public Tasklet() {
            this.description = null;
        }
        
        /**
         * @param description Used in {@link #toString()}.
         */
        public Tasklet(String description) {
            this.description = description;
        }
        
        /**
         * Must not be called directly; call {@link #run(Callback)} instead.
         * 
         * Subclasses should implement the runnable's logic, by delegating to other
         * asynchronous methods; typically the last line of the tasklet's logic
         * will be something like:
         * 
         * <pre>
         * {@code
             @Override
             public void doRun(Callback delegateCallback) {
                 foo.asynchronousOp(<params>, new Callback() {
                     @Override
                     public void onSuccess() { 
                         delegateCallback.onSuccess();
                     }
                     @Override
                     public void onFailure(Throwable error) { 
                         delegateCallback.onFailure(error); 
                     }
                 });
             }
         * }
         * </pre>
         * 
         * Synchronous exceptions are caught by {@link #run(Callback)} and reported to
         * {@link Callback#onFailure(Throwable)}; asynchronous errors should be delivered
         * to {@link Callback#onFailure(Throwable)} by the implementation.
         * 
         * See {@link Tasklets#makeSequential(Collection)} and {@link Tasklets#makeSequential(Tasklet...)}
         * for writing sequential blocks.
         * 
         * @param delegateCallback Should be notified when this runnable has been completed.
         */
        public abstract void doRun(Callback delegateCallback);
        
        /**
         * Calls {@link #doRun(Callback)}.
         * Should only be called once!
         * 
         * @param delegateCallback
         */
        public final void run(Callback delegateCallback) {
            // A non-null callback marks the tasklet as already run, so a second call throws.
            if (callback != null) {
                throw new IllegalStateException("Tasklet "+this+" should not be run multiple times!");
            }
            callback = new Callbacks.CallbackAtMostOnce(delegateCallback);
            
            // An obsolete tasklet reports success without ever calling doRun.
            if (obsolete) {
                callback.onSuccess();
                return;
            }
            
            if (LOG.isLoggable(Level.FINE)) LOG.fine("Running tasklet "+this);

            try {
                doRun(callback); //may throw RuntimeException (e.g. NPE, IllegalStateException)
            } catch (RuntimeInterruptedException e) {
                throw e;
            } catch (Exception e) {
                // Restores the interrupt flag so code further up still sees the interruption.
                if (e instanceof InterruptedException) {
                    Thread.currentThread().interrupt();
                }
                LOG.log(Level.WARNING, "Error during execution of tasklet: "+toString(), e);
                callback.onFailure(e);
            }
        }
        
        /**
         * Marks this tasklet as obsolete, pretending success: if it has not yet been run,
         * running it will just report {@link Callback#onSuccess()}; if it is already running,
         * {@link Callback#onSuccess()} is reported now.
         * 
         * Also see {@link #abort()}.
         */
        public void obsolete() {
            if (LOG.isLoggable(Level.FINE)) LOG.fine("Marking tasklet obsolete; pretending success: "+this);
            obsolete = true;
            // While running, success is reported now on the same wrapper that doRun later
            // completes.
            if (callback != null) {
                callback.onSuccess();
            }
        }
        
        /**
         * Asks the tasklet to stop its execution; does nothing unless overridden.
         */
        public void abort() {
            // no-op unless sub-classes override.
        }
        
        
        @Override
        public String toString() {
            return (description != null) ? ("Tasklet("+description+")") : super.toString();
        }
    }

    public static Tasklet makeSequential(Tasklet...parts) {
        return makeSequential(Arrays.asList(parts));
    }
    
    /**
     * @param parts Tasklets to be run, in the order provided. 
     * If a tasklet fails, no further tasklets will be run; however, there is currently no way
     * to be notified of the index of the failed tasklet.
     * @return A sequential tasklet that executes each tasklet one at a time. If any tasklet fails then
     * no subsequent tasklets will be run.
     */
    public static Tasklet makeSequential(Collection<Tasklet> parts) {
        // Copied so later changes to the caller's collection do not alter the sequence.
        final List<Tasklet> immutableParts = new ArrayList<Tasklet>(parts);
        
        return new Tasklet() {
            private AtomicInteger nextIndex = new AtomicInteger(0);
            
            AtomicReference<Callback> maincallback = new AtomicReference<Callback>();

            private final AtomicBoolean aborted = new AtomicBoolean();
            
            // One callback is shared by every part, and each success starts the next part. Parts
            // that complete synchronously re-enter runNext inside run, so the stack grows by one
            // level per such part.
            private final Callback subcallback = new Callback() {
                @Override public void onSuccess() {
                    runNext(this);
                }
                @Override public void onFailure(Throwable error) {
                    maincallback.get().onFailure(error);
                }
            };
            
            @Override
            public void doRun(Callback maincallback) {
                if (this.maincallback.get() != null) {
                    throw new IllegalStateException("Tasklet should not be run multiple times!");
                }
                this.maincallback.set(maincallback);
                runNext(subcallback);
            }
            
            @Override
            public void abort() {
                aborted.set(true);
                // nextIndex is one past the part most recently started, so index-1 is the current
                // part. A value of 0 means none has started.
                if (nextIndex.get() > 0) {
                    Tasklet current = immutableParts.get(nextIndex.get()-1);
                    current.abort();
                }
            }

            final void runNext(Callback callback) {
                // An empty list succeeds at once; otherwise this is reached after the last part
                // succeeds.
                if (nextIndex.get() >= immutableParts.size()) {
                    maincallback.get().onSuccess();
                } else {
                    // Once aborted, no further part is started and the main callback is told of
                    // the abort.
                    if (!aborted.get()) {
                        // The index is advanced before running, so a part that completes
                        // synchronously makes runNext pick the following part.
                        Tasklet part = immutableParts.get(nextIndex.getAndIncrement());
                        try {
                            part.run(callback);
                        } catch (RuntimeInterruptedException e) {
                            throw e;
                        } catch (Exception e) { //catch all sychronous errors, e.g. NPE, IllegalStateException
                            LOG.log(Level.WARNING, "Error executing tasklet "+part, e);
                            // Reached when part.run itself throws, for example when a part is run
                            // twice. The main callback is told, and the exception is rethrown to
                            // the caller.
                            maincallback.get().onFailure(e);
                            throw ExceptionUtils.throwRuntime(e);
                        }
                    } else {
                        maincallback.get().onFailure(new CancellationException("Aborted: "+this));
                    }
                }
            }
            @Override
            public String toString() {
                return "Sequential(nextIndex="+nextIndex+",parts="+immutableParts+")";
            }
        };
    }

    public static Tasklet makeParallel(Tasklet...parts) {
        return makeParallel(Arrays.asList(parts));
    }
    
    public static Tasklet makeParallel(Collection<Tasklet> col1, Collection<Tasklet> col2, Collection<Tasklet>... cols) {
        return makeParallel(CollectionsUtils.union(col1, col2, cols));
    }
    
    /**
     * Runs each of the tasklets in parallel.
     */
    public static Tasklet makeParallel(Collection<Tasklet> parts) {
        final List<Tasklet> immutableParts = new ArrayList<Tasklet>(parts);
        
        return new Tasklet() {
            @Override
            public void doRun(final Callback maincallback) {
                Callback subcallback = new Callbacks.CallbackWithLatchAndDelegate(immutableParts.size(), maincallback);
                // Parts are started in turn on the calling thread. They overlap only where a
                // part's doRun returns before its work completes.
                for (Tasklet part : immutableParts) {
                    part.run(subcallback);
                }
            }
            @Override
            public String toString() {
                return "Parallel(parts="+immutableParts+")";
            }
            
            //TODO What if maincallback already called?
            @Override
            public void abort() {
                // Abort is forwarded to every part, whether or not it has finished.
                for (final Tasklet part : immutableParts) {
                    part.abort();
                }
            }
        };
    }
}
