/*
 * Holds int identifiers sharing the upper half 0x7F08 as non-final public static fields in two
 * lettered groups; the class only stores them, with no lookup or validation.
 */
package app.res;

public abstract class DrawableRes {
    /**
     * Upper-lettered values ascend from 0x7F080152 to 0x7F080233 and all lie above the lower
     * group's highest value, 0x7F08014F.
     */
    public static int drawableUpperA = 0x7F080152;
    public static int drawableUpperB = 0x7F080159;
    public static int drawableUpperC = 0x7F08015B;
    public static int drawableUpperD = 0x7F08015F;
    public static int drawableUpperE = 0x7F0801D3;
    public static int drawableUpperF = 0x7F0801DE;
    public static int drawableUpperG = 0x7F0801DF;
    public static int drawableUpperH = 0x7F080213;
    public static int drawableUpperI = 0x7F080214;
    public static int drawableUpperJ = 0x7F080216;
    public static int drawableUpperK = 0x7F080217;
    public static int drawableUpperL = 0x7F080218;
    public static int drawableUpperM = 0x7F080219;
    public static int drawableUpperN = 0x7F08021A;
    public static int drawableUpperO = 0x7F08021B;
    public static int drawableUpperP = 0x7F080233;

    /**
     * Lower-lettered values ascend from 0x7F080083 to 0x7F08014F; the step from drawableLowerZ to
     * drawableUpperA is 0x152 minus 0x14F, which is 3.
     */
    public static int drawableLowerA = 0x7F080083;
    public static int drawableLowerB = 0x7F08008E;
    public static int drawableLowerC = 0x7F080090;
    public static int drawableLowerD = 0x7F080098;
    public static int drawableLowerE = 0x7F0800B2;
    public static int drawableLowerF = 0x7F0800B3;
    public static int drawableLowerG = 0x7F0800EE;
    public static int drawableLowerH = 0x7F08010E;
    public static int drawableLowerI = 0x7F08012D;
    public static int drawableLowerJ = 0x7F08012E;
    public static int drawableLowerK = 0x7F08012F;
    public static int drawableLowerL = 0x7F080132;
    public static int drawableLowerM = 0x7F080134;
    public static int drawableLowerN = 0x7F080135;
    public static int drawableLowerO = 0x7F080137;
    public static int drawableLowerP = 0x7F08013E;
    public static int drawableLowerQ = 0x7F080144;
    /**
     * R through U are consecutive, 0x7F080146 to 0x7F080149, and V through Z are consecutive,
     * 0x7F08014B to 0x7F08014F; only 0x7F08014A is skipped between them.
     */
    public static int drawableLowerR = 0x7F080146;
    public static int drawableLowerS = 0x7F080147;
    public static int drawableLowerT = 0x7F080148;
    public static int drawableLowerU = 0x7F080149;
    public static int drawableLowerV = 0x7F08014B;
    public static int drawableLowerW = 0x7F08014C;
    public static int drawableLowerX = 0x7F08014D;
    public static int drawableLowerY = 0x7F08014E;
    public static int drawableLowerZ = 0x7F08014F;

}
