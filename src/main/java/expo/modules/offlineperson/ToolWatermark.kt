/*
 * Draws a fixed stroke path as a rotated, semi-transparent two-tone watermark centred in a
 * rectangle, either a whole bitmap or a region of a given canvas. The bitmap overload just wraps
 * the bitmap in a canvas and passes its full size.
 */
package expo.modules.offlineperson

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import androidx.core.graphics.PathParser
import kotlin.math.min

internal object ToolWatermark {
    private const val TRIAL =
        "M0 0H16M8 0V20M22 20V0H32Q38 0 38 6Q38 12 32 12H22M30 12L38 20M44 0V20M50 20L58 0L66 20M53 13H63M72 0V20H84"

    fun draw(bitmap: Bitmap) {
        draw(Canvas(bitmap), 0f, 0f, bitmap.width.toFloat(), bitmap.height.toFloat())
    }

    fun draw(canvas: Canvas, x: Float, y: Float, width: Float, height: Float) {
        // The path spans 84 by 20 units and is fitted to 72% of the width or 30% of the height,
        // whichever is smaller; 1000 by 500 gives min(8.57, 7.5) = 7.5.
        val scale = min(width * 0.72f / 84f, height * 0.30f / 20f)
        if (scale <= 0f) return

        val strokePath = requireNotNull(PathParser.createPathFromPathData(TRIAL))
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeCap = Paint.Cap.ROUND
            strokeJoin = Paint.Join.ROUND
        }

        // Save and restore leave the caller's canvas transform as it was.
        canvas.save()

        canvas.translate(x + width / 2f, y + height / 2f)
        canvas.rotate(-28f)
        canvas.scale(scale, scale)
        // Shifting by half the path's extent puts its middle on the centre; stroke widths are in
        // path units, so they scale too.
        canvas.translate(-42f, -10f)

        // The wider light stroke goes first and the narrower dark one on top, leaving a pale
        // outline.
        paint.strokeWidth = 5.0f
        paint.color = Color.argb(140, 255, 255, 255)
        canvas.drawPath(strokePath, paint)

        paint.strokeWidth = 2.6f
        paint.color = Color.argb(140, 16, 58, 133)
        canvas.drawPath(strokePath, paint)

        canvas.restore()
    }
}
