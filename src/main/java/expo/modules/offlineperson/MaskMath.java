/*
 * Scales a float mask to an output grid by bilinear sampling and blends an ARGB source over an
 * opaque background; sample gives the weight composite uses.
 */
package expo.modules.offlineperson;

public final class MaskMath {
  private MaskMath() {}

  public static float sample(
      final float[] mask,
      final int width,
      final int height,
      final int x,
      final int y,
      final int outputWidth,
      final int outputHeight
  ) {
    // Pixel-centre mapping: width 4, outputWidth 8, x=0 gives 0.5*4/8-0.5 = -0.25, clamped to 0.
    final float sx = Math.max(0f, Math.min(width - 1, (x + 0.5f) * width / outputWidth - 0.5f));
    final float sy = Math.max(0f, Math.min(height - 1, (y + 0.5f) * height / outputHeight - 0.5f));
    final int x0 = (int) sx;
    final int y0 = (int) sy;
    final int x1 = Math.min(x0 + 1, width - 1);
    final int y1 = Math.min(y0 + 1, height - 1);
    final float dx = sx - x0;
    final float dy = sy - y0;
    final float top = mask[y0 * width + x0] * (1f - dx) + mask[y0 * width + x1] * dx;
    final float bottom = mask[y1 * width + x0] * (1f - dx) + mask[y1 * width + x1] * dx;
    final float value = top * (1f - dy) + bottom * dy;
    // Non-finite results give 0; others are clamped to 0..1.
    return Float.isFinite(value) ? Math.max(0f, Math.min(1f, value)) : 0f;
  }

  private static int channel(final int source, final int background, final int shift, final float alpha) {
    final int sourceChannel = (source >>> shift) & 255;
    final int backgroundChannel = (background >>> shift) & 255;
    return Math.round(sourceChannel * alpha + backgroundChannel * (1f - alpha));
  }

  public static int composite(final int source, final int background, final float alphaValue) {
    // The mask weight is scaled by the source's own alpha; the result is always opaque.
    final float alpha = (Float.isFinite(alphaValue) ? Math.max(0f, Math.min(1f, alphaValue)) : 0f) *
      ((source >>> 24) / 255f);
    return 0xff000000 |
      (channel(source, background, 16, alpha) << 16) |
      (channel(source, background, 8, alpha) << 8) |
      channel(source, background, 0, alpha);
  }
}
