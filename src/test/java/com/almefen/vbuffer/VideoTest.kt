/*
 * Tests probeVideo and copyToGallery through Dart, on clips built with the ffmpeg found on the
 * test machine. The app's metadata and frames come from the ShadowMediaMetadataRetriever stub, and
 * gallery writes go through the MediaStoreProvider stub into target/gallery. Each test gets a
 * fresh Dart and a fresh temporary directory.
 */
package com.almefen.vbuffer

import android.graphics.BitmapFactory
import android.graphics.Color
import android.provider.MediaStore.MediaColumns
import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class VideoTest {
    private val dart = Dart()
    private val dir = Files.createTempDirectory("video").toFile()
    private val video = File(dir, "v.mp4").path

    /** 用 ffmpeg 做 64x48、2.5 秒的视频，1.2 秒前红色、之后蓝色 */
    init {
        // A lavfi colour source with a blue box that fills the frame from t ≥ 1.2 s, so any frame
        // after that point is blue.
        ffmpeg("-f", "lavfi", "-i", "color=red:s=64x48:d=2.5,drawbox=c=blue:t=fill:enable='gte(t,1.2)'", video)
    }

    private fun ffmpeg(vararg args: String) =
        assertEquals(0, ProcessBuilder("ffmpeg", "-v", "error", *args).inheritIO().start().waitFor())

    private fun probe(path: String, needThumbnail: Boolean?) =
        dart.call("probeVideo", hashMapOf("path" to path, "needThumbnail" to needThumbnail))

    @Test
    fun probeVideo() {
        val info = probe(video, true).second as Map<*, *>
        // The 2.5 s clip is expected as 2, so the fraction of a second is dropped.
        assertEquals(listOf(64, 48, 2), listOf(info["width"], info["height"], info["durationInSeconds"]))
        // 1.25 秒处的帧，已是蓝色
        val png = info["thumbnailData"] as ByteArray
        // The centre pixel of the 64x48 frame.
        val pixel = BitmapFactory.decodeByteArray(png, 0, png.size).getPixel(32, 24)
        assertTrue(Color.blue(pixel) > Color.red(pixel))
        // With needThumbnail false, no thumbnail is returned.
        assertNull((probe(video, false).second as Map<*, *>)["thumbnailData"])
    }

    @Test
    fun probeVideoPrefersCover() {
        val cover = File(dir, "cover.png")
        // A single 8x8 green frame saved as PNG.
        ffmpeg("-f", "lavfi", "-i", "color=green:s=8x8", "-frames:v", "1", cover.path)
        val withCover = File(dir, "c.mp4").path
        // Streams are copied unchanged, and the second video stream is marked attached_pic. The
        // stub's getEmbeddedPicture maps all video streams except non-attached ones, so it returns
        // exactly this PNG.
        ffmpeg("-i", video, "-i", cover.path, "-map", "0", "-map", "1", "-c", "copy",
            "-disposition:v:1", "attached_pic", withCover)
        // Byte-for-byte equal, so the cover is returned as stored rather than a frame re-encoded
        // from the video.
        assertArrayEquals(cover.readBytes(), (probe(withCover, true).second as Map<*, *>)["thumbnailData"] as ByteArray)
    }

    @Test
    fun probeVideoErrors() {
        assertEquals("INVALID_PARAMS" to "参数needThumbnail不能为空", probe(video, null))
        // The missing file makes ffprobe fail, so the stub's setDataSource throws and the app
        // replies with code ERROR.
        assertEquals("ERROR", probe("$video.x", true).first)
    }

    @Test
    fun copyToGallery() {
        assertEquals("success" to null, dart.call("copyToGallery", hashMapOf("path" to video)))
        // target/gallery plus the RELATIVE_PATH Movies/视频缓存器/ and the DISPLAY_NAME v.mp4, as the
        // stub provider lays files out.
        assertArrayEquals(File(video).readBytes(), File("target/gallery/Movies/视频缓存器/v.mp4").readBytes())
        val row = dart.gallery.rows.values.single()
        // IS_PENDING ends at 0, so after the copy the app updates the row it inserted.
        assertEquals(listOf("video/mp4", File(video).length(), 0),
            listOf(row.getAsString(MediaColumns.MIME_TYPE), row.getAsLong(MediaColumns.SIZE), row.getAsInteger(MediaColumns.IS_PENDING)))
    }

    @Test
    fun copyToGalleryErrors() {
        assertEquals("INVALID_PARAMS" to "文件不存在", dart.call("copyToGallery", hashMapOf("path" to "$video.x")))
        // 复制失败时占位的行被删除
        assertEquals("ERROR", dart.call("copyToGallery", hashMapOf("path" to dir.path)).first)
        assertTrue(dart.gallery.rows.isEmpty())
    }
}
