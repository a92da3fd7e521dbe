package net.renmenex.OneSpeak;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

/**
 * Debug output of the OneSpeak classes. With a context the text is also shown to the user.
 */
public final class DebugLog {
	static final String TAG = "OneSpeak";

	public static void log(String message) {
		Log.d(TAG, message);
	}

	public static void log(Context context, String message) {
		log(message);
		Toast.makeText(context, message, Toast.LENGTH_LONG).show();
	}
}
