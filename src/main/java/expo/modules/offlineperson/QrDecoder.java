/*
 * Decodes one QR code from a luminance buffer with ZXing, returning its text, or null when the
 * size is rejected or no code is found.
 */
package expo.modules.offlineperson;

import java.util.Collections;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;

import com.google.zxing.qrcode.QRCodeReader;

import com.google.zxing.common.HybridBinarizer;

/** Decodes a QR code from a bounded luminance buffer. */
public final class QrDecoder {
  public static String decode(byte[] luminance, int width, int height) {
    if (width < 1 || height < 1) return null;
    long pixels = (long) width * height;
    // Multiplying as long keeps large sizes from wrapping; at most 2,000,000 pixels are accepted.
    if (pixels > 2_000_000 || luminance.length < pixels) return null;
    QRCodeReader reader = new QRCodeReader();
    try {
      PlanarYUVLuminanceSource source =
          new PlanarYUVLuminanceSource(luminance, width, height, 0, 0, width, height, false);
      String text = reader.decode(new BinaryBitmap(new HybridBinarizer(source)),
          Collections.singletonMap(DecodeHintType.TRY_HARDER, Boolean.TRUE)).getText();
      // Text over 1024 characters becomes a fixed marker string instead of null.
      return text.length() > 1024 ? "invalid-oversized-pairing-qr" : text;
    } catch (ReaderException ignored) {
      return null;
    } finally {
      reader.reset();
    }
  }
}
