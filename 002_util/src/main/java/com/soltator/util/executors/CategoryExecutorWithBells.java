package com.soltator.util.executors;

import com.soltator.util.Loggers;
import com.soltator.util.TimeUtils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Logger;

/**
 * Slightly wraps a category-executor, and allows delaying jobs.
 */
public class CategoryExecutorWithBells extends BasicCategoryExecutor {

    private static final Logger LOG = Loggers.getLogger(CategoryExecutorWithBells.class);

    public static class CategoryExecutorDefaultFactory {
        /**
         * A negative maxNumThreads gives an unbounded pool, 0 sizes the pool to the processor
         * count, and a positive value fixes it. A negative logTimeLimit turns off slow-start
         * warnings; 2000 warns for tasks starting 2 s or more late.
         */
        public static CategoryExecutorWithBells create(int maxNumThreads, long logTimeLimit,
                boolean dropIntermediate) {
            ICategoriser<Object, IRunnableWithCategory<Object>> categoriser = new BasicCategoryExecutor.RunnableWithCategoryCategoriser();
            SingleThreadTieredExecutorService.IWorker<IRunnableWithCategory<Object>> worker = new BasicCategoryExecutor.SimpleRunnableWithCategoryRunner();
            ICategoryExecutor<Object, IRunnableWithCategory<Object>> catEx = null;

            if (maxNumThreads < 0) {
                catEx = new UnboundedThreadPoolCategoryExecutor<Object, IRunnableWithCategory<Object>>(
                        categoriser, worker);

            } else {
                catEx = new FixedThreadPoolCategoryExecutor<Object, IRunnableWithCategory<Object>>(
                        (maxNumThreads > 0 ? maxNumThreads : Runtime.getRuntime()
                                .availableProcessors()), categoriser, worker);

            }

            CategoryExecutorWithBells cwb = new CategoryExecutorWithBells(catEx);
            cwb.logTimeLimit = logTimeLimit;
            cwb.logSlowStarts = logTimeLimit >= 0;
            cwb.dropIntermediate = dropIntermediate;
            return cwb;
        }
    }

    boolean logSlowStarts = false;
    long logTimeLimit = -1;
    boolean dropIntermediate = false;

    protected CategoryExecutorWithBells(ICategoryExecutor<Object, IRunnableWithCategory<Object>> catEx) {
        super(catEx);
    }

    public void run(final IRunnableWithCategory<Object> r) {
        submit(r.getCategory(), r);
    }

    public final Object DEFAULT_CATEGORY = new Object();

    /**
     * Per category, this holds the latest id handed out. nextForCategory holds one more than the
     * id of the last task (submitted with dropIntermediate, or scheduled) that started.
     */
    Map<Object, AtomicLong> lastForCategory = new ConcurrentHashMap<>();

    public void submit(final Object category, final Runnable task) {
        final AtomicLong globalId;
        final long localId;
        // Each submission takes a higher id. A queued task that finds a newer id returns without
        // running, so only the latest of a burst runs. With ids 1, 2, 3 queued, 1 and 2 skip and 3
        // runs.
        if (dropIntermediate) {
            AtomicLong lastI = lastForCategory.get(category);
            // Creating the counter under the lock makes the first concurrent submissions for a
            // category share one counter. nextForCategory is seeded in the same step.
            if (lastI == null) {
                // have we got one?
                synchronized (lastForCategory) {
                    lastI = lastForCategory.get(category);
                    if (lastI == null) {
                        lastI = new AtomicLong(0);
                        lastForCategory.put(category, lastI);
                        nextForCategory.put(category, 1L);
                    }
                }
            }
            globalId = lastI;
            localId = globalId.incrementAndGet();
        } else {
            localId = -1;
            globalId = null;
        }
        final long submitTime = System.currentTimeMillis();

        catEx.run(new IRunnableWithCategory<Object>() {
            @Override
            public Object getCategory() {
                return category;
            }

            @Override
            public void run() {
                if (dropIntermediate && localId < globalId.get())
                    return;

                // Lateness is measured from submission, not from when the task was queued on a
                // thread.
                if (logSlowStarts && System.currentTimeMillis() >= submitTime + logTimeLimit) {
                    LOG.warning("Task in category " + getCategory() + " started "
                            + TimeUtils.makeTimeString(System.currentTimeMillis() - submitTime)
                            + " after submission: " + task.toString());
                }
                // A submitted task takes an id from the same counter, so its start is recorded
                // too; otherwise drop-flagged schedules would count it as never started.
                if (dropIntermediate)
                    nextForCategory.put(category, localId + 1);
                task.run();
            }
        });
    }

