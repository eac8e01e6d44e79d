/*
 * Defines the app's fixed dark palette as fully opaque Compose colors in ARGB hex. It runs from
 * the darkest background, through panels, hover and border shades, to text tones, then accent,
 * cyan and status colors.
 */
package com.alneto.android.ui

import androidx.compose.ui.graphics.Color

object ChatPalette {
    val background = Color(0xFF111218)
    val canvas = Color(0xFF14151D)
    val panel = Color(0xFF1A1B25)
    val raised = Color(0xFF21222F)
    val panelAlt = Color(0xFF342C4B)
    val surfaceHover = Color(0xFF2B2B3B)
    val hairline = Color(0xFF37394C)
    val borderStrong = Color(0xFF51506A)
    val ink = Color(0xFFF3F1FA)
    val textSecondary = Color(0xFFC4C3D4)
    val muted = Color(0xFFA2A2B8)
    val accent = Color(0xFF927CDA)
    val accentHover = Color(0xFFA18BE8)
    val cyan = Color(0xFF79BEDB)
    val success = Color(0xFF48D7AD)
    val warning = Color(0xFFE3AE65)
    val danger = Color(0xFFE78C97)
    val focus = Color(0xFFB3A3F7)
}
