/*
 * Holds running download tasks in a list guarded by the object's own lock, so tasks can be added
 * and removed from different threads.
 */
package org.sytavik.wbpalmstar.plugin.uexappstoremgr.data;

import java.util.ArrayList;
import java.util.List;

/**
 * 正在进行的下载任务
 */
public class AppTaskList {
	private final List<MyAsyncTask> tasks = new ArrayList<MyAsyncTask>();

	public synchronized void addTask(MyAsyncTask task) {
		tasks.add(task);
	}

	public synchronized void removeTask(MyAsyncTask task) {
		tasks.remove(task);
	}
}
