/*
 * Tests the NativeLicense, LicenseClipboard and DeviceIdentity modules through a Host, calling
 * each by name and reading map replies. The license tests check replies against the private shared
 * preferences that the license code persists to. Under the host, status and activate report the
 * "invalid" mode, and neither activate nor applyCheck leaves a code or revoked flag behind. A
 * legacy JSON licence file is still read once, and clipboard reads are bounded by length.
 */
package expo.modules.offlineperson

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import host.Host
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LicenseModulesTest {
  /**
   * A field initialiser, so each test method gets a fresh Host with every module loaded before its
   * first call.
   */
  private val host = Host().also { it.loadAll() }
  /**
   * Tests seed and inspect this file directly, so its name must match the one the license module
   * writes.
   */
  private val stored = host.application.getSharedPreferences("photosetu-license-v2", Context.MODE_PRIVATE)
  /**
   * Passes the varargs on as one argument list and casts the reply to a map; calls that return a
   * plain value use host.call directly.
   */
  private fun license(function: String, vararg args: Any) = host.call("NativeLicense", function, args.toList()) as Map<*, *>

  @Test
  fun statusUnderTheHostIsInvalid() {
    val status = license("status")
    assertEquals(listOf("invalid", false), listOf(status["mode"], status["clean"]))
    // The device id is derived from the Android id the host reports, so it must equal
    // LicenseVerifier.deviceId applied to that same value.
    assertEquals(LicenseVerifier.deviceId("5f3c2a9e8b7d6c41"), status["deviceId"])
    // PS, then three dash-separated groups of four characters from a 32-symbol set that leaves out
    // I, L, O and U.
    assertTrue(Regex("PS-[0-9A-HJKMNP-TV-Z]{4}(-[0-9A-HJKMNP-TV-Z]{4}){2}").matches(status["deviceId"] as String))
  }

  @Test
  fun activateStoresNothing() {
    assertEquals("invalid", license("activate", "PS1-0123-4567-89AB", false)["mode"])
    assertEquals("invalid", license("activate", "PS1-0123-4567-89AB", true)["mode"])
    // Neither activation wrote a code into the preferences.
    assertNull(stored.getString("code", null))
  }

  @Test
  fun applyCheckForAnotherCodeChangesNothing() {
    stored.edit().putString("code", "PS1STORED").commit()
    // A check for a different code and one for the stored code, both timestamped 1.7e12;
    // afterwards the code is unchanged, revoked is still false and lastCheck stays 0.0.
    license("applyCheck", "PS1OTHER", true, 1.7e12)
    license("applyCheck", "PS1STORED", true, 1.7e12)
    assertEquals(listOf("PS1STORED", false), listOf(stored.getString("code", null), stored.getBoolean("revoked", false)))
    assertEquals(0.0, host.call("NativeLicense", "lastCheck", listOf()))
  }

  @Test
  fun legacyLicenceIsMigratedOnce() {
    val legacy = File(host.files, "photosetu-license.json").apply { writeText("""{"code":"PS1LEGACY","lastSeenDay":3}""") }
    // With no stored code, status reads the legacy file and reports its code.
    assertEquals("PS1LEGACY", license("status")["code"])
    legacy.writeText("""{"code":"PS1NEWER"}""")
    stored.edit().remove("code").commit()
    // After the stored code is cleared, the rewritten legacy file is not read again, so status
    // reports an empty code instead of the newer one.
    assertEquals("", license("status")["code"])
  }

  @Test
  fun clipboardReadsTheFirstClip() {
    val clipboard = host.application.getSystemService(ClipboardManager::class.java)!!
    // An empty clipboard reads as an empty string, not an error.
    assertEquals("", host.call("LicenseClipboard", "read", listOf()))
    clipboard.setPrimaryClip(ClipData.newPlainText("", "PS1-FIRST").apply { addItem(ClipData.Item("second")) })
    // Only the first item of a clip with two items is returned.
    assertEquals("PS1-FIRST", host.call("LicenseClipboard", "read", listOf()))
    clipboard.setPrimaryClip(ClipData.newPlainText("", "x".repeat(2048)))
    assertEquals(2048, (host.call("LicenseClipboard", "read", listOf()) as String).length)
    clipboard.setPrimaryClip(ClipData.newPlainText("", "x".repeat(2049)))
    // 2048 characters are accepted in full; one more makes read throw IllegalArgumentException.
    assertThrows(IllegalArgumentException::class.java) { host.call("LicenseClipboard", "read", listOf()) }
  }

  @Test
  fun androidIdIsTheDevices() {
    assertEquals("5f3c2a9e8b7d6c41", host.call("DeviceIdentity", "androidId", listOf()))
  }
}
