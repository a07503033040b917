package com.soltator.util.executors;

import com.soltator.util.executors.SingleThreadTieredExecutorService.IWorker;

/**
 * Holds a category-executor that runs plain runnables by their category, so runnables of the same
 * category run in order.
 */
public class BasicCategoryExecutor {

    /** categorises a task by its own getCategory() */
    public static class RunnableWithCategoryCategoriser implements ICategoriser<Object, IRunnableWithCategory<Object>> {
        @Override
        public Object getCategoryOf(IRunnableWithCategory<Object> r) {
            return r.getCategory();
        }
    }

    /** runs the task on the calling thread */
    public static class SimpleRunnableWithCategoryRunner implements IWorker<IRunnableWithCategory<Object>> {
        @Override
        public void run(IRunnableWithCategory<Object> r) {
            r.run();
        }
    }

    protected final ICategoryExecutor<Object, IRunnableWithCategory<Object>> catEx;

    public BasicCategoryExecutor(ICategoryExecutor<Object, IRunnableWithCategory<Object>> catEx) {
        this.catEx = catEx;
    }
}
