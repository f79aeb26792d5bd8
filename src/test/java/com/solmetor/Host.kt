package com.solmetor

import android.os.Looper.getMainLooper
import com.solmetor.stubs.ApiServer
import org.robolectric.Shadows.shadowOf

/** The REST stand-in, fresh for each test; call before the app's first request. */
fun server(): ApiServer = ApiServer.shared().also { it.reset() }

/**
 * Runs the main looper until [done] holds: replies come back from Rx's io threads, so this waits
 * for them in a bounded loop.
 */
fun waitUntil(done: () -> Boolean) {
    repeat(200) {
        shadowOf(getMainLooper()).idle()
        if (done()) return
        Thread.sleep(25)
    }
    throw AssertionError("the app did not get there in time")
}
