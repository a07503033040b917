/*
 * Runs submitted tasks on one background thread, phase by phase: every task queued for phase 0
 * reaches the worker before any task of phase 1, and so on. A phase ends only once
 * noteAllSubmittedForPhase has been called for it and its queue is drained; the thread then calls
 * onPhaseCompleted and moves on. Tasks for later phases may be queued at any time and wait their
 * turn. After the last phase the thread ends, and onFinished sets the flag and wakes callers of
 * waitForFinished.
 */
package com.soltator.util.executors;

import com.soltator.util.executors.SingleThreadTieredExecutorService.IWorker;

import java.util.concurrent.ConcurrentLinkedQueue;

public class PhasedExecutor<R> implements IPhasedExecutor<R> {
    protected int numPhases; 
    ConcurrentLinkedQueue<R>[] q;
    protected IWorker<R> worker;
    protected boolean[] isAllSubmittedForPhase;

    class ExecutingThread extends Thread {
        volatile int phase = 0;
        int isWaiting = 0;
        @Override
        public void run() {
            onStart();
            Throwable exception = null;
            try {
                while (true) {
                    R task;
                    if ((task = q[phase].poll()) == null) {
                        // The peek repeats the empty check after the flag is seen, so a task added
                        // just before the flag was set is still run in this phase.
                        if (isAllSubmittedForPhase[phase] && q[phase].peek() == null) {
                            onPhaseCompleted(phase);
                            phase++;
                            // Example: with 3 phases, completing phase 2 makes phase 3, which ends
                            // the loop and the thread.
                            if (phase >= numPhases) {
                                break;
                            }
                        } else {
                            // The flag is raised before the queue is re-checked. A submitter that
                            // adds a task after this point sees isWaiting > 0 under the monitor and
                            // notifies.
                            isWaiting = 1;
                            if (q[phase].peek() != null) {
                                isWaiting = 0;
                                continue;
                            } else {
                                synchronized (this) {
                                    isWaiting++;
                                    // Re-checked under the monitor: if a task arrived or the phase
                                    // was closed meanwhile, the wait is skipped and the loop polls
                                    // again.
                                    if (q[phase].peek() != null || isAllSubmittedForPhase[phase])
                                        isWaiting = 0;
                                    else {
                                        wait();
                                        isWaiting = 0;
                                    }
                                }
                            }
                        }
                    } else
                        worker.run(task);
                }
            } catch (Exception e) {
                // An InterruptedException from wait or any exception from the worker ends the
                // thread; it goes to onFinished instead of being rethrown.
                exception = e;
            }
            onFinished(exception);
        }

        public void notifyIfWaiting() {
            // Checked under the monitor the thread waits on, so a plain-field read cannot be stale
            // and miss a thread that is about to wait.
            synchronized (this) {
                if (isWaiting > 0) notify();
            }
        }
    }

    public PhasedExecutor(int phases, IWorker<R> worker) {
        this.numPhases = phases;
        this.worker = worker;
        this.q = (ConcurrentLinkedQueue<R>[]) new ConcurrentLinkedQueue[numPhases];
        this.isAllSubmittedForPhase = new boolean[numPhases];
        for (int i = 0; i < numPhases; i++) {
            this.isAllSubmittedForPhase[i] = false;
            this.q[i] = new ConcurrentLinkedQueue<R>();
        }
        // The thread starts here, so tasks run as soon as they are submitted, before
        // noteAllSubmittedForPhase is called for their phase.
        this.ex = new ExecutingThread();
        this.ex.start();
    }

    @Override
    public void submitForPhase(R task, int phase) {
        q[phase].add(task);
        // Only the current phase can have the thread waiting; tasks for a later phase are found by
        // polling once the thread reaches that phase.
        if (phase == ex.phase) ex.notifyIfWaiting();
    }

    @Override
    public void noteAllSubmittedForPhase(int phase) {
        isAllSubmittedForPhase[phase] = true;
        ex.notifyIfWaiting();
    }


    @Override
    public void onPhaseCompleted(int phase) {
    }


    ExecutingThread ex;

    @Override
    public void onStart() {
    }

    @Override
    public void onFinished(Throwable error) {
        isFinished = true;
        synchronized (finishedMonitor) {
            finishedMonitor.notifyAll();
        }
    }

    boolean isFinished = false;
    Object finishedMonitor = new Object();

    public boolean waitForFinished(int timeoutMillis) {
        // timeoutMillis above zero waits at most that long, below zero waits with no limit, and
        // zero does not wait but returns the current state; an interrupt also returns the current
        // state.
        if (isFinished) return true;
        try {
            synchronized (finishedMonitor) {
                if (isFinished) return true;
                if (timeoutMillis > 0)
                    finishedMonitor.wait(timeoutMillis);
                else if (timeoutMillis < 0) finishedMonitor.wait();
            }
        } catch (InterruptedException e) {
        }
        return isFinished;
    }
}
