/*
 * Renders each page of the renderer's document into a JPEG preview in dir and returns, in page
 * order, one map per page holding the file uri and page index.
 */
package expo.modules.offlineperson

import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.net.Uri
import java.io.File

internal class RenderPreviews(
    private val module: PdfToolsModule,
    private val id: String,
    private val dir: File
) : (PdfRenderer) -> List<Map<String, Any?>> {
    override fun invoke(renderer: PdfRenderer): List<Map<String, Any?>> {
        // A document with zero pages or more than 50 throws IllegalArgumentException before any
        // preview is written.
        require(renderer.pageCount in 1..50)
        return (0 until renderer.pageCount).map { index ->
            module.checkActive(id)
            renderer.openPage(index).use { page ->
                val width = PdfMath.pixels(page.width.toDouble(), 40)
                val height = PdfMath.pixels(page.height.toDouble(), 40)
                val bitmap = module.bitmap(width, height)
                try {
                    // White comes first because blank page areas stay as they are in the bitmap
                    // and JPEG cannot store transparency.
                    android.graphics.Canvas(bitmap).drawColor(Color.WHITE)
                    page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                    // Files are named by page index, so a second run into the same dir overwrites
                    // earlier previews.
                    val output = File(dir, "input-preview-$index.jpg")
                    module.jpeg(bitmap, output, 65, 0)
                    mapOf("uri" to Uri.fromFile(output).toString(), "index" to index)
                } finally {
                    bitmap.recycle()
                }
            }
        }
    }
}
