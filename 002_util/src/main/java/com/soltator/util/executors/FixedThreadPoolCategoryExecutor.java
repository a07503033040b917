/*
 * Runs categorised tasks on a capped pool of handler threads, with each category served by at most
 * one thread at a time. When no thread is free, the task waits in blockedByNoThreads rather than
 * taking a different thread. New tasks and completion reports both go through messageManager,
 * whose workers OnReceipt and OnComplete update activeThreads, idleThreads and the blocked list.
 * OnReceipt places a task on its category's thread, an idle thread, or a new thread while below
 * numMaxThreads, and otherwise queues it. Each HandlerThread drains its queue, posts itself as
 * COMPLETE and waits; OnComplete frees it once all given tasks have run and hands it blocked work.
 */
package com.soltator.util.executors;

import java.util.LinkedList;
import java.util.NoSuchElementException;

/** fixed number of threads; it waits until the category is available, rather than taking another thread  */
public class FixedThreadPoolCategoryExecutor<C, R> extends AbstractCategoryExecutor<C, R> {

    int numMaxThreads = 0;

    public FixedThreadPoolCategoryExecutor(int numMaxThreads, ICategoriser<C, R> categoriser,
                                           SingleThreadTieredExecutorService.IWorker<R> handler) {
        super(categoriser, handler);
        this.numMaxThreads = numMaxThreads;
        SingleThreadTieredExecutorService.IWorker<Object> onReceipt = new OnReceipt(), onComplete = new OnComplete();
        messageManager = new SingleThreadTieredExecutorService<Object>(mgrPriority, onReceipt, onComplete) {

            // While tasks are blocked, the first two tiers are polled directly in order, tier 0
            // before tier 1, and false is returned only when both are empty.
            public boolean runNext() {
                if (!blockedByNoThreads.isEmpty()) {
                    int i = 0;
                    Object next = queueByTier[i].poll();
                    if (next == null) next = queueByTier[++i].poll();

                    if (next != null) {
                        workersByTier[i].run(next);
                        ++numRun;
                        return true;
                    } else return false;
                } else {
                    return super.runNext();
                }
            }

        };

    }
    
    /**
     * Holds tasks in arrival order that found no thread; while it is non-empty, OnReceipt appends
     * every new task here, even one whose category has an active thread, so later tasks cannot
     * overtake earlier ones.
     */
    LinkedList<R> blockedByNoThreads = new LinkedList<R>();

    public class OnComplete implements SingleThreadTieredExecutorService.IWorker<Object> {
        @SuppressWarnings("unchecked")
        public void run(Object o) {
            FixedThreadPoolCategoryExecutor<C, R>.HandlerThread ht = (FixedThreadPoolCategoryExecutor<C, R>.HandlerThread) o;
            // A report is sent after each drain, so a mismatch means more tasks arrived meanwhile;
            // e.g. numIn 5 and numRun 3 is ignored and a later report will match.
            if (ht.numIn != ht.numRun) return;
            // Only tasks not yet counted are added: numIn 5 with numCompleteCounted 2 adds 3.
            numRun += ht.numIn - ht.numCompleteCounted;
            ht.numCompleteCounted = ht.numIn;
            // A report that arrives after the thread was already freed must not free whichever
            // thread now serves its old category.
            if (!activeThreads.remove(ht.cat, ht))
                return;
            AbstractHandlerThread t = ht;

            // The freed thread takes the category of the oldest blocked task, then the loop keeps
            // draining the list.
            R next = blockedByNoThreads.poll();
            if (next != null) {
                C c = categoriser.getCategoryOf(next);
                activeThreads.put(c, t);
                t.add(c, next);
                t.notifyIfWaiting();
                
                next = blockedByNoThreads.poll();
                // Each further task goes to its category's thread or an idle one; if neither
                // exists it is pushed back at the front and the loop stops, so order is kept.
                while (next != null) {
                    c = categoriser.getCategoryOf(next);
                    t = activeThreads.get(c);
                    if (t == null) {
                        // too many for our thread count, but that's ok
                        if (idleThreads.size() > 0) {
                            System.err.println("got "+idleThreads.size()+" idle threads while "+blockedByNoThreads.size()+" items blocked");
                            t = idleThreads.remove(0);
                            activeThreads.put(c, t);
                        } else { // no more category threads, or idle threads, so finish
                            blockedByNoThreads.addFirst(next);
                            next = null;  continue;
                        }
                    }
                    
                    t.add(c, next);
                    t.notifyIfWaiting();
                    
                    next = blockedByNoThreads.poll();
                }
                
            } else {
                // With nothing blocked, the thread waits in idleThreads for OnReceipt to reuse it.
                idleThreads.add(t);
            }
        }
    }

