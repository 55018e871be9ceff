/*
 * Holds Runnables posted from other threads until eventProc runs them in order on the thread that
 * calls it. A Runnable queued while eventProc is running goes to a reserve list and runs on the
 * next call, not the current one. Pending touch Runnables are also tracked in touch_events_, so
 * clearTouch can drop them before they run.
 */
package jp.co.evmeto.appcore.proxy;

import android.os.SystemClock;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public abstract class EventForNative {
	private static List<Runnable> event_queue_ = Collections.synchronizedList(new LinkedList<Runnable>());
	private static List<Runnable> reserve_event_queue_ = Collections.synchronizedList(new LinkedList<Runnable>());

	private static List<Runnable> touch_events_ = Collections.synchronizedList(new LinkedList<Runnable>());

	private static boolean exec_event_proc_ = false;
	
	public static int TOUCH_STATE_DOWN = 0;
	public static int TOUCH_STATE_MOVE = 1;
	public static int TOUCH_STATE_UP = 2;

	public static void addQueue(Runnable run)
	{
		if( exec_event_proc_ ) {
			reserve_event_queue_.add(run);
		}
		else {
			event_queue_.add(run);
		}
	}

	/**
	 * Coordinates are rounded to the nearest integer, with halves rounded up: 10.5 becomes 11 and
	 * 10.4 becomes 10.
	 */
	public static void addTouch(final float x, final float y, final int state)
	{
		Runnable run = new Runnable() { public void run() { Native.handleTap(state, Math.round(x), Math.round(y)); } };
		addQueue(run);
		touch_events_.add(run);
	}

	/**
	 * The inner Runnable is queued during eventProc, so it lands in the reserve list. The back
	 * state is therefore true for one pass and false on the next.
	 */
	public static void addBackToggle()
	{
		addQueue( new Runnable() { public void run() {
			Native.eventBackToggle(true);
			addQueue( new Runnable() { public void run() { Native.eventBackToggle(false); } });
		} } );
	}

	/**
	 * Shares the class lock with eventProc, so it cannot remove touches while a pass is running.
	 * It drops every touch that has not yet run from both queues.
	 */
	public static void clearTouch()
	{
		synchronized(EventForNative.class) {
			while( !touch_events_.isEmpty() ) {
				Runnable run = touch_events_.remove(0);
				event_queue_.remove(run);
				reserve_event_queue_.remove(run);
			}
		}
	}

	public static void eventProc()
	{
		synchronized(EventForNative.class) {
			exec_event_proc_ = true;
			while( !event_queue_.isEmpty() ) {
				Runnable run = event_queue_.remove(0);
				// Removing the touch here keeps clearTouch from searching for a Runnable that has
				// already run.
				touch_events_.remove(run);
				run.run();
			}
			// Moves events queued during this pass to the main queue for the next call.
			while( !reserve_event_queue_.isEmpty() ) {
				Runnable run = reserve_event_queue_.remove(0);
				event_queue_.add(run);
			}
			exec_event_proc_ = false;
		}
	}

	public static int getEventQueueCount()
	{
		return event_queue_.size();
	}

	public static void waitEventProcFinish()
	{
		waitEventProcFinish(1000);
	}

	/**
	 * Polls every 1 ms until the queue is empty or the timeout in milliseconds has passed. It
	 * returns in either case without saying which one happened.
	 */
	public static void waitEventProcFinish(long timeout)
	{
		long end_time = SystemClock.elapsedRealtime() + timeout;
		while( end_time > SystemClock.elapsedRealtime()&& getEventQueueCount() != 0 ) {
			SystemClock.sleep(1);
		}
	}
}
