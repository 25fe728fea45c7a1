/*
 * Holds sixteen int identifiers sharing the upper half 0x7F11, ascending from 0x7F110143 to
 * 0x7F1104E3, as non-final public static fields.
 */
package app.res;

public abstract class MenuRes {
    public static int styleA = 0x7F110143;
    public static int styleB = 0x7F110399;
    public static int styleC = 0x7F1103A0;
    public static int styleD = 0x7F1103A1;
    public static int styleE = 0x7F110413;
    public static int styleF = 0x7F110448;
    public static int styleG = 0x7F110477;
    public static int styleH = 0x7F11047F;
    public static int styleI = 0x7F11048D;
    /**
     * styleJ and styleK, like styleC and styleD and also styleL and styleM, are adjacent values
     * that differ by one.
     */
    public static int styleJ = 0x7F110497;
    public static int styleK = 0x7F110498;
    public static int styleL = 0x7F11049F;
    public static int styleM = 0x7F1104A0;
    public static int styleN = 0x7F1104B8;
    public static int styleO = 0x7F1104DB;
    public static int styleP = 0x7F1104E3;

}
