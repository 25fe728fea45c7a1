/*
 * Provides stateless static helpers for images and JPEG bytes. They clean up signature pixels,
 * find padded ink bounds, place a crop box from a foreground mask, stamp the JFIF density, pad
 * files with comment segments, and search for an encoding within a byte range. search drives a
 * caller-supplied Encoder, binary-searching quality and shrinking dimensions by powers of 0.9.
 * When the result is too small, search calls padJpeg.
 */
package expo.modules.offlineperson;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

public final class ToolMath {
  private ToolMath() {}

  /**
   * Result of search: the bytes, the dimensions they were encoded at, the quality used, and
   * whether the dimensions were reduced.
   */
  public static final class Encoded {
    Encoded(byte[] bytes, int width, int height, int quality, boolean shrunk) {
      this.bytes = bytes;
      this.width = width;
      this.height = height;
      this.quality = quality;
      this.shrunk = shrunk;
    }

    public final byte[] bytes;
    public final int width;
    public final int height;
    public final int quality;
    public final boolean shrunk;
  }

  /**
   * search calls this with candidate dimensions and a quality from 20 to 100.
   */
  public interface Encoder {
    byte[] encode(int width, int height, int quality);
  }

  public static final class Box {
    public Box(int x, int y, int width, int height) {
      this.x = x;
      this.y = y;
      this.width = width;
      this.height = height;
    }

    public final int x;
    public final int y;
    public final int width;
    public final int height;
  }

  /**
   * Divides each pixel's brightness by a blurred local background, which flattens uneven lighting,
   * then maps the ratio to opaque gray. Throws when the dimensions are not positive or do not
   * match the pixel count.
   */
  public static int[] cleanSignature(int[] pixels, int width, int height) {
    if (width < 1 || height < 1 || pixels.length != width * height) {
      throw new IllegalArgumentException("Invalid signature");
    }
    float[] gray = new float[pixels.length];
    for (int index = 0; index < gray.length; index++) {
      int color = pixels[index];
      // Integer luma weights per thousand, with alpha ignored. For example, pure red gives
      // 255*299/1000 = 76.245.
      gray[index] = ((color >> 16 & 255) * 299
          + (color >> 8 & 255) * 587
          + (color & 255) * 114) / 1000f;
    }
    // The size argument is a sixteenth of the longer side, but at least 4. For example, 640×200
    // gives 40.
    float[] background = MaskRefine.box(
        gray,
        width,
        height,
        Math.max(4, Math.max(width, height) / 16));
    int[] output = new int[pixels.length];
    for (int index = 0; index < output.length; index++) {
      // The divisor is at least 1, so a black background cannot cause division by zero.
      int contrast = clamp(Math.round(gray[index] * 255f / Math.max(1f, background[index])), 0, 255);
      // Values of 220 and above turn white. The range 25..219 is stretched, so 122 gives
      // (97*255)/195 = 126, and anything at or below 25 clamps to 0.
      int value = contrast >= 220 ? 255 : clamp(((contrast - 25) * 255) / 195, 0, 255);
      output[index] = 0xff000000 | value << 16 | value << 8 | value;
    }
    return output;
  }

  /**
   * Places a box of the given aspect inside the frame. Its position and size come from the upper
   * part of the mask's foreground, scaled by frameWidth/width and frameHeight/height. Throws on
   * any non-positive size or a mask length mismatch.
   */
  public static Box crop(
      float[] mask,
      int width,
      int height,
      int frameWidth,
      int frameHeight,
      int aspectWidth,
      int aspectHeight) {
    if (width < 1
        || height < 1
        || mask.length != width * height
        || frameWidth < 1
        || frameHeight < 1
        || aspectWidth < 1
        || aspectHeight < 1) {
      throw new IllegalArgumentException("Invalid crop dimensions");
    }
    // When no value exceeds 0.5, bottom stays -1, and the defaults apply: a centred box as tall as
    // fits.
    int top = height;
    int bottom = -1;
    for (int y = 0; y < height; y++) {
      for (int x = 0; x < width; x++) {
        if (mask[y * width + x] > 0.5f) {
          top = Math.min(top, y);
          bottom = Math.max(bottom, y);
        }
      }
    }

    double centerX = frameWidth / 2d;
    double faceBottom = frameHeight / 2d;
    double targetHeight = frameHeight;
    double aspect = aspectWidth / (double) aspectHeight;
    if (bottom >= top) {
      // Samples only the top fifth of the foreground, at least 2 rows. For example, rows 10..59
      // give neckY = 10 + 50/5 = 20.
      int neckY = Math.min(
          height,
          top + Math.max(2, (bottom - top + 1) / 5));
      long sumX = 0;
      int left = width;
      int right = -1;
      int count = 0;
      for (int y = top; y < neckY; y++) {
        for (int x = 0; x < width; x++) {
          if (mask[y * width + x] > 0.5f) {
            left = Math.min(left, x);
            right = Math.max(right, x);
            sumX += x;
            count++;
          }
        }
      }
      // The centre is the mean sampled column plus 0.5 for the pixel centre. The box height is the
      // sampled width times 1.3/0.575, and the box centre sits 0.4 of that height below the top
      // row.
      if (count > 0) {
        centerX = (sumX / (double) count + 0.5) * frameWidth / width;
        double faceWidth = (right - left + 1d) * frameWidth / width;
        double faceHeight = faceWidth * 1.3 / 0.575;
        faceBottom = top * (double) frameHeight / height + faceHeight * 0.4;
        targetHeight = faceHeight;
      }
    }
    // The height is limited by the target, the frame height, and the largest height whose width
    // fits. For example, a 600×800 frame at 3:4 with target 1000 gives 800×600.
    int boxHeight = Math.max(
        1,
        (int) Math.floor(Math.min(targetHeight, Math.min(frameHeight, frameWidth / aspect))));
    int boxWidth = Math.max(1, (int) Math.floor(boxHeight * aspect));
    return new Box(
        clamp((int) Math.round(centerX - boxWidth / 2d), 0, frameWidth - boxWidth),
        clamp((int) Math.round(faceBottom - boxHeight / 2d), 0, frameHeight - boxHeight),
        boxWidth,
        boxHeight);
  }

