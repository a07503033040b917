package com.soltator.util.executors;

import com.soltator.util.executors.SingleThreadTieredExecutorService.IWorker;

/**
 * Runs every item on one handler thread, in submission order, whatever its category.
 */
public class SingleThreadCategoryExecutor<C, R> extends AbstractCategoryExecutor<C, R> {

    HandlerThread handlerThread = new HandlerThread();

    public SingleThreadCategoryExecutor(IWorker<R> handler) {
        super(null, handler);
        // The manager only hands each received item on to the one handler thread.
        messageManager = new SingleThreadTieredExecutorService<Object>(mgrPriority, new IWorker<Object>() {
            @Override
            public void run(Object o) {
                handlerThread.add(null, (R) o);
                handlerThread.notifyIfWaiting();
                numToFirstHandle++;
            }
        });
        allThreads.add(handlerThread);
        handlerThread.start();
    }

    public class HandlerThread extends AbstractHandlerThread {

        public void run() {
            while (!isEnding) {
                try {
                    R o;
                    while ((o = q.poll()) != null) {
                        handler.run(o);
                        numRun++;
                    }
                    synchronized (this) {
                        isWaiting = true;
                        // rechecked under the monitor, so an item added since the poll is not missed
                        if (q.isEmpty() && !isEnding)
                            wait();
                        isWaiting = false;
                    }
                } catch (InterruptedException e) {
                    // woken to check isEnding
                } catch (Exception e) {
                    e.printStackTrace();
                    System.err.println("CategoryExecutor("+this+") got error in nested code; resuming");
                }
            }
        }
    }
}
