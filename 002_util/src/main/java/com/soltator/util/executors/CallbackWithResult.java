package com.soltator.util.executors;

/**
 * Like Callback, but success carries the result of the computation.
 */
public interface CallbackWithResult<T> {

    public void onSuccess(T result);

    public void onFailure(Throwable throwable);
}
