/*
 * Returns a new PrecomputedText.Params builder that starts from the given TextPaint's styling.
 */
package text;

import android.text.PrecomputedText;
import android.text.TextPaint;

public abstract class TextParamsBuilders {
  public static PrecomputedText.Params.Builder create(TextPaint textPaint) {
      return new PrecomputedText.Params.Builder(textPaint);
  }
}
