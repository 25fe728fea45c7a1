/*
 * Provides an async read function that returns the clipboard's first item as text, working on the
 * main thread and rejecting text too long to be an activation code.
 */
package expo.modules.offlineperson

import android.content.ClipboardManager
import android.content.Context
import expo.modules.kotlin.functions.Coroutine
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class LicenseClipboardModule : Module() {
    override fun definition() = ModuleDefinition {
        Name("LicenseClipboard")

        AsyncFunction("read") Coroutine {
            withContext(Dispatchers.Main) {
                val context = appContext.reactContext ?: throw IllegalArgumentException("Required value was null.")
                val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                val clip = clipboard.primaryClip
                val text = when {
                    // Only the first item is read; coerceToText turns non-text items into text,
                    // and a missing or empty clip gives an empty string.
                    clip != null && clip.itemCount > 0 -> clip.getItemAt(0)?.coerceToText(context)?.toString()
                    else -> null
                }.orEmpty()
                // Text over 2048 characters makes require throw IllegalArgumentException, so the
                // call rejects instead of returning it.
                require(text.length <= 2048) { "Clipboard text is too long for an activation code." }
                text
            }
        }
    }
}
