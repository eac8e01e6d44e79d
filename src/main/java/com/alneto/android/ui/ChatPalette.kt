/*
 * Defines the app's fixed dark palette as fully opaque Compose colors in ARGB hex. It runs from
 * the darkest background, through panels, hover and border shades, to text tones, then accent,
 * cyan and status colors.
 */
package com.alneto.android.ui

import androidx.compose.ui.graphics.Color

object ChatPalette {
    val Background = Color(0xFF111218)
    val Canvas = Color(0xFF14151D)
    val Panel = Color(0xFF1A1B25)
    val Raised = Color(0xFF21222F)
    val PanelAlt = Color(0xFF342C4B)
    val SurfaceHover = Color(0xFF2B2B3B)
    val Hairline = Color(0xFF37394C)
    val BorderStrong = Color(0xFF51506A)
    val Ink = Color(0xFFF3F1FA)
    val TextSecondary = Color(0xFFC4C3D4)
    val Muted = Color(0xFFA2A2B8)
    val Accent = Color(0xFF927CDA)
    val AccentHover = Color(0xFFA18BE8)
    val Cyan = Color(0xFF79BEDB)
    val Success = Color(0xFF48D7AD)
    val Warning = Color(0xFFE3AE65)
    val Danger = Color(0xFFE78C97)
    val Focus = Color(0xFFB3A3F7)
}
