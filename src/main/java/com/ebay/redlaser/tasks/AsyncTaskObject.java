package com.ebay.redlaser.tasks;

/**
 * A task queued on the APITaskExecutor together with the parameters it is to be executed with.
 */
public class AsyncTaskObject {

	private NetworkTaskParameters mParams;
	private AbstractNetworkAsyncTask mTask;

	public AsyncTaskObject(NetworkTaskParameters params, AbstractNetworkAsyncTask task) {
		mParams = params;
		mTask = task;
	}

	public AbstractNetworkAsyncTask getTask() {
		return mTask;
	}

	public NetworkTaskParameters getParams() {
		return mParams;
	}
}
