/*
 * Holds nine int identifiers sharing the upper half 0x7F07, ascending from 0x7F070088 to
 * 0x7F0700E1, as non-final public static fields.
 */
package app.res;

public abstract class DimenRes {
    public static int dimenA = 0x7F070088;
    public static int dimenB = 0x7F0700B3;
    public static int dimenC = 0x7F0700B5;
    public static int dimenD = 0x7F0700BD;
    public static int dimenE = 0x7F0700BE;
    public static int dimenF = 0x7F0700BF;
    public static int dimenG = 0x7F0700C8;
    public static int dimenH = 0x7F0700CB;
    public static int dimenI = 0x7F0700E1;
}
