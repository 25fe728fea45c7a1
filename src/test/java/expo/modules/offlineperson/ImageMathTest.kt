package expo.modules.offlineperson

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

/** The image rules the jobs rest on, on small arrays. */
class ImageMathTest {
  private fun grey(value: Int) = (0xff shl 24) or (value * 0x010101)

  @Test
  fun maskSampleAndComposite() {
    // Pixel centres align: two columns sampled to four give 0, .25, .75, 1; NaN reads as 0.
    assertArrayEquals(floatArrayOf(0f, .25f, .75f, 1f), FloatArray(4) { MaskMath.sample(floatArrayOf(0f, 1f), 2, 1, it, 0, 4, 1) }, 1e-6f)
    assertEquals(0f, MaskMath.sample(floatArrayOf(Float.NaN), 1, 1, 0, 0, 3, 3))
    assertEquals(grey(150), MaskMath.composite(grey(200), grey(100), .5f))
    // A transparent source leaves the opaque background.
    assertEquals(grey(100), MaskMath.composite(0x00c8c8c8, grey(100), 1f))
  }

  @Test
  fun maskRefine() {
    // Rows of a 4 x 4 letterbox mask hold 0, 1/3, 2/3, 1; a 4 x 2 image sits in rows 1 and 2.
    assertArrayEquals(FloatArray(8) { if (it < 4) 1 / 3f else 2 / 3f },
      MaskRefine.fromLetterbox(FloatArray(16) { it / 4 / 3f }, 4, 4, 2), 1e-6f)

    // Foreground columns 30..69 from row 20 of a 100 x 80 mask: a 45 px crop on the top band.
    assertArrayEquals(intArrayOf(27, 15, 45), MaskRefine.headCrop(FloatArray(8000) { if (it % 100 in 30..69 && it / 100 >= 20) 1f else 0f }, 100, 80))
    assertNull(MaskRefine.headCrop(FloatArray(8000) { .5f }, 100, 80))

    // A dark square with a light hole the model missed, and a stray dark speck, on light: the
    // hole is filled, the speck dropped.
    val square = { i: Int -> i % 40 in 10..29 && i / 40 in 10..29 }
    val hole = { i: Int -> i % 40 in 17..22 && i / 40 in 17..22 }
    val speck = { i: Int -> i % 40 in 2..3 && i / 40 in 35..36 }
    val pixels = IntArray(1600) { if ((square(it) && !hole(it)) || speck(it)) grey(30) else grey(230) }
    val alpha = MaskRefine.refine(FloatArray(1600) { if ((square(it) && !hole(it)) || speck(it)) .9f else 0f }, pixels, 40, 40)
    val inner = { i: Int -> i % 40 in 12..27 && i / 40 in 12..27 }
    assertTrue((0 until 1600).all { if (inner(it)) alpha[it] > .9f else square(it) || alpha[it] < .1f })
  }

  @Test
  fun enhanceLevelsAndCancellation() {
    // A low-contrast ramp of 70..196: each level stretches it further; the input stays as it was.
    val source = IntArray(64 * 64) { grey(70 + it % 64 * 2) }
    val copy = source.clone()
    val spreads = (0..2).map { level -> EnhanceMath.enhance(source, 64, 64, level) { true }.map { it and 255 }.let { it.max() - it.min() } }
    assertTrue(spreads.toString(), 126 < spreads[0] && spreads[0] < spreads[1] && spreads[1] < spreads[2])
    assertArrayEquals(copy, source)
    listOf(-1, 3).forEach { level -> assertThrows(IllegalArgumentException::class.java) { EnhanceMath.enhance(source, 64, 64, level) { true } } }
    assertThrows(IllegalStateException::class.java) { EnhanceMath.enhance(source, 64, 64, 1) { false } }
  }

  @Test
  fun cardCornersAndLayout() {
    assertTrue(CardMath.validCorners(doubleArrayOf(0.0, 0.0, 1.0, 0.0, 1.0, 1.0, 0.0, 1.0)))
    // A card may fill a small part of the photo.
    assertTrue(CardMath.validCorners(doubleArrayOf(.4, .4, .5, .41, .5, .46, .4, .45)))
    listOf(
      doubleArrayOf(0.0, 0.0, 1.0, 1.0, 1.0, 0.0, 0.0, 1.0), // crossing edges
      doubleArrayOf(0.0, 0.0, .5, .5, 1.0, 1.0, 0.0, 1.0), // three corners on a line
      doubleArrayOf(0.0, 0.0, 1.1, 0.0, 1.0, 1.0, 0.0, 1.0),
      doubleArrayOf(0.0, 0.0, Double.NaN, 0.0, 1.0, 1.0, 0.0, 1.0),
    ).forEach { assertFalse(CardMath.validCorners(it)) }

    // Four rows fit within the margins, centred: (210 - 176.2) / 2 = 16.9 mm from the left.
    val rows = CardMath.layout(4)
    assertArrayEquals(doubleArrayOf(16.9, 10.0, 85.6, 53.98, 0.0), rows[0], 1e-9)
    assertArrayEquals(doubleArrayOf(107.5, 10 + 3 * 58.98, 85.6, 53.98, 1.0), rows[7], 1e-9)
    listOf(0, 5).forEach { copies -> assertThrows(IllegalArgumentException::class.java) { CardMath.layout(copies) } }
    assertEquals(72.0, CardMath.points(25.4), 1e-9)
  }
}
