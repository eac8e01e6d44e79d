/*
 * Fixed lookup from a short sticker key to its premium sticker, with twelve entries in the pro
 * tier followed by twelve in the max tier.
 */
package com.alneto.android.ui

/**
 * mapOf keeps insertion order, so iterating lists pro stickers before max ones, and a repeated key
 * would keep only its last entry. Effect names are shared across entries (wiggle appears three
 * times), so an effect does not identify a sticker.
 */
val premiumStickerCatalog = mapOf(
    "heart" to PremiumSticker("💖", "قلب نابض", "pulse", "pro"),
    "party" to PremiumSticker("🎉", "احتفال", "burst", "pro"),
    "star" to PremiumSticker("🌟", "نجمة لامعة", "sparkle", "pro"),
    "fire" to PremiumSticker("🔥", "نار متحركة", "flame", "pro"),
    "rocket" to PremiumSticker("🚀", "صاروخ", "launch", "pro"),
    "love" to PremiumSticker("🥰", "حب", "float", "pro"),
    "laugh" to PremiumSticker("🤣", "ضحكة", "wiggle", "pro"),
    "clap" to PremiumSticker("👏", "تصفيق", "clap", "pro"),
    "sun" to PremiumSticker("☀️", "شمس مشرقة", "spin", "pro"),
    "wave" to PremiumSticker("👋", "تحية", "wiggle", "pro"),
    "bolt" to PremiumSticker("⚡", "برق", "flash", "pro"),
    "music" to PremiumSticker("🎶", "موسيقى", "dance", "pro"),
    "crown" to PremiumSticker("👑", "تاج Max", "float", "max"),
    "diamond" to PremiumSticker("💎", "ماسة Max", "sparkle", "max"),
    "galaxy" to PremiumSticker("🪐", "مجرة", "spin", "max"),
    "unicorn" to PremiumSticker("🦄", "يونيكورن", "bounce", "max"),
    "butterfly" to PremiumSticker("🦋", "فراشة", "flutter", "max"),
    "magic" to PremiumSticker("🪄", "سحر", "wiggle", "max"),
    "rainbow" to PremiumSticker("🌈", "قوس قزح", "shimmer", "max"),
    "trophy" to PremiumSticker("🏆", "كأس الفوز", "bounce", "max"),
    "dragon" to PremiumSticker("🐉", "تنين", "float", "max"),
    "cosmos" to PremiumSticker("🌌", "فضاء", "shimmer", "max"),
    "gift" to PremiumSticker("🎁", "هدية", "pop", "max"),
    "gem" to PremiumSticker("🔮", "كرة سحرية", "pulse", "max")
)
