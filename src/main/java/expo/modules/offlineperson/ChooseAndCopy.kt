/*
 * Lets the user choose one or more PDFs, then copies each one on the IO dispatcher through copyPdf
 * with its position in the list. If any copy fails, the operation's export folder in the cache
 * directory is deleted and the error is rethrown.
 */
package expo.modules.offlineperson

import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File

internal suspend fun PdfToolsModule.chooseAndCopy(multiple: Boolean, operationId: String): List<Map<String, Any?>> {
    val chosen = choose(multiple, operationId)
    // The limit is checked after choosing, so 21 picks throw before anything is copied.
    require(chosen.size <= 20) { "Choose at most 20 PDFs" }
    return withContext(Dispatchers.IO) { copyChosen(chosen, operationId) }
}

private fun PdfToolsModule.copyChosen(chosen: List<Uri>, operationId: String):
    List<Map<String, Any?>> = try {
        chosen.mapIndexed { index, uri ->
            copyPdf(uri, operationId, index)
        }
    } catch (error: Throwable) {
        // Clears copies already made for earlier files before rethrowing.
        File(context.cacheDir, "photosetu-exports/$operationId").deleteRecursively()
        throw error
    }
