/*
 * Holds eighteen int identifiers sharing the upper half 0x7F0B, ascending from 0x7F0B002D to
 * 0x7F0B005F, as non-final public static fields.
 */
package app.res;

public abstract class ColorRes {
    public static int layoutA = 0x7F0B002D;
    public static int layoutB = 0x7F0B002E;
    public static int layoutC = 0x7F0B002F;
    /**
     * The value jumps here from layoutC at 0x7F0B002F to 0x7F0B0040, a difference of 0x11, or 17,
     * the widest step in this class.
     */
    public static int layoutD = 0x7F0B0040;
    public static int layoutE = 0x7F0B0041;
    public static int layoutF = 0x7F0B0042;
    public static int layoutG = 0x7F0B0044;
    public static int layoutH = 0x7F0B0045;
    public static int layoutI = 0x7F0B0046;
    public static int layoutJ = 0x7F0B004F;
    public static int layoutK = 0x7F0B0050;
    public static int layoutL = 0x7F0B0051;
    public static int layoutM = 0x7F0B0053;
    public static int layoutN = 0x7F0B0055;
    public static int layoutO = 0x7F0B0058;
    public static int layoutP = 0x7F0B0059;
    public static int layoutQ = 0x7F0B005E;
    public static int layoutR = 0x7F0B005F;
}
