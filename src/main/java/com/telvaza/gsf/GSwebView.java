/*
 * Shows a WebView either in a full-screen GSwebViewActivity or in a popup over the caller's
 * activity, through one shared instance created when the class loads. A caller fills an
 * ActivationParameter and passes it to activateOnUiThread, which stores it for makeView to build
 * the view from and registers a deactivation task that tears the display down. Back events, page
 * loads and URL checks go to the native PageDelegate callbacks, whose answers decide whether
 * navigation proceeds and whether the display closes. The activation, the deactivation task and
 * the back-action counter are shared between threads and mostly accessed under this object's
 * monitor.
 */
package com.telvaza.gsf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import java.io.Serializable;
import java.util.ArrayList;

public class GSwebView implements Serializable {
	/**
	 * Set by the latest makeView call and cleared by deactivateOnUiThread; reloadPage and
	 * checkBackAction do nothing while it is null.
	 */
	WebView webView;
	/**
	 * Settings that makeView and the back and close handling read later on the UI thread, so they
	 * must be complete before activateOnUiThread is called.
	 */
	public static class ActivationParameter implements Serializable
	{
		public static class CookieValue
		{
			public String name;
			public String value;
			CookieValue(String name, String value)
			{
				this.name = name;
				this.value = value;
			}
		}
		public ActivationParameter()
		{
			fullScreenMode = false;
			pageDelegate = null;
			useCloseButton= false;
			cookieDomain = null;
			cookies = new ArrayList<>();
			backAction = 0;
		}
		/**
		 * Popup position and size in pixels, used only when fullScreenMode is false.
		 */
		public int locationX, locationY, locationWidth, locationHeight;

		public boolean fullScreenMode; // If true then ignore locationX,locationY,locationWidth and locationHeight
		boolean loadFromUrl; // If true then load from "request" field. Otherwise load html description "request"
		public String request;
		public PageDelegate pageDelegate;
		public boolean useCloseButton; // Ignored if fullScreenMode is FALSE
		/**
		 * Domain under which CookieManager stores every entry of cookies when the view is built.
		 */
		public String cookieDomain;
		public void addCookie(String name, String value) {
			cookies.add(new CookieValue(name, value));
		}
		public ArrayList<CookieValue> cookies;
		public int backAction; // 0 none, 1 go back or close 2 now close due back action
		/**
		 * Both request setters also set loadFromUrl, so the last one called decides how request is
		 * loaded.
		 */
		public void requestWithHTMLContent(String request)
		{
			loadFromUrl = false;
			this.request = request;
		}
		public void requestWithURL(String request)
		{
			loadFromUrl = true;
			this.request = request;
		}
	}
	/**
	 * Callbacks implemented in native code through JNI. allowURLLoading returning false cancels a
	 * navigation, and onRequestClose returning true lets the display close.
	 */
	public static class PageDelegate implements Serializable
	{
		public long webViewPtr;
		public native void onBeginLoading();
		public native void onEndLoading(String url);
		public native void onLoadError(String url);
		public native boolean allowURLLoading(String url);
		public native void onClose();
		public native boolean onRequestClose();
	}


	/**
	 * Created once in the static block; the static methods and GSwebViewActivity all work through
	 * it.
	 */
	static GSwebView sharedInstance;
	/**
	 * Back events counted by emitBackActionEvent that the UI thread has not handled yet; each
	 * activation resets it to zero.
	 */
	int pendingBackActions;
	
	public static GSwebView getInstance()
	{
		return sharedInstance;
	}
	
	GSwebView()
	{
		pendingBackActions = 0;
		deactivation=null;
	}
	static {
		sharedInstance = new GSwebView();
	}
	
