/*
 * Turns a per-pixel person probability map into a soft alpha matte, and resamples masks between
 * model and image geometry. refine thresholds the map, keeps the largest 8-connected region with
 * keepLargest, closes interior gaps with fillHoles, and uses morph to build a guide that is 0 far
 * outside, 1 deep inside and the raw probability in between. It then runs guided twice over the
 * RGB image and applies a smoothstep. fromLetterbox and blendCrop resample square masks with
 * bilinear, and headCrop returns a square as x, y and size, the layout blendCrop takes. Arrays are
 * row-major (index y * width + x) and no state is shared.
 */
package expo.modules.offlineperson;

public final class MaskRefine {
  private MaskRefine() {}

  /**
   * Samples a row-major image at a fractional position by weighting the four surrounding pixels.
   * For example, x = 2.25 mixes columns 2 and 3 with weights 0.75 and 0.25. The result is always
   * in 0..1.
   */
  static float bilinear(
      float[] image,
      int width,
      int height,
      float x,
      float y) {
    // Clamping first keeps every index in range, so positions outside the image repeat the nearest
    // edge pixel.
    x = Math.max(0f, Math.min(width - 1, x));
    y = Math.max(0f, Math.min(height - 1, y));
    int x0 = (int) x;
    int y0 = (int) y;
    // On the last column or row x1/y1 equal x0/y0, and the single pixel gets the full weight.
    int x1 = Math.min(x0 + 1, width - 1);
    int y1 = Math.min(y0 + 1, height - 1);
    float dx = x - x0;
    float dy = y - y0;
    float value =
        (image[y0 * width + x0] * (1f - dx) + image[y0 * width + x1] * dx) * (1f - dy) +
            (image[y1 * width + x0] * (1f - dx) + image[y1 * width + x1] * dx) * dy;
    // A NaN or infinite input yields 0 instead of propagating into the mask.
    return Float.isFinite(value) ? clamp01(value) : 0f;
  }

  /**
   * Resamples a sourceSize-square crop onto the cropSize square at (x, y) in target and blends it
   * over the existing values. The square must lie inside target, because no index is checked.
   */
  public static void blendCrop(
      float[] target,
      int width,
      int height,
      float[] crop,
      int sourceSize,
      int x,
      int y,
      int cropSize) {
    // For example, cropSize 200 gives feather 20: the first 20 pixels from a free edge fade from
    // alpha 0 to 1. Crops under 80 pixels still fade over 8.
    int feather = Math.max(8, cropSize / 10);
    for (int row = 0; row < cropSize; row++) {
      for (int column = 0; column < cropSize; column++) {
        // Feather the crop edges, except where the crop touches the image border.
        float alpha =
            Math.min(edge(column, feather, x == 0), edge(cropSize - 1 - column, feather, x + cropSize == width)) *
                Math.min(edge(row, feather, y == 0), edge(cropSize - 1 - row, feather, y + cropSize == height));
        // Maps pixel centres, not corners. With sourceSize 256 and cropSize 128, column 0 samples
        // source x = 0.5.
        float output = bilinear(crop, sourceSize, sourceSize,
            (column + 0.5f) * sourceSize / cropSize - 0.5f,
            (row + 0.5f) * sourceSize / cropSize - 0.5f);
        int index = (y + row) * width + x + column;
        // alpha 1 replaces the target value and alpha 0 keeps it, so the seams fade into the
        // surrounding mask.
        target[index] = output * alpha + target[index] * (1f - alpha);
      }
    }
  }

  // Separable box filter using running sums.
  static float[] box(
      float[] input,
      int width,
      int height,
      int radius) {
    // Each output is the mean over a (2 * radius + 1) square, clipped at the borders. The sum is
    // divided by the clipped count, so edge pixels are not darkened.
    float[] horizontal = new float[width * height];
    float[] output = new float[width * height];
    for (int y = 0; y < height; y++) {
      int row = y * width;
      // The running sum is kept in double so that repeated adding and subtracting along long rows
      // loses little precision.
      double sum = 0;
      int right = -1;
      int left = 0;
      for (int x = 0; x < width; x++) {
        int start = Math.max(0, x - radius);
        int end = Math.min(width - 1, x + radius);
        while (right < end) sum += input[row + ++right];
        while (left < start) sum -= input[row + left++];
        // For radius 2 at x = 0 the window is columns 0..2, so the sum is divided by 3, not 5.
        horizontal[row + x] = (float) (sum / (end - start + 1));
      }
    }
    // The vertical pass reads the horizontal means, which together give the full square average.
    for (int x = 0; x < width; x++) {
      double sum = 0;
      int bottom = -1;
      int top = 0;
      for (int y = 0; y < height; y++) {
        int start = Math.max(0, y - radius);
        int end = Math.min(height - 1, y + radius);
        while (bottom < end) sum += horizontal[++bottom * width + x];
        while (top < start) sum -= horizontal[top++ * width + x];
        output[y * width + x] = (float) (sum / (end - start + 1));
      }
    }
    return output;
  }

