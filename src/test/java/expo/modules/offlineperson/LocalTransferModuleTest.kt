/*
 * Runs the LocalTransfer module against a companion HTTP server that a shell script starts in its
 * own network namespace, and separately checks how LocalHttp.endpoint accepts or rejects
 * addresses. Class setup runs the script once and parses its output into pc. Every transfer call
 * puts that address and token ahead of its own arguments. Uploads send a JPEG written into the
 * host's export cache and protected through SheetOutput. Progress events reach the test through
 * the host's event callback, which also lets one test cancel from inside an upload.
 */
package expo.modules.offlineperson

import android.graphics.Bitmap
import android.net.Uri
import host.Host
import java.io.File
import java.io.IOException
import java.util.Random
import org.json.JSONObject
import org.junit.AfterClass
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LocalTransferModuleTest {
  companion object {
    // The companion stand-in in a network namespace of its own: name, address, token and folder.
    lateinit var pc: Map<String, String>
    /**
     * Runs the script with stderr passed through and returns its stdout; stdout is read to the end
     * before waitFor, and check throws if the exit code is not zero.
     */
    fun netns(vararg args: String) = ProcessBuilder("bash", "stubs/companion/netns.sh", *args).redirectError(ProcessBuilder.Redirect.INHERIT).start()
      .let { p -> p.inputStream.reader().readText().also { check(p.waitFor() == 0) } }
    /**
     * Splits each space-separated token at its first '=', so "name=n1 folder=/tmp/x" becomes
     * {name=n1, folder=/tmp/x}; a value may itself contain '='.
     */
    @BeforeClass @JvmStatic fun up() { pc = netns("up").trim().split(" ").associate { it.substringBefore('=') to it.substringAfter('=') } }
    /**
     * Removes the namespace by the name that up reported.
     */
    @AfterClass @JvmStatic fun down() { netns("down", pc.getValue("name")) }
  }

  /**
   * A getter, so it reads pc only after class setup; this is the folder where the companion saves
   * received files.
   */
  private val folder get() = File(pc.getValue("folder"))

  private fun Host.transfer(function: String, vararg args: Any?) =
    call("LocalTransfer", function, listOf(pc["address"], pc["token"], *args)) as Map<*, *>

  /**
   * Returns the message of the IllegalStateException; any other outcome fails the test.
   */
  private fun Host.failure(function: String, vararg args: Any?) =
    assertThrows(IllegalStateException::class.java) { transfer(function, *args) }.message!!

  /** A noisy JPEG of several 64 KiB chunks in the export cache, protected through SheetOutput unless told. */
  private fun export(host: Host, protect: Boolean = true): File {
    // The file sits one folder below the export cache folder, which is where uploads are accepted
    // from.
    val file = File(host.cache, "photosetu-exports/t1/sheet.jpg").apply { parentFile!!.mkdirs() }
    val random = Random(7)
    // Seeded noise keeps the JPEG large and the same size on every run; the cancel test needs more
    // than two 64 KiB chunks.
    val bitmap = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888).apply { setPixels(IntArray(160_000) { random.nextInt() }, 0, 400, 0, 0, 400, 400) }
    file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 95, it) }
    // Loaded here because callers may pass a bare Host.
    host.context.load(LocalTransferModule())
    // Only protected exports may be uploaded; the second argument is left empty.
    if (protect) host.context.load(SheetOutputModule()).also { host.call("SheetOutput", "protectJpeg", listOf(Uri.fromFile(file).toString(), "")) }
    return file
  }

  @Test
  fun pairAnswersWithTheCompanionsBodyAndTime() {
    val host = Host().apply { context.load(LocalTransferModule()) }
    val reply = host.transfer("pair", "p1")
    assertEquals(200, reply["status"])
    assertEquals(folder.name, JSONObject(reply["body"] as String).getString("folder"))
    // serverTime is in seconds and must lie within ten minutes of the test machine's clock.
    assertTrue(Math.abs(reply["serverTime"] as Long - System.currentTimeMillis() / 1000) < 600)
  }

  @Test
  fun wrongTokenGivesThe401Back() {
    val host = Host().apply { context.load(LocalTransferModule()) }
    // A wrong 43-character token comes back as status 401 in the reply map rather than as an
    // exception.
    assertEquals(401, (host.call("LocalTransfer", "pair", listOf(pc["address"], "A".repeat(43), "p2")) as Map<*, *>)["status"])
  }

  @Test
  fun uploadSendsTheProtectedExportWithProgress() {
    val events = mutableListOf<JSONObject>()
    // The callback receives text shaped "name: json"; only the JSON after the first ": " is kept.
    val host = Host { events += JSONObject(it.substringAfter(": ")) }
    val file = export(host)
    val reply = host.transfer("upload", Uri.fromFile(file).toString(), "image/jpeg", "u1")
    val saved = JSONObject(reply["body"] as String)
    assertEquals(200, reply["status"])
    assertEquals(file.length(), saved.getLong("bytes"))
    // The companion saved a byte-identical copy under the file name it reported.
    assertArrayEquals(file.readBytes(), File(folder, saved.getString("file")).readBytes())
    // The last progress event reports the whole file sent: bytes equals total equals the file
    // length.
    assertEquals(listOf(file.length(), file.length()), events.last().let { listOf(it.getLong("bytes"), it.getLong("total")) })
  }

  @Test
  fun unprotectedOrOutsideFilesAreRefusedBeforeAnyConnection() {
    val host = Host()
    val file = export(host, protect = false)
    // A sibling folder whose name starts with the export folder's name, so a bare string-prefix
    // test on the path would wrongly let it through.
    val outside = File(host.cache, "photosetu-exports2/sheet.jpg").also { file.copyTo(it) }
    val count = folder.list()!!.size
    // Three refusals: an unprotected export, a path that climbs out with "..", and the sibling
    // copy; each must fail with the same message.
    for (uri in listOf(Uri.fromFile(file).toString(), "file://${file.parent}/../../photosetu-exports2/sheet.jpg", Uri.fromFile(outside).toString())) {
      assertTrue(host.failure("upload", uri, "image/jpeg", "r1").startsWith("Local connection interrupted"))
    }
    // An unchanged file count in the companion folder shows that no upload reached it.
    assertEquals(count, folder.list()!!.size)
  }

  @Test
  fun cancelDuringAnUploadFailsIt() {
    // lateinit because the event callback has to refer to the host it is being passed to.
    lateinit var host: Host
    var events = 0
    // The first progress event comes after the first chunk: cancel there, on the uploading thread.
    host = Host { if ("LocalTransfer.progress" in it && ++events == 1) host.context.call("LocalTransfer", "cancel", listOf("c1")) }
    val file = export(host)
    // More than two 64 KiB chunks, so cancelling after the first still leaves data unsent.
    assertTrue(file.length() > 2 * 65_536)
    assertTrue(host.failure("upload", Uri.fromFile(file).toString(), "image/jpeg", "c1").startsWith("Local connection interrupted"))
    // Exactly one progress event: none arrive after the cancel.
    assertEquals(1, events)
  }
}

