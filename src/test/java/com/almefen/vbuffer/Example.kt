/*
 * Drives the app from the test side the way Flutter's Dart code would. Dart registers a
 * media-store provider, starts MainActivity and sends MethodCalls through the stub messenger. It
 * records every callback the app makes, in order, in invoked. running holds the taskIds of
 * downloads that got a success reply and have neither finished nor been stopped. Waiting works by
 * repeatedly idling Robolectric's main looper, where the app posts its channel callbacks. Example
 * replays the calls given in the -Dcalls JSON property, and the other test classes reuse Dart.
 */
package com.almefen.vbuffer

import android.os.Looper
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import phone.MediaStoreProvider

/**
 * 示例：像 Flutter 的 Dart 端那样启动 MainActivity，依次发送 -Dcalls 给出的调用，
 * 打印每个回复和应用的每个回调，等到所有回复到齐、所有下载结束或被停止。
 * mvn test -Dtest=Example -Dcalls='[["initYtdl"],["probeUrl","http://127.0.0.1:8000/clip.mp4"]]'
 */
@RunWith(RobolectricTestRunner::class)
class Example {
    @Test
    fun run() {
        val dart = Dart()
        // Each element is an array [method] or [method, argument]. With the default "[]", no calls
        // are sent and run only drains the looper.
        val calls = JSONArray(System.getProperty("calls", "[]"))
        for (i in 0 until calls.length()) {
            val call = calls.getJSONArray(i)
            // opt(1) gives null when there is no second element. A JSON object becomes a HashMap,
            // as the app expects a map, but values nested inside it stay JSON types. A string such
            // as a URL passes through unchanged.
            val args = call.opt(1).let { a ->
                if (a is JSONObject) HashMap(a.keys().asSequence().associateWith { a.get(it) }) else a
            }
            dart.call(call.getString(0), args)
        }
        // Blocks until every started download has reported downloadFinished or been stopped, for
        // at most 120 s.
        dart.waitFor { dart.running.isEmpty() }
    }
}

/** Dart 端：手机的替身就位后启动 MainActivity，经 messenger 调用应用 */
class Dart {
    /**
     * Registered under authority "media", so the app's MediaStore inserts and writes land in this
     * provider's in-memory rows.
     */
    val gallery: MediaStoreProvider = Robolectric.setupContentProvider(MediaStoreProvider::class.java, "media")
    val invoked = ArrayList<Pair<String, Map<*, *>>>()
    val running = HashSet<Any?>()
    /**
     * Declared after gallery because it uses the provider's context. That context sets
     * nativeLibraryDir before the activity is set up, so the Aria2c stub finds libaria2c.so when
     * initYtdl runs.
     */
    private val messenger = run {
        // 如安装程序所做，原生库目录指向 stubs/nativeLibs
        gallery.context!!.applicationInfo.nativeLibraryDir = File("stubs/nativeLibs").absolutePath
        Robolectric.setupActivity(MainActivity::class.java).flutterEngine.dartExecutor.binaryMessenger
    }

    init {
        // Every callback argument is cast to a map, so a non-map argument would throw here.
        // downloadFinished ends the matching task in running.
        messenger.onInvoke = { _, method, arguments ->
            println("<- $method ${show(arguments)}")
            val args = arguments as Map<*, *>
            invoked.add(method to args)
            if (method == "downloadFinished") running.remove(args["taskId"])
        }
    }

    /** 发出调用，等到回复：success、错误码或 notImplemented，及其结果或消息 */
    fun call(method: String, arguments: Any?): Pair<String, Any?> {
        // Null when the argument is not a map.
        val taskId = (arguments as? Map<*, *>)?.get("taskId")
        // The wait also ends if the task is not in running, for example never started or already
        // finished, so stopping such a task does not hang.
        if (method == "stopDownload") {
            // 同用户一样，见到下载的进度后才停止它
            waitFor { taskId !in running || invoked.any { it.first == "updateProgress" && it.second["taskId"] == taskId } }
        }
        // Set by whichever Result method the app calls, possibly after send returns; waitFor polls
        // until it is set.
        var reply: Pair<String, Any?>? = null
        messenger.send("com.almefen.vbuffer", MethodCall(method, arguments), object : MethodChannel.Result {
            override fun success(result: Any?) {
                reply = "success" to result
            }

            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                reply = errorCode to errorMessage
            }

            override fun notImplemented() {
                reply = "notImplemented" to null
            }
        })
        waitFor { reply != null }
        println("$method -> ${reply!!.first} ${show(reply!!.second)}")
        if (reply!!.first == "success") {
            // Only a success reply changes running. A rejected downloadUrl is never tracked, and a
            // rejected stopDownload leaves the task waiting for downloadFinished.
            if (method == "downloadUrl") running.add(taskId) else if (method == "stopDownload") running.remove(taskId)
        }
        return reply!!
    }

    fun waitFor(done: () -> Boolean) {
        // After 120 s, check throws IllegalStateException with the timeout message.
        val end = System.currentTimeMillis() + 120_000
        // Idling before the first check runs already-posted callbacks. So waitFor { true } just
        // drains the main looper once.
        shadowOf(Looper.getMainLooper()).idle()
        while (!done()) {
            check(System.currentTimeMillis() < end) { "等待超时" }
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    /**
     * Byte arrays print as their size, for example a thumbnail as "2048 bytes", and maps are shown
     * value by value. Lists are printed as they are.
     */
    private fun show(value: Any?): Any? = when (value) {
        is ByteArray -> "${value.size} bytes"
        is Map<*, *> -> value.mapValues { show(it.value) }
        else -> value
    }
}
