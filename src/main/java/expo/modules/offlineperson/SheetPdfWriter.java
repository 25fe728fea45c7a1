/*
 * Builds a PDF in which each JPEG is embedded once as an image XObject and each output page draws
 * those images into any number of rectangular slots. Inputs are checked first, then the catalog
 * and page tree, the image objects, and a Page plus content stream for each selected layout page
 * are written, with a Sink counting bytes so the xref offsets are exact. Slot coordinates are
 * measured from the top-left corner and flipped to PDF's bottom-up space when drawn. The active
 * supplier is polled between images, chunks, pages and slots, and a false result aborts with an
 * IOException.
 */
package expo.modules.offlineperson;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

/** PDF writer embedding each JPEG once and drawing it into photo slots on the selected pages. */
public final class SheetPdfWriter {
  /**
   * A slot in points from the page's top-left corner; imageIndex picks the JPEG, and cutLines adds
   * a thin outline. The shorter constructors use image 0 without lines.
   */
  public static final class Rect {
    public final double x,y,width,height; public final int imageIndex; public final boolean cutLines;
    public Rect(double x,double y,double w,double h){this(x,y,w,h,0,false);}
    public Rect(double x,double y,double w,double h,int imageIndex){this(x,y,w,h,imageIndex,false);}
    public Rect(double x,double y,double w,double h,int imageIndex,boolean cutLines){this.x=x;this.y=y;width=w;height=h;this.imageIndex=imageIndex;this.cutLines=cutLines;}
  }
  private static void check(BooleanSupplier active) throws IOException {
    if (!active.getAsBoolean()) throw new IOException("Export cancelled");
  }
  private static String number(double value) {
    return String.format(Locale.US, "%.9f", value).replaceAll("0+$", "").replaceAll("\\.$", "");
  }
  private static final class Sink {
    final OutputStream out; long count;
    Sink(OutputStream output) { out = output; }
    void bytes(byte[] value) throws IOException { out.write(value); count += value.length; }
    void text(String value) throws IOException { bytes(value.getBytes(StandardCharsets.US_ASCII)); }
  }
  /**
   * A single image is named "Photo", otherwise "Photo0", "Photo1"… pointing at objects 3, 4…; e.g.
   * count 2 gives "/Photo0 3 0 R /Photo1 4 0 R ". Every page lists all images.
   */
  private static String resources(int count) {
    StringBuilder out = new StringBuilder();
    for (int i = 0; i < count; i++) out.append("/").append(count == 1 ? "Photo" : "Photo" + i)
        .append(" ").append(3 + i).append(" 0 R ");
    return out.toString();
  }

  public static void write(File jpeg, OutputStream raw, int imageWidth, int imageHeight,
      double pageWidth, double pageHeight, List<List<Rect>> pages, int[] selectedPages,
      BooleanSupplier active) throws IOException {
    write(new File[]{jpeg}, raw, new int[]{imageWidth}, new int[]{imageHeight},
        pageWidth, pageHeight, pages, selectedPages, active);
  }

