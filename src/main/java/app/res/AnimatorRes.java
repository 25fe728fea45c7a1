/*
 * Holds a single int identifier, 0x7F090035, as a non-final public static field.
 */
package app.res;

public abstract class AnimatorRes {
    public static int idA = 0x7F090035;
}
