package com.soltator.util.executors;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Runs tasks on up to numMaxThreads threads, with no limit when that is 0 or less. At most one
 * thread is mapped to a category at a time. There is no manager thread: submitters and handler
 * threads share the structures below under the lock.
 */
public class ManagerlessCategoryExecutor<C, RGen, R extends RGen> implements ICategoryExecutor<C, R> {

    String name;

    public ManagerlessCategoryExecutor(String name, int numMaxThreads, final ICategoriser<C, R> categoriser,
                                       final SingleThreadTieredExecutorService.IWorker<RGen> handler) {
        this.name = name;
        this.numMaxThreads = numMaxThreads;
        // Every category gets the same worker. update is unsupported, so doCategoryFirst must then
        // be passed a null worker.
        this.handlers = new IHandlerByCategory<C, RGen>() {
            @Override
            public SingleThreadTieredExecutorService.IWorker<RGen> getWorker(C cat) {
                return handler;
            }

            @Override
            public void update(C cat, SingleThreadTieredExecutorService.IWorker<RGen> worker) {
                throw new UnsupportedOperationException();
            }
        };

        this.categoriser = categoriser;
    }

    public ManagerlessCategoryExecutor(String name, int numMaxThreads, final ICategoriser<C, R> categoriser,
                                       final IHandlerByCategory<C, RGen> handlers) {
        this.name = name;
        this.numMaxThreads = numMaxThreads;
        this.handlers = handlers;
        this.categoriser = categoriser;
    }

    /** tasks yet to be handled, in request order; may include tasks whose category already has an active thread */
    ConcurrentLinkedQueue<R> nextTasksBlocked = new ConcurrentLinkedQueue<R>();

    /** all threads created; each thread can serve any number of categories over time */
    List<HandlerThread> allThreads = new ArrayList<HandlerThread>();

    /** maps category to current nominated thread (either processing, or reserved) */
    Map<C, HandlerThread> activeThreadsByCat = new HashMap<C, HandlerThread>();
    
    /** active threads with nothing blocked - NB does not include nominated threads awaiting a task arrival */
    ConcurrentLinkedQueue<HandlerThread> idleThreads = new ConcurrentLinkedQueue<HandlerThread>();

    public IHandlerByCategory<C,RGen> handlers = null;
    ICategoriser<C, R> categoriser = null;
    
    AtomicInteger numExIn = new AtomicInteger(0);
    
    /** not necessary to use this lock, except required when updating nextTasksBlocked, or activeThreads, or when changing idle/waiting status of a thread, particularly idleThreads list */
    AtomicReference<Object> lock = new AtomicReference<Object>(null);
    /**
     * Non-blocking and not reentrant: returns false at once if the lock is held, even by the same
     * owner. releaseLock clears it whoever holds it.
     */
    boolean getLock(Object owner) {
        if (! lock.compareAndSet(null, owner)) return false;
        return true;
    }
    void releaseLock() {
        lock.set(null);
    }

    public class HandlerThread extends Thread {
        
        /**
         * Null until resetQueue is called, so a new thread needs resetQueue before add or start.
         */
        Queue<R> q = null;
        C cat = null;
        public SingleThreadTieredExecutorService.IWorker handler = null;
        boolean isIdle = false;
        boolean isWaiting = false;
        boolean isEnding = false;
        long numIn = 0;
        long numRun = 0;
        boolean informOnFinish = false;
        
        /**
         * Only the first category binds cat and handler; later calls keep them.
         */
        public void add(C c, R o) {
            if (cat==null) {
                cat = c;
                handler = handlers.getWorker(c);
            } else {
                cat.equals(c);
            }
            if (!q.offer(o)) throw new RuntimeException("queue buffer overflow");
            numIn++;
        }

        /**
         * The unsynchronized check skips the monitor when nobody waits; it is repeated inside the
         * monitor.
         */
        public void notifyIfWaiting() {
            if (isWaiting) {
                synchronized(this) {
                    if (isWaiting) {
                        notifyAll();
                    }
                }
            }
        }

        public boolean isEmpty() {
            if (q.peek()==null) return true;
            return false;
        }

        public void shutdown(boolean interrupt) {
            // Set before notifying, so a woken waiter does not wait again.
            isEnding = true;
            synchronized (this) {
                notifyAll();
                if (interrupt)
                    interrupt();
            }
        }
        
