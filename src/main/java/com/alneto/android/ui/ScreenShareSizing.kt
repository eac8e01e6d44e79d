/*
 * Capture size for a shared screen: the display scaled down so its longer side is at most 1280
 * pixels, keeping the aspect ratio, with both sides even (video encoders need even sizes) and at
 * least 2. For example, a 1080x2400 display is captured at 576x1280.
 */
package com.alneto.android.ui

internal object ScreenShareSizing {
    private const val MAX_SIDE = 1280

    fun dimensions(width: Int, height: Int): Pair<Int, Int> {
        val scale = minOf(1.0, MAX_SIDE.toDouble() / maxOf(width, height))
        fun even(side: Int) = ((side * scale).toInt() / 2 * 2).coerceAtLeast(2)
        return even(width) to even(height)
    }
}
