/*
 * Bridges the app to a purchase service bound over a Messenger. Each public call sends one
 * message, then blocks by polling until IncomingHandler records the service's reply or five
 * seconds pass, and returns whatever field the handler filled in. Initialize must run first: it
 * starts and binds the service, and the connection callback registers this object as a client.
 * Most results live in static fields shared by every instance, while the reply flag, product
 * count, product data and reply bundle belong to the instance. Callers get a stale or reset value
 * back when the service is not bound or does not reply in time.
 */
package com.telvaza.app.purchase;

import android.app.Activity;
import android.app.Fragment;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.webkit.CookieSyncManager;

import java.util.ArrayList;

/**
 * Extends Fragment but is built with an Activity, whose context is then used for service binding,
 * pending intents and connectivity checks.
 */
public class PurchaseAndroid extends Fragment {

	public static final int MSG_ISBILLINGSUPPORTED		= 1;
	public static final int MSG_CHECKSKUDETAILS		= 2;
	public static final int MSG_BUYPRODUCTITEM			= 3;
	public static final int MSG_GETPURCHASES			= 4;
	public static final int MSG_CONFIRMPURCHASE		= 5;
	public static final int MSG_CONSUMEPURCHASE		= 6;

	public static final int MSG_CHECKSKUDETAILS_COUNT	= 21;
	public static final int MSG_CHECKSKUDETAILS_DATA	= 22;
	public static final int MSG_DEVELOPERPAYLOAD		= 31;

	public static final int MSG_ACTIVITYRESULT			= 41;
	public static final int MSG_GETRECEIPTDATA			= 42;
	public static final int MSG_GETDATASIGNATURE		= 43;

	public static final int MSG_GETRESPONSECODE		= 80;
	public static final int MSG_ISCANCEL				= 81;
	public static final int MSG_ISERROR				= 82;
	public static final int MSG_ISRECEIVE				= 83;
	public static final int MSG_REGISTER_CLIENT		= 91;
	public static final int MSG_UNREGISTER_CLIENT		= 92;
	public static final int MSG_DELETEALLTRANSACTION	= 95;

	private static String packageName = "";

	private static Context context;
	private static boolean billingSupported = false;
	private static boolean productsReceived = false;
	/**
	 * The product ids of the last ProductsRequest, which GetProductList asks for again.
	 */
	private static String productIds = null;
	private static boolean purchaseSucceeded = false;
	private static boolean cancelled = false;
	private static boolean received = false;
	private static boolean errored = false;
	/**
	 * While true, a request blocks until its reply. onServiceConnected clears it so the
	 * registration message returns at once, and CallRequestService sets it back right after.
	 */
	private static boolean skipWait = true;
	/**
	 * 99 is only the start value; replies to MSG_GETRESPONSECODE or MSG_ACTIVITYRESULT overwrite
	 * it.
	 */
	private static int responseCode = 99;

	/**
	 * Cleared just before each send and set by IncomingHandler after any reply, whatever its
	 * message type; waitForResponse polls it.
	 */
	private boolean responseReceived = false;
	private int productCount = 0;
	private String productData = null;
	private Bundle responseBundle = null;

	static Messenger serviceMessenger = null;
	static boolean serviceBound = false;

	private ServiceConnection serviceConnection = new ServiceConnection() {
		public final void onServiceConnected(ComponentName componentName,
				IBinder binder) {
			serviceMessenger = new Messenger(binder);
			serviceBound = true;

			// Lets the registration request go out without blocking the connection callback;
			// Initialize's own wait then ends once the service answers it.
			skipWait = false;
			PurchaseAndroid.this.RequestService(MSG_REGISTER_CLIENT,
					"ServiceConnected");
		}

		public final void onServiceDisconnected(ComponentName componentName) {
			serviceBound = false;
		}
	};

	/**
	 * Stores the activity in a static field, so the last constructed instance decides the context
	 * for all of them.
	 */
	public PurchaseAndroid(Activity activity) {
		context = activity;
		packageName = context.getPackageName();
		CookieSyncManager.createInstance(context);
	}