        public void run() {
            R task = null;
            boolean hasLock=false;
            try {
                while (!isEnding) {
                    // A task taken while picking a category runs first, then the queue is drained.
                    try {
                        if (task!=null) {
                            handler.run(task);
                            numRun++;
                        }
                        while ((task=q.poll()) != null) {
                            handler.run(task);
                            numRun++;
                        }
                    } catch (RuntimeException e) {
                        // a failed task is skipped; the thread keeps serving its category
                        e.printStackTrace();
                        task = null;
                        continue;
                    }
                    
                    // sync
                    while (!(hasLock = getLock(this)) && isEmpty()) {
                        Thread.yield();
                        if (!isEmpty()) break;
                    }
                    
                    if (hasLock) {
                        if (!isEmpty()) {
                            releaseLock();
                            continue;
                        }
                        // lock is held and empty; lets go somewhere else!
                        
                        // give up this category if we are currently running one
                        if (cat != null) {
                            // A priority worker is told once, when its thread gives up the
                            // category.
                            if (informOnFinish) {
                                ((PriorityCategoryWorker<RGen>)handler).noteAllPriorityCategoryFinished();
                                informOnFinish = false;
                            }
                            activeThreadsByCat.remove(cat);
                            handler = null;
                            cat = null;
                        }
                        if (!isEmpty()) {
                            task = q.poll();
                            cat = categoriser.getCategoryOf(task);
                            activeThreadsByCat.put(cat, this);
                            handler = handlers.getWorker(cat);
                            releaseLock();
                            // carry on
                        }
                        else if (despatchAllCategory.peek() != null) {
                            CatAndQueue cq = despatchAllCategory.poll();
                            HandlerThread ht = activeThreadsByCat.get(cq.cat);
                            // The category already has a thread: it switches to the current worker
                            // and gets back the tasks taken from its queue.
                            if (ht != null) {
                                ht.handler = handlers.getWorker(cq.cat);
                                if (cq.q != null) {
                                    Iterator<R> ti = cq.q.iterator();
                                    while (ti.hasNext())
                                        ht.add(cq.cat, ti.next());
                                }
                            } else {
                                // Otherwise this thread takes the category and adopts the saved
                                // queue, if there is one.
                                ht = this;
                                if (cq.q != null)
                                    q = cq.q;
                                cat = cq.cat;
                                activeThreadsByCat.put(cat, this);
                                handler = handlers.getWorker(cat);
                            }
                            // Blocked tasks of this category move to its thread in order, ahead of
                            // other blocked tasks.
                            Iterator<R> ti = nextTasksBlocked.iterator();
                            int i=0;
                            while (ti.hasNext()) {
                                R t = ti.next();
                                if (categoriser.getCategoryOf(t).equals(cq.cat)) {
                                    ht.add(cq.cat, t);
                                    ti.remove();
                                } else
                                    ++i;
                            }
                            if (ht.handler instanceof PriorityCategoryWorker<?>)
                                ht.informOnFinish = true;
                            releaseLock();
                            // carry on
                        } else {
                            task = nextTasksBlocked.poll();
                            if (task==null) {
                                // tell idle threads manager we are free; sync me, and notify me when we get a task
                                isIdle = true;
                                idleThreads.add(this);
                                releaseLock();
                                if (isEmpty() && isIdle) {
                                    Thread.yield();
                                    if (isEmpty() && isIdle) {
                                        synchronized(this) {
                                            if (isEmpty() && isIdle) {
                                                isWaiting = true;
                                                if (isEmpty() && isIdle && !isEnding)
                                                    wait();
                                                isWaiting = false;
                                            } else isIdle = false;
                                        }
                                    } else isIdle = false;
                                } else isIdle = false;
                                // carry on
                            } else {
                                cat = categoriser.getCategoryOf(task);
                                // The category is already served: hand the task over and stay free
                                // for the next round.
                                if (activeThreadsByCat.get(cat)!=null) {
                                    activeThreadsByCat.get(cat).q.add(task); 
                                    task = null;
                                    cat = null;
                                } else {
                                    handler = handlers.getWorker(cat);
                                    // Take the category, then place further blocked tasks while
                                    // still holding the lock. The task itself runs at the top of
                                    // the loop.
                                    activeThreadsByCat.put(cat, this);
                                    despatchBlocked();
                                }
                                releaseLock();
                                // carry on
                            }
                        }
                    }
                }
            } catch (InterruptedException e) {
                // probably means isEnding is set ...
            } catch (Exception e) {
                // unexpected; thread ends
            }
        }

