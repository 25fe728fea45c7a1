/*
 * Computes page placement and pixel sizes for PDF pages, and searches for render settings that
 * meet a file-size limit. fit scales an image to sit centred inside the margins, and pixels
 * converts points to pixels at a DPI, using 72 points per inch. search calls a caller-supplied
 * Candidate, which renders at a given DPI and quality and returns the byte count. It steps down a
 * fixed DPI list and binary-searches quality, then returns the result as a Choice.
 */
package expo.modules.offlineperson;

import java.io.IOException;

public final class PdfMath {
  /**
   * A4 in points: 210 x 297 mm at 72 points per inch.
   */
  public static final double A4_WIDTH = 595.2755905511812;
  public static final double A4_HEIGHT = 841.8897637795276;

  private PdfMath() {}

  public static final class Choice {
    public final int dpi;
    public final int quality;
    public final long bytes;

    Choice(int dpi, int quality, long bytes) {
      this.dpi = dpi;
      this.quality = quality;
      this.bytes = bytes;
    }
  }

  /**
   * Returns {x, y, width, height}, preserving aspect ratio. For a 1000x2000 image on A4 with
   * margin 36, the scale is 769.89 / 2000 ≈ 0.385, giving about 384.9 x 769.9 at (105.2, 36).
   */
  public static double[] fit(
      double imageWidth,
      double imageHeight,
      double pageWidth,
      double pageHeight,
      double margin) {
    // Summing the values catches any NaN or infinity in a single check.
    if (!Double.isFinite(imageWidth + imageHeight + pageWidth + pageHeight + margin) ||
        imageWidth <= 0 || imageHeight <= 0 || pageWidth <= margin * 2 ||
        pageHeight <= margin * 2 || margin < 0) {
      throw new IllegalArgumentException("Invalid page placement");
    }
    double scale = Math.min(
        (pageWidth - margin * 2) / imageWidth,
        (pageHeight - margin * 2) / imageHeight);
    double width = imageWidth * scale;
    double height = imageHeight * scale;
    return new double[] {(pageWidth - width) / 2, (pageHeight - height) / 2, width, height};
  }

  public static int pixels(double points, int dpi) {
    if (!Double.isFinite(points) || points <= 0 || points > 14400 ||
        dpi < 20 || dpi > 600) {
      throw new IllegalArgumentException("Invalid page size or DPI");
    }
    // For example, an A4 width at 200 dpi gives 595.28 * 200 / 72 ≈ 1653.5, which rounds to 1654.
    return Math.max(1, (int) Math.round(points * dpi / 72));
  }

  public interface Candidate {
    /**
     * Returns the size in bytes of the output written with these settings. A value of 0 or less is
     * treated as an empty result.
     */
    long write(int dpi, int quality) throws IOException;
  }

  // Tries decreasing DPIs and binary-searches the highest quality that fits the limit.
  public static Choice search(long maxBytes, Candidate candidate) throws IOException {
    if (maxBytes < 0) throw new IllegalArgumentException("Invalid file limit");
    // A limit of 0 means no limit: one write at the highest settings.
    if (maxBytes == 0) {
      long size = candidate.write(200, 95);
      if (size <= 0) throw new IllegalArgumentException("Empty PDF");
      return new Choice(200, 95, size);
    }

    for (int dpi : new int[] {200, 160, 128, 102, 82, 65, 52, 42, 34}) {
      // Quality 20 is the floor. If even that exceeds the limit, this DPI is skipped for the next
      // lower one.
      long minimum = candidate.write(dpi, 20);
      if (minimum <= 0) throw new IllegalArgumentException("Empty PDF");
      if (minimum > maxBytes) continue;

      int low = 21;
      int high = 95;
      int quality = 20;
      // Finds the highest quality in 21..95 that fits, relying on size growing with quality.
      // Quality 20 is already known to fit.
      while (low <= high) {
        int test = (low + high) / 2;
        long size = candidate.write(dpi, test);
        if (size > 0 && size <= maxBytes) {
          quality = test;
          low = test + 1;
        } else {
          high = test - 1;
        }
      }
      // Writes once more at the chosen settings, so the candidate's last call matches the returned
      // Choice, and checks that the size still fits.
      long size = candidate.write(dpi, quality);
      if (size <= 0 || size > maxBytes) {
        throw new IllegalStateException("PDF exceeds chosen size limit");
      }
      return new Choice(dpi, quality, size);
    }
    throw new IllegalArgumentException(
        "This document cannot fit the chosen limit. Choose a larger limit or fewer pages.");
  }
}