  /**
   * A NaN or infinite value maps to 0.
   */
  private static float clamp01(float value) {
    return Float.isFinite(value) ? Math.max(0f, Math.min(1f, value)) : 0f;
  }

  private static int clamp(int value, int minimum, int maximum) {
    return Math.max(minimum, Math.min(maximum, value));
  }

  /**
   * Fade weight for a pixel distance pixels from a crop side. A side that lies on the image border
   * has no neighbour to blend with, so it stays fully opaque.
   */
  private static float edge(int distance, int feather, boolean boundary) {
    return boundary ? 1f : Math.min(1f, (float) distance / feather);
  }

  /**
   * Pushes a background pixel (value 0) that has not been seen yet. It is marked at push time, so
   * each pixel enters the queue at most once and a length-sized queue cannot overflow.
   */
  private static int seed(
      byte[] source, boolean[] visited, int[] queue, int count, int index) {
    if (source[index] != 0 || visited[index]) return count;
    visited[index] = true;
    queue[count] = index;
    return count + 1;
  }

  // Background pixels not reachable from the border are holes and get filled.
  static void fillHoles(byte[] mask, int width, int height) {
    int length = width * height;
    boolean[] reachable = new boolean[length];
    // The queue is used as a stack, giving a depth-first flood.
    int[] queue = new int[length];
    int count = 0;
    // Corner pixels are offered twice, but the visited check in seed drops the second push.
    for (int x = 0; x < width; x++) {
      count = seed(mask, reachable, queue, count, x);
      count = seed(mask, reachable, queue, count, (height - 1) * width + x);
    }
    for (int y = 0; y < height; y++) {
      count = seed(mask, reachable, queue, count, y * width);
      count = seed(mask, reachable, queue, count, y * width + width - 1);
    }
    // Floods through 4-connected background from every border seed.
    while (count > 0) {
      int index = queue[--count];
      int x = index % width;
      int y = index / width;
      if (x > 0) count = seed(mask, reachable, queue, count, index - 1);
      if (x < width - 1) count = seed(mask, reachable, queue, count, index + 1);
      if (y > 0) count = seed(mask, reachable, queue, count, index - width);
      if (y < height - 1) count = seed(mask, reachable, queue, count, index + width);
    }
    // Also writes 1 over pixels that were already foreground, which leaves them unchanged.
    for (int i = 0; i < length; i++) if (!reachable[i]) mask[i] = 1;
  }

  /**
   * Maps a size-square model output, whose square covers the image padded to a side of max(width,
   * height) and centred, back to width x height. For a 300x200 image, side is 300 and top is 50.
   * With size 256, row 0 samples y = (50.5 * 256 / 300) - 0.5 ≈ 42.6.
   */
  public static float[] fromLetterbox(float[] mask, int size, int width, int height) {
    int side = Math.max(width, height);
    float left = (side - width) / 2f;
    float top = (side - height) / 2f;
    float[] output = new float[width * height];
    for (int y = 0; y < height; y++) {
      for (int x = 0; x < width; x++) {
        output[y * width + x] = bilinear(
            mask, size, size,
            (x + left + .5f) * size / side - .5f,
            (y + top + .5f) * size / side - .5f);
      }
    }
    return output;
  }

