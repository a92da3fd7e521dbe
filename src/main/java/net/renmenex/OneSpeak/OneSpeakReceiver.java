/*
 * Logs the action and package of each received broadcast, then forwards the intent to
 * OneSpeakBaseService.startServiceWithWakeLock before deciding whether to set a result. The result
 * it sets is RESULT_OK with null data and extras.
 */
package net.renmenex.OneSpeak;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class OneSpeakReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		DebugLog.log("OneSpeakReceiver.onReceive()");
		DebugLog.log("Action=" + intent.getAction());
		DebugLog.log("Package=" + intent.getPackage());
		OneSpeakBaseService.startServiceWithWakeLock(context, intent);
		// The result is set only for broadcasts outside this list.
		if (!Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())
			&& !Intent.ACTION_TIME_CHANGED.equals(intent.getAction())
			&& !Intent.ACTION_TIMEZONE_CHANGED.equals(intent.getAction())
			&& !"net.renmenex.OneSpeak.intent.WIFI_UPDATE".equals(intent.getAction())
			) {
			setResult(Activity.RESULT_OK, null, null);
		}
	}
}
