/*
 * Finds a scan page's four corners in an ARGB image and builds the perspective transform used to
 * map points between corner sets. detect converts pixels to luminance, takes the result of
 * MaskRefine.box, splits it with an Otsu threshold, keeps the largest bright 4-connected region
 * and picks its extreme pixels as corners. It then checks them with valid. homography solves for a
 * 3x3 matrix from two corner sets, and map applies that matrix to one point.
 */
package expo.modules.offlineperson;

import java.lang.reflect.Array;

/**
 * Corner detection and perspective mapping for scan pages.
 */
public final class DocumentCorners {
  private DocumentCorners() {}

  /** Returns the page corners ordered left-top, right-top, right-bottom, left-bottom, or null when no page is found. */
  public static double[] detect(int[] pixels, int width, int height) {
    // Each pixel must be one ARGB int in row-major order, so the array length must equal width
    // times height.
    if (width < 4 || height < 4 || pixels.length != width * height) throw new IllegalArgumentException("Invalid scan image");
    float[] gray = new float[pixels.length]; int[] histogram = new int[256];
    // Luminance uses 299/587/114 weights in thousandths, so white 0xFFFFFF gives 255000/1000 =
    // 255.
    for (int i = 0; i < pixels.length; i++) { int c = pixels[i]; gray[i] = (((c >> 16) & 255) * 299 + ((c >> 8) & 255) * 587 + (c & 255) * 114) / 1000f; }
    float[] blurred = MaskRefine.box(gray, width, height, 2);
    for (float value : blurred) histogram[Math.max(0, Math.min(255, Math.round(value)))]++;
    // Otsu threshold over the blurred luminance histogram.
    long total = 0, weighted = 0; for (int i = 0; i < 256; i++) { total += histogram[i]; weighted += (long) i * histogram[i]; }
    long background = 0, backgroundWeighted = 0; int threshold = 128; double bestScore = -1;
    // Bins up to i form the background class, and the score is the between-class variance scaled
    // by total squared. Stopping at 254 keeps the foreground class from ever being empty.
    for (int i = 0; i < 255; i++) {
      background += histogram[i]; if (background == 0 || background == total) continue;
      backgroundWeighted += (long) i * histogram[i]; long foreground = total - background;
      double delta = backgroundWeighted / (double) background - (weighted - backgroundWeighted) / (double) foreground;
      double score = background * (double) foreground * delta * delta; if (score > bestScore) { bestScore = score; threshold = i; }
    }
    // No split was scored only when every value fell into one bin, so a flat image yields no page.
    if (bestScore < 0) return null;
    // Labels start at 1 so that 0 means unvisited. Each pixel is queued at most once, so a queue
    // the size of the image cannot overflow.
    int[] label = new int[blurred.length]; int[] queue = new int[blurred.length]; int nextLabel = 0, bestLabel = 0, bestSize = 0;
    for (int seed = 0; seed < blurred.length; seed++) {
      if (label[seed] != 0 || blurred[seed] <= threshold) continue;
      int head = 0, tail = 0, size = 0; int current = ++nextLabel; queue[tail++] = seed; label[seed] = current;
      while (head < tail) {
        int index = queue[head++]; size++; int x = index % width, y = index / width;
        // A value of -1 marks a neighbour outside the image, which limits the flood fill to
        // 4-connectivity.
        int[] neighbors = { x > 0 ? index - 1 : -1, x < width - 1 ? index + 1 : -1, y > 0 ? index - width : -1, y < height - 1 ? index + width : -1 };
        for (int next : neighbors) if (next >= 0 && label[next] == 0 && blurred[next] > threshold) { label[next] = current; queue[tail++] = next; }
      }
      // The strict comparison keeps the earlier region when two regions are the same size.
      if (size > bestSize) { bestSize = size; bestLabel = current; }
    }
    // The region must cover at least 20% of the image, so a 100x100 scan needs 2000 pixels.
    if (bestSize < width * height * 0.20d) return null;
    double[] points = new double[8]; var values = new double[] { Double.POSITIVE_INFINITY, Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY };
    for (int i = 0; i < label.length; i++) {
      if (label[i] != bestLabel) continue;
      // Coordinates are normalised to 0..1 so the diagonal metrics ignore aspect ratio. Left-top
      // minimises nx+ny, right-top maximises nx-ny, right-bottom maximises nx+ny and left-bottom
      // minimises nx-ny. Ties keep the first pixel in row-major order.
      int x = i % width, y = i / width; double nx = x / (double) (width - 1), ny = y / (double) (height - 1); double[] metrics = { nx + ny, nx - ny, nx + ny, nx - ny };
      // Corners 0 and 3 take the minimum of their metric, corners 1 and 2 the maximum.
      for (int kind = 0; kind < 4; kind++) if ((kind == 0 || kind == 3) ? metrics[kind] < values[kind] : metrics[kind] > values[kind]) { values[kind] = metrics[kind]; points[kind * 2] = x; points[kind * 2 + 1] = y; }
    }
    return valid(points, width, height) ? points : null;
  }

