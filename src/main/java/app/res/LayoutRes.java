/*
 * Holds a fixed table of int identifiers, all sharing the upper half 0x7F03, as public static
 * fields that other code reads by name; nothing here computes or checks them.
 */
package app.res;

/**
 * Abstract with no abstract members, so it is never instantiated directly and serves only as a
 * namespace for the static fields.
 */
public abstract class LayoutRes {
    /**
     * The fields are not final, so javac does not inline them into callers; every read fetches the
     * current value, and any assignment would be seen by all readers.
     */
    public static int attrUpperA = 0x7F0303C9;
    public static int attrUpperB = 0x7F0303CB;
    public static int attrUpperC = 0x7F0303DF;
    public static int attrUpperD = 0x7F0303F0;
    public static int attrUpperE = 0x7F03046C;
    public static int attrUpperF = 0x7F030477;
    public static int attrUpperG = 0x7F03049A;
    public static int attrUpperH = 0x7F0304BF;
    public static int attrUpperI = 0x7F0304C0;
    public static int attrUpperJ = 0x7F030527;
    public static int attrUpperK = 0x7F030549;
    public static int attrUpperL = 0x7F0305CC;

    /**
     * This group sorts entirely below the attrUpper group: attrLowerZ is 0x7F0303C8, exactly one
     * less than attrUpperA at 0x7F0303C9.
     */
    public static int attrLowerA = 0x7F03008D;
    public static int attrLowerB = 0x7F0300E2;
    public static int attrLowerC = 0x7F030124;
    public static int attrLowerD = 0x7F030134;
    public static int attrLowerE = 0x7F03013A;
    public static int attrLowerF = 0x7F03017E;
    public static int attrLowerG = 0x7F0301F5;
    public static int attrLowerH = 0x7F0301F6;
    public static int attrLowerI = 0x7F0301F7;
    public static int attrLowerJ = 0x7F0302C8;
    public static int attrLowerK = 0x7F0302C9;
    public static int attrLowerL = 0x7F030369;
    public static int attrLowerM = 0x7F03036A;
    public static int attrLowerN = 0x7F030378;
    public static int attrLowerO = 0x7F030380;
    public static int attrLowerP = 0x7F030383;
    public static int attrLowerQ = 0x7F03038D;
    public static int attrLowerR = 0x7F030394;
    public static int attrLowerS = 0x7F0303AB;
    public static int attrLowerT = 0x7F0303B9;
    public static int attrLowerU = 0x7F0303BD;
    public static int attrLowerV = 0x7F0303BF;
    public static int attrLowerW = 0x7F0303C1;
    public static int attrLowerX = 0x7F0303C2;
    public static int attrLowerY = 0x7F0303C3;
    public static int attrLowerZ = 0x7F0303C8;

}
