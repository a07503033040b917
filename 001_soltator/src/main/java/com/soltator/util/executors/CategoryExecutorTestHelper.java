/*
 * Runs a load test of the category executors. doBigCategoryExecutor builds one kind of executor,
 * queues numbered messages spread over random categories, releases them all at once, waits until
 * all have run, checks the counts and shuts the executor down. Each message reaches Worker.run,
 * which holds every call back while the worker's gate counter is zero, then checks that each
 * category sees increasing ids and keeps a count per category. State is shared through static
 * fields, so runs must not overlap, and useAlt and prioritiseCategory must be set before a call.
 * Any inconsistency found by a worker or by the driver becomes a JUnit failure.
 */
package com.soltator.util.executors;

import com.soltator.util.TimeUtils;
import com.soltator.util.exception.KnownRuntimeException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import junit.framework.TestCase;

public class CategoryExecutorTestHelper {

    /**
     * Test message: cat is the category used for routing, id is the queue position starting at 1,
     * and s only shows up in toString.
     */
    static public class ExObj {
        int cat;
        int id;
        String s;

        public ExObj(int cat, int id, String s) {
            super();
            this.cat = cat;
            this.id = id;
            this.s = s;
        }

        @Override
        public String toString() {
            return s + "[" + cat + "]-" + id;
        }
    }
    /**
     * Routes each message by its own cat field, so the executor sees the same category values the
     * driver drew at random.
     */
    static public class ExCat implements ICategoriser<Integer, ExObj> {
        @Override
        public Integer getCategoryOf(ExObj o) {
            return o.cat;
        }
    }

    /**
     * When true, Worker appends one line per handled message to events.
     */
    static public boolean logEvents = false;
    /**
     * Messages fully handled by Worker across all categories; the driver replaces it with a fresh
     * counter at the start of each run.
     */
    static public AtomicInteger numRun = new AtomicInteger(0);
    /**
     * Id of the message handled most recently by any thread; it feeds maxDiff.
     */
    static public AtomicInteger lastI = new AtomicInteger(0);
    /**
     * Largest backwards jump in ids seen between consecutive handled messages. For example, last
     * id 50 followed by id 42 gives 8. It is guarded by the class lock.
     */
    static public int maxDiff = 0;

    /**
     * Handler that checks ordering within each category; one instance serves every category and
     * thread.
     */
    static public class Worker implements SingleThreadTieredExecutorService.IWorker<ExObj> {
        /**
         * Gate: while it is 0, run() blocks; the driver increments it and notifies once all
         * messages are queued.
         */
        public AtomicInteger i = new AtomicInteger(0);
        /**
         * Per-category message counts, created the first time a category is seen.
         */
        public Map<Integer, AtomicInteger> catCounts = new ConcurrentHashMap<Integer, AtomicInteger>();
        /**
         * Per-category record of the last handled message, as {message, thread, time in ms}; used
         * to check order and to report details.
         */
        public Map<Integer, AtomicReference<Object[]>> catLasts = new ConcurrentHashMap<Integer, AtomicReference<Object[]>>();
        public boolean log = false;
        /**
         * Timeout in ms for each wait on the gate; the loop waits again, so this only sets how
         * often the gate is rechecked.
         */
        public long DELAY = 10 * 1000;

