// Flutter 引擎的替身（engine 不在任何仓库中）：只有本应用调用的成员。
package io.flutter

object Log {
    fun e(tag: String, message: String) {
        android.util.Log.e(tag, message)
    }
}
