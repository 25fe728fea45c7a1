package expo.modules.offlineperson;

/**
 * Corner checks and the A4 print layout for ID cards.
 */
public final class CardMath {
  /**
   * ID-1 card size in millimetres, the 1011 x 638 pixels of a rectified card at 300 dpi.
   */
  private static final double CARD_WIDTH = 85.6;
  private static final double CARD_HEIGHT = 53.98;
  private static final double GAP = 5;
  private static final double MARGIN = 10;

  private CardMath() {}

  /**
   * Corners are x,y ratios of the image in the order top-left, top-right, bottom-right,
   * bottom-left. Every turn must go the same way, so no edges cross and the area is not zero.
   */
  public static boolean validCorners(double[] ratios) {
    if (ratios == null || ratios.length != 8) return false;
    for (double value : ratios) if (!Double.isFinite(value) || value < 0 || value > 1) return false;
    double area = 0;
    int sign = 0;
    for (int i = 0; i < 4; i++) {
      int a = i, b = (i + 1) % 4, c = (i + 2) % 4;
      double cross = (ratios[b * 2] - ratios[a * 2]) * (ratios[c * 2 + 1] - ratios[b * 2 + 1]) -
          (ratios[b * 2 + 1] - ratios[a * 2 + 1]) * (ratios[c * 2] - ratios[b * 2]);
      int turn = cross > 0 ? 1 : cross < 0 ? -1 : 0;
      if (turn == 0 || (sign != 0 && turn != sign)) return false;
      sign = turn;
      area += ratios[a * 2] * ratios[b * 2 + 1] - ratios[b * 2] * ratios[a * 2 + 1];
    }
    return Math.abs(area) > 0;
  }

  /**
   * Placements {x, y, width, height, imageIndex} in millimetres from the top-left of an A4
   * portrait page: one centred row per copy, front (image 0) beside back (image 1).
   */
  public static double[][] layout(int copies) {
    // 10 mm margins leave 277 mm; each row takes a card height plus a gap, so 4 rows fit.
    int fit = (int) Math.floor((297 - MARGIN * 2 + GAP) / (CARD_HEIGHT + GAP));
    if (copies < 1 || copies > fit) throw new IllegalArgumentException("Choose 1 to " + fit + " copies");
    double left = (210 - (CARD_WIDTH * 2 + GAP)) / 2;
    double[][] placements = new double[copies * 2][];
    for (int row = 0; row < copies; row++) {
      double top = MARGIN + row * (CARD_HEIGHT + GAP);
      placements[row * 2] = new double[] {left, top, CARD_WIDTH, CARD_HEIGHT, 0};
      placements[row * 2 + 1] = new double[] {left + CARD_WIDTH + GAP, top, CARD_WIDTH, CARD_HEIGHT, 1};
    }
    return placements;
  }

  /** Millimetres in PDF points, 72 per inch. */
  public static double points(double millimetres) {
    return millimetres * 72 / 25.4;
  }
}
