/*
 * Routes each call arriving on the com.almefen.vbuffer method channel to a YtdlUtil or VideoUtil
 * function, handing it the call and its Result so that the function sends the reply itself.
 * Unknown method names get notImplemented. For downloadUrl, the activity also passes a callback
 * that turns each (method, data) pair into an invokeMethod on the same channel. That call is
 * posted to the UI thread whichever thread the callback runs on.
 */
package com.almefen.vbuffer

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

class MainActivity : FlutterActivity() {
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        // The Dart side, and the tests' Dart helper, must send on exactly this channel name.
        // Registering a handler replaces any earlier one for the name.
        val channel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "com.almefen.vbuffer")
        // 按方法名分发到同名函数
        channel.setMethodCallHandler { call, result ->
            when (call.method) {
                "initYtdl" -> YtdlUtil.initYtdl(call, result, this)
                "probeUrl" -> YtdlUtil.probeUrl(call, result)
                "downloadUrl" -> YtdlUtil.downloadUrl(call, result) { method, data ->
                    doInUiThread { channel.invokeMethod(method, data) }
                }
                "stopDownload" -> YtdlUtil.stopDownload(call, result)
                "probeVideo" -> VideoUtil.probeVideo(call, result, ::doInUiThread)
                "copyToGallery" -> VideoUtil.copyToGallery(call, result, this)
                else -> result.notImplemented()
            }
        }
    }

    /**
     * 在主线程执行
     */
    fun doInUiThread(block: () -> Unit) {
        // runOnUiThread runs the block at once when already on the UI thread; otherwise it queues
        // the block on the main looper. In Robolectric tests, queued blocks run only when that
        // looper is idled.
        runOnUiThread(block)
    }
}
