/*
 * Streams a list of JPEG files into a PDF 1.4 document with one full-page image per page. The
 * catalog and page tree come first, then three objects for each page in order: the Page, an image
 * XObject whose stream is the unchanged JPEG bytes, and a content stream that scales the image to
 * the page. A Sink counts every byte written, so each object's start offset can be stored in
 * offsets and listed in the cross-reference table at the end. The active supplier is polled before
 * each page and each copied chunk; when it returns false an IOException stops the write partway.
 */
package expo.modules.offlineperson;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

public final class PdfRasterWriter {
  /** One JPEG page. Width/height are the image's pixels; the points size is the page size. */
  public static final class Page {
    public final File jpeg;
    public final int width;
    public final int height;
    public final double pointsWidth;
    public final double pointsHeight;
    public Page(File jpeg, int width, int height, double pointsWidth, double pointsHeight) {
      this.jpeg = jpeg;
      this.width = width;
      this.height = height;
      this.pointsWidth = pointsWidth;
      this.pointsHeight = pointsHeight;
    }
  }

  private static void check(BooleanSupplier active) throws IOException {
    if (!active.getAsBoolean()) throw new IOException("PDF cancelled");
  }
  /**
   * Prints up to 8 decimals in US form, then strips trailing zeros and a bare dot, e.g. 595.0
   * gives "595.00000000", then "595.", then "595"; 0.5 gives "0.5".
   */
  private static String number(double value) {
    return String.format(Locale.US, "%.8f", value).replaceAll("0+$", "").replaceAll("\\.$", "");
  }

  private static final class Sink {
    final OutputStream out;
    long count;
    Sink(OutputStream output) { out = output; }
    void bytes(byte[] value) throws IOException {
      out.write(value);
      count += value.length;
    }
    void text(String value) throws IOException {
      bytes(value.getBytes(StandardCharsets.US_ASCII));
    }
  }

  /**
   * Writes a PDF object graph with streamed /DCTDecode image XObjects and exact xref offsets.
   * The JPEG bytes are copied into the image streams unchanged.
   */
  public static void write(List<Page> pages, OutputStream rawOutput, BooleanSupplier active)
      throws IOException {
    if (pages.isEmpty() || pages.size() > 50)
      throw new IOException("Choose between 1 and 50 pages");
    // Summing the two point sizes before Double.isFinite rejects NaN or infinity in either one.
    for (Page page : pages) if (!page.jpeg.isFile() || page.jpeg.length() < 4 ||
        page.width < 1 || page.height < 1 || !Double.isFinite(page.pointsWidth + page.pointsHeight) ||
        page.pointsWidth <= 0 || page.pointsHeight <= 0)
      throw new IOException("Invalid PDF page");
    Sink sink = new Sink(rawOutput);
    // Object 0 is the free xref entry, so two pages need objects 1..8 and objectCount 9: page 2
    // uses 6 (page), 7 (image) and 8 (content).
    int objectCount = 2 + pages.size() * 3 + 1;
    long[] offsets = new long[objectCount];
    sink.text("%PDF-1.4\n%PhotoSetu raster pages\n");

    offsets[1] = sink.count;
    sink.text("1 0 obj\n<< /Type /Catalog /Pages 2 0 R >>\nendobj\n");
    offsets[2] = sink.count;
    sink.text("2 0 obj\n<< /Type /Pages /Count " + pages.size() + " /Kids [");
    for (int i = 0; i < pages.size(); i++) sink.text((3 + i * 3) + " 0 R ");
    sink.text("] >>\nendobj\n");

    for (int i = 0; i < pages.size(); i++) {
      check(active);
      Page page = pages.get(i);
      int pageNum = 3 + i * 3, imgNum = pageNum + 1, contentNum = pageNum + 2;
      offsets[pageNum] = sink.count;
      sink.text(pageNum + " 0 obj\n<< /Type /Page /Parent 2 0 R /MediaBox [0 0 " +
          number(page.pointsWidth) + " " + number(page.pointsHeight) +
          "] /Resources << /XObject << /Photo " + imgNum + " 0 R >> >> /Contents " +
          contentNum + " 0 R >>\nendobj\n");

      offsets[imgNum] = sink.count;
      sink.text(imgNum + " 0 obj\n<< /Type /XObject /Subtype /Image /Width " + page.width +
          " /Height " + page.height + " /ColorSpace /DeviceRGB /BitsPerComponent 8 " +
          "/Filter /DCTDecode /Length " + page.jpeg.length() + " >>\nstream\n");
      // The chunks go straight to rawOutput rather than through sink.bytes, so count is advanced
      // by hand to keep later offsets exact.
      try (InputStream input = new BufferedInputStream(new FileInputStream(page.jpeg))) {
        byte[] buffer = new byte[32*1024];
        for (int n; (n = input.read(buffer)) != -1;) {
          check(active);
          rawOutput.write(buffer, 0, n);
          sink.count += n;
        }
      }
      sink.text("\nendstream\nendobj\n");

      // The cm matrix maps the image's unit square onto the whole MediaBox, so the photo fills the
      // page at any pixel size.
      String content = "q " + number(page.pointsWidth) + " 0 0 " + number(page.pointsHeight) +
          " 0 0 cm /Photo Do Q\n";
      offsets[contentNum] = sink.count;
      sink.text(contentNum + " 0 obj\n<< /Length " + content.getBytes(StandardCharsets.US_ASCII).length +
          " >>\nstream\n" + content + "endstream\nendobj\n");
    }

    check(active);
    long xref = sink.count;
    // Every entry is exactly 20 bytes ("%010d 00000 n " plus newline), as the fixed-width xref
    // format expects.
    sink.text("xref\n0 " + objectCount + "\n0000000000 65535 f \n");
    for (int i = 1; i < objectCount; i++)
      sink.text(String.format(Locale.US, "%010d 00000 n \n", offsets[i]));
    sink.text("trailer\n<< /Size " + objectCount + " /Root 1 0 R >>\nstartxref\n" + xref + "\n%%EOF\n");
    rawOutput.flush();
  }
}
