/*
 * Routes AsyncTask's completion and cancellation to two public hooks, handleOnCompleted and
 * handleOnCanceled, which do nothing unless a subclass overrides them; each hook receives the task
 * itself.
 */
package org.sytavik.wbpalmstar.plugin.uexappstoremgr.data;

import android.os.AsyncTask;

/**
 * 完成或取消时交给handleOnCompleted、handleOnCanceled处理的任务
 */
public abstract class MyAsyncTask extends AsyncTask<Object, Integer, Object> {

	@Override
	protected void onPostExecute(Object result) {
		handleOnCompleted(this, result);
	}

	@Override
	protected void onCancelled() {
		handleOnCanceled(this);
	}

	public void handleOnCompleted(MyAsyncTask task, Object result) {
	}

	public void handleOnCanceled(MyAsyncTask task) {
	}
}
