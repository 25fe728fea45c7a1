/*
 * Holds twenty-five int identifiers sharing the upper half 0x7F10, ascending from 0x7F100022 to
 * 0x7F1000E6, as non-final public static fields.
 */
package app.res;

public abstract class StyleRes {
    /**
     * stringA sits well below the rest: the next value, stringB at 0x7F100050, is 0x2E, or 46,
     * higher.
     */
    public static int stringA = 0x7F100022;
    public static int stringB = 0x7F100050;
    public static int stringC = 0x7F100051;
    public static int stringD = 0x7F100052;
    public static int stringE = 0x7F100053;
    public static int stringF = 0x7F100057;
    public static int stringG = 0x7F100058;
    public static int stringH = 0x7F10009C;
    public static int stringI = 0x7F10009D;
    public static int stringJ = 0x7F10009E;
    public static int stringK = 0x7F10009F;
    public static int stringL = 0x7F1000AC;
    public static int stringM = 0x7F1000AD;
    public static int stringN = 0x7F1000B2;
    public static int stringO = 0x7F1000B3;
    public static int stringP = 0x7F1000BB;
    /**
     * stringQ through stringW hold seven consecutive values, 0x7F1000C2 to 0x7F1000C8.
     */
    public static int stringQ = 0x7F1000C2;
    public static int stringR = 0x7F1000C3;
    public static int stringS = 0x7F1000C4;
    public static int stringT = 0x7F1000C5;
    public static int stringU = 0x7F1000C6;
    public static int stringV = 0x7F1000C7;
    public static int stringW = 0x7F1000C8;
    public static int stringX = 0x7F1000D5;
    public static int stringY = 0x7F1000E6;

}
