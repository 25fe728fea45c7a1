/*
 * Exposes pairing and file upload to a local HTTP endpoint, with the transfer itself done by
 * LocalHttp.request. Each call is keyed by a caller-chosen id. The open connection is stored under
 * that id so cancel can disconnect it, and the cancelled set is polled as a keep-going check. An
 * id stays cancelled until release is called. OnDestroy disconnects every connection.
 */
package expo.modules.offlineperson

import android.net.Uri

import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

import java.io.File
import java.net.HttpURLConnection
import java.util.concurrent.ConcurrentHashMap

class LocalTransferModule : Module() {
  @Volatile private var destroyed = false
  private val connections = ConcurrentHashMap<String, HttpURLConnection>()
  private val cancelled = ConcurrentHashMap.newKeySet<String>()

  private fun request(address: String, token: String, uri: String?, mime: String, id: String): Map<String, Any?> {
    try {
      // The id must be 1 to 80 ASCII letters, digits or hyphens. A null uri means pairing, with no
      // file sent.
      require(Regex("[A-Za-z0-9-]{1,80}").matches(id)); val file = uri?.let { u ->
        val source = Uri.parse(u); require(source.scheme == "file")
        // canonicalFile resolves ".." and symlinks before the prefix check, so
        // photosetu-exports/../x is rejected.
        val candidate = File(requireNotNull(source.path)).canonicalFile
        // Only protected files inside the export cache may be sent
        val root = File(requireNotNull(appContext.reactContext).cacheDir, "photosetu-exports").canonicalFile
        // The trailing separator stops a sibling directory such as photosetu-exports2 from
        // passing.
        require(candidate.path.startsWith(root.path + File.separator) && candidate.isFile)
        NativeOutputWatermark.requireProtected(requireNotNull(appContext.reactContext), candidate)
        candidate
      }
      // Progress is reported at most every 100 ms, plus once the whole file is sent
      var reported = 0L; val response = LocalHttp.request(address, token, file, mime, { !destroyed && id !in cancelled }, { sent -> val now = System.nanoTime(); if (now - reported > 100_000_000L || (file != null && sent == file.length())) { reported = now; sendEvent("progress", mapOf("id" to id, "bytes" to sent, "total" to (file?.length() ?: 0L))) } }) { connection -> connections[id] = connection; if (destroyed || id in cancelled) connection.disconnect() }
      return mapOf("status" to response.status, "body" to response.body, "serverTime" to response.serverTime)
    } catch (e: Exception) {
      // Every failure, including a rejected id or path, gives this same message.
      throw IllegalStateException("Local connection interrupted or unavailable. Check Wi-Fi/hotspot, PC Companion and Windows firewall. Check the PC folder before retrying an upload; its save status may be unknown.")
    } finally { connections.remove(id) }
  }

  override fun definition() = ModuleDefinition {
    Name("LocalTransfer"); Events("progress")
    AsyncFunction("pair") { address: String, token: String, id: String -> request(address, token, null, "", id) }
    AsyncFunction("upload") { address: String, token: String, uri: String, mime: String, id: String -> request(address, token, uri, mime, id) }
    // The id is marked before disconnecting, so a connection registered later is also dropped.
    Function("cancel") { id: String -> cancelled.add(id); connections[id]?.disconnect() }
    // Without release, reusing the id would abort at once.
    Function("release") { id: String -> cancelled.remove(id) }
    OnDestroy { destroyed = true; connections.values.forEach { it.disconnect() }; connections.clear(); cancelled.clear() }
  }
}
