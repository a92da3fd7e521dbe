/*
 * Keeps the device awake long enough to start a Bluetooth LE scan. A caller takes a shared partial
 * wake lock and starts the service. Each start command tries to begin a scan when none is running,
 * then releases the lock. Once a scan has started, its callback stays in scanCallback, so later
 * starts skip the scan, and START_NOT_STICKY keeps the system from restarting the service on its
 * own.
 */
package net.renmenex.OneSpeak;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.PowerManager;

/**
 * Started by OneSpeakReceiver under a wake lock; a start runs the service's one legacy LE scan,
 * unless it is already running, and its results go to OneSpeakLeScanCallback.
 */
public class OneSpeakBaseService extends Service {
	/**
	 * Static and shared by both entry points under the class monitor; it is created once, lazily,
	 * on the first call.
	 */
	private static PowerManager.WakeLock wakeLock;
	/**
	 * Set only after startLeScan succeeds, so a scan that failed to start is tried again on the
	 * next command.
	 */
	private OneSpeakLeScanCallback scanCallback;

	public static void startServiceWithWakeLock(Context context, Intent intent) {
		synchronized (OneSpeakBaseService.class) {
			if (wakeLock == null) {
				PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
				wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "OneSpeak:service");
			}
			// Taken before startService, so the device cannot sleep between this call and
			// onStartCommand.
			wakeLock.acquire();
		}
		Intent service = new Intent(context, OneSpeakBaseService.class);
		// Only the action is carried over; extras on the given intent are not passed on.
		service.setAction(intent.getAction());
		context.startService(service);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		DebugLog.log("OneSpeakBaseService.onStartCommand() " + (intent != null ? intent.getAction() : null));
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter != null && scanCallback == null) {
			OneSpeakLeScanCallback callback = new OneSpeakLeScanCallback(this, this);
			if (adapter.startLeScan(callback)) {
				scanCallback = callback;
			}
		}
		// Released whether or not the scan started; the isHeld check avoids releasing a lock that
		// is already free, which throws.
		synchronized (OneSpeakBaseService.class) {
			if (wakeLock != null && wakeLock.isHeld()) {
				wakeLock.release();
			}
		}
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
