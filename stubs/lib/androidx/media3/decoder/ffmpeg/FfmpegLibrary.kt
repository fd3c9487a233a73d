// Stand-in for media3's FFmpeg extension, which the registry does not serve: it reports the
// extension unavailable, so ExoPlayer keeps to the platform decoders.
package androidx.media3.decoder.ffmpeg

object FfmpegLibrary {
    /**
     * Fixed false; media3's own FfmpegLibrary reports true once its native library loads.
     */
    @JvmStatic
    fun isAvailable(): Boolean = false

    @JvmStatic
    fun getVersion(): String? = null
}
