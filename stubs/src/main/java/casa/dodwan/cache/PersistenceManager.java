// Stand-in for the missing part of the casa.dodwan publish/subscribe layer: removes each document
// from the cache when its time comes.
package casa.dodwan.cache;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class PersistenceManager {

	private Cache cache_;
	private Timer timer_ = new Timer("PersistenceManager", true);
	private Map<String, TimerTask> tasks_ = new HashMap<String, TimerTask>();

	public PersistenceManager(Cache cache) {
		cache_ = cache;
	}

	/**
	 * @param delay milliseconds from now
	 */
	public void schedule(String key, long delay) {
		long now = System.currentTimeMillis();
		schedule(key, new Date(delay > Long.MAX_VALUE - now ? Long.MAX_VALUE : now + delay));
	}

	public synchronized void schedule(final String key, Date deadline) {
		cancel(key);
		TimerTask task = new TimerTask() {
			public void run() {
				synchronized (PersistenceManager.this) {
					tasks_.remove(key);
				}
				try {
					cache_.remove(key);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		tasks_.put(key, task);
		timer_.schedule(task, deadline);
	}

	public synchronized void cancel(String key) {
		TimerTask task = tasks_.remove(key);
		if (task != null) {
			task.cancel();
		}
	}
}
