/*
 * Checks LinearGradientShaderProvider by painting its shaders over a shared 200×100 bitmap and
 * reading pixels back, then checks per-area shader caching and content-based equality. Each
 * reading goes through reddish, which repaints the whole bitmap first, so it reflects only the
 * shader passed in.
 */
package com.patrykandpatrick.vico.core.common.shader

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Shader
import com.patrykandpatrick.vico.core.common.DrawingContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * NATIVE graphics makes Robolectric really rasterize the paint, so getPixel returns the drawn
 * colors.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LinearGradientShaderProviderTest {
    private val colors = intArrayOf(Color.RED, Color.BLUE)
    private val bitmap = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)
    private val context = DrawingContext(Canvas(bitmap))

    /** Paints the whole bitmap with [shader] and says whether the pixel is more red than blue. */
    private fun reddish(shader: Shader, x: Int, y: Int): Boolean {
        Canvas(bitmap).drawPaint(Paint().apply { this.shader = shader })
        val pixel = bitmap.getPixel(x, y)
        return Color.red(pixel) > Color.blue(pixel)
    }

    @Test
    fun gradientRunsAlongItsDirectionFittedToTheArea() {
        val horizontal = LinearGradientShaderProvider(colors, null, isHorizontal = true)
            .getShader(context, 100f, 0f, 200f, 100f)
        // The area spans x 100 to 200: x 50 (left of it) and x 110 read red, and x 190 reads blue
        // at both top and bottom.
        assertEquals(listOf(true, true, false, false), listOf(reddish(horizontal, 50, 50), reddish(horizontal, 110, 95),
            reddish(horizontal, 190, 5), reddish(horizontal, 190, 95)))

        val vertical = LinearGradientShaderProvider(colors, null, isHorizontal = false)
            .getShader(context, 0f, 0f, 200f, 100f)
        // Over the full bitmap, y 10 is red and y 90 is blue at both side edges, so the color
        // follows y only.
        assertEquals(listOf(true, true, false, false), listOf(reddish(vertical, 5, 10), reddish(vertical, 195, 10),
            reddish(vertical, 5, 90), reddish(vertical, 195, 90)))
    }

    @Test
    fun sameAreaReusesTheShaderAndEqualityFollowsColorsAndPositions() {
        val provider = LinearGradientShaderProvider(colors, floatArrayOf(0f, 1f), isHorizontal = true)
        val shader = provider.getShader(context, 0f, 0f, 10f, 10f)
        // The same bounds give the identical instance, and a width of 20 instead of 10 gives a
        // different one.
        assertSame(shader, provider.getShader(context, 0f, 0f, 10f, 10f))
        assertNotSame(shader, provider.getShader(context, 0f, 0f, 20f, 10f))

        // A copied color array still compares equal, so equality goes by contents; positions count
        // too, and null differs from an explicit 0 and 1.
        val same = LinearGradientShaderProvider(colors.copyOf(), floatArrayOf(0f, 1f), isHorizontal = true)
        assertEquals(provider, same)
        assertEquals(provider.hashCode(), same.hashCode())
        assertNotEquals(provider, LinearGradientShaderProvider(colors, floatArrayOf(0f, 0.5f), isHorizontal = true))
        assertNotEquals(provider, LinearGradientShaderProvider(colors, null, isHorizontal = true))
    }
}
