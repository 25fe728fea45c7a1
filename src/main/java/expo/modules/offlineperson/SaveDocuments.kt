/*
 * Saves local files either as one PDF into a chosen document or as JPEGs created inside a chosen
 * folder tree, with an activity check around each file. Any failure deletes what was created,
 * reports cancellation as a status and rethrows other errors.
 */
package expo.modules.offlineperson

import android.net.Uri
import android.provider.DocumentsContract
import java.io.File
import java.util.concurrent.CancellationException

internal suspend fun SheetOutputModule.saveDocuments(pdf: Boolean, chosen: Uri, id: String, sources: List<File>, names: List<String>): Map<String, Any> {
  val created = ArrayList<Uri>()
  // For a PDF save, the chosen document is the target itself, so cleanup deletes it too.
  if (pdf) created += chosen
  try {
    checkActive(id)
    localDestination(chosen)
    val tree = if (pdf) null else DocumentsContract.buildDocumentUriUsingTree(chosen, DocumentsContract.getTreeDocumentId(chosen))
    sources.forEachIndexed { index, source ->
      checkActive(id)
      // names must line up with sources by index; a null result from createDocument becomes an
      // error.
      val target = if (pdf) chosen else DocumentsContract.createDocument(context.contentResolver, tree!!, "image/jpeg", names[index])
        ?: throw IllegalArgumentException("Could not create JPEG in this folder")
      if (!pdf) created += target
      localDestination(target)
      copy(source, target, id)
    }
    checkActive(id)
    return mapOf("status" to "saved", "count" to sources.size)
  } catch (error: Throwable) {
    // Remove every document written so far, including the chosen file for a PDF save.
    val cleanupFailures = created.count { !deleteDocument(it) }
    // When a partial file cannot be removed, this error replaces the original, which is kept as
    // its cause, even if the save was cancelled.
    if (cleanupFailures > 0) throw IllegalStateException("Saving stopped. $cleanupFailures partial file(s) could not be removed; check your chosen folder. Nothing is reported saved.", error)
    // On the JVM, coroutine cancellation is this same exception type, so it is also caught here.
    if (!active(id) || error is CancellationException) return mapOf("status" to "cancelled", "count" to 0)
    throw error
  }
}
