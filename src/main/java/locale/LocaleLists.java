/*
 * Builds an Android LocaleList from a Locale array through a static factory.
 */
package locale;

import android.os.LocaleList;

import java.util.Locale;

public abstract class LocaleLists {
  public static LocaleList create(Locale[] localeList) {
      return new LocaleList(localeList);
  }
}
