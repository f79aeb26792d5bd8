/*
 * Two Robolectric start-up tests: one checks that the app's launcher intent resolves to
 * LoginActivity and that the login form shows its fields, the other that the seeded user lands on
 * MainActivity after login. Each test first calls server(), so the API server, Picasso's provider
 * and the local broadcast registry start fresh for it.
 */
package com.solmetor

import android.view.View
import android.widget.Button
import android.widget.EditText
import com.solmetor.account.LoginActivity
import com.solmetor.util.User
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppStartTest {

    @Test
    fun theLauncherOpensTheLoginForm() {
        server()
        val app = RuntimeEnvironment.getApplication()
        // getLaunchIntentForPackage returns null when no activity is declared as launcher, so the
        // !! makes that case a test failure rather than a later null error.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(LoginActivity::class.java.name, launch.component!!.className)

        // The launch intent itself is passed in, so the activity starts exactly as the launcher
        // would start it; setup() runs it through create to resume.
        val login = Robolectric.buildActivity(LoginActivity::class.java, launch).setup().get()
        val form = login.findViewById<View>(R.id.email_login_form)
        // the form shows once the stand-in has answered the version check
        waitUntil { form.visibility == View.VISIBLE }

        assertEquals(View.VISIBLE, login.findViewById<EditText>(R.id.username).visibility)
        assertEquals(View.VISIBLE, login.findViewById<EditText>(R.id.password).visibility)
        assertEquals(View.VISIBLE, login.findViewById<Button>(R.id.email_sign_in_button).visibility)
    }

    @Test
    fun theSeededUserLogsInToTheMainScreen() {
        server()
        val main = logIn()
        // logIn() uses its default credentials; User.INSTANCE is the singleton the login flow
        // fills.
        assertEquals("demo", User.INSTANCE.username)
        assertEquals(MainActivity::class.java, main.javaClass)
    }
}
