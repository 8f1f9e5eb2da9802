package com.patrykandpatrick.vico.core.common.shader

import android.graphics.LinearGradient
import android.graphics.Shader
import com.patrykandpatrick.vico.core.common.DrawingContext
import java.util.Objects
import kotlin.text.HexFormat
import kotlin.text.toHexString

/**
 * Supplies a given [LinearGradient] to a [Paint], adjusting it to fit the drawn area.
 *
 * @property colors The gradient style's colors.
 * @property positions The relative position [0f, 1f] of each corresponding color in [colors].
 * @property isHorizontal Sets whether the gradient should evolve horizontally or vertically.
 */
public class LinearGradientShaderProvider(
  private val colors: IntArray,
  private val positions: FloatArray?,
  private val isHorizontal: Boolean,
) : CachingShaderProvider() {
  override fun createShader(context: DrawingContext, left: Float, top: Float, right: Float, bottom: Float): Shader {
    return if (isHorizontal) {
      // The end point shares the top edge, so the color changes only along x. CLAMP repeats the
      // edge colors outside the bounds.
      LinearGradient(left, top, right, top, colors, positions, Shader.TileMode.CLAMP)
    } else {
      LinearGradient(left, top, left, bottom, colors, positions, Shader.TileMode.CLAMP)
    }
  }

  /**
   * The key embeds toString(), so providers with different colors, positions or direction, or
   * different bounds, never share a cached shader.
   */
  override fun createKey(left: Float, top: Float, right: Float, bottom: Float): String {
    return "$this$left,$top,$right,$bottom"
  }

  override fun equals(other: Any?): Boolean {
    // Arrays are compared by content. A null positions matches only another null.
    return this === other || other is LinearGradientShaderProvider &&
      colors.contentEquals(other.colors) && positions.contentEquals(other.positions) &&
      isHorizontal == other.isHorizontal
  }

  override fun hashCode(): Int {
    return Objects.hash(colors.contentHashCode(), positions.contentHashCode(), isHorizontal)
  }

  override fun toString(): String {
    return "LinearGradientShader(colors=${colors.joinToString(prefix = "[", postfix = "]") {
      it.toHexString(HexFormat.UpperCase)
    }}, positions=${
      positions?.joinToString(prefix = "[", postfix = "]") {
        it.toString()
      }
    }, isHorizontal=$isHorizontal)"
  }
}
