package com.soltator.util.executors;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class AbstractCategoryExecutor<C,R> implements ICategoryExecutor<C,R> {

	public Queue<String> getEvents() { return null; };
	
	static int mgrPriority = Thread.MAX_PRIORITY;
	
	/**
	 * RECEIPT and COMPLETE are the tiers passed with items to messageManager. run submits items as
	 * RECEIPT.
	 */
	int RECEIPT = 0;

	int COMPLETE = 1;
	
	/*
	 * Manage messages between the incoming message queue, existing threads in the appropriate
	 * queue, and assignment of new threads of the appropriate type
	 */	
	SingleThreadTieredExecutorService<Object> messageManager;
	
	/** a thread which handles its own queue of R items, for one category **/
	public abstract class AbstractHandlerThread extends Thread {
		
		/** names the thread after its executor and the current number of active threads */
		public AbstractHandlerThread() {
			// The index is the active-thread count when this thread is constructed, not a unique
			// id.
			setName( getName()+"-"+ AbstractCategoryExecutor.this+"["+AbstractCategoryExecutor.this.activeThreads.size()+"]");			
		}

		Queue<R> q = new ConcurrentLinkedQueue<R>();
		
		boolean isWaiting = false, isEnding = false;
		Thread accessorThread = null;
		long numRun = 0L;
		
		/**
		 * The queue is concurrent, so items can be added while the thread drains it. cat keeps the
		 * category of the most recent item.
		 */
		public void add(C c, R o) {
			q.add(o);
			numIn++;
			cat = c;
		}
		
		int numWaits1 = 0, numWaits2 = 0;
		/** causes this to wake up if needs to */
		public void notifyIfWaiting() {
			// The unlocked check avoids taking the monitor when the thread is not waiting. It is
			// repeated under the lock because isWaiting can change in between.
			if (!isWaiting) return;
			numWaits1++;
			synchronized (this) {
				if (!isWaiting) return;
				numWaits2++;
				notifyAll();
			}				
		}
		
		public boolean isEmpty() {
			return q.isEmpty();
		}
		@Override
		abstract public void run();
		
		Thread runnerThread = null;
		long numIn = 0L;
		C cat = null;
		long numCompleteCounted = 0L;
		
		public void shutdown(boolean interrupt) {
			// isEnding is set before notifying, so a woken thread sees it when it rechecks.
			isEnding = true;
			synchronized (this) {
				notifyAll();
				if (interrupt)
					interrupt();
			}
		}
	}
	
	
	
	int numToFirstHandle = 0, numIn = 0;
	long numRun = 0L;
	
	List<AbstractHandlerThread> allThreads = new ArrayList<AbstractHandlerThread>();
	Map<C,AbstractHandlerThread> activeThreads = new HashMap<C,AbstractHandlerThread>();
	List<AbstractHandlerThread> idleThreads = new ArrayList<AbstractHandlerThread>(); 
	
	public SingleThreadTieredExecutorService.IWorker<R> handler = null;
	ICategoriser<C,R> categoriser = null;
	
	public AbstractCategoryExecutor(ICategoriser<C,R> categoriser, SingleThreadTieredExecutorService.IWorker<R> worker) {
		this.handler = worker;
		this.categoriser = categoriser;
	}
	
	@Override
	public void run(R o) {
		numIn++;
		//hand the item to the message manager as a receipt
		messageManager.execute(o, RECEIPT);
	}
	
	public int getNumThreads() {
		return allThreads.size();
	}
	
	public int getNumActiveThreads() {
		return activeThreads.size();
	}

	@Override
	public int getNumAliveThreads() {
		int i = 0;
		for (AbstractHandlerThread t : allThreads) {
			if (t.isAlive()) {
				i++;
			}
		}
		return i;
	}

	
	@Override
	public int getNumIn() {
		return numIn;
	}
	
	@Override
	public int getNumToFirstHandle() {
		return numToFirstHandle;
	}
	
	@Override
	public long getNumRun() {
		// Sums the per-thread counts. If iteration throws, for example because allThreads changed
		// concurrently, the executor's own numRun is returned instead.
		try {
			long nr = 0L;
			for (AbstractHandlerThread t : allThreads) 
				nr+= t.numRun;
			return nr;
		} catch (Exception e) {
			return numRun;
		}
	}

	@Override
	public void shutdown(boolean interrupt) {
		messageManager.shutdown(interrupt);
		for (AbstractHandlerThread t : allThreads) {
			t.shutdown(interrupt);
		}
	}
	
}
