/*
 * Sends one authenticated POST to a private-LAN device: either an empty pairing call or a JPEG/PDF
 * file upload. endpoint validates the address and picks the path. request checks the credential
 * and file, lets the caller adjust the connection, streams the file while polling the cancel
 * supplier and reporting bytes sent, then reads a capped response. The connection is disconnected
 * on every exit.
 */
package expo.modules.offlineperson;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.LongConsumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class LocalHttp {
  /**
   * 64 MiB, i.e. 67,108,864 bytes, the largest file accepted for upload.
   */
  public static final long MAX_BYTES = 64L * 1024L * 1024L;

  /**
   * serverTime is the Date header in Unix seconds, or 0 when absent or not read, as for redirects,
   * empty bodies and early upload rejections.
   */
  public static final class Reply {
    public final int status;
    public final String body;
    public final long serverTime;

    Reply(final int status, final String body) {
      this(status, body, 0L);
    }

    Reply(final int status, final String body, final long serverTime) {
      this.status = status;
      this.body = body;
      this.serverTime = serverTime;
    }
  }

  // Accepts only plain-HTTP IPv4 addresses in private LAN ranges.
  public static URL endpoint(final String url, final boolean upload) throws IOException {
    // The octet pattern admits values above 255 and leading zeros, which the loop rejects; the
    // port has no leading zero.
    final Matcher parsed = Pattern.compile("^http://((?:[0-9]{1,3}\\.){3}[0-9]{1,3}):([1-9][0-9]{0,4})$").matcher(url);
    if (!parsed.matches()) throw new IOException("Private PC address required");
    final String[] parts = parsed.group(1).split("\\.");
    final int[] octets = new int[4];
    for (int index = 0; index < octets.length; index += 1) {
      octets[index] = Integer.parseInt(parts[index]);
      // Round-tripping rejects leading zeros: "010" parses to 10, prints "10" and fails.
      if (octets[index] > 255 || !parts[index].equals(Integer.toString(octets[index]))) {
        throw new IOException("Invalid address");
      }
    }
    final boolean privateAddress = Integer.parseInt(parsed.group(2)) <= 65535 &&
      (octets[0] == 10 ||
        (octets[0] == 172 && octets[1] >= 16 && octets[1] <= 31) ||
        (octets[0] == 192 && octets[1] == 168));
    if (!privateAddress) throw new IOException("Public destinations refused");
    // An upload posts to /v1/uploads, a body-less call to /v1/pair.
    return new URL(url + (upload ? "/v1/uploads" : "/v1/pair"));
  }

  public static Reply request(
      final String url,
      final String credential,
      final File body,
      final String contentType,
      final BooleanSupplier active,
      final LongConsumer progress,
      final Consumer<HttpURLConnection> tuning) throws IOException {
    // 43 base64url characters is the unpadded encoding of 32 bytes.
    if (credential == null || !credential.matches("[A-Za-z0-9_-]{43}")) {
      throw new IOException("Invalid credential");
    }
    // Read once and sent as the fixed Content-Length; the copy loop checks the file still matches
    // it.
    final long length = body == null ? 0L : body.length();
    if (body != null && (
      !body.isFile() ||
        length <= 0L ||
        length > MAX_BYTES ||
        (!"image/jpeg".equals(contentType) && !"application/pdf".equals(contentType))
    )) throw new IOException("Invalid generated file");
    // tuning runs before the settings below, so they override any it sets.
    final HttpURLConnection connection = (HttpURLConnection) endpoint(url, body != null).openConnection(Proxy.NO_PROXY);
    tuning.accept(connection);
    try {
      connection.setInstanceFollowRedirects(false);
      connection.setConnectTimeout(8_000);
      connection.setReadTimeout(15_000);
      connection.setUseCaches(false);
      connection.setRequestMethod("POST");
      connection.setDoOutput(true);
      connection.setRequestProperty("Authorization", "Bearer " + credential);
      connection.setRequestProperty("Content-Type", body == null ? "application/octet-stream" : contentType);
      connection.setRequestProperty("Connection", "close");
      connection.setFixedLengthStreamingMode(length);
      // The whole upload must finish within 120 seconds, apart from the 15-second per-read
      // timeout.
      final long deadline = System.nanoTime() + 120_000_000_000L;
      if (!active.getAsBoolean()) throw new IOException("Cancelled");
      try (
        final OutputStream output = connection.getOutputStream();
        final InputStream source = body == null ? null : new BufferedInputStream(new FileInputStream(body))
      ) {
        if (source != null) {
          final byte[] buffer = new byte[65_536];
          long copied = 0L;
          while (copied < length) {
            if (!active.getAsBoolean() || System.nanoTime() > deadline) throw new IOException("Transfer stopped");
            // Never reads past the recorded length; a file that grew is caught by the extra read
            // after the loop.
            final int count = source.read(buffer, 0, (int) Math.min(buffer.length, length - copied));
            if (count < 0) throw new IOException("Generated file changed");
            output.write(buffer, 0, count);
            copied += count;
            progress.accept(copied);
          }
          if (source.read() != -1) throw new IOException("Generated file changed");
        }
        output.flush();
      } catch (final IOException error) {
        // The server may already have answered, such as rejecting the body early; a 3xx–5xx status
        // is returned with "{}" instead of the write error.
        if (!active.getAsBoolean()) throw error;
        try {
          final int status = connection.getResponseCode();
          if (status >= 300 && status <= 599) return new Reply(status, "{}");
        } catch (final IOException ignored) {
          // Abort or network loss remains the original upload failure.
        }
        throw error;
      }
      if (!active.getAsBoolean()) throw new IOException("Cancelled");
      final int status = connection.getResponseCode();
      if (status >= 300 && status < 400) return new Reply(status, "{}");
      final InputStream input = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
      // getErrorStream can return null when the error reply has no body.
      if (input == null) return new Reply(status, "{}");
      try (final InputStream stream = input; final ByteArrayOutputStream raw = new ByteArrayOutputStream()) {
        final byte[] buffer = new byte[1024];
        while (true) {
          final int count = stream.read(buffer);
          if (count == -1) break;
          // Over 8192 bytes, or cancellation mid-read, fails the whole request.
          if (raw.size() + count > 8192 || !active.getAsBoolean()) throw new IOException("Invalid response");
          raw.write(buffer, 0, count);
        }
        // getHeaderFieldDate gives milliseconds, so dividing by 1000 yields seconds.
        return new Reply(status, raw.toString("UTF-8"), connection.getHeaderFieldDate("Date", 0L) / 1000L);
      }
    } finally {
      connection.disconnect();
    }
  }
}
