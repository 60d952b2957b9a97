// youtubedl-android 的 aria2c 模块的替身（该模块不在任何仓库中）：
// init 只检查下载所用的 aria2c 程序（应用原生库目录中的 libaria2c.so）在不在。
package com.yausername.aria2c

import android.content.Context
import com.yausername.youtubedl_android.YoutubeDLException
import java.io.File

object Aria2c {
    @JvmStatic
    fun getInstance() = this

    fun init(context: Context) {
        val aria2c = File(context.applicationInfo.nativeLibraryDir, "libaria2c.so")
        if (!aria2c.canExecute()) {
            throw YoutubeDLException("aria2c not found: $aria2c")
        }
    }
}
