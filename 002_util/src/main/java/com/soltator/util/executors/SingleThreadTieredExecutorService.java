/*
 * Runs tasks on one dedicated thread from several queues, one per tier, each tier with its own
 * worker; the lowest-numbered nonempty tier is always served first. execute queues a task and
 * wakes the thread if it waits on the lock; an idle thread yields once, then waits on the lock for
 * at most DELAY ms before polling again. shutdown clears isEnabled so the loop exits after its
 * current pass, and on every exit path the thread notifies waiters on shutdownNotifier.
 */
package com.soltator.util.executors;

import com.soltator.util.Loggers;
import com.soltator.util.proc.ThreadStack;

import java.util.NoSuchElementException;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SingleThreadTieredExecutorService<O> {

    private static final Logger LOG = Loggers.getLogger(SingleThreadTieredExecutorService.class);

    public SingleThreadTieredExecutorService(int threadPriority, IWorker<?>... workers) {
        numTiers = workers.length;
        // Unchecked cast: the worker at index i receives every task passed to execute with tier i.
        workersByTier = (IWorker<O>[]) workers;
        queueByTier = new Queue[numTiers];
        for (int i = 0; i < numTiers; i++)
            queueByTier[i] = new ConcurrentLinkedQueue<O>();
        countsByTier = new int[numTiers];
        this.threadPriority = threadPriority;
        myThread = new Thread(main);
        myThread.setName(myThread.getName() + "SingleThreadTieredExecutorService-by-"
                + ThreadStack.thisCallerMethodSimple());
        // must be enabled before the thread starts, otherwise it may see itself disabled and exit at once
        isEnabled = true;
        myThread.start();
    }

    public SingleThreadTieredExecutorService(IWorker<?>... workers) {
        this(Thread.NORM_PRIORITY, workers);
    }

    public void shutdown(boolean interrupt) {
        isEnabled = false;
        // isWaiting is read once without the lock to skip locking while the thread is busy, then
        // again under it.
        if (isWaiting) synchronized (lock) {
            if (isWaiting) lock.notifyAll();
        }
        if (interrupt) myThread.interrupt();
    }

    Thread myThread = null;
    int numTiers;
    IWorker<O>[] workersByTier;
    Queue<O>[] queueByTier;
    int[] countsByTier;
    long numRun = 0;
    Object lock = new Object();
    boolean isEnabled = false;

    public boolean isEnabled() {
        return isEnabled;
    }

    boolean isRunning = false;

    public boolean isRunning() {
        return isRunning;
    }

    boolean isWaiting = false;

    long DELAY = 5000L;
    int threadPriority = Thread.NORM_PRIORITY;

    public boolean runNext() {
        O next = null;
        int i;
        // The loop stops at the first tier whose poll yields a task, so i is that tier: with tier
        // 0 empty and tier 1 holding a task, i is 1 and workersByTier[1] runs it.
        for (i = 0; i < numTiers && (next = queueByTier[i].poll()) == null; i++)
            ;
        if (next != null) {
            workersByTier[i].run(next);
            numRun++;
            return true;
        } else
            return false;
    }

    Runnable main = new Runnable() {
        public void run() {
            try {
                isRunning = true;
                Thread.currentThread().setPriority(threadPriority);
                while (true) {
                    try {
                        if (!runNext()) {
                            Thread.yield();
                            if (!runNext()) {
                                synchronized (lock) {
                                    isWaiting = true;
                                    boolean ready = false;
                                    // Queues are re-checked under the lock so a task added after
                                    // the second runNext is not left waiting; the wait is also
                                    // bounded by DELAY, 5000 ms by default.
                                    for (int i = 0; i < numTiers && !ready; i++)
                                        if (!queueByTier[i].isEmpty()) ready = true;
                                    // Once disabled the thread does not wait, so it reaches the
                                    // isEnabled check at once.
                                    if (!ready && isEnabled()) lock.wait(DELAY);
                                    isWaiting = false;
                                }
                            }
                        }
                    } catch (NoSuchElementException e) {
                        LOG.log(Level.SEVERE, "SingleThread queue problem:  (" + e + ")", e);
                        Thread.sleep(5);
                    } catch (ArrayIndexOutOfBoundsException e) {
                        LOG.log(Level.SEVERE, "SingleThread queue empty:  (" + e + ")", e);
                        Thread.sleep(5);
                    } catch (RuntimeException e) {
                        // A failing task must not end the only thread; the loop goes on.
                        LOG.log(Level.SEVERE, "SingleThread task failed:  (" + e + ")", e);
                    }
                    // Tasks still queued when the disabled flag is seen here are not run.
                    if (!isEnabled) break;
                }
            } catch (InterruptedException e) {
                // An InterruptedException from the wait or a sleep ends the thread without
                // rethrowing.
                isEnabled = false;
                isRunning = false;
                synchronized (shutdownNotifier()) {
                    shutdownNotifier().notifyAll();
                }
                return;
            } catch (Throwable e) {
                // Errors end the thread too, but waiters are woken before the throwable is
                // rethrown.
                isEnabled = false;
                isRunning = false;
                synchronized (shutdownNotifier()) {
                    shutdownNotifier().notifyAll();
                }
                throw e;
            }
            isEnabled = false;
            isRunning = false;
            synchronized (shutdownNotifier()) {
                shutdownNotifier().notifyAll();
            }
        }
    };

    public void execute(O task, int tier) {
        queueByTier[tier].add(task);
        // Counts tasks ever submitted per tier; it is never decremented.
        countsByTier[tier]++;
        if (isWaiting) synchronized (lock) {
            if (isWaiting) lock.notify();
        }
    }

    public int[] getQueueLengthByTier() {
        int[] n = new int[numTiers];
        for (int i = 0; i < numTiers; i++)
            n[i] = queueByTier[i].size();
        return n;
    }

    public long getTotalRun() {
        return numRun;
    }

    public interface IWorker<OO> {
        public void run(OO o);
    }

    Object shutdownNotifier = new Object();

    public Object shutdownNotifier() {
        return shutdownNotifier;
    }
}
