/*
 * Holds int identifiers sharing the upper half 0x7F06 as non-final public static fields, in two
 * lettered groups whose value ranges do not overlap.
 */
package app.res;

public abstract class StringRes {
    /**
     * Upper-lettered values ascend from 0x7F060321 to 0x7F0603E5 with gaps; A through E are
     * consecutive, 0x7F060321 to 0x7F060325.
     */
    public static int colorUpperA = 0x7F060321;
    public static int colorUpperB = 0x7F060322;
    public static int colorUpperC = 0x7F060323;
    public static int colorUpperD = 0x7F060324;
    public static int colorUpperE = 0x7F060325;
    public static int colorUpperF = 0x7F06032A;
    public static int colorUpperG = 0x7F06032B;
    public static int colorUpperH = 0x7F06035A;
    public static int colorUpperI = 0x7F06035B;
    public static int colorUpperJ = 0x7F06035D;
    public static int colorUpperK = 0x7F060361;
    public static int colorUpperL = 0x7F060362;
    public static int colorUpperM = 0x7F060363;
    public static int colorUpperN = 0x7F06036F;
    public static int colorUpperO = 0x7F060370;
    public static int colorUpperP = 0x7F060371;
    public static int colorUpperQ = 0x7F060372;
    public static int colorUpperR = 0x7F060373;
    public static int colorUpperS = 0x7F060388;
    public static int colorUpperT = 0x7F06038A;
    public static int colorUpperU = 0x7F0603A7;
    public static int colorUpperV = 0x7F0603C9;
    public static int colorUpperW = 0x7F0603D6;
    public static int colorUpperX = 0x7F0603E3;
    public static int colorUpperY = 0x7F0603E4;
    /**
     * colorUpperZ at 0x7F0603E5 is the highest value in the upper group, and colorLowerA0 takes
     * the very next one, 0x7F0603E6.
     */
    public static int colorUpperZ = 0x7F0603E5;

    /**
     * Lower-lettered values start at 0x7F060070 and, apart from colorLowerA0, ascend to
     * colorLowerZ at 0x7F060320, one below colorUpperA.
     */
    public static int colorLowerA = 0x7F060070;
    /**
     * Out of sequence with its neighbours: its value is above every other field in this class, so
     * ordering by value puts it after colorUpperZ rather than beside colorLowerA.
     */
    public static int colorLowerA0 = 0x7F0603E6;
    public static int colorLowerB = 0x7F06007A;
    public static int colorLowerC = 0x7F060089;
    public static int colorLowerD = 0x7F06008A;
    public static int colorLowerE = 0x7F060090;
    public static int colorLowerF = 0x7F0600B1;
    public static int colorLowerG = 0x7F0600B2;
    public static int colorLowerH = 0x7F0600B5;
    public static int colorLowerI = 0x7F0600B6;
    public static int colorLowerJ = 0x7F0600B7;
    public static int colorLowerK = 0x7F0600F3;
    public static int colorLowerL = 0x7F0600F5;
    public static int colorLowerM = 0x7F0600F7;
    public static int colorLowerN = 0x7F0600F8;
    public static int colorLowerO = 0x7F0601C6;
    public static int colorLowerP = 0x7F06027C;
    public static int colorLowerQ = 0x7F06030C;
    public static int colorLowerR = 0x7F06030D;
    public static int colorLowerS = 0x7F06030E;
    public static int colorLowerT = 0x7F060314;
    public static int colorLowerU = 0x7F060317;
    public static int colorLowerV = 0x7F06031C;
    public static int colorLowerW = 0x7F06031D;
    public static int colorLowerX = 0x7F06031E;
    public static int colorLowerY = 0x7F06031F;
    public static int colorLowerZ = 0x7F060320;

}
