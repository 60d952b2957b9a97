// Flutter 引擎的替身：一个 Activity，onCreate 时建引擎并交给 configureFlutterEngine。
package io.flutter.embedding.android

import android.app.Activity
import android.os.Bundle
import io.flutter.embedding.engine.FlutterEngine

open class FlutterActivity : Activity() {
    lateinit var flutterEngine: FlutterEngine

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        flutterEngine = FlutterEngine(this)
        configureFlutterEngine(flutterEngine)
    }

    /**
     * Empty in this stub. Flutter's FlutterActivity uses this method to register the app's
     * generated plugins.
     */
    open fun configureFlutterEngine(flutterEngine: FlutterEngine) {}
}
