package com.soltator.util.executors;

/**
 * For behaviour that can be carried out when some other activity/task/operation
 * has finished (either with failure or success).
 */
public interface Callback {

	/**
	 * A shared instance that ignores both outcomes, for callers that need no follow-up action.
	 */
	public static final Callback NOOP = new Callback() {
		@Override
		public void onFailure(Throwable error) {}
		@Override
		public void onSuccess() {}
	};

	/**
	 * Implementations must also provide onSuccess and onFailure as well as handling each item
	 * result.
	 */
	public interface MultiItemCallback<T> extends Callback {

		public void onItemComplete(T result);
	}

	public interface MultiItemParametrisedCallback<T, U> extends Callback {

		public void onItemComplete(T result, U parametrisedData);
	}

	/**
	 * The method to call when the computation has completed successfully.
	 */
	public void onSuccess();

	/**
	 * The method to call when the computation failed.
	 */
	public void onFailure(Throwable throwable);

}