  /**
   * Same as density with 300.
   */
  public static byte[] dpi300(byte[] input) {
    return density(input, 300);
  }

  /**
   * Works on a copy. It rewrites the density of the first JFIF APP0 segment before the scan, or
   * inserts one after SOI when there is none. The 16-bit fields limit dpi to 1..65535.
   */
  public static byte[] density(byte[] input, int dpi) {
    if (dpi < 1 || dpi > 65535) {
      throw new IllegalArgumentException("Invalid JPEG density");
    }
    if (input.length < 4 || (input[0] & 0xff) != 0xff || (input[1] & 0xff) != 0xd8) {
      throw new IllegalArgumentException("Invalid JPEG");
    }
    byte[] output = Arrays.copyOf(input, input.length);
    // Walks marker segments while each starts with 0xFF. It stops at start of scan or end of
    // image.
    for (int offset = 2; offset + 4 <= output.length && (output[offset] & 0xff) == 0xff;) {
      int marker = output[offset + 1] & 0xff;
      if (marker == 0xda || marker == 0xd9) break;
      // The big-endian length includes its own two bytes but not the marker, hence the step of
      // length + 2.
      int length = ((output[offset + 2] & 0xff) << 8) | (output[offset + 3] & 0xff);
      if (length < 2 || offset + 2 + length > output.length) {
        throw new IllegalArgumentException("Invalid JPEG header");
      }
      if (marker == 0xe0
          && length >= 16
          && output[offset + 4] == 'J'
          && output[offset + 5] == 'F'
          && output[offset + 6] == 'I'
          && output[offset + 7] == 'F'
          && output[offset + 8] == 0) {
        // Units byte 1 means dots per inch, followed by X and Y density, each big-endian. For
        // example, 300 becomes 0x01, 0x2C.
        output[offset + 11] = 1;
        output[offset + 12] = (byte) (dpi >> 8);
        output[offset + 13] = (byte) dpi;
        output[offset + 14] = (byte) (dpi >> 8);
        output[offset + 15] = (byte) dpi;
        return output;
      }
      offset += length + 2;
    }
    // An 18-byte APP0 segment: length 16, JFIF version 1.1, inch units, the density twice, and no
    // thumbnail.
    byte[] header = {
      (byte) 0xff,
      (byte) 0xe0,
      0,
      0x10,
      'J',
      'F',
      'I',
      'F',
      0,
      1,
      1,
      1,
      (byte) (dpi >> 8),
      (byte) dpi,
      (byte) (dpi >> 8),
      (byte) dpi,
      0,
      0
    };
    byte[] result = new byte[input.length + header.length];
    System.arraycopy(input, 0, result, 0, 2);
    System.arraycopy(header, 0, result, 2, header.length);
    System.arraycopy(input, 2, result, header.length + 2, input.length - 2);
    return result;
  }

  /**
   * Finds dark pixels, grows their box by 10% of its size per side (at least 1 pixel), and clips
   * it to the image.
   */
  public static Box inkBounds(int[] pixels, int width, int height) {
    if (width < 1 || height < 1 || pixels.length != width * height) {
      throw new IllegalArgumentException("Invalid signature");
    }
    int left = width;
    int top = height;
    int right = -1;
    int bottom = -1;
    for (int y = 0; y < height; y++) {
      for (int x = 0; x < width; x++) {
        // Tests only the lowest byte, which is the gray level for gray pixels such as
        // cleanSignature output.
        int color = pixels[y * width + x] & 0xff;
        if (color < 210) {
          left = Math.min(left, x);
          right = Math.max(right, x);
          top = Math.min(top, y);
          bottom = Math.max(bottom, y);
        }
      }
    }
    if (right < left) throw new IllegalArgumentException("No signature ink found. Choose a signature on white paper.");
    // For example, ink 45 rows tall gets ceil(4.5) = 5 rows of padding above and below.
    int verticalPadding = Math.max(1, (int) Math.ceil((bottom - top + 1) * 0.10d));
    int horizontalPadding = Math.max(1, (int) Math.ceil((right - left + 1) * 0.10d));
    left = Math.max(0, left - horizontalPadding);
    top = Math.max(0, top - verticalPadding);
    right = Math.min(width - 1, right + horizontalPadding);
    bottom = Math.min(height - 1, bottom + verticalPadding);
    return new Box(left, top, right - left + 1, bottom - top + 1);
  }

