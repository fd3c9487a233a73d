package com.velvarex.tv.licence

// Wire-level platform name → a human string; unknown names fall back to "another device".
fun platformDisplayName(platform: String): String = when (platform) {
    "ios" -> "iPhone or iPad"
    "tizen" -> "Samsung TV"
    "webos" -> "LG TV"
    "windows" -> "Windows PC"
    "android" -> "Android phone"
    "androidtv" -> "Android TV"
    "firetv" -> "Fire TV"
    else -> "another device"
}
