/*
 * Draws watermarks onto generated JPEG files when NativeLicense(context).watermark() is true, and
 * records each stamped file by a hash of its content. protect decodes the image and draws either
 * one mark over the whole bitmap or one per photo rectangle from a JSON layout. It then re-encodes
 * the image and records the new hash through remember. requireProtected later rejects any file
 * whose current hash differs from that record.
 */
package expo.modules.offlineperson

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import org.json.JSONArray
import java.io.ByteArrayOutputStream
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.abs

internal object NativeOutputWatermark {
    // Canonical path -> SHA-256 of the file as last protected
    private val stamped = ConcurrentHashMap<String, String>()

    /**
     * Reads the file in 32 KiB chunks and returns SHA-256 as 64 lowercase hex characters; masking
     * with 0xff keeps negative bytes to two digits, so -1 prints as ff.
     */
    private fun digest(file: File): String {
        val md = MessageDigest.getInstance("SHA-256")
        file.inputStream().buffered().use {
            val b = ByteArray(32 * 1024); while (true) { val n = it.read(b); if (n < 0) break; md.update(b, 0, n) }
        }
        return md.digest().joinToString("") { "%02x".format(it.toInt() and 0xff) }
    }

    /**
     * Synchronized so stamping calls run one at a time; layout is either empty or a JSON array of
     * objects with x, y, width and height in bitmap pixels.
     */
    @Synchronized
    fun protect(context: Context, file: File, layout: String = "") {
        if (!NativeLicense(context).watermark()) return
        // An unchanged file that is already stamped is left alone, so a second call does not draw
        // a second mark.
        if (stamped[file.canonicalPath] == digest(file)) return
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file.path, bounds)
        val runtime = Runtime.getRuntime()
        // Headroom is the heap limit minus memory in use. ARGB_8888 takes 4 bytes per pixel, so
        // the /16 check below demands four times the bitmap size. For example, 256 MiB free allows
        // 16,777,216 pixels, enough for 4000 x 4000.
        val available = runtime.maxMemory() - (runtime.totalMemory() - runtime.freeMemory())
        val pixels = bounds.outWidth.toLong() * bounds.outHeight.toLong()
        // Refuse images whose decoded bitmap would not fit comfortably in free memory
        require(bounds.outWidth > 0 && bounds.outHeight > 0 && pixels <= available / 16) { "Not enough memory to protect this export. Use a smaller sheet." }
        val bitmap = BitmapFactory.decodeFile(file.path, BitmapFactory.Options().apply { inMutable = true; inPreferredConfig = Bitmap.Config.ARGB_8888 }) ?: throw IllegalArgumentException("Could not read generated JPEG")
        try {
            if (layout.isEmpty()) ToolWatermark.draw(bitmap) else {
                // The text is capped at one million characters and the array at 1 to 5,000 entries
                // before any rectangle is read.
                require(layout.length <= 1_000_000) { "Sheet layout is too large" }
                val photos = JSONArray(layout)
                require(photos.length() in 1..5_000) { "Invalid sheet layout" }
                val canvas = android.graphics.Canvas(bitmap)
                repeat(photos.length()) { index ->
                    val p = photos.getJSONObject(index)
                    val x = p.getDouble("x").toFloat(); val y = p.getDouble("y").toFloat()
                    val width = p.getDouble("width").toFloat(); val height = p.getDouble("height").toFloat()
                    // The abs test rejects NaN and infinities, including doubles too large for
                    // Float. The +1 allows one pixel of overshoot, so on a 1000-pixel-wide bitmap
                    // x 600 with width 401 passes.
                    require(listOf(x, y, width, height).all { abs(it) <= Float.MAX_VALUE } && x >= 0f && y >= 0f && width > 0f && height > 0f && x + width <= bitmap.width + 1 && y + height <= bitmap.height + 1) { "Invalid photo position in sheet" }
                    ToolWatermark.draw(canvas, x, y, width, height)
                }
            }
            val output = ByteArrayOutputStream()
            // Throws IllegalStateException if encoding fails, before the file is overwritten.
            check(bitmap.compress(Bitmap.CompressFormat.JPEG, 98, output))
            file.writeBytes(ToolMath.dpi300(output.toByteArray()))
            // The hash is taken after writing, so it covers the final bytes returned by
            // ToolMath.dpi300.
            remember(file)
        } finally { bitmap.recycle() }
    }
    /**
     * Marks the file's current content as protected without drawing anything.
     */
    fun remember(file: File) { stamped[file.canonicalPath] = digest(file) }
    /**
     * With watermarking off, every file passes; otherwise a file edited after stamping, or never
     * stamped, fails the hash comparison.
     */
    fun requireProtected(context: Context, file: File) {
        if (NativeLicense(context).watermark()) {
            require(stamped[file.canonicalPath] == digest(file)) { "The licence changed or this file was not protected. Recreate the output before saving, sharing or sending it." }
        }
    }
}
