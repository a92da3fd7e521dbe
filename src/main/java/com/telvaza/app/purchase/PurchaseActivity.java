package com.telvaza.app.purchase;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;

/**
 * Started by PurchaseAndroid with the billing service's reply under "BUNDLE". It opens the store's
 * purchase screen from BUY_INTENT and hands that screen's result to PurchaseService as
 * MSG_ACTIVITYRESULT, which passes it on to PurchaseAndroid.
 */
public class PurchaseActivity extends Activity {
	static final int REQUEST_PURCHASE = 1001;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle bundle = getIntent().getBundleExtra("BUNDLE");
		PendingIntent buyIntent = (PendingIntent) bundle.getParcelable("BUY_INTENT");
		try {
			startIntentSenderForResult(buyIntent.getIntentSender(), REQUEST_PURCHASE, new Intent(), 0, 0, 0);
		} catch (IntentSender.SendIntentException e) {
			Log.e("PurchaseActivity", "purchase screen not started", e);
			finish();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Message message = Message.obtain(null, PurchaseAndroid.MSG_ACTIVITYRESULT);
		// A screen that closed without an answer gives an empty bundle, which reads as code -1.
		message.setData(data != null && data.getExtras() != null ? data.getExtras() : new Bundle());
		try {
			PurchaseAndroid.serviceMessenger.send(message);
		} catch (RemoteException e) {
			Log.e("PurchaseActivity", "result not delivered", e);
		}
		finish();
	}
}