        public Queue<R> resetQueue() {
            Queue<R> q2 = q;
            q = new ConcurrentLinkedQueue<R>();
            return q2;
        }
        
        @Override
        public String toString() {
            return super.toString()+"-"+name;
        }
    }
    
    /**
     * Caller holds the lock. Stops at the first task that cannot be placed, so later tasks never
     * overtake it.
     */
    void despatchBlocked() {
        R task;
        while ((task=nextTasksBlocked.peek()) != null) {
            if (despatchTask(task))
                nextTasksBlocked.poll();
            else
                return;
        }
    }

    /**
     * Caller holds the lock. Tries the category's thread, then an idle thread, then a new thread;
     * false means the task stays blocked.
     */
    boolean despatchTask(R task) {
        C cat = categoriser.getCategoryOf(task);
        HandlerThread ht = activeThreadsByCat.get(cat);
        if (ht != null) {
            ht.add(cat, task);
            return true;
        }
        
        if ((ht=idleThreads.poll()) != null) {
            ht.add(cat, task);
            // NB do not put in queue until this goes here; we know nobody will be interfering
            activeThreadsByCat.put(cat, ht);
            ht.isIdle = false;
            ht.notifyIfWaiting();
            return true;
        }
        
        if ((ht = tryMakeNewThread())!=null) {
            // A new thread has no queue until this call.
            ht.resetQueue();
            ht.add(cat, task);
            activeThreadsByCat.put(cat, ht);
            ht.start();
            return true;
        }
        
        return false;
    }

    /** when unable to get lock, you will get false (in which case to be safe probably wise to sync the subsequent submission);
     * or else the job is despatched to a thread or queued as blocked, returning true */
    private boolean submitTryLock(R task) {
        // Counted on every submission, including those that fall through to submitNoLock.
        numExIn.incrementAndGet();
        // Fast path only when nothing is blocked, so a new task never overtakes blocked ones.
        if (nextTasksBlocked.isEmpty() && getLock(this)) {
            if (despatchTask(task))
                releaseLock();
            else {
                nextTasksBlocked.add(task);
                releaseLock();
            }
            return true;
        } else {
            return false;
        }
    }
    
    /**
     * While the task is still at the head, wake an idle thread to take it. If none is idle, it
     * stays queued for the next thread that runs out of work.
     */
    private void submitNoLock(R task) {
        nextTasksBlocked.add(task);
        // if it has moved beyond this task, then leave; otherwise keep trying
        while (nextTasksBlocked.peek() == task) {
            HandlerThread at = idleThreads.poll();
            if (at != null) {
                at.isIdle = false;
                at.notifyIfWaiting();
                return;
            } else if (getLock(this)) {
                // A thread may have taken the task before the lock was obtained.
                if (nextTasksBlocked.peek() != task) {
                    releaseLock();
                    return;
                }
                at = idleThreads.poll();
                if (at != null) {
                    at.isIdle = false;
                    releaseLock();
                    at.notifyIfWaiting();
                    return;
                } else {
                    releaseLock();
                    return;
                }
            } else Thread.yield();
        }
    }
    
    /** when unable to get lock, puts the task on the end of the blocked queue and wakes an idle thread if possible;
     * or else the job is despatched directly */
    public void submitSync(R task) {
        if (submitTryLock(task)) return;
        submitNoLock(task);
        return;
    }
    
    Object asyncSubmitLock = new Object();
    /** like submitSync(R) but ensures synchronized if called externally without sync on this;
     * however it's a bit slower (as it syncs whenever the lock is not obtained) so better to use submitSync when possible */
    public void submitAsync(R task) {
        if (submitTryLock(task)) return;
        // Serialises submitNoLock callers that hold no other synchronization.
        synchronized (asyncSubmitLock) {
            submitNoLock(task);
        }
    }
        
    int numMaxThreads = -1;
    boolean canMakeMoreThreads = true;
    /**
     * Once the limit is hit it is never rechecked: e.g. with numMaxThreads 4, the fifth call
     * returns null, and so do all later ones. The returned thread is unstarted and has no queue.
     */
    private HandlerThread tryMakeNewThread() {
        if (!canMakeMoreThreads) return null;
        if (numMaxThreads>0 && allThreads.size() >= numMaxThreads) {
            canMakeMoreThreads = false;
            return null;
        }
        HandlerThread ht = new HandlerThread();
        allThreads.add(ht);
        return ht;
    }

