package com.soltator.util.executors;

/** runs submitted items so that items of the same category run in submission order */
public interface ICategoryExecutor<C, R> {

    /** submits the item for execution */
    public void run(R r);

    /** number of items received */
    public int getNumIn();

    /** number of items passed on to their first handler */
    public int getNumToFirstHandle();

    /** number of items which have finished running */
    public long getNumRun();

    public int getNumAliveThreads();

    /** stops all threads; if interrupt is true they are also interrupted */
    public void shutdown(boolean interrupt);
}
