/*
 * Display data for one premium sticker: emoji, title, animation effect name and tier.
 */
package com.alneto.android.ui

data class PremiumSticker(val emoji: String, val title: String, val effect: String, val tier: String)
