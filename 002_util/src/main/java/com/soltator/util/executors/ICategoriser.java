package com.soltator.util.executors;

/** gives the category of an item */
public interface ICategoriser<C, R> {

    public C getCategoryOf(R r);
}
