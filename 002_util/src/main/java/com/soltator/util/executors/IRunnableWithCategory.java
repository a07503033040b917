package com.soltator.util.executors;

/** a task which knows its category */
public interface IRunnableWithCategory<C> extends Runnable {

    public C getCategory();
}
