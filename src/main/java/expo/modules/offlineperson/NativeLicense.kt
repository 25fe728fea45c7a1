/*
 * Keeps an offline licence code in private shared preferences and turns it into a status map,
 * checking the APK signer, the device ID and a local day counter. All public methods except
 * lastCheck run under one process-wide lock, and each first runs migrate. status records the
 * highest day seen so that verdict can catch a clock moved back. applyCheck stores a server
 * revocation that activate then enforces by licence number.
 */
package expo.modules.offlineperson

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings
import java.io.File
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.json.JSONObject

class NativeLicense(private val context: Context) {
    private val preferences = context.getSharedPreferences("photosetu-license-v2", Context.MODE_PRIVATE)

    /**
     * Throws IllegalStateException when ANDROID_ID is null or blank, so every status call fails
     * without it.
     */
    private fun deviceId() = LicenseVerifier.deviceId(
        Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
            ?.takeIf { it.isNotBlank() }
            ?: error("Android device identity is unavailable."),
    )

    private fun migrate() {
        // Succeeds at most once, because the migrated flag is written in the same commit as the
        // copied values.
        if (preferences.getBoolean("migrated", false)) return
        val legacy = File(context.filesDir, "photosetu-license.json")
        val editor = preferences.edit().putBoolean("migrated", true)
        if (legacy.isFile && legacy.length() <= 8192) {
            try {
                val value = JSONObject(legacy.readText())
                // Codes over 600 characters are dropped, as in activate; malformed JSON or a
                // non-numeric lastSeenDay is ignored below.
                value.optString("code").takeIf { it.length <= 600 }?.let { editor.putString("code", it) }
                if (value.has("lastSeenDay")) editor.putLong("lastSeenDay", value.getLong("lastSeenDay"))
            } catch (_: Exception) {
            }
        }
        // If commit fails, nothing is saved, the flag included, so the next call retries.
        check(editor.commit()) { "Could not migrate licence storage." }
    }

    // Local calendar date counted in days since 2026-01-01 UTC.
    private fun today(): Long {
        val local = Calendar.getInstance()
        val day = Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply {
            clear()
            set(local.get(Calendar.YEAR), local.get(Calendar.MONTH), local.get(Calendar.DAY_OF_MONTH))
        }
        // UTC midnight of the local year, month and day makes the difference an exact multiple of
        // 86400000 ms, so the zone offset never shifts the count.
        return (day.timeInMillis - 1767225600000L) / 86400000L
    }