  /**
   * Both arrays hold four x,y pairs in the same order. Each pair adds two linear equations, and
   * fixing the last entry at 1 leaves eight unknowns.
   */
  public static double[] homography(double[] source, double[] target) {
    if (source.length != 8 || target.length != 8) throw new IllegalArgumentException("Four corners required");
    var matrix = new double[8][9];
    for (int i = 0; i < 4; i++) { var p = source; var d = target; matrix[i * 2] = new double[] { p[i*2], p[i*2+1], 1, 0, 0, 0, -d[i*2]*p[i*2], -d[i*2]*p[i*2+1], d[i*2] }; matrix[i*2+1] = new double[] { 0, 0, 0, p[i*2], p[i*2+1], 1, -d[i*2+1]*p[i*2], -d[i*2+1]*p[i*2+1], d[i*2+1] }; }
    for (int column = 0; column < 8; column++) {
      int pivot = column; for (int row = column + 1; row < 8; row++) if (Math.abs(matrix[row][column]) > Math.abs(matrix[pivot][column])) pivot = row;
      // A near-zero pivot arises from repeated or collinear corners.
      if (Math.abs(matrix[pivot][column]) < 1e-10) throw new IllegalArgumentException("Degenerate page corners");
      var temporary = matrix[column]; matrix[column] = matrix[pivot]; matrix[pivot] = temporary;
      double pivotValue = matrix[column][column];
      for (int i = column; i < 9; i++) matrix[column][i] /= pivotValue;
      // This Gauss-Jordan step clears the column in every other row, so column 8 ends up holding
      // the solution.
      for (int row = 0; row < 8; row++) if (row != column) { double factor = matrix[row][column]; for (int i = column; i < 9; i++) matrix[row][i] -= factor * matrix[column][i]; }
    }
    double[] result = new double[9]; for (int i = 0; i < 8; i++) result[i] = matrix[i][8]; result[8] = 1;
    return result;
  }

  /**
   * Divides by the projective weight. A weight near zero means the point maps to infinity.
   */
  public static double[] map(double[] homography, double x, double y) { double weight = homography[6]*x + homography[7]*y + homography[8]; if (Math.abs(weight) < 1e-10) throw new IllegalArgumentException("Invalid projection"); return new double[] { (homography[0]*x + homography[1]*y + homography[2]) / weight, (homography[3]*x + homography[4]*y + homography[5]) / weight }; }

  public static boolean valid(double[] points, int width, int height) {
    if (points == null || points.length != 8) return false; double area = 0;
    // With y pointing down, the order left-top, right-top, right-bottom gives a positive cross
    // product, for example (w,0)×(0,h) = wh. Every turn must be positive, which makes the
    // quadrilateral convex. The shoelace sum is positive for this order, and Double.isFinite
    // rejects NaN and infinite coordinates.
    for (int i = 0; i < 4; i++) { int a = i, b = (i + 1) % 4, c = (i + 2) % 4; double x = points[a*2], y = points[a*2+1]; if (!Double.isFinite(x+y) || x < 0 || x >= width || y < 0 || y >= height) return false; double crossProduct = (points[b*2] - x) * (points[c*2+1] - points[b*2+1]) - (points[b*2+1] - y) * (points[c*2] - points[b*2]); if (crossProduct <= 0) return false; area += x * points[b*2+1] - points[b*2] * y; }
    // Full-frame corners of a 100x100 image give area 99*99 = 9801, which is at least 2000.
    return area / 2d >= width * height * 0.20d;
  }
}
