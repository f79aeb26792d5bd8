package com.solmetor

import android.app.Activity
import android.content.Intent
import android.os.Looper.getMainLooper
import android.support.v4.content.LocalBroadcastManager
import android.view.View
import android.widget.Button
import android.widget.EditText
import com.solmetor.account.LoginActivity
import com.solmetor.stubs.ApiServer
import com.squareup.picasso.PicassoProvider
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.util.ReflectionHelpers
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.Duration
import java.util.Base64
import javax.imageio.ImageIO

/**
 * The REST stand-in, fresh for each test; call before the app's first request. It also starts the
 * app's process afresh as far as Robolectric doesn't: Picasso's content provider, which a device
 * creates when the app starts, and an empty local broadcast registry.
 */
fun server(): ApiServer {
    Robolectric.setupContentProvider(PicassoProvider::class.java)
    freshBroadcasts()
    // shared() gives the same server in every test; reset drops what earlier tests left in it.
    return ApiServer.shared().also { it.reset() }
}

/**
 * Forgets the app's local broadcast registry, as a new process starts without it: the support library
 * keeps it in a static field, which the JVM keeps across tests, so the screens earlier tests left open
 * would go on receiving (and acting on) this test's broadcasts.
 */
fun freshBroadcasts() = ReflectionHelpers.setStaticField(LocalBroadcastManager::class.java, "mInstance", null)

/**
 * Runs the main looper, its clock moving on, until [done] holds: replies come back from Rx's io
 * threads, so this waits for them in a bounded loop.
 */
fun waitUntil(done: () -> Boolean) {
    // 300 rounds of 50 ms looper time plus 10 ms real sleep give up to 15 s on the looper clock
    // and at least 3 s real time before failing.
    repeat(300) {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50))
        if (done()) return
        // idleFor only moves the looper's clock; the sleep gives the io threads real time to post
        // their replies.
        Thread.sleep(10)
    }
    throw AssertionError("the app did not get there in time")
}

/**
 * Runs the main looper for a while, its clock moving on by [step] thirty times, for what should
 * show nothing: replies from Rx's io threads get the real time to come back too.
 */
fun settle(step: Duration = Duration.ofMillis(50)) = repeat(30) {
    // 30 steps of 50 ms by default give 1.5 s on the looper clock and at least 0.6 s of real time.
    shadowOf(getMainLooper()).idleFor(step)
    Thread.sleep(20)
}

/** A URL whose download gives [body]: a temporary file. */
fun download(body: String): String = File.createTempFile("download", ".txt").let {
    // The file is removed when the JVM exits, not when the test ends.
    it.deleteOnExit()
    it.writeText(body)
    it.toURI().toString()
}

/** A [side] by [side] PNG as the data URL that base64 pictures come as. */
fun pngDataUrl(side: Int): String = ByteArrayOutputStream().let {
    ImageIO.write(BufferedImage(side, side, BufferedImage.TYPE_INT_RGB), "png", it)
    "data:image/png;base64," + Base64.getEncoder().encodeToString(it.toByteArray())
}

/** Logs in on the login screen, as a user does, and opens the screen the app goes on to. */
fun logIn(userName: String = "demo", password: String = "Demo1234"): MainActivity = home(userName, password).get()

/** As [logIn], handing back the home screen's controller, to take it through pause and resume. */
fun home(userName: String = "demo", password: String = "Demo1234"): ActivityController<MainActivity> {
    val loginScreen = Robolectric.buildActivity(LoginActivity::class.java).setup()
    val login = loginScreen.get()
    waitUntil { login.findViewById<View>(R.id.email_login_form).visibility == View.VISIBLE }
    login.findViewById<EditText>(R.id.username).setText(userName)
    login.findViewById<EditText>(R.id.password).setText(password)
    login.findViewById<Button>(R.id.email_sign_in_button).performClick()
    var next: Intent? = null
    // nextStartedActivity removes the intent it returns, so it is kept in next.
    waitUntil { next = shadowOf(login).nextStartedActivity; next != null }
    // the login screen finishes as it opens the next one: paused first, stopped and gone after
    loginScreen.pause()
    // The home screen is set up before the login screen stops, in the order a device takes them.
    return Robolectric.buildActivity(MainActivity::class.java, next).setup().also { loginScreen.stop().destroy() }
}

/** The last activity [from] started (a task stack starts several at once). */
fun lastStarted(from: Activity): Intent? {
    var last: Intent? = null
    // Each call takes the next intent off the queue; the loop ends on null and leaves the queue
    // empty.
    while (true) last = shadowOf(from).nextStartedActivity ?: return last
}
