/*
 * Holds six int identifiers sharing the upper half 0x7F05, in ascending order, as non-final public
 * static fields.
 */
package app.res;

public abstract class IdRes {
    public static int boolA = 0x7F05004F;
    public static int boolB = 0x7F050369;
    public static int boolC = 0x7F050382;
    public static int boolD = 0x7F05039D;
    public static int boolE = 0x7F05039E;
    public static int boolF = 0x7F0503A1;
}
