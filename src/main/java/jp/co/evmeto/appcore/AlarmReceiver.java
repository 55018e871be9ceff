/*
 * Schedules and cancels wake-up alarms that broadcast a package-scoped delayed-notification intent
 * carrying a text, an id and a sound flag. Local notifications (id 0) rotate through 16 request
 * codes from 1000, so up to 16 can be pending at once. Every other id shares the single code 1100,
 * so a new one replaces the previous one. cancelAll rebuilds the 16 local pending intents in order
 * to cancel them. The broadcast handler itself only logs.
 */
package jp.co.evmeto.appcore;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AlarmReceiver extends BroadcastReceiver {

    private static final String TAG = "AlarmReceiver";

    public static final String ACTION_DELAYED_NOTIFICATION = "jp.co.evmeto.appcore.ACTION_DELAYED_NOTIFICATION";
    public static final int NOTIFICATION_ID_LOCAL = 0;
    public static final int NOTIFICATION_ID_GCM = 1;

    private static final String TAG_TEXT = "text";
    private static final String TAG_ID   = "id";
    private static final String TAG_SOUND= "sound";
    
    private static final int ALARM_LOCAL_COUNT_MAX = 16; // number of request codes cycled through for local notifications
    private static final int ALARM_REQCODE_LOCAL_BASE = 1000;
    private static final int ALARM_REQCODE_GCM = 1100;
    
    /**
     * Shared rotating offset for local request codes that wraps after 16, so the 17th local alarm
     * replaces the 1st; e.g. counter 15 gives reqcode 1015 and resets the counter to 0.
     */
    private static int localReqCodeCounter_ = 0;

	@Override
	public void onReceive(Context context, Intent intent) {
		Utils.trace(TAG, "onReceive()");
	}

	/***********************************************************************
		Schedules a delayed notification broadcast at the given time
		(milliseconds, System.currentTimeMillis() based).
		Any previous alarm with the same request code is cancelled first.
	 ***********************************************************************/
	public static void setAlarmDelayedNotification(Context context, long time, String text_id, int id) {
		Utils.trace(TAG, "setAlarmDelayedNotification(time: "+time+", txt: "+text_id+", id: "+id+")");
		// Delay in whole seconds, truncated toward zero; it is negative when the time has already
		// passed.
		Utils.trace(TAG, "set alarm after: "+((time-System.currentTimeMillis())/1000L)+"sec");

		int	reqcode;
		boolean	sound_enable;
		// Only local notifications rotate codes and are silent; any other id reuses 1100 with
		// sound on.
		if (id == NOTIFICATION_ID_LOCAL) {
			reqcode = ALARM_REQCODE_LOCAL_BASE + localReqCodeCounter_;
			localReqCodeCounter_ = (localReqCodeCounter_ + 1) % ALARM_LOCAL_COUNT_MAX;
			sound_enable = false;
		} else {
			reqcode = ALARM_REQCODE_GCM;
			sound_enable = true;
		}

		PendingIntent pending_intent = AlarmReceiver.genPendingIntentDelayedNotification(context, reqcode, id, text_id, sound_enable);
		AlarmManager alarm_manager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		// Cancelling first clears whatever alarm held this request code, so only the new time
		// stays scheduled.
		alarm_manager.cancel(pending_intent);
		alarm_manager.set(AlarmManager.RTC_WAKEUP, time, pending_intent);
	}
	
	/***********************************************************************
		Cancels all local notification alarms and the shown local notification.
	 ***********************************************************************/
	public static void cancelAll(Context context) {

		for(int i=0; i<ALARM_LOCAL_COUNT_MAX; i++) {
			// Text is null here, but PendingIntent matching ignores extras, so these match the
			// intents built with real text in setAlarmDelayedNotification.
			PendingIntent pending_intent = AlarmReceiver.genPendingIntentDelayedNotification(context, ALARM_REQCODE_LOCAL_BASE+i, NOTIFICATION_ID_LOCAL, null, false);
			AlarmManager alarm_manager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
			alarm_manager.cancel(pending_intent);
		}

		NotificationManager notification_manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		notification_manager.cancel(NOTIFICATION_ID_LOCAL);
	}
	
	private static PendingIntent genPendingIntentDelayedNotification(Context context, int reqcode, int id, String text, boolean sound_enable) {
		Intent intent = new Intent(ACTION_DELAYED_NOTIFICATION);
		intent.setPackage(context.getPackageName());
		intent.putExtra(TAG_TEXT, text);
		intent.putExtra(TAG_ID, id);
		intent.putExtra(TAG_SOUND, sound_enable);
		// FLAG_UPDATE_CURRENT makes an existing pending intent with the same request code take
		// these new extras instead of keeping the old ones.
		return PendingIntent.getBroadcast(context, reqcode, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	}
	
	private interface INotificationBuilder {
		Notification build(Notification.Builder builder);
	}
}
