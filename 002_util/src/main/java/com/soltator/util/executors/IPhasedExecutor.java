package com.soltator.util.executors;

/** runs tasks phase by phase; a phase ends once it is marked all-submitted and its tasks have run */
public interface IPhasedExecutor<R> {

    public void submitForPhase(R task, int phase);

    public void noteAllSubmittedForPhase(int phase);

    /** called when the phase has finished, before the next one starts */
    public void onPhaseCompleted(int phase);

    /** called on the executing thread before any task runs */
    public void onStart();

    /** called after the last phase, or on failure with the error (otherwise null) */
    public void onFinished(Throwable error);
}
