/*
 * Declares an empty abstract class with no fields, constructors or methods.
 */
package app.shortcut;

public abstract class ApiOutlineDelta {
}
