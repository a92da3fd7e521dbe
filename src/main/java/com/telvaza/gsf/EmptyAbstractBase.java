/*
 * Declares an abstract class with no members, so it cannot be instantiated directly.
 */
package com.telvaza.gsf;

public abstract class EmptyAbstractBase {
}