    boolean executorIsShutdown = false;
    /** shuts down all threads; if interrupt set to true, will also interrupt them 
     * (which will make it more likely to stop any running threads, but less likely to cause a clean stop);
     * in any case, best to cancel pending items so that they will exit.
     */
    public void shutdown(boolean interrupt) {
        executorIsShutdown = true;
        List<HandlerThread> all = allThreads;
        if (interrupt) {
            // cause NPE if another thread trying to access it, to prevent issues from just ending quietly
            activeThreadsByCat = null;
            idleThreads = null;
            nextTasksBlocked = null;
        }
        for (HandlerThread t: all)
            t.shutdown(interrupt);
    }

    /** submits the task for execution */    
    public void run(R r) { submitSync(r); }

    /** returns number of task items which have been received (but perhaps not yet executed) */    
    public int getNumToFirstHandle() { return numExIn.get(); }

    /** returns number of task items which have been received (but perhaps not yet executed) */    
    public int getNumIn() { return numExIn.get(); }

    /** returns number of task items which have completed executing (not fully thread safe)*/    
    @SuppressWarnings("unchecked")
    public long getNumRun() {
        // Iterating allThreads can fail while a thread is being added; -1 is returned then.
        try {
            long n = 0;
            for (HandlerThread t: allThreads)
                n += t.numRun;
            return n;
        } catch (Exception e) {
            // ignore
            return -1;
        }
    }

    /** returns number of categories being handled by threads (iffy - not fully thread safe)*/    
    public int getNumActiveThreads() {
        return activeThreadsByCat.size();
    }

    /** returns number of alive threads (iffy - not fully thread safe) */    
    public int getNumAliveThreads() {
        int i=0;
        for (HandlerThread t: allThreads)
            if (t.isAlive())
                i++;
        return i;
    }

    
    /**
     * A doCategoryFirst request. q holds tasks taken from the category's thread, or is null when
     * none were taken.
     */
    class CatAndQueue {
        C cat = null;
        Queue<R> q = null;
        public CatAndQueue(C cat, Queue<R> q) { this.cat = cat; this.q = q; }
    }
    ConcurrentLinkedQueue<CatAndQueue> despatchAllCategory = new ConcurrentLinkedQueue<CatAndQueue>();
    public void doCategoryFirst(C cat, PriorityCategoryWorker<RGen> newWorker) {
        // With the lock held, tasks already queued on the category's thread are taken out so they
        // can be re-added under the new worker. cq is offered first, but no thread can poll it
        // until the lock is released.
        if (getLock(this)) {
            if (newWorker!=null)  handlers.update(cat, newWorker);
            CatAndQueue cq = new CatAndQueue(cat, null);
            despatchAllCategory.offer(cq);
            HandlerThread ht = activeThreadsByCat.get(cat);
            if (ht != null) {
                cq.q = ht.resetQueue();
                releaseLock();
                // The serving thread picks up the request once its queue runs dry.
                return;
            } else {
                releaseLock();
            }
        } else {
            // Without the lock the request is only queued, and tasks on the category's thread stay
            // where they are.
            if (newWorker!=null)  handlers.update(cat, newWorker);
            CatAndQueue cq = new CatAndQueue(cat, null);
            despatchAllCategory.offer(cq);
        }
        // Ensures a thread is awake to process the request: an idle one, else a new one if the
        // limit allows.
        HandlerThread ht;
        if ((ht=idleThreads.poll()) != null) {
            ht.isIdle = false;
            ht.notifyIfWaiting();
        } else {
            // allThreads is only changed under the lock
            while (!getLock(this)) Thread.yield();
            if ((ht = tryMakeNewThread())!=null) {
                ht.resetQueue();
                ht.start();
            }
            releaseLock();
        }
    }

    public static interface IHandlerByCategory<CC, RR> {
        SingleThreadTieredExecutorService.IWorker<? extends RR> getWorker(CC cat);
        void update(CC cat, SingleThreadTieredExecutorService.IWorker<RR> worker);
    }
    
    @Override
    public String toString() {
        return super.toString()+"-"+name;
    }

}
