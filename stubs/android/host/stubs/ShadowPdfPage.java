/*
 * Stand-in for a page of the phone's PDF renderer (android.graphics.pdf.PdfRenderer.Page), as a
 * Robolectric shadow backed by PDFBox: the page size in points, and rendering of the whole page
 * scaled to the bitmap's size over what the bitmap already holds.
 */
package host.stubs;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.rendering.RenderDestination;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

@Implements(PdfRenderer.Page.class)
public class ShadowPdfPage {
  private ShadowPdfRenderer renderer;
  private int index;
  private int width;
  private int height;

  @Implementation
  protected void __constructor__(PdfRenderer owner, int index) {
    renderer = Shadow.extract(owner);
    this.index = index;
    PDPage page = renderer.document.getPage(index);
    PDRectangle box = page.getCropBox();
    // A page turned a quarter shows its box sideways.
    boolean turned = page.getRotation() % 180 != 0;
    width = Math.round(turned ? box.getHeight() : box.getWidth());
    height = Math.round(turned ? box.getWidth() : box.getHeight());
  }

  @Implementation
  protected int getWidth() {
    return width;
  }

  @Implementation
  protected int getHeight() {
    return height;
  }

  @Implementation
  protected void render(Bitmap destination, Rect destClip, Matrix transform, int renderMode) {
    if (destination.getConfig() != Bitmap.Config.ARGB_8888) throw new IllegalArgumentException("Unsupported pixel format");
    if (destClip != null || transform != null) throw new UnsupportedOperationException("Only whole-page rendering");
    int w = destination.getWidth();
    int h = destination.getHeight();
    BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
    Graphics2D graphics = image.createGraphics();
    try {
      // PDFBox clears with the background colour, which must be transparent to keep the bitmap.
      graphics.setBackground(new Color(0, 0, 0, 0));
      new PDFRenderer(renderer.document).renderPageToGraphics(index, graphics, (float) w / width, (float) h / height,
          renderMode == PdfRenderer.Page.RENDER_MODE_FOR_PRINT ? RenderDestination.PRINT : RenderDestination.VIEW);
    } catch (IOException error) {
      throw new IllegalStateException(error);
    } finally {
      graphics.dispose();
    }
    int[] page = image.getRGB(0, 0, w, h, null, 0, w);
    int[] pixels = new int[w * h];
    destination.getPixels(pixels, 0, w, 0, 0, w, h);
    // Source-over: the page's colour, weighted by its alpha, over what the bitmap holds.
    for (int i = 0; i < pixels.length; i++) {
      int source = page[i], alpha = source >>> 24, rest = 255 - alpha, target = pixels[i];
      if (alpha == 0) continue;
      int r = (((source >> 16) & 255) * alpha + ((target >> 16) & 255) * rest) / 255;
      int g = (((source >> 8) & 255) * alpha + ((target >> 8) & 255) * rest) / 255;
      int b = ((source & 255) * alpha + (target & 255) * rest) / 255;
      int a = alpha + (target >>> 24) * rest / 255;
      pixels[i] = a << 24 | r << 16 | g << 8 | b;
    }
    destination.setPixels(pixels, 0, w, 0, 0, w, h);
  }

  @Implementation
  protected void close() {
    doClose();
  }

  @Implementation
  protected void doClose() {
    renderer = null;
  }
}
