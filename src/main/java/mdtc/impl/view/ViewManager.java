package mdtc.impl.view;

import com.google.common.collect.Sets;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import mdtc.api.transaction.core.IView;
import mdtc.impl.APIFactory;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * Update view periodically and inform its listener about the new views.
 */
public class ViewManager {

	private static final Logger logger = LogManager
			.getLogger(ViewManager.class);
	/**
	 * One shared thread runs both periodic tasks, so they never run concurrently with each other.
	 */
	private static ScheduledExecutorService excutorService = Executors
			.newScheduledThreadPool(
					1,
					new ThreadFactoryBuilder().setNameFormat(
							"ViewManager-thread-%d").build());
	private final int viewLength;
	private final AtomicLong startTime;
	private final Set<IViewListener> listeners;

	private static ViewManager instance;

	/**
	 * Created on the first call, using the configured view length.
	 */
	public static ViewManager instance() {
		if (instance == null)
			instance = new ViewManager(APIFactory.getViewLength());
		return instance;
	}

	private ViewManager(int viewLength) {
		this.viewLength = viewLength;
		this.listeners = Sets.newHashSet();
		this.startTime = new AtomicLong(System.currentTimeMillis());
	}

    /**
     * Return the start time of the local view
     * @return
     */
	public long getStartTime() {
		return this.startTime.longValue();
	}

    /**
     * Set the value to start time of view
     * @param startTime
     */
	public void setStartTime(long startTime) {
		this.startTime.set(startTime);
	}

    /**
     * Add a listener to the view update
     * @param listener
     */
	public void addListener(IViewListener listener) {
		this.listeners.add(listener);
	}

    /**
     * Remove a listener
     * @param listener
     */
	public void removeListener(IViewListener listener) {
		this.listeners.remove(listener);
	}

    /**
     * Start the view manager. Create a new thread to update view
     */
	public void start() {
		// initialize start time = current time
		this.startTime.set(System.currentTimeMillis());
		// update view periodically
		excutorService.scheduleAtFixedRate(new UpdateViewTask(), 0,
				viewLength, TimeUnit.MILLISECONDS);
		// Queued after UpdateViewTask with the same zero delay and period, so each period's view
		// change is delivered before its GC call.
		excutorService.scheduleAtFixedRate(new GCDependencyTask(), 0,
				viewLength, TimeUnit.MILLISECONDS);
        logger.info("View manager is initialized");
	}

	public void stop() {
        // The executor is static, so this stops the tasks of every instance, and a later start()
        // is rejected.
        this.excutorService.shutdownNow();
    }

    /**
     * Return the current view
     * @return
     */
	public IView getCurrentView() {
		long current = System.currentTimeMillis();
		// For example, start 1000, length 50, now 1234 gives elapsed 4 and view 1200 to 1250. A
		// zero length throws here. If a sync moved the start past now, integer division rounds
		// toward zero: start 1100, now 1060 still gives view 0 (1100 to 1150).
		int viewElapsed = (int) ((current - this.startTime.longValue()) / viewLength);
		long start = this.startTime.longValue() + (long) viewElapsed * viewLength;
		long end = start + viewLength;
		return new View(start, end, viewElapsed);
	}

    class UpdateViewTask implements Runnable {

		@Override
		public void run() {
            // Each listener is guarded, so one failure neither skips the rest nor escapes run(),
            // which would cancel every later run of the task.
            for (IViewListener listener : listeners) {
                try {
                    // The view is recomputed per listener, so listeners can see different views if
                    // a boundary passes during the loop.
                    listener.onViewChanged(getCurrentView());   //notify listeners that current view has changed
                }catch ( Throwable t){
                    t.printStackTrace();
                }
			}
		}
	}

    class GCDependencyTask implements Runnable {

        @Override
        public void run() {
            for (IViewListener listener : listeners) {
                try {
                    listener.onGCDependency(getCurrentView());   //notify listeners to garbage-collect dependencies
                }catch ( Throwable t){
                    t.printStackTrace();
                }
            }
        }
    }
}
