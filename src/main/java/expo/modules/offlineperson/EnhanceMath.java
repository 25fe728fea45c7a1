/*
 * Returns a colour-balanced, contrast-stretched and lightly sharpened copy of an ARGB buffer. One
 * pass builds a luminance histogram of nearly opaque pixels. A second averages bright, near-grey
 * pixels to get per-channel gains. A third applies the gains and the stretch, and a last pass
 * sharpens interior opaque pixels. The active supplier is polled every row and ends the call with
 * IllegalStateException once it returns false.
 */
package expo.modules.offlineperson;

import java.util.function.BooleanSupplier;

/**
 * Color balance, contrast stretch and light sharpening for ARGB scan buffers.
 *
 * <p>The exported function returns a processed copy and leaves the input buffer unchanged.</p>
 */
public final class EnhanceMath {
  private EnhanceMath() {}

  private static void check(BooleanSupplier active) {
    if (!active.getAsBoolean()) throw new IllegalStateException("Enhancement cancelled");
  }

  private static int clamp(double value) { return (int) Math.max(0, Math.min(255, Math.round(value))); }

  public static int[] enhance(int[] source, int width, int height, int level, BooleanSupplier active) {
    // The long product keeps a large width times height from overflowing before the length check.
    // level picks a blend amount of .35, .65 or .90.
    if (width < 1 || height < 1 || (long) width * height != source.length || level < 0 || level > 2) throw new IllegalArgumentException("Invalid enhancement input");
    double amount = new double[] { .35, .65, .90 }[level];
    var histogram = new int[256]; int valid = 0;
    for (int y = 0; y < height; y++) { check(active); for (int x = 0; x < width; x++) { int argb = source[y * width + x]; if (argb >>> 24 >= 250) { histogram[luma(argb)]++; valid++; } } }
    if (valid == 0) return source.clone();
    // percentile returns the first bin whose running count reaches ceil(total*point). With 1000
    // valid pixels, the 1% point is the bin containing the 10th darkest.
    int black = percentile(histogram, valid, .01), white = percentile(histogram, valid, .99), bright = percentile(histogram, valid, .75);
    var channel = new double[3]; int neutral = 0;
    for (int y = 0; y < height; y++) { check(active); for (int x = 0; x < width; x++) {
      int argb = source[y * width + x], r = argb >>> 16 & 255, g = argb >>> 8 & 255, blue = argb & 255;
      int maximum = Math.max(r, Math.max(g, blue)), minimum = Math.min(r, Math.min(g, blue));
      // A pixel counts as neutral when its channel spread is at most 35% of its maximum, so
      // (200,180,160) qualifies with a spread of 40 against 70.
      if (argb >>> 24 >= 250 && luma(argb) >= bright && maximum >= 64 && maximum - minimum <= maximum * .35) { channel[0] += r; channel[1] += g; channel[2] += blue; neutral++; }
    } }
    double[] gain = { 1, 1, 1 };
    if (neutral >= Math.max(8, valid / 200)) {
      double mean = (channel[0] + channel[1] + channel[2]) / 3;
      // Each gain is clamped to .85..1.20 and blended by amount. At level 1, channel sums of 220k,
      // 200k and 180k give red 1+(.909-1)*.65 ≈ .941.
      for (int i = 0; i < 3; i++) gain[i] += (Math.max(.85, Math.min(1.20, mean / Math.max(1, channel[i]))) - 1) * amount;
    }
    // The stretch maps shadow toward 0 and light toward 255. With black 10, white 230 and level 1,
    // 120 stretches to 127.5, blends to 124.9 and rounds to 125.
    double shadow = Math.min(black, 24), light = Math.max(white, 192);
    boolean stretch = white - black >= 32;
    var output = new int[source.length];
    for (int y = 0; y < height; y++) { check(active); for (int x = 0; x < width; x++) {
      int index = y * width + x, argb = source[index], value = argb & 0xff000000;
      for (int i = 0; i < 3; i++) { int offset = 16 - i * 8; double component = (argb >>> offset & 255) * gain[i]; if (stretch) component += ((component - shadow) * 255 / (light - shadow) - component) * amount; value |= clamp(component) << offset; }
      output[index] = value;
    } }
    // Neighbours are read from the unsharpened output, and border pixels keep their unsharpened
    // values. At level 1 the strength is .224.
    var sharpened = output.clone(); double strength = .12 + .16 * amount;
    for (int y = 1; y < height - 1; y++) { check(active); for (int x = 1; x < width - 1; x++) {
      int index = y * width + x;
      if (output[index] >>> 24 != 255) continue;
      int value = output[index] & 0xff000000;
      // The detail term is clamped to ±12, so at level 1 a channel moves by at most about ±2.7.
      for (int shift = 0; shift <= 16; shift += 8) { int base = output[index] >>> shift & 255; double mean = ((output[index-1] >>> shift & 255) + (output[index+1] >>> shift & 255) + (output[index-width] >>> shift & 255) + (output[index+width] >>> shift & 255)) / 4.0; double high = Math.max(-12, Math.min(12, base - mean)); value |= clamp(base + high * strength) << shift; }
      sharpened[index] = value;
    } }
    check(active); return sharpened;
  }

  private static int luma(int argb) { return ((argb >>> 16 & 255) * 299 + (argb >>> 8 & 255) * 587 + (argb & 255) * 114) / 1000; }
  private static int percentile(int[] histogram, int total, double point) { int target = Math.max(1, (int) Math.ceil(total * point)), seen = 0; for (int i = 0; i < histogram.length; i++) { seen += histogram[i]; if (seen >= target) return i; } return 255; }
}