    public class OnReceipt implements SingleThreadTieredExecutorService.IWorker<Object> {
        @SuppressWarnings("unchecked")
        public void run(Object _task) {
            R task = (R) _task;
            C c = categoriser.getCategoryOf(task);
            AbstractHandlerThread t = null;
            // If anything is already blocked, t stays null and the task joins the back of the
            // blocked list.
            if (blockedByNoThreads.isEmpty()) {
                t = activeThreads.get(c);
                if (t == null) {
                    if (idleThreads.size() > 0) {
                        t = idleThreads.remove(0);
                        activeThreads.put(c, t);
                        t.add(c, task);
                    } else if (allThreads.size()<numMaxThreads) {
                        t = new HandlerThread();
                        // put returns any earlier mapping; if one exists the task goes to that
                        // thread, and the new thread is never started or added to allThreads.
                        AbstractHandlerThread dup = activeThreads.put(c, t);
                        if (dup!=null) {
                            System.err.println("already had a thread for "+c);
                            dup.add(c, task);
                            dup.notifyIfWaiting();
                            numToFirstHandle++;
                            return;
                        }
                        allThreads.add(t);
                        t.add(c, task);
                        t.start();
                    }
                } else {
                    t.add(c, task);
                }
                
            }
            
            if (t!=null) {
                t.notifyIfWaiting();
            } else {
                blockedByNoThreads.add(task);
            }
            // Counted for every receipt, whether the task was placed on a thread or blocked.
            numToFirstHandle++;
        }
    }

    public class HandlerThread extends AbstractHandlerThread {

        public HandlerThread() {
        }

        public void run() {
            synchronized (this) {
                // The first thread to run this records itself; any further caller only prints a
                // warning and carries on.
                if (runnerThread==null)
                    runnerThread = Thread.currentThread();
                else
                    System.err.println("running "+this+" (count "+numRun+") from "+Thread.currentThread()+"; already running by "+runnerThread);
            }
            do {
             try {
                R o, last = null;
                // last stays null when nothing was polled, so COMPLETE is posted only after a pass
                // that actually ran tasks.
                while ((o=q.poll()) != null) {
                    try {
                        handler.run(o);
                    } catch (RuntimeException e) {
                        // A failed task still counts as run, so OnComplete can free the thread.
                        e.printStackTrace();
                    }
                    numRun++;
                    last = o;
                }
                
                if (last != null) {
                    messageManager.execute(this, COMPLETE);
                }

                if (q.isEmpty()) {
                    synchronized(this) {
                        isWaiting = true;
                        // The queue is checked again inside the monitor after isWaiting is set, so
                        // a task added just before does not leave the thread waiting.
                        if (q.isEmpty() && !isEnding)
                            wait();
                        isWaiting = false;
                    }
                }
                
             } catch (InterruptedException e) {
                 // expected; ignore
                 // just means it's been told to wake up
             } catch (NoSuchElementException e) {
                 // just continue
                 System.err.println("CategoryExecutor("+this+") thread queue mismatch at count "+numRun+"; size "+q.size());
                 try {
                     // Pauses briefly before the loop retries the queue.
                     Thread.sleep(5);
                 } catch (InterruptedException e2) {
                     // if it gets an interrupt, do nothing - carry on running
                 }
             } catch (Exception e) {
                 e.printStackTrace();
                 if (!isEnding) {
                     // An empty queue, or one with a visible head, counts as consistent; a
                     // non-empty queue with a null head sets isEnding and the thread stops.
                     if (q.isEmpty() || q.peek()!=null) {
                         System.err.println("CategoryExecutor("+this+") got error in nested code; resuming");
                     } else {
                         // bad - exit; category will not be handled!
                         System.err.println("CategoryExecutor("+this+") got error and thread queue problem; exiting (category will not be handled!)");
                         isEnding = true;
                     }
                 }
             }
             
            } while (!isEnding);
        }

    }

}
