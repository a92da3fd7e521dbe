package androidx.core.app;

import android.app.NotificationChannel;

public abstract class q0 {
  public static NotificationChannel a(String id, CharSequence name, int importance) {
      // The three values go straight to the platform constructor, with no other setup here.
      return new NotificationChannel(id, name, importance);
  }
}
