/*
 * Copies text to the system clipboard as plain-text clip data; the write is posted to the
 * activity's UI thread, so Copy returns before the clip is set.
 */
package com.telvaza.app.clipboard;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

public class Clipboard {

    private Activity activity;

    public Clipboard(Activity activity){
        this.activity = activity;
    }

    public void Copy(final String text){
        this.activity.runOnUiThread(new Runnable() { public void run() {
            ClipboardManager clipboardManager = (ClipboardManager)activity.getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clipData = ClipData.newPlainText("poketoru", text);
            clipboardManager.setPrimaryClip(clipData);
        }});
    }
}
