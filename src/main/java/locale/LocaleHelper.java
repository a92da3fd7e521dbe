/*
 * Declares an abstract class with no members, so it holds no state.
 */
package locale;

public abstract class LocaleHelper {
}