/**
 * Plain JUnit without Robolectric; endpoint is called directly with a base URL and a flag choosing
 * the uploads path over the pair path.
 */
class LocalHttpEndpointTest {
  @Test
  fun onlyPrivateLanAddressesPass() {
    for (address in listOf("10.0.0.1:1", "172.16.0.1:80", "172.31.255.255:65535", "192.168.0.10:8080")) {
      // The edges of 10/8, 172.16/12 and 192.168/16 pass, with ports from 1 to 65535.
      assertEquals("http://$address/v1/pair", LocalHttp.endpoint("http://$address", false).toString())
    }
    assertEquals("http://10.1.2.3:80/v1/uploads", LocalHttp.endpoint("http://10.1.2.3:80", true).toString())
    // Each of these must throw IOException, with the URL as the failure message: public or
    // just-outside ranges, https, port 0 or 65536, no port, a trailing slash, a leading-zero
    // octet, octet 256, three octets, or a host name.
    for (url in listOf(
      "http://8.8.8.8:80", "http://11.0.0.1:80", "http://172.15.0.1:80", "http://172.32.0.1:80", "http://192.169.0.1:80",
      "https://10.0.0.1:80", "http://10.0.0.1:0", "http://10.0.0.1:65536", "http://10.0.0.1", "http://10.0.0.1:80/",
      "http://010.0.0.1:80", "http://10.0.0.256:80", "http://10.0.0:80", "http://localhost:80",
    )) assertThrows(url, IOException::class.java) { LocalHttp.endpoint(url, false) }
  }
}
