package com.soltator.util.proc;

import com.soltator.util.Loggers;
import com.soltator.util.TimeUtils;
import com.soltator.util.annotation.NonNull;
import com.soltator.util.annotation.Nullable;
import com.soltator.util.exception.RuntimeInterruptedException;
import com.soltator.util.exception.UncaughtHandlerFactory;
import com.soltator.util.exception.UncaughtHandlerLogging;

import java.util.Collection;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A factory of cloudsoft threads, i.e. non-daemon threads with a prefixed, numbered name
 * and an optional uncaught exception handler applied.
 * 
 * A special instance can be installed globally with {@link #setInstance(CloudsoftThreadFactory)}.
 */
public class CloudsoftThreadFactory implements ThreadFactory {

    private static final Logger LOG = Loggers.getLogger(CloudsoftThreadFactory.class);

    private final String threadPrefix;
    private final ConcurrentLinkedQueue<Thread> activeThreads;
    @Nullable private final UncaughtHandlerFactory uncaughtHandlerFactory;
    /**
     * Static, so one counter numbers the threads of every factory instance. Threads from two
     * factories never share a number within one JVM.
     */
    private static AtomicInteger nextNum = new AtomicInteger(0);

    /**
     * getInstance copies this into a local before the null check, so a concurrent
     * setInstance(null) cannot make it return null.
     */
    private static CloudsoftThreadFactory CURRENT_INSTANCE = null;
    private static final CloudsoftThreadFactory DEFAULT_INSTANCE = new CloudsoftThreadFactory("CloudsoftThread", false, new UncaughtHandlerLogging.Factory(null));
    
    /**
     * 
     * @param threadPrefix Used as the name of this thread factory; names of threads created by this factory will be prefixed with this
     * @param trackThreads Whether the factory should keep track of its active threads (obtainable via {@link #getActiveThreads()}.
     * @param optionalUncaughtHandlerFactory Factory applying uncaught exception handlers to created threads. If null, no handler is applied.
     */
    public CloudsoftThreadFactory(@Nullable("null means use default thread name") String threadPrefix, boolean trackThreads, @NonNull UncaughtHandlerFactory optionalUncaughtHandlerFactory) {
        this.threadPrefix = threadPrefix;
        // When trackThreads is false this stays null, and getActiveThreads returns null rather
        // than an empty collection. This class only ever adds to the queue.
        this.activeThreads = (trackThreads) ? new ConcurrentLinkedQueue<Thread>() : null;
        this.uncaughtHandlerFactory = optionalUncaughtHandlerFactory;
    }

    public @NonNull static CloudsoftThreadFactory getInstance() {
        CloudsoftThreadFactory instance = CURRENT_INSTANCE;
        if (instance!=null) return instance;
        return DEFAULT_INSTANCE;
    }

    public static void setInstance(@Nullable("null will clear any special default instance, returning to the original default") CloudsoftThreadFactory specialDefaultInstance) {
        CURRENT_INSTANCE = specialDefaultInstance;
    }
    
    public @NonNull UncaughtHandlerFactory getUncaughtHandlerFactory() {
        return uncaughtHandlerFactory;
    }
    
    public Collection<Thread> getActiveThreads() {
        return activeThreads;
    }

    /** returns a thread factory whose threads are created via {@link #createThread(String, Runnable, boolean)}
     * with the given name, i.e. managed in the usual way and nicely named */
    public static ThreadFactory newThreadFactory(final String name) {
        return new ThreadFactory() {
            public Thread newThread(Runnable r) {
                return CloudsoftThreadFactory.createThread(name, r, false);
            }
        };
    }
    
    public static Thread createThread(@Nullable("null means to use caller location info from stack trace") String name, Runnable target, boolean startNow) {
        return getInstance().newThread(name, target, startNow);
    }
    
    public Thread newThread(@Nullable("null means to use default naming strategy") String name, Runnable target, boolean startNow) {
        return internalNewThread(name, target, startNow);
    }
    
    private Thread internalNewThread(@Nullable("null means to use default naming strategy") String name, Runnable target, boolean startNow) {
        // A number is taken even when there is no prefix, so numbering can have gaps. For example,
        // prefix "CloudsoftThread", number 7 and name "foo" give "CloudsoftThread7-foo".
        int num = nextNum.getAndIncrement();
        if (threadPrefix!=null) {
            if (name==null) {
                // Depth 5 is counted through the newThread/createThread wrapper calls. Adding or
                // removing a wrapper layer changes which stack frame supplies the name.
                name = new ThreadStack().formatElementAtDepth(ThreadStack.SIMPLE_ELEMENT_FORMATTER, 5);
            }
            name = threadPrefix+num+"-"+name;
        }

        if (LOG.isLoggable(Level.FINE)) LOG.fine("Creating new cloudsoft thread: name="+name+"; target="+target);
        // With no prefix the name is used unchanged. A null name falls back to the JVM's default
        // "Thread-N" naming.
        Thread t = (name==null) ?
                new Thread(target) :
                new Thread(target, name);
        // New threads inherit the creator's daemon flag, so this forces non-daemon even when a
        // daemon thread is creating it.
        t.setDaemon(false);
        if (uncaughtHandlerFactory!=null) uncaughtHandlerFactory.applyUncaughtExceptionHandler(t);
        if (activeThreads!=null) activeThreads.add(t);
        // The handler is applied and the thread registered before start, so both are in place
        // before the target runs.
        if (startNow) t.start();
        return t;
    }

    /** creates an unstarted thread with the default naming strategy, as required by {@link ThreadFactory} */ 
    public Thread newThread(Runnable r) {
        return newThread(null, r, false);
    }

    public String toString() {
        return "CloudsoftThreadFactory["+threadPrefix+";"+nextNum.get()+"]";
    }

    /** run a daemon thread that will exit the program after the given number of minutes; if non-positive, it doesn't start a thread */
    public static void createTimeoutDaemonThread(final long timeoutMinutes) {
        if (timeoutMinutes>0) {
            // Created unstarted so it can be made a daemon first, because setDaemon throws on a
            // started thread. As a daemon it does not keep the JVM alive after the other threads
            // finish.
            Thread t = createThread(
                    "timeout of "+timeoutMinutes+" minutes",
                    new Runnable() { public void run() {
                        Loggers.RESOURCE_USAGE.info("Program will timeout after "+timeoutMinutes+" minutes");
                        // Long arithmetic converts minutes to millis, e.g. 30 minutes gives
                        // 1,800,000 ms.
                        TimeUtils.sleep(timeoutMinutes*1000*60);
                        Loggers.RESOURCE_USAGE.severe("Timed out after "+timeoutMinutes+" minutes, exiting program.");
                        // Exit status 2 marks a timeout exit.
                        System.exit(2);
                    } },
                    false
                );
            t.setDaemon(true);
            t.start();
        }
    }

    /**
     * periodMillis is the pause between the end of one run and the start of the next, not a fixed
     * rate. Any exception other than an interruption ends the thread and goes to its uncaught
     * handler.
     */
    public static Thread createThreadRunningPeriodically(String name, final Runnable target, final int periodMillis, boolean startThreadNow, 
                final boolean firstRunBeforeDelayPeriod) {
        return createThread(name, new Runnable() { public void run() {
            try {
                if (firstRunBeforeDelayPeriod) target.run();
                // An interrupt during sleep throws and ends the loop. An interrupt while the
                // target runs is seen here, or by the next sleep. The first run happens even if
                // the thread is already interrupted.
                while (!Thread.currentThread().isInterrupted()) {
                    Thread.sleep(periodMillis);
                    target.run();
                }
            } catch (RuntimeInterruptedException e) {
                // disregard
            } catch (InterruptedException e) {
                // disregard
            }
        } }, startThreadNow);
    }


}
