// 手机媒体框架的替身：MediaMetadataRetriever 的 Robolectric shadow（在 robolectric.properties 中登记），
// 用 Debian 的 ffprobe/ffmpeg 读真实的视频文件。
package phone

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(MediaMetadataRetriever::class)
class ShadowMediaMetadataRetriever {
    private lateinit var path: String
    private lateinit var info: Map<String, String>

    @Implementation
    fun setDataSource(path: String) {
        val out = run("ffprobe", "-v", "error", "-select_streams", "V:0", "-show_entries",
            "stream=width,height:format=duration", "-of", "default=nw=1", path)
            ?: throw IllegalArgumentException("setDataSource failed: $path")
        this.path = path
        info = String(out).lines().filter { '=' in it }
            .associate { it.substringBefore('=') to it.substringAfter('=') }
    }

    @Implementation
    fun extractMetadata(keyCode: Int): String? = when (keyCode) {
        MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH -> info["width"]
        MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT -> info["height"]
        MediaMetadataRetriever.METADATA_KEY_DURATION ->
            info["duration"]?.toDoubleOrNull()?.let { (it * 1000).toLong().toString() }
        else -> null
    }

    /** 附带的封面图原样的字节，没有时为 null */
    @Implementation
    fun getEmbeddedPicture(): ByteArray? =
        run("ffmpeg", "-v", "error", "-i", path, "-map", "0:v", "-map", "-0:V", "-c", "copy",
            "-f", "image2pipe", "-")?.takeIf { it.isNotEmpty() }

    /** timeUs 处（微秒）的一帧 */
    @Implementation
    fun getFrameAtTime(timeUs: Long, option: Int): Bitmap? =
        run("ffmpeg", "-v", "error", "-ss", "${timeUs / 1e6}", "-i", path, "-map", "0:V:0",
            "-frames:v", "1", "-c:v", "png", "-f", "image2pipe", "-")
            ?.takeIf { it.isNotEmpty() }?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }

    private fun run(vararg command: String): ByteArray? {
        val process = ProcessBuilder(*command).redirectError(ProcessBuilder.Redirect.DISCARD).start()
        val out = process.inputStream.readBytes()
        return if (process.waitFor() == 0) out else null
    }
}