	/**
	 * Polls in 100 ms steps and gives up after 5000 ms, so it sleeps at most 50 times. An
	 * interrupt is swallowed and the loop carries on. Returns true only if the reply flag was set
	 * before the limit.
	 */
	private boolean waitForResponse() {

		int ms = 0;
		final int msSleep = 100;
		final int maxms = 5000;

		while (responseReceived == false) {
			try {
				Thread.sleep(msSleep);
			} catch (InterruptedException e) {
			}

			ms += msSleep;
			if (ms >= maxms) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Returns false without sending when the service is not bound. The string goes in the data
	 * bundle under "arg1" and the int in the message's arg1 field; the message text parameter is
	 * not sent. Returns the wait result, or false when the wait was skipped.
	 */
	public boolean CallRequestService(int type, String message,
			String arguments, int arg) {
		boolean srv = serviceBound;

		if (srv) {
			Message msg = Message.obtain(null, type, arg, 0);

			if (arguments != null) {
				Bundle data = new Bundle();
				data.putString("arg1", arguments);
				msg.setData(data);
			}
			msg.replyTo = replyMessenger;

			try {
				// Reset before sending so a reply to an earlier request cannot end this wait.
				responseReceived = false;
				serviceMessenger.send(msg);
			} catch (RemoteException e) {
				e.printStackTrace();
				return false;
			}

			if (skipWait) {
				return waitForResponse();
			} else {
				skipWait = true;
			}
		}

		return false;
	}

	public boolean RequestService(int type, String message) {
		return CallRequestService(type, message, null, 0);
	}

	public boolean RequestServiceWithString(int type, String message,
			String arguments) {
		return CallRequestService(type, message, arguments, 0);
	}

	public boolean RequestServiceWithNo(int type, String message, int no) {
		return CallRequestService(type, message, null, no);
	}

	/**
	 * Runs on the main looper, so replies are processed on the UI thread.
	 */
	final class IncomingHandler extends Handler {
		private PurchaseAndroid owner = PurchaseAndroid.this;

		public IncomingHandler() {
			super(Looper.getMainLooper());
		}

		public final void handleMessage(Message message) {
			Bundle bundle = message.getData();

			switch (message.what) {
			case MSG_ISBILLINGSUPPORTED:
				PurchaseAndroid.billingSupported = bundle.getBoolean("result");
				break;
			// Marks products as received only for response code 0 with a non-empty details list;
			// this case never clears the flag.
			case MSG_CHECKSKUDETAILS:
				if (bundle.getInt("RESPONSE_CODE") == 0) {
					ArrayList<String> responseList = bundle
							.getStringArrayList("DETAILS_LIST");
					if (responseList != null) {
						if (responseList.size() > 0) {
							PurchaseAndroid.productsReceived = true;
						}
					}
				}
				break;
			// A true result here means the purchase screen was launched, not that payment
			// finished. The reply bundle, still holding the service's BUY_INTENT, is passed in the
			// "BUNDLE" extra to PurchaseActivity, which is started in a new task through a pending
			// intent.
			case MSG_BUYPRODUCTITEM:
				if (bundle != null) {
					PendingIntent intent = (PendingIntent) bundle
							.getParcelable("BUY_INTENT");
					if (intent == null) {
						PurchaseAndroid.purchaseSucceeded = false;
					} else {

						Intent nIntent = new Intent();
						nIntent.setAction(Intent.ACTION_VIEW);
						nIntent.setClassName(PurchaseAndroid.packageName,
								"com.telvaza.app.purchase.PurchaseActivity");
						nIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

						String str = "com.telvaza.app.puchase.TestActivity";
						Intent test = new Intent();
						test.setAction(Intent.ACTION_VIEW);
						test.setClassName(PurchaseAndroid.packageName, str);
						PendingIntent nIntent2 = PendingIntent
								.getActivity(PurchaseAndroid.context, 0, test,
										PendingIntent.FLAG_UPDATE_CURRENT);

						bundle.putParcelable("BUY_INTENT", intent);
						nIntent.putExtra("BUNDLE", bundle);
						// FLAG_CANCEL_CURRENT cancels any existing matching pending intent with
						// request code 0 and creates a new one, so the new extras are the ones
						// delivered.
						PendingIntent nIntent3 = PendingIntent.getActivity(
								PurchaseAndroid.context, 0, nIntent,
								PendingIntent.FLAG_CANCEL_CURRENT);

						try {
							nIntent3.send();
							PurchaseAndroid.purchaseSucceeded = true;
						} catch (PendingIntent.CanceledException e) {
							e.printStackTrace();
							PurchaseAndroid.purchaseSucceeded = false;
						}
					}
				}
				break;
			case MSG_CONFIRMPURCHASE:
				PurchaseAndroid.purchaseSucceeded = bundle.getBoolean("result");
				break;
			case MSG_CONSUMEPURCHASE:
				PurchaseAndroid.purchaseSucceeded = bundle.getBoolean("result");
				break;
			case MSG_CHECKSKUDETAILS_COUNT:
				this.owner.productCount = bundle.getInt("result");
				break;
			case MSG_CHECKSKUDETAILS_DATA:
				this.owner.productData = bundle.getString("result");
				break;
			case MSG_DEVELOPERPAYLOAD:
				PurchaseAndroid.purchaseSucceeded = true;
				break;
			// A missing code reads as -1, so only an explicit 0 counts as success; for example, a
			// code of 1 leaves purchaseSucceeded false.
			case MSG_ACTIVITYRESULT:
				PurchaseAndroid.responseCode = bundle.getInt("RESPONSE_CODE",
						-1);
				PurchaseAndroid.purchaseSucceeded = PurchaseAndroid.responseCode == 0;
				break;
			// Keeps the whole bundle; GetPurchaseData and GetDataSignature each read their own key
			// from it.
			case MSG_GETRECEIPTDATA:
			case MSG_GETDATASIGNATURE:
				this.owner.responseBundle = bundle;
				break;
			case MSG_GETRESPONSECODE:
				PurchaseAndroid.responseCode = bundle.getInt("result");
				break;
			case MSG_ISCANCEL:
				PurchaseAndroid.cancelled = bundle.getBoolean("result");
				break;
			case MSG_ISERROR:
				PurchaseAndroid.errored = bundle.getBoolean("result");
				break;
			case MSG_ISRECEIVE:
				PurchaseAndroid.received = bundle.getBoolean("result");
				break;
			case MSG_DELETEALLTRANSACTION:
				PurchaseAndroid.purchaseSucceeded = bundle.getBoolean("result");
				break;
			default:
				super.handleMessage(message);
				break;
			}
			// Any message, including unknown types handled by the default branch, ends the
			// caller's wait.
			responseReceived = true;
			// Drops any queued messages of the same type still waiting in this handler.
			removeMessages(message.what);
		}
	}

	/**
	 * Passed as replyTo on every request so the service answers into IncomingHandler.
	 */
	private Messenger replyMessenger = new Messenger(new IncomingHandler());

	/**
	 * Starts the service by class name in the app's own package before binding it. Returns true
	 * only if the registration reply comes back within five seconds.
	 */
	public boolean Initialize() {
		Intent intent = new Intent();
		intent.setClassName(packageName,
				"com.android.vending.billing.PurchaseService");
		context.startService(intent);
		responseReceived = false;
		context.bindService(intent, serviceConnection, context.BIND_AUTO_CREATE);
		return waitForResponse();
	}

	public boolean IsBillingSupported() {
		this.RequestService(MSG_ISBILLINGSUPPORTED, "IsBillingSupported");
		return PurchaseAndroid.billingSupported;
	}

	/**
	 * Saves the id string so GetProductList can repeat the same query later. The flag is cleared
	 * first, so a timeout or an empty list returns false.
	 */
	public boolean ProductsRequest(String data) {
		PurchaseAndroid.productsReceived = false;
		PurchaseAndroid.productIds = data;
		this.RequestServiceWithString(MSG_CHECKSKUDETAILS, "ProductsRequest",
				data);
		return PurchaseAndroid.productsReceived;
	}

	/**
	 * True when an active network exists and is connected, whether Wi-Fi, mobile or another type;
	 * the type checks don't change the result.
	 */
	public boolean IsNetworkStatus() {
		ConnectivityManager mConnMgr = (ConnectivityManager) PurchaseAndroid.context
				.getSystemService(((Context) PurchaseAndroid.context)
						.CONNECTIVITY_SERVICE);
		NetworkInfo mLte = null;
		NetworkInfo aNwInfo = mConnMgr.getActiveNetworkInfo();

		if (aNwInfo == null) {
			return false;
		} else {
			mLte = aNwInfo;
		}

		if (mLte.isConnected()) {
			String typeName = mLte.getTypeName();
			if (typeName.equals("WIFI")) {
				// WIFI
			} else if (typeName.equals("mobile")) {
				// MOBILE
			}
			return true;
		}
		return false;
	}

	public boolean DeleteAllTransactions() {
		this.RequestService(MSG_DELETEALLTRANSACTION, "DeleteAllTransactions");
		return PurchaseAndroid.purchaseSucceeded;
	}

	/**
	 * Resets the flag first, so no reply or a null BUY_INTENT yields false.
	 */
	public boolean BuyProductItem(String itemID) {
		PurchaseAndroid.purchaseSucceeded = false;
		this.RequestServiceWithString(MSG_BUYPRODUCTITEM, "BuyProductItem",
				itemID);
		return PurchaseAndroid.purchaseSucceeded;
	}

	public boolean ConfirmPurchase() {
		this.RequestService(MSG_CONFIRMPURCHASE, "ConfirmPurchase");
		return PurchaseAndroid.purchaseSucceeded;
	}

	public boolean ConsumePurchase(String token) {
		this.RequestServiceWithString(MSG_CONSUMEPURCHASE, "ConsumePurchase",
				token);
		return PurchaseAndroid.purchaseSucceeded;
	}

	/**
	 * Reset to 0 so a missed reply reads as no products.
	 */
	public int GetProductCount() {
		this.productCount = 0;
		this.RequestService(MSG_CHECKSKUDETAILS_COUNT, "GetProductCount");
		return this.productCount;
	}

	/**
	 * The index travels in the message's arg1 field. productData is not cleared, so a missed reply
	 * returns the string from the previous call, or null.
	 */
	public String GetProductData(int index) {
		this.RequestServiceWithNo(MSG_CHECKSKUDETAILS_DATA, "GetProductData",
				index);
		return this.productData;
	}

	public boolean SetDeveloperPayload(String data) {
		PurchaseAndroid.purchaseSucceeded = false;
		this.RequestServiceWithString(MSG_DEVELOPERPAYLOAD,
				"SetDeveloperPayload", data);
		return PurchaseAndroid.purchaseSucceeded;
	}

	public int GetResponseCode() {
		this.RequestService(MSG_GETRESPONSECODE, "GetResponseCode");
		return PurchaseAndroid.responseCode;
	}

	public boolean IsCancel() {
		this.RequestService(MSG_ISCANCEL, "IsCancel");
		return PurchaseAndroid.cancelled;
	}

	public boolean IsError() {
		this.RequestService(MSG_ISERROR, "IsError");
		return PurchaseAndroid.errored;
	}

	public boolean IsReceive() {
		this.RequestService(MSG_ISRECEIVE, "IsReceive");
		return PurchaseAndroid.received;
	}

	public String GetDataSignature() {
		this.responseBundle = null;
		this.RequestService(MSG_GETDATASIGNATURE, "GetDataSignature");
		// no reply from the service (not bound or timed out)
		if (this.responseBundle == null) {
			return "";
		}
		// Also returns "" when the service's bundle lacks the key.
		String result = this.responseBundle.getString("INAPP_DATA_SIGNATURE");
		return result != null ? result : "";
	}

	public String GetPurchaseData() {
		this.responseBundle = null;
		this.RequestService(MSG_GETRECEIPTDATA, "GetPurchaseData");
		// no reply from the service (not bound or timed out)
		if (this.responseBundle == null) {
			return "";
		}
		// Also returns "" when the service's bundle lacks the key.
		String result = this.responseBundle.getString("INAPP_PURCHASE_DATA");
		return result != null ? result : "";
	}

	/**
	 * Reuses the ids from the last ProductsRequest, or null if there was none. The flag isn't
	 * cleared, so an earlier true is returned again without a fresh positive reply.
	 */
	public boolean GetProductList() {
		this.RequestServiceWithString(MSG_CHECKSKUDETAILS, "GetProductList",
				PurchaseAndroid.productIds);
		return PurchaseAndroid.productsReceived;
	}
}