    private fun trustedApk(): Boolean = try {
        val signers = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            context.packageManager.getPackageInfo(
                context.packageName,
                PackageManager.GET_SIGNING_CERTIFICATES,
            ).signingInfo?.apkContentsSigners ?: emptyArray()
        } else {
            @Suppress("DEPRECATION")
            context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_SIGNATURES).signatures ?: emptyArray()
        }
        // Every signer's SHA-256 digest, as uppercase hex, must equal RELEASE_CERTIFICATE; an
        // empty signer list or any exception gives false.
        signers.isNotEmpty() && signers.all { signature ->
            MessageDigest.getInstance("SHA-256").digest(signature.toByteArray())
                .joinToString("") { "%02X".format(it.toInt() and 0xff) } == RELEASE_CERTIFICATE
        }
    } catch (_: Exception) {
        false
    }

    private fun verdict(code: String): LicenseVerifier.Verdict {
        val today = today()
        // With no stored day, today is used, so the guard cannot fire. Example: lastSeenDay 100
        // and today 98 gives 98 < 99, so Long.MAX_VALUE is passed; today 99 passes 99.
        val lastSeenDay = preferences.getLong("lastSeenDay", today)
        // A clock set back by more than a day makes every trial count as expired.
        return LicenseVerifier.read(code, LicenseVerifier.hex(PUBLIC_KEY), 1, deviceId(), if (today < lastSeenDay - 1) Long.MAX_VALUE else today)
    }

    private fun statusFor(code: String): Map<String, Any?> {
        val function = deviceId()
        // The device ID is read first, so a missing ID throws even when the signature check fails;
        // every return uses the same eight keys.
        if (!trustedApk()) return mapOf("deviceId" to function, "mode" to "invalid", "clean" to false, "name" to "", "license" to null, "expiresDay" to null, "message" to "This APK is not signed by Lumora. Output carries a TRIAL watermark.", "code" to code)
        if (code.isEmpty()) {
            // An empty code is what applyCheck leaves after a revocation, so the revoked flag
            // picks the message.
            val revoked = preferences.getBoolean("revoked", false)
            return mapOf("deviceId" to function, "mode" to "none", "clean" to false, "name" to "", "license" to null, "expiresDay" to null, "message" to if (revoked) REVOKED else "Connect to the internet once to start your 7-day free trial", "code" to "")
        }
        val parsed = verdict(code)
        // Licence kind 2 is lifetime, kind 1 is trial.
        val mode = when {
            parsed.valid && parsed.kind == 2 -> "lifetime"
            parsed.valid && parsed.kind == 1 -> "trial"
            // An invalid kind 1 verdict counts as expired; any other invalid verdict shows the
            // verifier's reason.
            parsed.kind == 1 -> "expired"
            else -> "invalid"
        }
        // expiry is a day number on the same scale as today, turned back into a UTC date; 0 or
        // less shows no date.
        val expires = if (parsed.expiry > 0) {
            SimpleDateFormat("dd MMM yyyy", Locale.getDefault()).apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date(1767225600000L + parsed.expiry * 86400000L))
        } else ""
        val message = when (mode) {
            "trial" -> "Trial till $expires"
            "expired" -> {
                val rollback = today() < preferences.getLong("lastSeenDay", today()) - 1
                if (rollback) {
                    "Phone date is earlier than before. Set the correct date, or activate a full license."
                } else {
                    "Trial ended on $expires. Output carries a TRIAL watermark until you activate."
                }
            }
            "lifetime" -> "Lifetime license" + if (parsed.name.isNotEmpty()) " · ${parsed.name}" else ""
            else -> parsed.reason
        }
        return mapOf("deviceId" to function, "mode" to mode, "clean" to parsed.valid, "name" to parsed.name, "license" to parsed.license.takeIf { it > 0 }, "expiresDay" to parsed.expiry.takeIf { it > 0 }, "message" to message, "code" to code)
    }

    fun status(): Map<String, Any?> = synchronized(lock) {
        migrate()
        val status = statusFor(preferences.getString("code", "").orEmpty())
        val today = today()
        // lastSeenDay only rises, and it is saved after the status is computed, so the status is
        // judged against the earlier maximum.
        check(preferences.edit().putLong("lastSeenDay", maxOf(today, preferences.getLong("lastSeenDay", today))).commit()) { "Could not save licence clock guard." }
        status
    }

    fun activate(code: String, serverTrial: Boolean): Map<String, Any?> = synchronized(lock) {
        migrate()
        require(code.length <= 600) { "Code is too long." }
        // After a revocation, server trials are refused and the current status is returned.
        if (serverTrial && preferences.getBoolean("revoked", false)) return@synchronized statusFor(preferences.getString("code", "").orEmpty())
        val old = preferences.getString("code", "").orEmpty()
        val oldVerdict = verdict(old)
        var next = statusFor(code.trim())
        val nextVerdict = verdict(code.trim())
        val revokedLicense = nextVerdict.license.takeIf { it > 0 }
        when {
            // A code carrying the revoked licence number is reported invalid and is not saved.
            revokedLicense != null && revokedLicense == preferences.getLong("revokedLicense", 0) -> {
                next + mapOf("clean" to false, "mode" to "invalid", "message" to REVOKED)
            }
            // A valid lifetime licence is never replaced by a trial code.
            oldVerdict.valid && oldVerdict.kind == 2 && nextVerdict.kind == 1 -> statusFor(old)
            // Unclean codes are returned unsaved, except an expired trial from the server, which
            // is stored.
            next["clean"] != true && !(serverTrial && nextVerdict.kind == 1 && next["mode"] == "expired") -> next
            else -> {
                // Server codes must be trials; saving clears the revoked flag and the last check
                // time.
                require(!serverTrial || nextVerdict.kind == 1) { "The server did not return a trial code." }
                check(preferences.edit().putString("code", code.trim()).putBoolean("revoked", false).remove("lastCheck").commit()) { "Could not save licence code." }
                next
            }
        }
    }

    fun applyCheck(expectedCode: String, revoked: Boolean, checkedAt: Double): Map<String, Any?> = synchronized(lock) {
        migrate()
        val current = preferences.getString("code", "").orEmpty()
        // The check is recorded only while the stored code still matches expectedCode and is a
        // valid lifetime licence.
        if (current == expectedCode && verdict(current).let { it.valid && it.kind == 2 }) {
            val editor = preferences.edit().putLong("lastCheck", checkedAt.toLong())
            if (revoked) {
                // Removing the code makes later status report mode none with the revoked message.
                editor.putLong("revokedLicense", verdict(current).license).remove("code").putBoolean("revoked", true)
            }
            check(editor.commit()) { "Could not save licence check." }
        }
        // status takes the same lock again, which JVM monitors allow.
        status()
    }

    /**
     * Gives 0.0 when no check is stored; activate clears it on each save.
     */
    fun lastCheck(): Double = preferences.getLong("lastCheck", 0).toDouble()

    fun watermark(): Boolean = try {
        // Any failure, such as a missing device ID or a failed commit, counts as unclean.
        status()["clean"] != true
    } catch (_: Exception) {
        true
    }

    companion object {
        private const val PUBLIC_KEY = "85675d4b0cc7fb74a64f60cda5b3ccbb1ea828e8c0aa8fd5db5c84ce7ead26c0"
        private const val RELEASE_CERTIFICATE = "B2011249306E70F1A974805AA4319F60A89474B74F3FA1A384D3994C6BC94F8E"
        private const val REVOKED = "This licence was turned off. Contact Lumora on WhatsApp."
        /**
         * Shared by every instance, so separate NativeLicense objects still take turns.
         */
        private val lock = Any()
    }
}
