/*
 * Inflates every file under src/main/res/layout with an inflater taken from a themed activity, so
 * theme attributes resolve. Each failure is collected as its name and cause, and the test fails
 * once, listing all of them.
 */
package com.solmetor

import android.view.LayoutInflater
import android.widget.FrameLayout
import com.solmetor.account.LoginActivity
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class LayoutsTest {

    @Test
    fun everyLayoutInflatesInTheAppTheme() {
        server()
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        val inflater = LayoutInflater.from(activity)
        // The relative path resolves against the test's working directory; list() gives null if
        // that is not a directory, which !! turns into a failure.
        val layouts = File("src/main/res/layout").list()!!.map { it.removeSuffix(".xml") }
        val failed = layouts.mapNotNull { name ->
            try {
                // The layout id is looked up by reflection on R.layout, so a file with no matching
                // field fails with NoSuchFieldException and is reported like an inflate error.
                inflater.inflate(R.layout::class.java.getField(name).getInt(null), FrameLayout(activity), true)
                null
            } catch (e: Exception) {
                "$name: ${e.cause ?: e}"
            }
        }
        assertTrue(failed.joinToString("\n"), failed.isEmpty())
    }
}
