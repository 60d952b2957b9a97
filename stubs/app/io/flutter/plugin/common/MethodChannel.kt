// Flutter 引擎的替身：BinaryMessenger 是 Dart 一端所在之处，
// Dart 端用 send 调用应用，应用用 invokeMethod 调用的方法交给 onInvoke。
package io.flutter.plugin.common

class MethodCall(val method: String, val arguments: Any?)

class BinaryMessenger {
    internal val handlers = HashMap<String, MethodChannel.MethodCallHandler>()
    var onInvoke: (channel: String, method: String, arguments: Any?) -> Unit = { _, _, _ -> }

    fun send(channel: String, call: MethodCall, result: MethodChannel.Result) {
        handlers[channel]?.onMethodCall(call, result) ?: result.notImplemented()
    }
}

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    interface Result {
        fun success(result: Any?)
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
        fun notImplemented()
    }

    fun interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    fun setMethodCallHandler(handler: MethodCallHandler) {
        messenger.handlers[name] = handler
    }

    /**
     * Here the arguments reach onInvoke as the same objects. Flutter's MethodChannel encodes them
     * with its standard codec, which throws on types it cannot encode.
     */
    fun invokeMethod(method: String, arguments: Any?) {
        messenger.onInvoke(name, method, arguments)
    }
}
