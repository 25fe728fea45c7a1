/*
 * Tests four parts of the OfflinePerson module: startup recovery of leftover cache files,
 * segmentation into a float mask file, background compositing with per-id cancellation, and
 * committing pending saved jobs. Loading the module starts recovery on another thread, so file
 * checks poll through gone instead of asserting at once. Test images are drawn: a dark head and
 * body on a light background. That lets mask values and composite pixels be checked at coordinates
 * known to lie inside or outside the figure.
 */
package expo.modules.offlineperson

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import host.Host
import java.io.DataInputStream
import java.io.File
import java.net.URI
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OfflinePersonModuleTest {
  /**
   * Lazy, so a host is created on first use, once per test instance.
   */
  private val host by lazy { Host() }
  private val figure = Color.rgb(40, 30, 30)

  private fun call(function: String, vararg args: Any?) = host.call("OfflinePerson", function, args.toList())

  /**
   * Passes only if the call throws with a message containing the text; a normal return gives an
   * empty message and fails.
   */
  private fun refused(message: String, call: () -> Any?) =
    assertTrue(message, runCatching(call).exceptionOrNull()?.message.orEmpty().contains(message))

  /** A dark figure (head and body) on a light plain background, saved as PNG; returns its URI. */
  private fun photo(width: Int, height: Int, folder: File = host.cache): String {
    val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    Canvas(bitmap).apply {
      drawColor(Color.rgb(230, 230, 225))
      val paint = Paint().apply { color = figure }
      // At 1200 by 900, the head is centred at (600, 171) with radius 80, and the body spans x 480
      // to 720 from y 252 down to the bottom.
      drawCircle(width / 2f, height * .19f, width / 15f, paint)
      drawRect(width * .4f, height * .28f, width * .6f, height.toFloat(), paint)
    }
    val file = File(folder, "photo-$width.png")
    file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    return "file://${file.path}"
  }

  /**
   * Creates missing parent folders, then writes one character.
   */
  private fun touch(file: File) = file.apply { parentFile!!.mkdirs(); writeText("x") }

  /**
   * Waits, bounded, for the recovery thread to remove the files. It deletes pending jobs last, so
   * once one is gone the rest of its list was handled.
   */
  private fun gone(files: List<File>) {
    val deadline = System.currentTimeMillis() + 20_000
    // Polls every 5 ms; past 20 seconds, check throws and names the files still present.
    while (files.any { it.exists() }) { check(System.currentTimeMillis() < deadline) { "not removed: $files" }; Thread.sleep(5) }
  }

  @Test
  fun recoveryRemovesOnlyLeftovers() {
    val jobs = File(host.files, "photosetu-final-jobs-v1")
    // Leftovers: a mask file and a background file directly in the cache, tool folders under the
    // export and handoff folders, and a pending job folder.
    val leftovers = listOf(File(host.cache, "photosetu-mask-a.bin"), File(host.cache, "photosetu-background-a.png"),
      File(host.cache, "photosetu-exports/tools-a"), File(host.cache, "photosetu-enhance-handoff/tools-a"),
      File(jobs, "pending-job-1767225600000-abcd1234"))
    // Kept: an unprefixed cache file and a committed job's metadata.
    val kept = listOf(File(host.cache, "photo.png"), File(jobs, "job-1767225600000-abcd1234/metadata.json"))
    val lease = File(host.cache, "photosetu-print-a")
    (leftovers.take(2) + kept + (leftovers.drop(2) + lease).map { File(it, "part") }).forEach { touch(it) }
    // Loading the module triggers the recovery pass that gone waits on.
    host.context.load(OfflinePersonModule())
    gone(leftovers)
    assertTrue(kept.all { it.exists() })

    // Recreates the print lease folder so both later passes start with it present.
    touch(File(lease, "part"))
    val pending = File(jobs, "pending-job-1767225600000-abcd5678").apply { mkdirs() }
    // With true, the pending job is removed but the lease survives; with false, the lease is
    // removed as well.
    CrashCacheRecovery.start(host.cache, host.files, true)
    // Waiting on the pending job alone suffices, since gone's note says it is deleted last.
    gone(listOf(pending))
    assertTrue(lease.exists())
    CrashCacheRecovery.start(host.cache, host.files, false)
    gone(listOf(lease))
  }

  @Test
  fun segmentCompositeAndCancel() {
    host.context.load(OfflinePersonModule())
    val source = photo(1200, 900)
    val result = call("segment", source, "p-1") as Map<*, *>
    // 1200 by 900 is scaled by 0.8 to a 960 by 720 mask, and the source size is reported alongside
    // it.
    assertEquals(listOf(960, 720, 1200, 900), listOf("width", "height", "sourceWidth", "sourceHeight").map { result[it] })
    DataInputStream(File(URI(result["uri"] as String)).inputStream().buffered()).use { stream ->
      assertEquals(listOf(0x50534D31, 960, 720, 1200, 900), List(5) { stream.readInt() })
      val mask = FloatArray(960 * 720) { stream.readFloat() }
      // Body, head; then the background beside the body, the corner and above the head.
      listOf(480 to 500, 480 to 136).forEach { (x, y) -> assertTrue(mask[y * 960 + x] > .9f) }
      // (375, 625) is left of the body, (25, 25) is the corner, and (600, 50) is above the head's
      // top at 91.
      listOf(300 to 500, 20 to 20, 480 to 40).forEach { (x, y) -> assertTrue(mask[y * 960 + x] < .1f) }
    }
    // A photo in the files folder rather than the cache is refused.
    refused("Only a prepared local cache file") { call("segment", photo(40, 30, host.files), "p-2") }
    refused("Invalid job identity") { call("segment", source, "p/1") }

    // A cancelled id stays refused until release.
    call("cancel", "p-3")
    // Run twice to show a refused call does not clear the cancellation.
    repeat(2) { refused("Processing cancelled") { call("composite", source, result["uri"], "#1E90FF", "p-3") } }
    call("release", "p-3")
    val composite = call("composite", source, result["uri"], "#1E90FF", "p-3") as Map<*, *>
    val output = BitmapFactory.decodeFile(URI(composite["uri"] as String).path)
    assertEquals(listOf(1200, 900), listOf(output.width, output.height))
    // Background pixels take the requested #1E90FF, which is rgb(30, 144, 255); figure pixels keep
    // their original colour exactly.
    assertEquals(Color.rgb(30, 144, 255), output.getPixel(30, 30))
    assertEquals(Color.rgb(30, 144, 255), output.getPixel(380, 600))
    assertEquals(figure, output.getPixel(600, 600))
    assertEquals(figure, output.getPixel(600, 170))
    refused("#RRGGBB") { call("composite", source, result["uri"], "blue", "p-4") }
    // The mask records a 1200 by 900 source, so a 600 by 450 photo is refused.
    refused("does not match source") { call("composite", photo(600, 450), result["uri"], "#1E90FF", "p-4") }
  }

  @Test
  fun commitFinalJob() {
    host.context.load(OfflinePersonModule())
    val root = File(host.files, "photosetu-final-jobs-v1")
    // Creates pending-<id> with metadata holding the id plus extra fields, and one "x" file per
    // given name.
    fun pending(id: String, metadata: String, vararg names: String) = File(root, "pending-$id").apply {
      mkdirs(); File(this, "metadata.json").writeText("{\"id\":\"$id\",$metadata}"); names.forEach { File(this, it).writeText("x") }
    }
    val one = "job-1767225600000-abcd1111"
    val two = "job-1767225600000-abcd2222"
    val missing = "job-1767225600000-abcd3333"
    pending(one, "\"version\":1", "image.png", "thumbnail.jpg")
    // Version 2 with two customers expects numbered -000 and -001 image and thumbnail pairs; the
    // missing job lacks its thumbnail.
    pending(two, "\"version\":2,\"customers\":[{},{}]", "image-000.png", "thumbnail-000.jpg", "image-001.png", "thumbnail-001.jpg")
    pending(missing, "\"version\":1", "image.png")
    for (id in listOf(one, two)) {
      // Commit moves pending-<id> to <id>: the metadata appears there and the pending folder is
      // gone.
      call("commitFinalJob", id)
      assertTrue(File(root, "$id/metadata.json").isFile)
      assertFalse(File(root, "pending-$id").exists())
    }
    refused("Incomplete saved job") { call("commitFinalJob", missing) }
    assertTrue(File(root, "pending-$missing/metadata.json").isFile)
    // A refused commit leaves the pending folder as it was and creates no committed folder.
    assertFalse(File(root, missing).exists())
  }
}