  // Colour guided filter: solves a per-pixel 3x3 linear model of the mask against RGB.
  static float[] guided(
      float[] red,
      float[] green,
      float[] blue,
      float[] mask,
      int width,
      int height,
      int radius,
      float epsilon) {
    // Box means of each channel, of the mask, of channel times mask and of each channel pair.
    // Every later step reads from these.
    int length = width * height;
    float[] red1 = box(red, width, height, radius);
    float[] green1 = box(green, width, height, radius);
    float[] blue1 = box(blue, width, height, radius);
    float[] mask1 = box(mask, width, height, radius);
    float[] product = new float[length];
    for (int i = 0; i < length; i++) product[i] = red[i] * mask[i];
    float[] red2 = box(product, width, height, radius);
    for (int i = 0; i < length; i++) product[i] = green[i] * mask[i];
    float[] green2 = box(product, width, height, radius);
    for (int i = 0; i < length; i++) product[i] = blue[i] * mask[i];
    float[] blue2 = box(product, width, height, radius);
    for (int i = 0; i < length; i++) product[i] = red[i] * red[i];
    float[] rr = box(product, width, height, radius);
    for (int i = 0; i < length; i++) product[i] = red[i] * green[i];
    float[] rg = box(product, width, height, radius);
    for (int i = 0; i < length; i++) product[i] = red[i] * blue[i];
    float[] rb = box(product, width, height, radius);
    for (int i = 0; i < length; i++) product[i] = green[i] * green[i];
    float[] gg = box(product, width, height, radius);
    for (int i = 0; i < length; i++) product[i] = green[i] * blue[i];
    float[] gb = box(product, width, height, radius);
    for (int i = 0; i < length; i++) product[i] = blue[i] * blue[i];
    float[] bb = box(product, width, height, radius);

    for (int i = 0; i < length; i++) {
      // Each diagonal entry of the colour covariance gets epsilon. In flat regions the colour
      // variance is near zero, so this keeps the system solvable and drives the slope toward zero,
      // leaving the local mask mean.
      double varianceRr = rr[i] - red1[i] * red1[i] + (double) epsilon;
      double varianceRg = rg[i] - red1[i] * green1[i];
      double varianceRb = rb[i] - red1[i] * blue1[i];
      double varianceGg = gg[i] - green1[i] * green1[i] + (double) epsilon;
      double varianceGb = gb[i] - green1[i] * blue1[i];
      double varianceBb = bb[i] - blue1[i] * blue1[i] + (double) epsilon;
      // Cofactors of the symmetric covariance matrix. Six values give the whole adjugate, because
      // entry (1,0) equals (0,1), and so on.
      double inverse00 = varianceGg * varianceBb - varianceGb * varianceGb;
      double inverse01 = varianceRb * varianceGb - varianceRg * varianceBb;
      double inverse02 = varianceRg * varianceGb - varianceRb * varianceGg;
      double inverse11 = varianceRr * varianceBb - varianceRb * varianceRb;
      double inverse12 = varianceRb * varianceRg - varianceRr * varianceGb;
      double inverse22 = varianceRr * varianceGg - varianceRg * varianceRg;
      // Expansion along the first row. Each slope is the adjugate times the colour–mask
      // covariance, divided by this value.
      double determinant = varianceRr * inverse00 + varianceRg * inverse01 + varianceRb * inverse02;
      double aR = (inverse00 * (red2[i] - red1[i] * mask1[i]) +
          inverse01 * (green2[i] - green1[i] * mask1[i]) +
          inverse02 * (blue2[i] - blue1[i] * mask1[i])) / determinant;
      double aG = (inverse01 * (red2[i] - red1[i] * mask1[i]) +
          inverse11 * (green2[i] - green1[i] * mask1[i]) +
          inverse12 * (blue2[i] - blue1[i] * mask1[i])) / determinant;
      double aB = (inverse02 * (red2[i] - red1[i] * mask1[i]) +
          inverse12 * (green2[i] - green1[i] * mask1[i]) +
          inverse22 * (blue2[i] - blue1[i] * mask1[i])) / determinant;
      // The arrays red2, green2, blue2 and product are no longer needed, so they are reused to
      // hold the per-pixel slopes and offset.
      red2[i] = (float) aR;
      green2[i] = (float) aG;
      blue2[i] = (float) aB;
      product[i] = (float) (mask1[i] - aR * red1[i] - aG * green1[i] - aB * blue1[i]);
    }
    // Averages the coefficients over the same window. The output at each pixel is then a smooth
    // linear function of that pixel's own colour.
    red1 = box(red2, width, height, radius);
    green1 = box(green2, width, height, radius);
    blue1 = box(blue2, width, height, radius);
    mask1 = box(product, width, height, radius);
    float[] refined = new float[length];
    for (int i = 0; i < length; i++) {
      refined[i] = red1[i] * red[i] + green1[i] * green[i] + blue1[i] * blue[i] + mask1[i];
    }
    return refined;
  }

