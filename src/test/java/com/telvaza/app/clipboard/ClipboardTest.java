/*
 * Checks under Robolectric that Clipboard.Copy puts the given text on the system's primary clip as
 * its first item, under a fixed label.
 */
package com.telvaza.app.clipboard;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ClipboardTest {
    @Test
    public void copyPutsTheTextOnThePrimaryClip() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        new Clipboard(activity).Copy("Friend code 1234-5678");
        ClipData clip = activity.getSystemService(ClipboardManager.class).getPrimaryClip();
        // The label stays the same whatever text is copied.
        assertEquals("poketoru", clip.getDescription().getLabel());
        assertEquals("Friend code 1234-5678", clip.getItemAt(0).getText());
    }
}
