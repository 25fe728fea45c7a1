/*
 * Declares an abstract class with no members, so it has no behavior.
 */
package expo.modules.offlineperson;

public abstract class EmptyMarker {}
