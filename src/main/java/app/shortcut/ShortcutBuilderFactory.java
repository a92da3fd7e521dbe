/*
 * Returns a new ShortcutInfo.Builder for the given context and shortcut id, with no other fields
 * set.
 */
package app.shortcut;

import android.content.Context;
import android.content.pm.ShortcutInfo;

public abstract class ShortcutBuilderFactory {
    public static ShortcutInfo.Builder createBuilder(Context context, String str) {
        return new ShortcutInfo.Builder(context, str);
    }
}
