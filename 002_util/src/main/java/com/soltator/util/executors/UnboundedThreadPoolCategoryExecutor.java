/*
 * Routes each message, on one manager thread, to a handler thread chosen by the message's
 * category, so a category's messages go through one handler thread's queue at a time. The manager
 * runs OnReceipt at its first tier and OnComplete at its second; a category with no active thread
 * gets an idle thread or a newly started one. A handler thread drains its queue, then queues
 * itself on the manager at tier COMPLETE; once it has run everything it was given, OnComplete
 * unbinds its category and parks it among the idle threads.
 */
package com.soltator.util.executors;

import com.soltator.util.executors.SingleThreadTieredExecutorService.IWorker;

import java.util.NoSuchElementException;

/**
 * Separates messages by category, and spawns threads when necessary to handle them in the correct order. 
 * 
 * @param <C> The category type
 * @param <R> The message type
 */
public class UnboundedThreadPoolCategoryExecutor<C,R> extends AbstractCategoryExecutor<C,R> {

    int managerPriority = 1;
    int completionDelay = 100;
    
    public UnboundedThreadPoolCategoryExecutor(ICategoriser<C,R> categoriser, IWorker<R> handler) {
        super(categoriser,handler);
        IWorker<Object> onReceipt = new OnReceipt();
        IWorker<Object> onComplete = new OnComplete();
        messageManager = new SingleThreadTieredExecutorService<Object>(mgrPriority, onReceipt, onComplete);
    }
    
    public class OnComplete implements IWorker<Object> {
        @Override
        public void run(Object obj) {
            HandlerThread ht = (HandlerThread)obj;
            // A thread given more messages than it has run is still busy; it keeps its category
            // and queues itself again after draining.
            if (ht.numIn != ht.numRun) return;
            // Only messages not yet counted are added: with numIn 10 and numCompleteCounted 7,
            // numRun grows by 3.
            numRun += ht.numIn - ht.numCompleteCounted;
            ht.numCompleteCounted = ht.numIn;
            
            AbstractHandlerThread t = activeThreads.remove(ht.cat);
            // Null when the category was already unbound, so the thread is not added to
            // idleThreads twice.
            if (t == null) return;
            idleThreads.add(t);
        }
    }

    public class OnReceipt implements IWorker<Object> {

        @Override
        public void run(Object obj) {
            C c = categoriser.getCategoryOf((R)obj);
            AbstractHandlerThread t = activeThreads.get(c);
            if (t == null) {
                if (idleThreads.size() > 0) {
                    t = idleThreads.remove(0);
                    activeThreads.put(c, t);
                    t.add(c, (R)obj);
                } else {
                    t = new HandlerThread();
                    // dup is non-null only if a thread was bound to the category between the get
                    // and this put; the message then goes to that thread and the new one is never
                    // started.
                    AbstractHandlerThread dup = activeThreads.put(c,t);
                    if (dup != null) 
                    {
                        System.err.println("already had a thread for "+c);
                        dup.add(c, (R)obj);
                        return;
                    }
                    allThreads.add(t);
                    t.add(c, (R)obj);
                    t.start();
                }
            } else t.add(c, (R)obj);
            t.notifyIfWaiting();
            numToFirstHandle++;
           
            // Wakes handler threads paused in run once the routed count is within managerPriority
            // of numIn.
            if (managerPriority > 0 && numToFirstHandle+managerPriority == numIn) synchronized (messageManager) {
                messageManager.notifyAll();
            }

        }
        
    }
    
    public class HandlerThread extends AbstractHandlerThread {                        
                
        public HandlerThread() {
            super();
        }
        
        public void run() {
            synchronized (this) { if (runnerThread == null) runnerThread = Thread.currentThread(); else System.err.println("running "+this+" (count "+numRun+") from "+Thread.currentThread()+"; already running by "+runnerThread); }
            while (true) {
                try {
                    R last = null;
                    R task;
                    while ((task = q.poll()) != null) {
                        handler.run(task);
                        numRun++;
                        last = task;
                    }
                    // Pauses a handler up to 100 ms while more than managerPriority messages
                    // remain unrouted: with managerPriority 1, numIn 5 and numToFirstHandle 3, it
                    // waits until routing reaches 4 or the timeout ends.
                    if (managerPriority > 0 && numIn >= numToFirstHandle+managerPriority) synchronized (messageManager) {
                        if (managerPriority > 0 && numIn > numToFirstHandle+managerPriority) {
                            messageManager.wait(100);
                        }
                    }
                    if (last != null && completionDelay <= 0) messageManager.execute(this,COMPLETE);
                    
                    if (q.isEmpty()) synchronized (this) {
                        isWaiting = true;
                        // With a positive completionDelay the thread first waits that long for
                        // more work, so a category that gets a message within that time keeps its
                        // thread without a completion round trip.
                        if (completionDelay > 0 && q.isEmpty() && !isEnding) wait(completionDelay);
                        if (q.isEmpty() && !isEnding) {
                            if (last != null && completionDelay > 0) messageManager.execute(this,COMPLETE); 
                            wait();
                        }
                        isWaiting = false;
                    }
                } catch (InterruptedException e) {
                } catch (NoSuchElementException e) {
                   System.err.println("CategoryExecutor("+this+") thread queue mismatch at count "+numRun+"; size "+q.size());
                   try {
                       Thread.sleep(5);
                   } catch (InterruptedException e1) {}
                } catch (Exception e) {
                    e.printStackTrace();
                    if (!isEnding) {
                        // A non-empty queue whose head reads as null is treated as broken: the
                        // thread stops and its category's messages go unhandled; other errors only
                        // resume the loop.
                        if (!q.isEmpty() && q.peek() == null) {
                            System.err.println("CategoryExecutor("+this+") got error and thread queue problem; exiting (category will not be handled!)"); isEnding = true; 
                        } else {
                            System.err.println("CategoryExecutor("+this+") got error in nested code; resuming");
                        }
                    }
                }
                if (isEnding) break;
               
            }
        }
        
    }
            

}
