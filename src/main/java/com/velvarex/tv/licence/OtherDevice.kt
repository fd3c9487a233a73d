package com.velvarex.tv.licence

/** Another device, described by its platform, model and when it was last seen. */
data class OtherDevice(val platform: String, val model: String, val lastSeenMs: Long) {
    /**
     * Empty model gives the platform name alone; "tizen" with "QE55" gives "Samsung TV · QE55".
     */
    val label: String get() = if (model.isEmpty()) platformName else "$platformName · $model"

    private val platformName: String
        get() = when (platform) {
            "firetv" -> "Fire TV"
            "androidtv" -> "Android TV"
            "android" -> "Android phone"
            "tizen" -> "Samsung TV"
            "webos" -> "LG TV"
            "ios" -> "iPhone or iPad"
            "windows" -> "Windows PC"
            else -> "another device"
        }
}
