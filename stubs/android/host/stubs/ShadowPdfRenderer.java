/*
 * Stand-in for the phone's PDF renderer (android.graphics.pdf.PdfRenderer), which fails under
 * Robolectric, as a Robolectric shadow backed by PDFBox: it opens the file behind the descriptor,
 * counts and opens pages, and closes the descriptor when closed. A file that PDFBox cannot read
 * fails to open with an IOException, an encrypted one with a SecurityException.
 */
package host.stubs;

import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(PdfRenderer.class)
public class ShadowPdfRenderer {
  @RealObject private PdfRenderer real;
  private ParcelFileDescriptor input;
  PDDocument document;

  @Implementation
  protected void __constructor__(ParcelFileDescriptor input) throws IOException {
    // The stream is left open: the descriptor belongs to the caller until the renderer is made.
    byte[] bytes = new FileInputStream(input.getFileDescriptor()).readAllBytes();
    try {
      document = Loader.loadPDF(bytes);
    } catch (InvalidPasswordException error) {
      throw new SecurityException(error.getMessage());
    }
    this.input = input;
  }

  @Implementation
  protected int getPageCount() {
    return document.getNumberOfPages();
  }

  @Implementation
  protected PdfRenderer.Page openPage(int index) {
    if (index < 0 || index >= document.getNumberOfPages()) throw new IllegalArgumentException("Invalid page index");
    return ReflectionHelpers.callConstructor(PdfRenderer.Page.class,
        ClassParameter.from(PdfRenderer.class, real), ClassParameter.from(int.class, index));
  }

  @Implementation
  protected void close() {
    doClose();
  }

  @Implementation
  protected void doClose() {
    try {
      if (document != null) document.close();
      if (input != null) input.close();
    } catch (IOException ignored) {
      // Closing is best effort, as on the phone.
    }
    document = null;
    input = null;
  }
}