    Map<Object, Long> nextForCategory = new ConcurrentHashMap<Object, Long>();

    public void schedule(final Object category, final Runnable task, long delay,
            TimeUnit timeUnit, boolean dropThisIfAlreadyScheduled) {

        boolean replaceAnyWaitingWithThis_IGNORED = false;

        schedule(category, task, delay, timeUnit, dropThisIfAlreadyScheduled,
                replaceAnyWaitingWithThis_IGNORED);
    }

    private void schedule(final Object category, final Runnable task, long delay,
            TimeUnit timeUnit, boolean dropThisIfAlreadyScheduled, boolean replaceAnyWaitingWithThis) {
        // The start time is fixed now, so the delay counts from this call, not from when a thread
        // picks the task up.
        final long scheduledStartTime = System.currentTimeMillis() + timeUnit.toMillis(delay);

        // The counter is created even without dropIntermediate because scheduling always issues
        // ids.
        AtomicLong lastI = lastForCategory.get(category);
        if (lastI == null) {
            // have we got one?
            synchronized (lastForCategory) {
                lastI = lastForCategory.get(category);
                if (lastI == null) {
                    lastI = new AtomicLong(0);
                    lastForCategory.put(category, lastI);
                    nextForCategory.put(category, 1L);
                }
            }
        }

        final AtomicLong globalId = lastI;

        // If the next-to-start id is at most the latest issued id, an issued task hasn't started
        // yet, so this one is dropped. With last start 3 (next 4) and ids issued up to 5, 4 ≤ 5
        // drops; with ids up to 3 it proceeds. Check and increment are done under the counter's
        // lock, so two concurrent drop-flagged calls cannot both pass.
        final long localId;
        synchronized (lastI) {
            if (dropThisIfAlreadyScheduled) {
                Long l = nextForCategory.get(category);
                if (l != null && l <= globalId.get())
                    return;
            }
            localId = globalId.incrementAndGet();
        }

        // wake any tasks waiting out their delay so they can re-check
        synchronized (lastI) {
            lastI.notifyAll();
        }

        final long submitTime = System.currentTimeMillis();
        catEx.run(new IRunnableWithCategory<Object>() {
            @Override
            public Object getCategory() {
                return category;
            }

            @Override
            public void run() {
                if (dropIntermediate && localId < globalId.get())
                    return;

                // Runs once the start time has passed. Otherwise it waits on the counter until the
                // deadline or a newer schedule call. With dropIntermediate, a newer id ends the
                // loop without running.
                do {
                    long delay;
                    if ((delay = scheduledStartTime - System.currentTimeMillis()) <= 0) {
                        if (logSlowStarts
                                && System.currentTimeMillis() >= scheduledStartTime + logTimeLimit) {
                            LOG.warning("Task in category " + getCategory() + " started "
                                    + TimeUtils.makeTimeString(System.currentTimeMillis() - submitTime)
                                    + " after schedule: " + task.toString());
                        }
                        // The start is recorded before running, so a dropThisIfAlreadyScheduled
                        // check made while the task runs counts it as started.
                        nextForCategory.put(getCategory(), localId + 1);
                        task.run();
                        return;
                    }

                    try {
                        synchronized (globalId) {
                            // The delay is waited out on an executor thread, which stays occupied
                            // for that time.
                            globalId.wait(delay);
                        }
                    } catch (InterruptedException e) {
                        // An interrupted wait ends the task without running it. It is counted as
                        // started so later drop-flagged schedules are not refused.
                        nextForCategory.put(getCategory(), localId + 1);
                        return;
                    }
                } while (!dropIntermediate || localId >= globalId.get());
            }
        });
    }
}
