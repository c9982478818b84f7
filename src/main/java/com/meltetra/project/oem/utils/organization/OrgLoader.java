/*
 * Abstract base that runs organization queries on a cached thread pool and hands each resulting
 * list to a single OrgDataListener. Subclasses supply the synchronous queries, and each *Thread
 * method submits one task that runs the query and calls the listener on a pool thread, not the
 * caller's thread. The listener is read when the task runs, so if none is set by then the query is
 * skipped and nothing is delivered.
 */
package com.meltetra.project.oem.utils.organization;

import com.meltetra.project.oem.model.OrganizationModel;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 组织结构加载器
 */
public abstract class OrgLoader {

	private OrgDataListener listener;
	private ExecutorService threadPool;
	/**
	 * getOrgByElementThread writes this just before a query, and ViewRangeOrgLoader reads it
	 * inside getOrgByElement.
	 */
	protected boolean viewRange;
	
	public interface OrgDataListener {
		void loadOrgData(List<OrganizationModel> data);
	}
	
	public OrgLoader() {
		// Each loader owns its own pool, which creates threads on demand and reuses idle ones
		// until shutdown.
		threadPool = Executors.newCachedThreadPool();
	}

	protected abstract  List<OrganizationModel> getOrgLevel1();

	protected abstract List<OrganizationModel> getOrgByElement(long element);

	protected abstract List<OrganizationModel> searchOrgUser(String keywords);
	
	public void getOrgLevel1Thread() {
		threadPool.execute(new Runnable() {
			@Override
			public void run() {
				if (listener != null)
					listener.loadOrgData(getOrgLevel1());
			}
		});
	}
	
	public void getOrgByElementThread(final long element, final boolean viewRange) {
		threadPool.execute(new Runnable() {

			@Override
			public void run() {
				if (listener != null){
					// Set before the query because the subclass reads the field while
					// getOrgByElement runs.
					OrgLoader.this.viewRange = viewRange;
					OrgLoader.this.listener
							.loadOrgData(getOrgByElement(element));
				}
			}
		});
	}
	
	public void searchOrgUserThread(final String keywords) {
		threadPool.execute(new Runnable() {

			@Override
			public void run() {
				if (listener != null)
					listener.loadOrgData(searchOrgUser(keywords));
			}
		});
	}
	
	public void shutdown() {
		// Tasks already submitted still run, and later execute calls are rejected with
		// RejectedExecutionException.
		threadPool.shutdown();
	}
	
	public ExecutorService getThreadPool() {
		return threadPool;
	}

	public void setListener(OrgDataListener listener) {
		this.listener = listener;
	}
}