  /**
   * Inserts zero-filled COM segments after an APP0 that directly follows SOI, or else right after
   * SOI. Input already at or above targetBytes is returned as is.
   */
  public static byte[] padJpeg(byte[] input, int targetBytes) {
    if (input.length < 4 || (input[0] & 0xff) != 0xff || (input[1] & 0xff) != 0xd8) {
      throw new IllegalArgumentException("Invalid JPEG");
    }
    if (input.length >= targetBytes) return input;
    int missing = targetBytes - input.length;
    // A segment needs at least 4 bytes, so a shortfall of 1 to 3 overshoots the target.
    if (missing < 4) missing = 4;
    int split = 2;
    if (input.length >= 6
        && (input[2] & 0xff) == 0xff
        && (input[3] & 0xff) == 0xe0) {
      int length = ((input[4] & 0xff) << 8) | (input[5] & 0xff);
      if (length >= 2 && 4 + length <= input.length) {
        split = 4 + length;
      }
    }
    ByteArrayOutputStream output = new ByteArrayOutputStream(input.length + missing);
    output.write(input, 0, split);
    while (missing > 0) {
      // At most 65537 bytes per segment: the 65535 length maximum plus the marker. When the
      // leftover would be 1 to 3 bytes, this segment shrinks so the last one gets 4. For example,
      // 65539 splits into 65535 and 4.
      int segment = Math.min(missing, 65537);
      int remaining = missing - segment;
      if (missing > segment && remaining < 4) segment -= 4 - remaining;
      output.write(0xff);
      output.write(0xfe);
      output.write(segment - 2 >> 8);
      output.write(segment - 2 & 255);
      for (int index = 4; index < segment; index++) output.write(0);
      missing -= segment;
    }
    output.write(input, split, input.length - split);
    return output.toByteArray();
  }

  /**
   * Finds the highest quality that fits maxBytes. When even quality 20 is too large, it shrinks
   * both sides. maxBytes of 0 means no limit: a single encoding at quality 95.
   */
  public static Encoded search(
      int width,
      int height,
      int minBytes,
      int maxBytes,
      Encoder encoder) {
    if (width < 1 || height < 1 || minBytes < 0 || maxBytes != 0 && maxBytes <= minBytes) {
      throw new IllegalArgumentException("Invalid size range");
    }
    if (maxBytes == 0) return new Encoded(encoder.encode(width, height, 95), width, height, 95, false);
    int attempt = 0;
    int currentWidth = width;
    int currentHeight = height;
    // At most 100 sizes are tried.
    while (attempt < 100) {
      byte[] floor = encoder.encode(currentWidth, currentHeight, 20);
      if (floor.length <= maxBytes) {
        int low = 20;
        int high = 95;
        int best = 20;
        byte[] bytes = floor;
        while (low < high) {
          // Rounding up keeps low moving, so the loop ends. The first probe of 20..95 is 58.
          int middle = (low + high + 1) / 2;
          byte[] candidate = encoder.encode(currentWidth, currentHeight, middle);
          if (candidate.length <= maxBytes) {
            low = middle;
            best = middle;
            bytes = candidate;
          } else {
            high = middle - 1;
          }
        }
        // Under minBytes, quality 100 is tried before padding.
        if (bytes.length < minBytes) {
          byte[] maximum = encoder.encode(currentWidth, currentHeight, 100);
          if (maximum.length <= maxBytes) {
            best = 100;
            bytes = maximum;
          }
        }
        if (bytes.length < minBytes) bytes = padJpeg(bytes, minBytes);
        // Padding can overshoot by up to 3 bytes, which can pass maxBytes when the range is
        // narrow.
        if (bytes.length > maxBytes) throw new IllegalStateException("Cannot fit the KB range");
        return new Encoded(bytes, currentWidth, currentHeight, best, currentWidth != width || currentHeight != height);
      }
      if (currentWidth == 1 && currentHeight == 1) break;
      attempt++;
      // Scaled from the original size each time. For example, attempt 3 on 1000×800 gives 729×583.
      double scale = Math.pow(0.9d, attempt);
      currentWidth = Math.max(1, (int) Math.floor(width * scale));
      currentHeight = Math.max(1, (int) Math.floor(height * scale));
    }
    throw new IllegalArgumentException("KB limit is too small for a valid JPEG");
  }

  /**
   * Returns minimum when maximum is below it.
   */
  private static int clamp(int value, int minimum, int maximum) {
    return Math.max(minimum, Math.min(maximum, value));
  }
}