  /**
   * Finds the first row with mask above 0.5 and the horizontal extent of the whole mask. It
   * returns {x, y, size} of a square around the top, or null.
   */
  public static int[] headCrop(float[] mask, int width, int height) {
    int top = -1;
    int left = width;
    int right = -1;
    for (int y = 0; y < height; y++) {
      for (int x = 0; x < width; x++) {
        // The negated comparison also skips NaN values.
        if (!(mask[y * width + x] > .5f)) continue;
        if (top < 0) top = y;
        if (x < left) left = x;
        if (x > right) right = x;
      }
    }
    if (top < 0) return null;

    // For example, with width 1000, height 1500 and foreground spanning columns 200..800, 0.6 *
    // 600 = 360 and 0.45 * 1000 = 450, so size is 450. It is capped by min(width, height), so the
    // square always fits.
    int size = (int) Math.min(Math.min(width, height),
        Math.max((right - left) * .6f, width * .45f));
    // Returns null for an empty mask or a square under 16 pixels.
    if (size < 16) return null;
    int radius = size / 2;
    // Only the band from top down half a square is counted, so wide shoulders lower in the mask do
    // not pull the centre.
    int bottom = Math.min(height, top + radius);
    int[] rows = new int[width];
    int total = 0;
    for (int y = top; y < bottom; y++) {
      for (int x = 0; x < width; x++) {
        if (!(mask[y * width + x] > .5f)) continue;
        rows[x]++;
        total++;
      }
    }
    // Center the crop on the median column of the top band.
    int center = width / 2;
    if (total > 0) {
      long sum = 0;
      // For 5 counted pixels, middle is 3, and the centre is the first column whose running count
      // reaches 3.
      int middle = (total + 1) / 2;
      for (int x = 0; x < width; x++) {
        sum += rows[x];
        if (sum >= middle) {
          center = x;
          break;
        }
      }
    }
    // The square is raised by 12% of its size above the first row. Both offsets are clamped so the
    // square stays inside the image; with top 100 and size 450, y is 46.
    return new int[] {
        clamp(center - radius, 0, width - size),
        clamp(Math.round(top - size * .12f), 0, height - size),
        size};
  }

  /**
   * Labels 8-connected foreground regions by breadth-first search and keeps only the largest.
   * Every non-zero value becomes 1.
   */
  static void keepLargest(byte[] mask, int width, int height) {
    int length = width * height;
    int[] labels = new int[length];
    int[] queue = new int[length];
    int label = 0;
    int bestLabel = 0;
    int bestCount = 0;
    for (int i = 0; i < length; i++) {
      if (mask[i] == 0 || labels[i] != 0) continue;
      label++;
      queue[0] = i;
      labels[i] = label;
      int head = 0;
      int tail = 1;
      int count = 0;
      while (head < tail) {
        int index = queue[head++];
        count++;
        int x = index % width;
        int y = index / width;
        for (int dy = -1; dy <= 1; dy++) {
          for (int dx = -1; dx <= 1; dx++) {
            int nx = x + dx;
            int ny = y + dy;
            if (nx < 0 || ny < 0 || nx >= width || ny >= height) continue;
            int next = ny * width + nx;
            // Labelling on enqueue keeps each pixel from being queued twice.
            if (mask[next] == 0 || labels[next] != 0) continue;
            labels[next] = label;
            queue[tail++] = next;
          }
        }
      }
      // The strict comparison keeps the first region found, in scan order, on a tie.
      if (count > bestCount) {
        bestCount = count;
        bestLabel = label;
      }
    }
    for (int i = 0; i < length; i++) {
      // An all-zero mask leaves bestLabel 0, so the output stays all zero.
      mask[i] = (byte) (bestLabel != 0 && labels[i] == bestLabel ? 1 : 0);
    }
  }