  public static void write(File[] jpegs, OutputStream raw, int[] imageWidths, int[] imageHeights,
      double pageWidth, double pageHeight, List<List<Rect>> pages, int[] selectedPages,
      BooleanSupplier active) throws IOException {
    // Allows 1 to 50 images with matching width and height arrays, a finite positive page size,
    // and 1 to 100 layout pages.
    if (jpegs.length < 1 || jpegs.length > 50 ||
        imageWidths.length != jpegs.length || imageHeights.length != jpegs.length ||
        !Double.isFinite(pageWidth + pageHeight) || pageWidth <= 0 || pageHeight <= 0 ||
        pages.size() < 1 || pages.size() > 100)
      throw new IOException("Invalid PDF input");
    // File.length() returns 0 for a missing file, so a missing JPEG fails here as well.
    for (int i = 0; i < jpegs.length; i++) if (imageWidths[i] <= 0 || imageHeights[i] <= 0 ||
        jpegs[i].length() < 4) throw new IOException("Invalid customer image");
    int rects = 0;
    // The 5000 limit counts slots across all layout pages; the 0.000001 slack lets a slot end on a
    // page edge despite rounding.
    for (List<Rect> page : pages) for (Rect rect : page) {
      if (++rects > 5000 || rect.imageIndex < 0 ||
          rect.imageIndex >= jpegs.length ||
          !Double.isFinite(rect.x + rect.y + rect.width + rect.height) || rect.x < 0 || rect.y < 0 ||
          rect.width <= 0 || rect.height <= 0 || rect.x + rect.width > pageWidth + 0.000001 ||
          rect.y + rect.height > pageHeight + 0.000001)
        throw new IOException("Invalid photo slot or page bounds");
    }
    // A null selection outputs every layout page in order. A given selection may repeat an index
    // but may not be longer than the layout list.
    int[] output = selectedPages;
    if (output == null) {
      output = new int[pages.size()];
      for (int i = 0; i < output.length; i++) output[i] = i;
    }
    if (output.length < 1 || output.length > pages.size()) throw new IOException("Invalid PDF page selection");
    for (int sourceIndex : output) if (sourceIndex < 0 || sourceIndex >= pages.size())
      throw new IOException("Invalid PDF page index");
    Sink sink = new Sink(raw);
    int firstXObject = 3, firstActualPage = firstXObject + jpegs.length;
    // With 2 images and 3 output pages, images are objects 3 and 4, pages 5, 7, 9, contents 6, 8,
    // 10, and objectCount is 11, since object 0 is the free entry.
    int objectCount = firstActualPage + output.length * 2;
    long[] offsets = new long[objectCount];
    sink.text("%PDF-1.4\n%PhotoSetu\n");
    offsets[1] = sink.count; sink.text("1 0 obj\n<< /Type /Catalog /Pages 2 0 R >>\nendobj\n");
    offsets[2] = sink.count;
    sink.text("2 0 obj\n<< /Type /Pages /Count " + output.length + " /Kids [");
    for (int i = 0; i < output.length; i++) sink.text((firstActualPage + i * 2) + " 0 R ");
    sink.text("] >>\nendobj\n");
    for (int i = 0; i < jpegs.length; i++) {
      check(active); int object = firstXObject + i; offsets[object] = sink.count;
      sink.text(object + " 0 obj\n<< /Type /XObject /Subtype /Image /Width " + imageWidths[i] +
          " /Height " + imageHeights[i] + " /ColorSpace /DeviceRGB /BitsPerComponent 8 " +
          "/Filter /DCTDecode /Length " + jpegs[i].length() + " >>\nstream\n");
      try (InputStream input = new BufferedInputStream(new FileInputStream(jpegs[i]))) {
        byte[] buffer = new byte[32 * 1024]; for (int n; (n = input.read(buffer)) != -1;) {
          check(active); raw.write(buffer, 0, n); sink.count += n;
        }
      }
      sink.text("\nendstream\nendobj\n");
    }
    for (int i = 0; i < output.length; i++) {
      check(active);
      int page = firstActualPage + i * 2, content = page + 1;
      offsets[page] = sink.count;
      sink.text(page + " 0 obj\n<< /Type /Page /Parent 2 0 R /MediaBox [0 0 " +
          number(pageWidth) + " " + number(pageHeight) + "] /Resources << /XObject << " +
          resources(jpegs.length) + " >> >> /Contents " + content + " 0 R >>\nendobj\n");
      StringBuilder commands = new StringBuilder();
      for (Rect rect : pages.get(output[i])) {
        check(active); if (!Double.isFinite(rect.x + rect.y + rect.width + rect.height) ||
            rect.x < 0 || rect.y < 0 || rect.width <= 0 || rect.height <= 0 ||
            rect.x + rect.width > pageWidth + 0.000001 || rect.y + rect.height > pageHeight + 0.000001)
          throw new IOException("Photo outside PDF page bounds");
        // The matrix scales the unit image to the slot size and moves it to x and pageHeight - y -
        // height; e.g. y 20 and height 100 on an 842-point page puts the bottom edge at 722.
        commands.append("q ").append(number(rect.width)).append(" 0 0 ")
            .append(number(rect.height)).append(" ").append(number(rect.x)).append(" ")
            .append(number(pageHeight - rect.y - rect.height)).append(" cm /")
            .append(jpegs.length == 1 ? "Photo" : "Photo" + rect.imageIndex)
            .append(" Do Q\n");
        // The outline is drawn after the image, so it lies on top, with a 0.25-point width and
        // 0.65 gray stroke; q/Q keeps those settings from leaking into later slots.
        if (rect.cutLines) commands.append("q 0.25 w 0.65 G ").append(number(rect.x)).append(" ")
            .append(number(pageHeight - rect.y - rect.height)).append(" ").append(number(rect.width))
            .append(" ").append(number(rect.height)).append(" re S Q\n");
      }
      // Building the commands first lets /Length state the exact byte count before the stream is
      // written.
      byte[] stream = commands.toString().getBytes(StandardCharsets.US_ASCII);
      offsets[content] = sink.count;
      sink.text(content + " 0 obj\n<< /Length " + stream.length + " >>\nstream\n");
      sink.bytes(stream); sink.text("endstream\nendobj\n");
    }
    // The xref entries are in object-number order, and startxref gives the byte offset where the
    // table begins.
    check(active); long xref = sink.count;
    sink.text("xref\n0 " + objectCount + "\n0000000000 65535 f \n");
    for (int i = 1; i < objectCount; i++) sink.text(String.format(Locale.US, "%010d 00000 n \n", offsets[i]));
    sink.text("trailer\n<< /Size " + objectCount + " /Root 1 0 R >>\nstartxref\n" + xref + "\n%%EOF\n");
    raw.flush();
  }
}
