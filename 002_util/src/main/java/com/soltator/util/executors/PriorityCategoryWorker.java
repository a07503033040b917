package com.soltator.util.executors;

/** worker for a prioritised category, told when all of that category's queued items have run */
public interface PriorityCategoryWorker<R> extends SingleThreadTieredExecutorService.IWorker<R> {

    public void noteAllPriorityCategoryFinished();
}
