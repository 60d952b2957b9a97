/*
 * Connects Flutter method-channel calls to the youtubedl-android library for initializing the
 * bundled youtube-dl, FFmpeg and aria2c, probing a URL for metadata, and starting and stopping
 * downloads. initYtdl sets up the library singletons that the other methods then call. probeUrl
 * and downloadUrl do their blocking work in GlobalScope coroutines on the IO dispatcher.
 * downloadUrl answers at once and later reports through the channelInvoke callback. The taskId
 * given to downloadUrl also names the running process, which is how stopDownload finds it.
 */
package com.almefen.vbuffer

import android.content.Context
import com.yausername.aria2c.Aria2c
import com.yausername.ffmpeg.FFmpeg
import com.yausername.youtubedl_android.YoutubeDL
import com.yausername.youtubedl_android.YoutubeDLRequest
import io.flutter.Log
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object YtdlUtil {
    /**
     * 初始化自带youtubedl、ffmpeg和aria2c，直接调起不需要参数
     */
    fun initYtdl(call: MethodCall, result: MethodChannel.Result, context: Context) {
        Log.e("ytdl", "Initializing ytdl")
        try {
            // The three libraries are initialized in sequence inside one try, so an exception from
            // one skips the rest.
            YoutubeDL.getInstance().init(context)
            FFmpeg.getInstance().init(context)
            Aria2c.getInstance().init(context)
        } catch (e: Exception) {
            Log.e("ytdl", "Ytdl init failed with exception: $e")
        }

        // Success is returned whether or not initialization threw, so a failure shows up only in
        // the log.
        result.success(null)
    }


    /**
     * 探测Url返回信息
     */
    fun probeUrl(call: MethodCall, result: MethodChannel.Result) {
        GlobalScope.launch(Dispatchers.IO) { //start coroutine on the IO dispatcher
            try {
                // The arguments must be a bare URL string; a cast failure is caught below and
                // returned as YTDL ERROR.
                val inputUrl = call.arguments as String
                val info = YoutubeDL.getInstance().getInfo(inputUrl)

                // The info object is flattened into plain maps so the channel codec can send it.
                // If formats is null, details is null too.
                val parsedInfo = info.run {
                    mapOf(
                        "id" to id,
                        "title" to title,
                        "description" to description,
                        "uploader" to uploader,
                        "uploaderId" to uploaderId,
                        "uploadDate" to uploadDate,
                        "duration" to duration,
                        "viewCount" to viewCount,
                        "likeCount" to likeCount,
                        "dislikeCount" to dislikeCount,
                        "averageRating" to averageRating,
                        "thumbnail" to thumbnail,
                        "webpageUrl" to webpageUrl,
                        "infoUrl" to url,
                        "details" to formats?.map {
                            // Each format becomes one map, so details is a list in the same order
                            // as formats.
                            it.run {
                                mapOf(
                                    "url" to url,
                                    "format" to format,
                                    "formatId" to formatId,
                                    "width" to width,
                                    "height" to height,
                                    "aCodec" to acodec,
                                    "vCodec" to vcodec,
                                    "fps" to fps,
                                    "tbr" to tbr,
                                    "fileSize" to fileSize,
                                    "fileSizeApproximate" to fileSizeApproximate
                                )
                            }
                        }
                    )
                }

                // Both the reply and the error are switched back to the main thread before they
                // are sent to Flutter.
                withContext(Dispatchers.Main) {
                    result.success(parsedInfo)
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    result.error("YTDL ERROR", e.message, null)
                }
            }
        }
    }


    /**
     * 下载Url
     */
    fun downloadUrl(
        call: MethodCall,
        result: MethodChannel.Result,
        channelInvoke: (method: String, data: HashMap<String, Any?>) -> Unit
    ) {
        // The unchecked cast accepts any HashMap. Fields are checked in order, and the first
        // missing or non-string one is reported, after which the method returns without starting
        // anything.
        val args = call.arguments as? HashMap<String, Any?> ?: run {
            result.error("INVALID_PARAMS", "参数非字典格式", null)
            return
        }

        // 校验并转换参数类型
        val taskId = args["taskId"] as? String ?: run {
            result.error("INVALID_PARAMS", "参数taskId不能为空", null)
            return
        }
        val url = args["url"] as? String ?: run {
            result.error("INVALID_PARAMS", "参数url不能为空", null)
            return
        }
        val name = args["name"] as? String ?: run {
            result.error("INVALID_PARAMS", "参数name不能为空", null)
            return
        }
        val dirPath = args["dirPath"] as? String ?: run {
            result.error("INVALID_PARAMS", "参数dirPath不能为空", null)
            return
        }

        // 可选参数
        val f = args["f"] as? String

        // Success only means the arguments were accepted. Progress and the final outcome arrive
        // later through channelInvoke, tagged with taskId.
        result.success(null)


        val request = YoutubeDLRequest(url)
        if (f != null) {
            // The optional f value is passed unchanged to youtube-dl's format selector.
            request.addOption("-f", f)
        }
        // 替换文件名中的部分非法字符
        val safeName = name
            .replace(" ", "_")   // 空格 → 下划线
            .replace(":", "_")   // 冒号 → 下划线
            .replace("/", "_")   // 斜杠 → 下划线
        // Downloads go through the bundled aria2c instead of youtube-dl's own downloader.
        request.addOption("--downloader", "libaria2c.so")
        // youtube-dl fills in the extension. For example, dirPath "/d" and name "My: Clip" give
        // "/d/My__Clip.%(ext)s".
        request.addOption("-o", "$dirPath/$safeName.%(ext)s")
        // The download runs on the IO dispatcher because execute blocks until the process exits; a
        // Throwable from it (a failed or stopped run) is sent as downloadFinished with its message
        // in err.
        GlobalScope.launch(Dispatchers.IO) {
            try {
                // The taskId is passed to execute as the process id so that stopDownload can
                // destroy this process. Each progress line is forwarded as an updateProgress
                // event.
                val resp = YoutubeDL.execute(request, taskId) { progress, etaInSeconds, line ->
                    channelInvoke(
                        "updateProgress", hashMapOf(
                            "taskId" to taskId,
                            "progress" to progress,
                            "etaInSeconds" to etaInSeconds,
                            "str" to line
                        )
                    )
                }
                // A normal finish reports every response field, including exitCode. Only the catch
                // branch sends a map with just taskId and err, so receivers must handle missing
                // keys.
                channelInvoke(
                    "downloadFinished", hashMapOf(
                        "taskId" to taskId,
                        "err" to resp.err,
                        "out" to resp.out,
                        "command" to resp.command,
                        "exitCode" to resp.exitCode,
                        "elapsedTime" to resp.elapsedTime
                    )
                )
            } catch (e: Throwable) {
                channelInvoke(
                    "downloadFinished",
                    hashMapOf("taskId" to taskId, "err" to (e.message ?: e.toString()))
                )
            }
        }
    }

    /**
     * 停止下载
     */
    fun stopDownload(call: MethodCall, result: MethodChannel.Result) {
        try {
            // Arguments are checked the same way as in downloadUrl.
            val args = call.arguments as? HashMap<String, Any?> ?: run {
                result.error("INVALID_PARAMS", "参数非字典格式", null)
                return
            }

            // 校验并转换参数类型
            val taskId = args["taskId"] as? String ?: run {
                result.error("INVALID_PARAMS", "参数taskId不能为空", null)
                return
            }


            // The stopped download's coroutine then reports its end through downloadFinished.
            YoutubeDL.destroyProcessById(taskId)
            // Success is sent right after the destroy request, whether or not a process with that
            // id was running.
            result.success(null)
        } catch (e: Exception) {
            // Exceptions raised while reading arguments or destroying the process are returned as
            // STOP_DOWNLOAD_ERROR.
            result.error("STOP_DOWNLOAD_ERROR", e.message, null)
        }
    }
}