        @Override
        public void run(ExObj o) {
            try {
                // The check outside the lock avoids locking once the gate is open; the while loop
                // inside rechecks it after each wakeup or timeout.
                if (i.get() == 0) {
                    // ensure that all messages are queued first
                    synchronized (i) {
                        if (log)
                            System.out.println(TimeUtils.makeDateString() + "  ex (" + o + ") waiting");
                        while (i.get() == 0) {
                            i.wait(DELAY);
                        }
                    }
                }
                // Swaps in this id and compares it with the previous one, so a message queued
                // earlier but handled later raises maxDiff.
                int gli = lastI.getAndSet(o.id);
                // Compare and update must be atomic across threads, hence the class lock around
                // maxDiff.
                synchronized (CategoryExecutorTestHelper.class) {
                    if (gli - o.id > maxDiff)
                        maxDiff = gli - o.id;
                }
                String s = o.cat + " - " + o.id + " - " + Thread.currentThread();
                if (logEvents)
                    synchronized (events) {
                        events.add(s);
                    }
                // catCounts and catLasts are filled together, so exactly one of them being present
                // means two threads handled one category at once.
                AtomicReference<Object[]> last = catLasts.get(o.cat);
                AtomicInteger ci = catCounts.get(o.cat);
                if (ci == null) {
                    if (last != null) {
                        KnownRuntimeException e = new KnownRuntimeException("no count present for " + o
                                + ", but had last element " + last.get()[0] + ", " + o.cat + ", " + ci + "; "
                                + last.get()[1] + " vs " + Thread.currentThread() + "; " + last.get()[2]);
                        e.printStackTrace();
                        Thread.sleep(5000);
                        throw e;
                    }
                    ci = new AtomicInteger(0);
                    // Puts both entries under one lock so that no reader of this worker's lock
                    // finds a count without its last record.
                    synchronized (catCounts) {
                        catCounts.put(o.cat, ci);
                        last = new AtomicReference<Object[]>(null);
                        catLasts.put(o.cat, last);
                    }
                } else {
                    if (last == null) {
                        AtomicReference<Object[]> new_last = catLasts.get(o.cat);
                        KnownRuntimeException e = new KnownRuntimeException("have null predecessor but have cat count for "
                                + o
                                + ": "
                                + last
                                + " "
                                + ci
                                + "; "
                                + (new_last == null ? "still null" : new_last.get()[0] + ", " + o.cat + ", " + ci + "; "
                                        + new_last.get()[1] + " vs " + Thread.currentThread() + "; "
                                        + new_last.get()[2] + " vs " + System.currentTimeMillis()));
                        e.printStackTrace();
                        Thread.sleep(5000);

                        // Re-reads the entry after the 5 s pause, so the second message shows
                        // whether it appeared late rather than never.
                        new_last = catLasts.get(o.cat);
                        e = new KnownRuntimeException(
                                "have null predecessor but have cat count for "
                                        + o
                                        + ": "
                                        + last
                                        + " "
                                        + ci
                                        + "; "
                                        + (new_last == null ? "still null" : new_last.get()[0] + ", " + o.cat + ", "
                                                + ci + "; " + new_last.get()[1] + " vs " + Thread.currentThread()
                                                + "; " + new_last.get()[2] + " vs " + System.currentTimeMillis()));
                        throw e;
                    } else if (((ExObj) last.get()[0]).id > o.id) {
                        throw new KnownRuntimeException("count out of order for " + o + ", last element "
                                + last.get()[0] + "," + last.get()[1] + "," + last.get()[2]);
                    }
                }
                // Updated only after all checks pass, so numRun counts messages that were
                // verified.
                ci.incrementAndGet();
                last.set(new Object[] { o, Thread.currentThread(), System.currentTimeMillis() });
                numRun.incrementAndGet();

            } catch (Exception e) {
                e.printStackTrace();
                // Also catches the KnownRuntimeExceptions thrown above and turns them into a test
                // failure.
                TestCase.fail("error: " + e);
            }
        }
    }

    /**
     * Drops the static references to the executor so its threads and queues can be collected
     * between runs.
     */
    static public void gc() {
        lastExecutor = null;
        ex = null;
        System.gc();
        System.gc();
    }

    /**
     * Selects ManagerlessCategoryExecutor instead of the thread-count-based executors.
     */
    static public boolean useAlt = false;
    /**
     * When set and the managerless executor is in use, this category is handled ahead of the
     * others; the two fields below record numRun at its last message and when it finished.
     */
    static public Integer prioritiseCategory = null;
    static public Integer numRunOnLastPrioritised = null, numRunWhenPrioritisedFinished = null;

    /**
     * Executor of the most recent run, left for callers to inspect.
     */
    static public ICategoryExecutor<Integer, ExObj> lastExecutor = null;

