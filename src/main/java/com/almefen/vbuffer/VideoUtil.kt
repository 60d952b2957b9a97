/*
 * Handles two Flutter method-channel requests on video files: reading dimensions, duration and an
 * optional thumbnail, and copying a file into the shared video collection. Both methods check the
 * argument map on the calling thread and reply with an INVALID_PARAMS error before any background
 * work starts. The slow part runs in a GlobalScope coroutine on the IO dispatcher, and every reply
 * from there is passed through a UI-thread callback. Each path calls the result exactly once, with
 * either success or error.
 */
package com.almefen.vbuffer

import android.content.ContentValues
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.provider.MediaStore
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.ByteArrayOutputStream
import java.io.File
import kotlin.math.min
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

object VideoUtil {
    /**
     * doInUiThread receives the reply closures, so result is called from the UI thread rather than
     * from the IO worker.
     */
    fun probeVideo(call: MethodCall, result: MethodChannel.Result, doInUiThread: (() -> Unit) -> Unit) {
        val args = call.arguments as? HashMap<*, *>
        if (args == null) {
            result.error("INVALID_PARAMS", "参数非字典格式", null)
            return
        }
        val path = args["path"] as? String
        if (path == null) {
            result.error("INVALID_PARAMS", "参数path不能为空", null)
            return
        }
        val needThumbnail = args["needThumbnail"] as? Boolean
        if (needThumbnail == null) {
            result.error("INVALID_PARAMS", "参数needThumbnail不能为空", null)
            return
        }
        // The retriever is created before the launch and released in finally, whether extraction
        // succeeds or throws.
        val retriever = MediaMetadataRetriever()
        GlobalScope.launch(Dispatchers.IO) {
            try {
                retriever.setDataSource(path)
                // A missing metadata key falls back to 0. A non-numeric value makes toInt throw,
                // and the catch reports it as ERROR.
                val width =
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)
                        ?.toInt() ?: 0
                val height =
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)
                        ?.toInt() ?: 0
                val duration =
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                        ?.toLong() ?: 0L
                // Integer division truncates, so 90500 ms gives 90 s.
                val durationInSeconds = (duration / 1000).toInt()
                var thumbnailData: ByteArray? = null
                if (needThumbnail) {
                    // Embedded artwork bytes are returned as stored. A frame is rendered only when
                    // there is no such artwork.
                    thumbnailData = retriever.embeddedPicture
                    if (thumbnailData == null) {
                        // 取视频中间位置（最多 60 秒处）的帧，单位为微秒
                        val frameTime =
                            min(duration / 2, (60 * 1000).toLong()) * 1000
                        val bitmap =
                            retriever.getFrameAtTime(
                                frameTime,
                                MediaMetadataRetriever.OPTION_CLOSEST
                            )
                        if (bitmap != null) {
                            val outputStream = ByteArrayOutputStream()
                            // PNG is lossless, so the quality value of 100 has no effect on the
                            // output.
                            bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream)
                            thumbnailData = outputStream.toByteArray()
                        }
                    }
                }
                // thumbnailData stays null when no thumbnail was requested or no frame could be
                // decoded.
                doInUiThread {
                    result.success(
                        mapOf(
                            "width" to width,
                            "height" to height,
                            "durationInSeconds" to durationInSeconds,
                            "thumbnailData" to thumbnailData,
                        )
                    )
                }
            } catch (e: Exception) {
                doInUiThread {
                    result.error("ERROR", e.localizedMessage, null)
                }
            } finally {
                retriever.release()
            }
        }
    }

    /**
     * context supplies both the content resolver and the UI-thread callback used for the reply.
     */
    fun copyToGallery(call: MethodCall, result: MethodChannel.Result, context: MainActivity) {
        val args = call.arguments as? HashMap<*, *>
        if (args == null) {
            result.error("INVALID_PARAMS", "参数非字典格式", null)
            return
        }
        val path = args["path"] as? String
        if (path == null) {
            result.error("INVALID_PARAMS", "参数path不能为空", null)
            return
        }
        val file = File(path)
        if (!file.exists()) {
            result.error("INVALID_PARAMS", "文件不存在", null)
            return
        }
        val values = ContentValues().apply {
            put(MediaStore.Video.Media.DISPLAY_NAME, file.name)   // 在相册中的文件名
            put(MediaStore.Video.Media.MIME_TYPE, "video/mp4")    // 类型视频
            put(MediaStore.Video.Media.SIZE, file.length())        // 文件大小
            put(
                MediaStore.Video.Media.RELATIVE_PATH,
                "Movies/视频缓存器"
            )  // 相对路径
            // While IS_PENDING is 1, the new entry is hidden from other apps until the copy
            // completes.
            put(MediaStore.Video.Media.IS_PENDING, 1)      // 设置为挂起状态
        }
        val mContentResolver = context.contentResolver
        // The insert runs on the calling thread. A null uri ends the request before any copying
        // starts.
        val uri = mContentResolver.insert(
            MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values
        )
        if (uri == null) {
            result.error("ERROR", "无法插入媒体库", null)
            return
        }
        GlobalScope.launch(Dispatchers.IO) {
            try {
                // use closes both streams, even when copyTo throws partway through.
                mContentResolver.openOutputStream(uri)?.use { ops ->
                    file.inputStream().use {
                        it.copyTo(ops)
                    }
                }
                // values is cleared so that the update changes only IS_PENDING and does not
                // rewrite the name, type, size or path.
                values.clear()
                values.put(MediaStore.Video.Media.IS_PENDING, 0)
                mContentResolver.update(uri, values, null, null)
                context.doInUiThread {
                    result.success(null)
                }
            } catch (e: Exception) {
                // 保存失败时，应删除占位记录
                mContentResolver.delete(uri, null, null)
                context.doInUiThread {
                    result.error("ERROR", e.localizedMessage, null)
                }
            }
        }
    }
}
