/*
 * Checks MainActivity's dispatch. An unknown method gets notImplemented. probeVideo with a non-map
 * argument gets VideoUtil's INVALID_PARAMS error, which shows that the call reached that function.
 */
package com.almefen.vbuffer

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun channelRoutesByMethodName() {
        val dart = Dart()
        assertEquals("notImplemented" to null, dart.call("noSuchMethod", null))
        assertEquals("INVALID_PARAMS" to "参数非字典格式", dart.call("probeVideo", "x"))
    }
}