  // One-dimensional dilation/erosion along a strided line via distance to the nearest target pixel.
  private static void runs(
      byte[] input,
      byte[] output,
      int start,
      int stride,
      int length,
      int radius,
      boolean dilate) {
    // Dilation measures distance to the nearest 1 and erosion distance to the nearest 0. Positions
    // past the ends of the line count as neither, so erosion does not eat in from the image
    // border.
    byte target = (byte) (dilate ? 1 : 0);
    int[] distance = new int[length];
    // The large start value means "no target seen yet", which keeps such distances above any
    // radius without overflowing.
    int count = 1073741823;
    for (int i = 0; i < length; i++) {
      // Forward and backward passes give the distance to the nearest target on either side.
      count = input[start + i * stride] == target ? 0 : count + 1;
      distance[i] = count;
    }
    count = 1073741823;
    for (int i = length - 1; i >= 0; i--) {
      count = input[start + i * stride] == target ? 0 : count + 1;
      distance[i] = Math.min(distance[i], count);
    }
    // Dilating 0 0 1 0 0 0 with radius 2 gives distances 2 1 0 1 2 3 and output 1 1 1 1 1 0.
    for (int i = 0; i < length; i++) {
      boolean active = distance[i] <= radius;
      output[start + i * stride] = (byte) ((dilate ? active : !active) ? 1 : 0);
    }
  }

  /**
   * A row pass then a column pass with the same radius acts like a square element of side 2 *
   * radius + 1.
   */
  static byte[] morph(byte[] input, int width, int height, int radius, boolean dilate) {
    byte[] horizontal = new byte[width * height];
    byte[] vertical = new byte[width * height];
    for (int y = 0; y < height; y++) runs(input, horizontal, y * width, 1, width, radius, dilate);
    for (int x = 0; x < width; x++) runs(horizontal, vertical, x, width, height, radius, dilate);
    return vertical;
  }

  public static float[] refine(
      float[] probabilities,
      int[] pixels,
      int width,
      int height) {
    // pixels are packed ints with red in bits 16–23, green in 8–15 and blue in 0–7. probabilities
    // must hold width * height values.
    int length = width * height;
    float side = Math.max(width, height);
    byte[] mask = new byte[length];
    for (int i = 0; i < length; i++) {
      mask[i] = (byte) (probabilities[i] > .5f ? 1 : 0);
    }

    // Stray blobs are removed before holes are filled, so only gaps inside the kept region get
    // closed.
    keepLargest(mask, width, height);
    fillHoles(mask, width, height);

    // Radii scale with the longer side. For a side of 1000, outer is 13, inner is 5 and the guided
    // radius is 9.
    int outer = Math.max(3, Math.round(.0133f * side));
    int inner = Math.max(2, Math.round(.0049f * side));
    byte[] outside = morph(mask, width, height, outer, true);
    byte[] core = morph(mask, width, height, inner, false);

    float[] trimap = new float[length];
    for (int i = 0; i < length; i++) {
      // 0 beyond the dilated band and 1 inside the eroded core; between them the clamped model
      // probability passes through.
      trimap[i] = outside[i] == 0 ? 0 : Math.max(clamp01(probabilities[i]), core[i]);
    }

    float[] red = new float[length];
    float[] green = new float[length];
    float[] blue = new float[length];
    for (int i = 0; i < length; i++) {
      int pixel = pixels[i];
      red[i] = ((pixel >>> 16) & 255) / 255f;
      green[i] = ((pixel >>> 8) & 255) / 255f;
      blue[i] = (pixel & 255) / 255f;
    }

    int radius = Math.max(4, Math.round(side / 110f));
    float[] alpha = guided(red, green, blue, trimap, width, height, radius, .001f);
    // The first output is clamped before the second, finer pass reuses it as the mask.
    for (int i = 0; i < length; i++) alpha[i] = clamp01(alpha[i]);
    alpha = guided(red, green, blue, alpha, width, height, Math.max(2, radius / 2), .0003f);
    // Smoothstep between 0.2 and 0.8.
    for (int i = 0; i < length; i++) {
      // Maps 0.2 to 0 and 0.8 to 1. For example, 0.35 normalizes to 0.25 and becomes 0.0625 * 2.5
      // = 0.15625.
      float normalized = clamp01((alpha[i] - .20f) / .6f);
      alpha[i] = normalized * normalized * (3f - 2f * normalized);
    }
    return alpha;
  }
}