	ActivationParameter activation;
	Runnable deactivation = null;
	public synchronized void setDeactivation(Runnable task)
	{
		deactivation = task;
	}
	/**
	 * The posted task runs later, so it re-reads activation under the lock and uses whatever is
	 * current at that moment.
	 */
	public synchronized void activateOnUiThread(Activity activity,ActivationParameter params)
	{
		activation = params;
		pendingBackActions = 0;
		activity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				ActivationParameter activation;
				synchronized (GSwebView.this) {
					activation = GSwebView.this.activation;
				}
				// Full-screen mode hands over to GSwebViewActivity, which builds the view and
				// registers its own deactivation. Transitions are set to none, using the newer
				// call from API 34 on.
				if (activation.fullScreenMode)
				{
					Intent intent = new Intent(activity,GSwebViewActivity.class);
					intent.putExtra("useCloseButton",activation.useCloseButton);
					activity.startActivity(intent);
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
						activity.overrideActivityTransition(Activity.OVERRIDE_TRANSITION_CLOSE,0,0);
				    else
				    	activity.overridePendingTransition(0, 0);
				}
				else
				{
			        // This empty layout replaces the activity's content and serves as the popup's
			        // anchor; the deactivation removes it again.
			        final LinearLayout workLayer = new LinearLayout(activity);
			        activity.setContentView(workLayer,new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			        
			        final PopupWindow popupWindow = new PopupWindow(activity,null,android.R.style.Theme_Black);
			        popupWindow.setWidth(activation.locationWidth);
			        popupWindow.setHeight(activation.locationHeight);
			        popupWindow.setClippingEnabled(true);
			        LinearLayout popupContainer = new LinearLayout(activity);
			        popupContainer.setOrientation(LinearLayout.VERTICAL);
			        popupContainer.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

			        popupWindow.setContentView(popupContainer);
			        WebView webView = GSwebView.this.makeView(activity);
			        webView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			        webView.clearCache(true);
			        popupContainer.addView(webView);
			        // With NO_GRAVITY, locationX and locationY are an offset from the window's
			        // top-left corner.
			        popupWindow.showAtLocation(workLayer, Gravity.NO_GRAVITY, activation.locationX, activation.locationY);
			        popupWindow.update();
					setDeactivation(new Runnable() {
						
						@Override
						public void run() {
							popupWindow.dismiss();
							ViewGroup parent = (ViewGroup)(workLayer.getParent());
							parent.removeView(workLayer);
						}
					});
				}
			}
		});
	}
	
	/**
	 * Applies activation.backAction. With 1, the page history is walked back, and the display
	 * closes only when there is no history left. With 2, it always asks to close. A close request
	 * goes through proceedBackKey, so true means the delegate agreed; callers hold this object's
	 * lock.
	 */
	public boolean checkBackAction()
	{
		boolean needFinish = false;
		WebView webView = sharedInstance.webView;
		if (webView != null)
		{
			switch(activation.backAction)
			{
				default:
				case 0:
					break;
				case 1:
					if (this.webView.canGoBack())
						this.webView.goBack();
					else
						needFinish = true;
					break;
				case 2:
					needFinish = true;
					break;
			}
			if (needFinish)
				needFinish = proceedBackKey();
		}
		return needFinish;
	}

	/**
	 * Can be called from any thread. Several calls made before the UI thread runs are counted, and
	 * one loop then handles each counted event in turn, deactivating whenever an event closes the
	 * display.
	 */
	public static void emitBackActionEvent(Activity activity)
	{
		synchronized (sharedInstance) {
			sharedInstance.pendingBackActions++;
		}
		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				synchronized (sharedInstance) {
					while (sharedInstance.pendingBackActions > 0) {
						sharedInstance.pendingBackActions--;
						if (sharedInstance.checkBackAction())
							sharedInstance.deactivateOnUiThread(activity);
					}
				}
			}
		});
	}
	
	/**
	 * Type 0 loads url as an address, and any other type treats the string as HTML content. Runs
	 * on the main looper and does nothing if no view exists.
	 */
	public static void reloadPage(int type, String url)
	{
		Handler mainHandler = new Handler(Looper.getMainLooper());

		mainHandler.post(new Runnable() {

			@Override
			public void run() {
				if (sharedInstance.webView != null)
				{
					if (type == 0)
					{
						sharedInstance.webView.loadUrl(url);
					}
					else
					{
						sharedInstance.webView.loadData(url, "text/html", "utf-8");
					}
				}
			}
		});
	}

	/**
	 * Runs the deactivation on the main thread. From another thread, the caller blocks until it
	 * has finished, waiting on this object so that its lock is free for the main thread.
	 */
	public synchronized void deactivateOnUiThread(final Activity activity)
	{
		// With no deactivation task set, only the view reference is cleared.
		if (deactivation != null)
		{
			Looper mainLooper = Looper.getMainLooper();
			if (Thread.currentThread().equals(mainLooper.getThread()))
			{
				deactivation.run();
			}
			else
			{
				Handler handler = new Handler(mainLooper);
				final Object releaseLock = this;
				final boolean[] released = new boolean[] { false };
				handler.post(new Runnable() {
					
					@Override
					public void run() {
						// A back action queued before this task may already have run it.
						deactivateOnUiThread(activity);
						synchronized (releaseLock) {
							released[0] = true;
							releaseLock.notifyAll();
						}
					}
				});
				// Wait until the main thread has run the deactivation
				try {
					synchronized (releaseLock) {
						while (!released[0])
							releaseLock.wait();
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}		
			// Clearing the task makes later calls, such as repeated back actions, skip the
			// teardown.
			deactivation = null;
		}
		webView = null;
	}

	/**
	 * Tells the delegate about the close without asking it first.
	 */
	public void notifyClose()
	{
		if (activation.pageDelegate != null)
			activation.pageDelegate.onClose();
	}
	
	/**
	 * With no delegate the display always closes; otherwise onRequestClose decides, and onClose is
	 * called only when it agrees.
	 */
	public boolean proceedBackKey() // Returns true if activity must be closed
	{
		boolean closeWindow = true;
		if (activation.pageDelegate == null)
			closeWindow = true;
		else
		{
			closeWindow = activation.pageDelegate.onRequestClose();
			if (closeWindow)
				activation.pageDelegate.onClose();
		}
		return closeWindow;
	}

	/**
	 * Must run after activation is set. Cookies are stored before the load so the first request
	 * carries them, and the new view also becomes the shared webView field.
	 */
	public synchronized WebView makeView(Context context)
	{		
		WebView internal = new WebView(context);
		internal.getSettings().setJavaScriptEnabled(true);
		for (ActivationParameter.CookieValue cookie : activation.cookies)
			CookieManager.getInstance().setCookie(activation.cookieDomain, cookie.name + "=" + cookie.value);
		if (activation.loadFromUrl)
			internal.loadUrl(activation.request);
		else
			internal.loadData(activation.request, "text/html", "utf-8");
		internal.requestFocus(View.FOCUS_DOWN);
		
		final PageDelegate pageDelegate = activation.pageDelegate;
		internal.setWebViewClient(
			new WebViewClient(){
				// Returning true cancels the navigation. file: URLs are always cancelled, and
				// other URLs are cancelled when the delegate disallows them. This overload serves
				// newer API levels, and the String overload below serves older ones.
				public boolean shouldOverrideUrlLoading(WebView  view, WebResourceRequest  request)
				{
					String str = request.getUrl().toString();
					if (str.startsWith("file:"))
						return true;
					internal.getHitTestResult();
					if (pageDelegate == null)
						return false;
					else
						return !pageDelegate.allowURLLoading(str);
				}
				// Both onReceivedError overloads report the failing URL; which one the WebView
				// calls depends on the API level.
				public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
					if (pageDelegate != null)
						pageDelegate.onLoadError(failingUrl);
				}
				public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error)
				{
					if (pageDelegate != null)
						pageDelegate.onLoadError(request.getUrl().toString());
				}
				public boolean shouldOverrideUrlLoading(WebView view, String str)
				{
					if (str.startsWith("file:"))
						return true;
					view.getHitTestResult();
					if (pageDelegate == null)
						return false;
					else
						return !pageDelegate.allowURLLoading(str);
				}
				public void onPageFinished(WebView view, String url)
				{
					if (pageDelegate != null)
						pageDelegate.onEndLoading(url);
				}
				public void onPageStarted (WebView view, String url, Bitmap favicon)
				{
					view.getHitTestResult();
					if (pageDelegate != null)
							pageDelegate.onBeginLoading();
				}
			});
		// Consuming every long click suppresses the WebView's default long-press handling.
		internal.setOnLongClickListener(new View.OnLongClickListener() {

	        @Override
	        public boolean onLongClick(View v) {
	            return true;
	        }
	    });
		webView = internal;
		return internal;
	}
}
