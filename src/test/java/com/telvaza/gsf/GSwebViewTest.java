/*
 * Drives GSwebView from the test thread, with a recording Delegate in the place of the engine's
 * native delegate. Activation parameters carry the delegate, the cookies, a back action, and
 * either a URL or HTML. Non-full-screen activation shows the page in a PopupWindow. Full-screen
 * activation starts GSwebViewActivity, which the tests build from the started intent. The tests
 * cover the WebViewClient's callbacks and URL filtering, reloads posted to the main looper, the
 * close button and the three back actions. They also check that a popup closed from several
 * threads closes once, and that the deactivating thread does not hold the instance's monitor while
 * it waits.
 */
package com.telvaza.gsf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.PopupWindow;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GSwebViewTest {
    /** Plays the engine's native delegate. */
    static class Delegate extends GSwebView.PageDelegate {
        /**
         * Each delegate callback appends a short tag, with the URL where one is passed, so a test
         * can assert the exact calls in order.
         */
        final List<String> heard = new ArrayList<>();
        /**
         * Returned by allowURLLoading; false makes the page refuse the URL.
         */
        boolean allow = true;
        /**
         * Returned by onRequestClose; false keeps the page open when a back event asks to close
         * it.
         */
        boolean agreeToClose = true;

        @Override public void onBeginLoading() { heard.add("begin"); }
        @Override public void onEndLoading(String url) { heard.add("end"); }
        @Override public void onLoadError(String url) { heard.add("error " + url); }
        @Override public boolean allowURLLoading(String url) { heard.add("allow " + url); return allow; }
        @Override public void onClose() { heard.add("close"); }
        @Override public boolean onRequestClose() { heard.add("close?"); return agreeToClose; }
    }

    private final Activity activity = Robolectric.setupActivity(Activity.class);
    private final Delegate delegate = new Delegate();

    /**
     * Both cookies go to one domain, and the tests expect them back joined with "; " in the order
     * added. The close button is always on.
     */
    private GSwebView.ActivationParameter params(boolean fullScreen, int backAction) {
        GSwebView.ActivationParameter params = new GSwebView.ActivationParameter();
        params.pageDelegate = delegate;
        params.fullScreenMode = fullScreen;
        params.useCloseButton = true;
        params.backAction = backAction;
        params.cookieDomain = "events.example.net";
        params.addCookie("session_id", "u77812-9f3a");
        params.addCookie("lang", "ja");
        return params;
    }

    /**
     * Full-screen activation starts an activity rather than showing a view. The started intent is
     * therefore taken from the shadow, and GSwebViewActivity is built and set up from it.
     */
    private GSwebViewActivity startFullScreen(int backAction) {
        GSwebView.ActivationParameter params = params(true, backAction);
        params.requestWithURL("https://example.com/help");
        GSwebView.getInstance().activateOnUiThread(activity, params);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return Robolectric.buildActivity(GSwebViewActivity.class, intent).setup().get();
    }

    @Test
    public void popupLoadsReloadsAndDismisses() {
        GSwebView.ActivationParameter params = params(false, 0);
        params.requestWithHTMLContent("<p>News</p>");
        // The location fields become the popup window's x, y, width and height exactly, as checked
        // below.
        params.locationX = 16;
        params.locationY = 48;
        params.locationWidth = 288;
        params.locationHeight = 400;
        GSwebView.getInstance().activateOnUiThread(activity, params);
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        WebView web = GSwebView.getInstance().webView;
        assertTrue(popup.isShowing());
        WindowManager.LayoutParams placed = (WindowManager.LayoutParams) popup.getContentView().getRootView().getLayoutParams();
        assertEquals(List.of(16, 48, 288, 400), List.of(placed.x, placed.y, placed.width, placed.height));
        assertEquals("session_id=u77812-9f3a; lang=ja", CookieManager.getInstance().getCookie("events.example.net"));
        assertEquals("<p>News</p>", shadowOf(web).getLastLoadData().data);

        WebViewClient client = shadowOf(web).getWebViewClient();
        client.onPageStarted(web, "about:blank", null);
        client.onPageFinished(web, "about:blank");
        // A file URL is blocked without asking the delegate; the recorded list has no allow entry
        // for it.
        assertTrue(client.shouldOverrideUrlLoading(web, "file:///data/data/secret"));
        // For an https URL the delegate decides. True lets the WebView load it, so false is
        // returned; false blocks it.
        assertFalse(client.shouldOverrideUrlLoading(web, "https://example.com/a"));
        delegate.allow = false;
        assertTrue(client.shouldOverrideUrlLoading(web, "https://example.com/b"));
        // onReceivedError reports the failing URL to the delegate; the end callback above is
        // recorded without its URL.
        client.onReceivedError(web, -2, "offline", "https://example.com/c");
        assertEquals(List.of("begin", "end", "allow https://example.com/a", "allow https://example.com/b",
                "error https://example.com/c"), delegate.heard);

        // reloadPage is static and its load runs on the main looper, so the looper is idled before
        // each check. Mode 0 loads a URL and mode 1 loads HTML content.
        GSwebView.reloadPage(0, "https://example.com/news");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("https://example.com/news", shadowOf(web).getLastLoadedUrl());
        GSwebView.reloadPage(1, "<p>Later</p>");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("<p>Later</p>", shadowOf(web).getLastLoadData().data);

        GSwebView.getInstance().deactivateOnUiThread(activity);
        assertFalse(popup.isShowing());
        // Once the popup is deactivated, a reload is dropped and the last loaded URL stays the
        // news page.
        GSwebView.reloadPage(0, "https://example.com/gone");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("https://example.com/news", shadowOf(web).getLastLoadedUrl());

        // The same params object, now holding a URL, reactivates the popup; webView is read from
        // the instance again after activation.
        params.requestWithURL("https://example.com/event");
        GSwebView.getInstance().activateOnUiThread(activity, params);
        assertEquals("https://example.com/event", shadowOf(GSwebView.getInstance().webView).getLastLoadedUrl());
        GSwebView.getInstance().deactivateOnUiThread(activity);
    }

    @Test
    public void fullScreenCloseButtonTellsTheDelegateOnce() {
        GSwebViewActivity page = startFullScreen(0);
        // The activity's content is a frame holding the WebView at child 0 and the close button at
        // child 1.
        ViewGroup frame = (ViewGroup) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("https://example.com/help", shadowOf((WebView) frame.getChildAt(0)).getLastLoadedUrl());
        assertEquals("session_id=u77812-9f3a; lang=ja", CookieManager.getInstance().getCookie("events.example.net"));
        Button close = (Button) frame.getChildAt(1);
        assertEquals("Close", close.getText().toString());

        // Clicking close finishes the page without asking the delegate first. The delegate hears
        // one close across the click and onDestroy together.
        close.performClick();
        assertTrue(page.isFinishing());
        page.onDestroy();
        assertEquals(List.of("close"), delegate.heard);
    }

    @Test
    public void backFollowsBackActionAndTheDelegate() {
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        GSwebViewActivity page = startFullScreen(0);
        // With back action 0 the back key is consumed but does nothing. Neither the key nor
        // emitBackActionEvent closes the page or calls the delegate.
        assertTrue(page.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        GSwebView.emitBackActionEvent(activity);
        assertFalse(page.isFinishing());
        assertTrue(delegate.heard.isEmpty());

        // Back action 1 goes back in the WebView's history while there is any. With none left it
        // asks the delegate, which agrees, so the page closes and reports the close.
        page = startFullScreen(1);
        WebView web = GSwebView.getInstance().webView;
        shadowOf(web).setCanGoBack(true);
        GSwebView.emitBackActionEvent(activity);
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertFalse(page.isFinishing());
        shadowOf(web).setCanGoBack(false);
        GSwebView.emitBackActionEvent(activity);
        assertTrue(page.isFinishing());
        assertEquals(List.of("close?", "close"), delegate.heard);

        // The delegate's list is shared by every page in this test, so it is cleared before the
        // third case.
        delegate.heard.clear();
        delegate.agreeToClose = false;
        // Back action 2 asks the delegate on both the key and the emitted event; a refusal keeps
        // the page open.
        page = startFullScreen(2);
        assertTrue(page.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        GSwebView.emitBackActionEvent(activity);
        assertFalse(page.isFinishing());
        assertEquals(List.of("close?", "close?"), delegate.heard);
    }

    @Test
    public void popupClosesOnceWhileADeactivationWaitsOnAnotherThread() throws InterruptedException {
        GSwebView.ActivationParameter params = params(false, 2);
        params.requestWithHTMLContent("<p>News</p>");
        params.locationWidth = 288;
        params.locationHeight = 400;
        GSwebView.getInstance().activateOnUiThread(activity, params);
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();

        // Sends a back event from another thread and joins it before deactivation starts.
        Thread back = new Thread(() -> GSwebView.emitBackActionEvent(activity));
        back.start();
        back.join();
        // Deactivation from a second thread waits until the main looper is idled below. Daemon
        // threads cannot keep the JVM alive if one of them hangs.
        Thread deactivate = new Thread(() -> GSwebView.getInstance().deactivateOnUiThread(activity));
        deactivate.setDaemon(true);
        deactivate.start();
        // Polls until the deactivating thread is parked in WAITING, so the monitor check below
        // happens while it waits.
        while (deactivate.getState() != Thread.State.WAITING) {
            Thread.sleep(10);
        }
        // Another thread must take the GSwebView instance's monitor within five seconds, which
        // shows the waiting deactivation does not hold it.
        Thread mainThreadTakesTheLock = new Thread(() -> {
            synchronized (GSwebView.getInstance()) {
            }
        });
        mainThreadTakesTheLock.setDaemon(true);
        mainThreadTakesTheLock.start();
        mainThreadTakesTheLock.join(5000);
        // If the monitor was not taken, the waiting thread is interrupted so the test fails on the
        // assert below rather than hanging.
        if (mainThreadTakesTheLock.isAlive()) {
            deactivate.interrupt();
        }
        assertFalse(mainThreadTakesTheLock.isAlive());

        // Idling the main looper runs the pending work, which lets the deactivation finish.
        shadowOf(Looper.getMainLooper()).idle();
        deactivate.join(5000);
        assertFalse(deactivate.isAlive());
        // This last back event must add nothing. Across the threaded back event, the deactivation
        // and this call, the delegate is asked once and told of the close once.
        GSwebView.emitBackActionEvent(activity);
        assertFalse(popup.isShowing());
        assertEquals(List.of("close?", "close"), delegate.heard);
    }
}