    /**
     * Runs NUM_MSGS messages over NUM_CATS categories and returns the ms from the start of
     * queueing until the checks finish. numThreads > 1 gives a fixed pool, 1 a single thread and
     * anything else an unbounded pool; waitForAllToQueue holds release until the executor reports
     * every message handed to a first handler.
     */
    static public long doBigCategoryExecutor(int LOG_LEVEL, int numThreads, int NUM_CATS, final int NUM_MSGS,
            boolean waitForAllToQueue, int threadPriority) {
        long DELAY = 100000l;
        // Progress output is printed only for LOG_LEVEL above 700.
        final boolean log = LOG_LEVEL > 700;
        long timeStart = System.currentTimeMillis();
        // Resets the static state of the previous run before any message can reach the worker.
        lastI.set(0);
        maxDiff = 0;
        events.clear();
        numRun = new AtomicInteger(0);
        numRunOnLastPrioritised = null;
        numRunWhenPrioritisedFinished = null;
        try {
            Worker h = new Worker();
            h.log = log;
            // Long gate timeout, since the gate is opened explicitly below.
            h.DELAY = 100000;
            if (log)
                System.out.println("\n" + TimeUtils.makeDateString() + "  starting executor");
            // Sets the manager thread priority before the executor is created.
            AbstractCategoryExecutor.mgrPriority = threadPriority;

            if (useAlt) {
                // Gives a worker for each category: one stored through update, or otherwise the
                // shared checking worker h.
                ManagerlessCategoryExecutor.IHandlerByCategory<Integer, ExObj> hcat = new ManagerlessCategoryExecutor.IHandlerByCategory<Integer, ExObj>() {
                    HashMap<Integer, SingleThreadTieredExecutorService.IWorker<? extends ExObj>> hm = new HashMap<Integer, SingleThreadTieredExecutorService.IWorker<? extends ExObj>>();

                    @Override
                    public SingleThreadTieredExecutorService.IWorker<? extends ExObj> getWorker(Integer cat) {
                        SingleThreadTieredExecutorService.IWorker<? extends ExObj> w = hm.get(cat);
                        if (w != null)
                            return w;
                        return h;
                    }

                    @Override
                    public synchronized void update(Integer cat, SingleThreadTieredExecutorService.IWorker<ExObj> worker) {
                        hm.put(cat, worker);
                    }

                };
                // numMaxThreads gets numThreads, or -1 when numThreads is 0 or less.
                ex = new ManagerlessCategoryExecutor<Integer, ExObj, ExObj>("test", numThreads, new ExCat(), hcat);
                ((ManagerlessCategoryExecutor<?, ?, ?>) ex).numMaxThreads = (numThreads > 0 ? numThreads : -1);
            } else {
                if (numThreads > 1)
                    ex = new FixedThreadPoolCategoryExecutor<Integer, ExObj>(numThreads, new ExCat(), h);
                else if (numThreads == 1)
                    ex = new SingleThreadCategoryExecutor<Integer, ExObj>(h);
                else
                    ex = new UnboundedThreadPoolCategoryExecutor<Integer, ExObj>(new ExCat(), h);
            }
            lastExecutor = ex;

            int NTR = NUM_MSGS;
            int count = 0;
            int j;

            if (log)
                System.out.println(TimeUtils.makeDateString() + "  queing task(s)");
            long timeQueueStart = System.currentTimeMillis();
            // Categories are drawn uniformly in 0..NUM_CATS-1 and ids are 1..NTR in queue order.
            // Workers stay blocked on the gate, so queueing is not mixed with handling.
            for (j = 0; j < NTR; j++) {
                ex.run(new ExObj((int) (Math.random() * NUM_CATS), ++count, "hi"));
            }
            // Prioritised messages still pass through h for the ordering checks, and record numRun
            // after each one.
            if (ex instanceof ManagerlessCategoryExecutor && prioritiseCategory != null) {
                ((ManagerlessCategoryExecutor) ex).doCategoryFirst(prioritiseCategory,
                        new PriorityCategoryWorker<ExObj>() {
                            @Override
                            public void noteAllPriorityCategoryFinished() {
                                numRunWhenPrioritisedFinished = numRun.get();
                            }

                            @Override
                            public void run(ExObj o) {
                                h.run(o);
                                numRunOnLastPrioritised = numRun.get();
                            }
                        });
            }

            if (waitForAllToQueue) {
                if (log)
                    System.out.println(TimeUtils.makeDateString() + "  waiting for all to queue");
                // Polls every 100 ms until the number of messages handed to a first handler
                // catches up with the number queued.
                while (ex.getNumToFirstHandle() < ex.getNumIn()) {
                    Thread.sleep(100);
                }
            }

            if (log)
                System.out.println(TimeUtils.makeDateString() + "  firing gun ("
                        + (ex.getNumIn() - ex.getNumToFirstHandle()) + " queued before first handler)");
            // Increments before notifying so that woken workers see a non-zero gate; notifyAll
            // must be called while holding the monitor of h.i.
            h.i.incrementAndGet();
            synchronized (h.i) {
                h.i.notifyAll();
            }

            long timeActiveCheckStart = System.currentTimeMillis();
            count = 0;
            long lastOut = timeActiveCheckStart, lastSnap = lastOut;

            // Polls every 100 ms, logging progress at most every 500 ms, and fails after 1000000
            // ms without completion.
            while (ex.getNumRun() < NTR)
            {
                Thread.sleep(100);
                if (log && (System.currentTimeMillis() - lastOut > 500)) {
                    System.out.println(TimeUtils.makeDateString()
                            + "  after "
                            + TimeUtils.makeTimeString(System.currentTimeMillis() - timeActiveCheckStart)
                            + ":  "
                            + ex.getNumIn()
                            + " in, "
                            + ex.getNumToFirstHandle()
                            + " despatched, "
                            + ex.getNumRun()
                            + " marked completed");
                    lastOut = System.currentTimeMillis();
                    if (lastOut - lastSnap > 4000) {
                        lastSnap = lastOut;
                    }
                }

                if (System.currentTimeMillis() - timeActiveCheckStart > 1000000) {
                    throw new KnownRuntimeException("active thread clear taking too long");
                }
            }

            count = 0;
            // Only categories 0..NUM_CATS-1 can occur, so this sum must equal the number of
            // messages queued if each message was counted exactly once.
            for (j = 0; j < NUM_CATS; j++) {
                AtomicInteger mi = h.catCounts.get(j);
                if (mi != null)
                    count += mi.get();
            }
            if (log)
                System.out.println("total count: " + ex.getNumRun());
            // Logs the manager's run count minus the executor's count as the number of
            // completions.
            if (ex instanceof AbstractCategoryExecutor) {
                if (log)
                    System.out
                            .println("total completes: " + (((AbstractCategoryExecutor) ex).messageManager.numRun - ex.getNumRun()));
            }
            if (log && (ex instanceof AbstractCategoryExecutor))
                for (Iterator<AbstractCategoryExecutor<Integer, ExObj>.AbstractHandlerThread> th = ((AbstractCategoryExecutor<Integer, ExObj>) ex).allThreads.iterator(); th
                        .hasNext();) {
                    AbstractCategoryExecutor<Integer, ExObj>.AbstractHandlerThread t = th.next();
                    System.out.println("thread: " + t.numIn + " " + t.numWaits1 + " " + t.numWaits2);
                }
            if (log)
                System.out.println(TimeUtils.makeDateString() + "  done waiting for all threads to clear");
            // The worker's total, the executor's run count and its intake must each equal NTR, and
            // no more threads may be alive than there are categories.
            TestCase.assertEquals(NTR, count);
            long timeActiveTotal = System.currentTimeMillis() - timeQueueStart;
            TestCase.assertEquals(NTR, ex.getNumRun());
            TestCase.assertEquals(NTR, ex.getNumIn());
            TestCase.assertTrue(NUM_CATS >= ex.getNumAliveThreads());
            if (log)
                System.out.println(TimeUtils.makeDateString()
                        + "  max diff is "
                        + maxDiff
                        + (useAlt && prioritiseCategory != null ? "; prioritised category finished at "
                                + numRunOnLastPrioritised : ""));

            if (log)
                System.out.println(TimeUtils.makeDateString() + "  checks okay; shutting down");
            // Non-forced shutdown; the loop below triggers GC and polls every 25 ms until no
            // handler thread is alive, failing after 5 s.
            ex.shutdown(false);
            long timeShutdownStart = System.currentTimeMillis();
            while (ex.getNumAliveThreads() > 0) {
                System.gc();
                System.gc();
                if (ex.getNumAliveThreads() > 0)
                    Thread.sleep(25);
                if (System.currentTimeMillis() - timeShutdownStart > 5000)
                    throw new KnownRuntimeException("shutdown taking too long");
            }
            long timeShutdownEnd = System.currentTimeMillis();
            if (log)
                System.out.println(TimeUtils.makeDateString() + "  shutdown in "
                        + TimeUtils.makeTimeString(timeShutdownEnd - timeShutdownStart));
            if (log)
                System.out.println(TimeUtils.makeDateString() + "  DONE in "
                        + TimeUtils.makeTimeStringNano(1000000l * (System.currentTimeMillis() - timeStart)));
            // The timing covers queueing, the release gate, handling and the checks, but not the
            // shutdown.
            return timeActiveTotal;

        } catch (Exception e) {
            e.printStackTrace();
            TestCase.fail("error: " + e);
        } finally {
            // also after a failure, so its handler threads do not outlive the run; a second
            // shutdown is harmless
            if (ex != null)
                ex.shutdown(false);
        }
        return -1;
    }

    static public boolean logCPU = false;

    /**
     * Lines added by Worker when logEvents is set, guarded by the list's own monitor and cleared
     * at the start of each run.
     */
    static public ArrayList<String> events = new ArrayList<String>();
    /**
     * Executor of the current run, shut down in the finally block and cleared by gc().
     */
    static ICategoryExecutor<Integer, ExObj> ex;
}
