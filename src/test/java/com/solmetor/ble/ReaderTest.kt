/*
 * Each test starts from freshStart, which starts the local server, grants the Bluetooth
 * permissions and resets the connection fields of the process-wide Globals. The tests then drive
 * MainActivity and ScanActivity through Robolectric controllers while TagReader moves readers in
 * and out of range. Assertions look at views, Globals, toasts, dialogs and started intents. The
 * helpers chain connectedReader → connect → openScan. openScan taps Connect, accepts the
 * rationale, grants location and starts ScanActivity from the captured intent. connect then taps
 * the only listed reader, waits for the scan screen to finish and brings home back in front.
 * Bluetooth stays off unless a test switches it on.
 */
package com.solmetor.ble

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.Manifest.permission.BLUETOOTH_ADMIN
import android.Manifest.permission.BLUETOOTH_CONNECT
import android.Manifest.permission.BLUETOOTH_SCAN
import android.app.Dialog
import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.os.Looper.getMainLooper
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.Button
import android.widget.ImageView
import com.solmetor.MainActivity
import com.solmetor.R
import com.solmetor.account.MyProfileActivity
import com.solmetor.freshBroadcasts
import com.solmetor.home
import com.solmetor.scan.ScanActivity
import com.solmetor.scan.ScanTagIdActivity
import com.solmetor.scan.text
import com.solmetor.server
import com.solmetor.stubs.TagReader
import com.solmetor.util.Globals
import com.solmetor.waitUntil
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** The reader's jobs (home, connect, a scanned tag reaching the app) against the reader stand-in. */
@RunWith(RobolectricTestRunner::class)
class ReaderTest {

    /**
     * These properties are getters, so each use reads the current application, adapter and Globals
     * instance rather than a copy captured when the class was built.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val adapter get() = BluetoothAdapter.getDefaultAdapter()
    private val globals get() = Globals.INSTANCE

    /** A phone as the app's process starts on it: Bluetooth off, no reader bound, location not allowed yet. */
    @Before
    fun freshStart() {
        server()
        // granted at install in the app's days; location is the one the app asks for
        shadowOf(app).grantPermissions(BLUETOOTH_SCAN, BLUETOOTH_CONNECT, BLUETOOTH_ADMIN)
        // Globals.INSTANCE outlives a single test, so these fields are reset to make every test
        // begin disconnected and uninitialised.
        globals.bleInitializationStatus = false
        globals.connectionStatus = "Disconnected"
        globals.notificationActivated = false
    }

    /** Closes this test's broadcast registry, with the screens still registered in it. */
    @After
    fun forgetScreens() = freshBroadcasts()

    @Test
    fun homeShowsTheReaderOnceConnected() {
        shadowOf(adapter).setEnabled(true)
        val reader = TagReader.inRange(ADDRESS, "Reader 1").apply { setBattery(87) }
        val home = home()
        val main = home.get()
        // Before any reader is connected, home shows the welcome text and the Connect button and
        // hides the reader header.
        assertShown(main, R.id.textViewWelcome, R.id.textViewTurnOnReader, R.id.btnConnect)
        assertHidden(main, R.id.headerInclude, R.id.textViewGreeting)

        connect(home)
        // the battery is read once the home screen shows the connected reader
        waitUntil { main.text(R.id.textViewHeaderBatteryLevel) == "87%" }
        assertShown(main, R.id.headerInclude, R.id.textViewGreeting, R.id.textViewScanAProduct)
        assertHidden(main, R.id.textViewWelcome, R.id.btnConnect)
        assertEquals(main.getString(R.string.reader_connected), main.text(R.id.text_connection_status))
        assertEquals(R.drawable.ic_baseline_battery_50_24_px_81_95, batteryIcon(main))

        reader.outOfRange()
        // When the reader goes out of range, home goes back to the Connect button and the
        // no-reader status.
        waitUntil { main.findViewById<View>(R.id.btnConnect).visibility == View.VISIBLE }
        assertEquals(main.getString(R.string.no_reader_connected), main.text(R.id.text_connection_status))
        assertHidden(main, R.id.headerInclude, R.id.textViewGreeting)
    }

    @Test
    fun connectingTheReaderFromHome() {
        val reader = TagReader.inRange(ADDRESS, "Reader 1")
        val home = home()
        val main = home.get()
        main.findViewById<Button>(R.id.btnConnect).performClick()
        // Bluetooth is off in this test, so tapping Connect first opens the bluetooth-off dialog.
        // Its right button switches the adapter on and sets bleInitializationStatus.
        val off = shownDialog()
        assertEquals(main.getString(R.string.bluetooth_is_off), off.text(R.id.textViewDialogGeneralTwoButtonTitle))
        off.findViewById<Button>(R.id.btnDialogGeneralRight1).performClick()
        waitUntil { globals.bleInitializationStatus }
        assertTrue(adapter.isEnabled)

        val scan = connect(home)
        // The activity asks for fine location only, with request code 5.
        val asked = shadowOf(main).lastRequestedPermission
        assertEquals(5, asked.requestCode)
        assertArrayEquals(arrayOf(ACCESS_FINE_LOCATION), asked.requestedPermissions)
        assertEquals("Reader 1", scan.text(R.id.text_device_name))
        assertEquals(ADDRESS, scan.text(R.id.text_device_mac))
        assertTrue(reader.isConnected)
        assertEquals("Connected", globals.connectionStatus)
        // A successful connection sets connectionStatus to "Connected" and shows the connected
        // toast.
        assertEquals(main.getString(R.string.BLEConnected), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun locationRefusedForGoodLeadsToTheSettings() {
        shadowOf(adapter).setEnabled(true)
        val main = home().get()
        fun refuse() {
            val asked = shadowOf(main).lastRequestedPermission
            // The denial goes back through onRequestPermissionsResult with the same code and
            // permissions the activity asked for.
            main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PERMISSION_DENIED))
        }
        main.findViewById<Button>(R.id.btnConnect).performClick()
        val rationale = shownDialog()
        // On the first tap a rationale dialog comes before the permission request, and its OK
        // button sends the request.
        rationale.findViewById<Button>(R.id.btnDialogGeneralOK).performClick()
        refuse()
        // the first refusal passes quietly; asked again (no rationale left), the next one points to the settings
        assertFalse(shownDialog().isShowing)
        main.findViewById<Button>(R.id.btnConnect).performClick()
        // The second tap asks for location again, with code 5 and no rationale dialog.
        assertEquals(5, shadowOf(main).lastRequestedPermission.requestCode)
        refuse()
        val settings = shownDialog()
        assertTrue(settings.isShowing)
        assertEquals(main.getString(R.string.bluetooth_permission_setting_description),
            settings.text(R.id.textViewDialogGeneralTwoButtonDescription))
        // The settings dialog is shown, but ScanActivity never starts.
        assertTrue(started(main).none { it == ScanActivity::class.java.name })
    }

    @Test
    fun bluetoothTurnedOffDisconnectsTheReader() {
        val (reader, home) = connectedReader()

        TagReader.switchBluetoothOff()
        // connectionStatus holds the literal "Disconnected" once the link drops because the
        // adapter went off.
        waitUntil { globals.connectionStatus == "Disconnected" }
        assertFalse(reader.isConnected)
        assertEquals(View.VISIBLE, home.get().findViewById<View>(R.id.btnConnect).visibility)
    }

    @Test
    fun scanWithoutReaderEndsAtItsTimeLimitWithTheMessage() {
        shadowOf(adapter).setEnabled(true)
        val home = home()
        openScan(home)
        // (a few milliseconds pass while the screen opens, after the scan has started)
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(BLEManager.SCAN_PERIOD - 500))
        assertNull(ShadowToast.getTextOfLatestToast())
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500))
        assertEquals(app.getString(R.string.noPenFound), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun aScannedTagOpensItsProductOrIsAnnounced() {
        val (reader, home) = connectedReader()
        val main = home.get()

        reader.pressTrigger(TAG)
        var next: Intent? = null
        // The lambda stores each intent it sees, so the intent that ends the wait is the one
        // checked after it.
        waitUntil { next = shadowOf(main).nextStartedActivity; next != null }
        // A tag pressed while home is in front opens ScanTagIdActivity and stores the tag in
        // Globals.tagId.
        assertEquals(ScanTagIdActivity::class.java.name, next!!.component!!.className)
        assertEquals(TAG, globals.tagId)

        // My profile only announces a tag: the banner shows, nothing opens
        home.pause()
        val profile = Robolectric.buildActivity(MyProfileActivity::class.java, Intent(main, MyProfileActivity::class.java)).setup().get()
        home.stop()
        reader.pressTrigger(OTHER_TAG)
        val banner = profile.findViewById<View>(R.id.notificationForScanning)
        waitUntil { banner.visibility == View.VISIBLE }
        assertEquals(OTHER_TAG, globals.notificationTagId)
        // started(profile) is empty, which means the profile screen opened nothing in answer to
        // the tag.
        assertEquals(emptyList<String>(), started(profile))
    }

    @Test
    fun batteryLevelsMapToTheStatusIconRanges() {
        val (reader, home) = connectedReader()
        val main = home.get()
        val icons = mapOf(
            0 to R.drawable.ic_baseline_battery_50_24_px_0_5, 5 to R.drawable.ic_baseline_battery_50_24_px_0_5,
            6 to R.drawable.ic_baseline_battery_50_24_px_6_20, 20 to R.drawable.ic_baseline_battery_50_24_px_6_20,
            21 to R.drawable.ic_baseline_battery_50_24_px_21_40, 40 to R.drawable.ic_baseline_battery_50_24_px_21_40,
            41 to R.drawable.ic_baseline_battery_50_24_px_41_60, 60 to R.drawable.ic_baseline_battery_50_24_px_41_60,
            61 to R.drawable.ic_baseline_battery_50_24_px_61_80, 80 to R.drawable.ic_baseline_battery_50_24_px_61_80,
            81 to R.drawable.ic_baseline_battery_50_24_px_81_95, 95 to R.drawable.ic_baseline_battery_50_24_px_81_95,
            96 to R.drawable.ic_baseline_battery_50_24_px_96_100, 100 to R.drawable.ic_baseline_battery_50_24_px_96_100)
        // mapOf keeps insertion order, so the levels rise through each range boundary (5/6, 20/21,
        // 40/41, 60/61, 80/81, 95/96). The test waits for the level text before it checks the
        // icon.
        for ((level, icon) in icons) {
            reader.setBattery(level)
            waitUntil { main.text(R.id.textViewHeaderBatteryLevel) == "$level%" }
            assertEquals("icon at $level%", icon, batteryIcon(main))
            // at 20% or less the status warns of a low battery
            val status = if (level <= 20) R.string.reader_low_battery else R.string.reader_connected
            assertEquals("status at $level%", main.getString(status), main.text(R.id.text_connection_status))
        }
    }

    @Test
    fun aSecondConnectIsRefusedWhileConnected() {
        val (reader, home) = connectedReader()

        // connect returns false while a reader is connected. The device still has just the one
        // GATT connection opened by the first connect.
        assertFalse(home.get().connect(reader.device()))
        assertEquals(app.getString(R.string.BLEAlreadyConnected), ShadowToast.getTextOfLatestToast())
        assertEquals(1, shadowOf(reader.device()).bluetoothGatts.size)
    }

    @Test
    fun homeFollowsTheReaderWhilePausedButInSight() {
        val (reader, home) = connectedReader()
        // another app's dialog over the home screen, then gone: paused and resumed, never stopped
        home.pause().resume()
        reader.outOfRange()
        waitUntil { home.get().findViewById<View>(R.id.btnConnect).visibility == View.VISIBLE }
    }

    @Test
    fun aReaderConnectedAgainReportsItsNextDropOnce() {
        val (reader, home) = connectedReader()
        reader.outOfRange()
        waitUntil { globals.connectionStatus == "Disconnected" }
        val again = TagReader.inRange(ADDRESS, "Reader 1")
        // The new TagReader has the same address. connect accepts it because the earlier link has
        // already dropped.
        assertTrue(home.get().connect(again.device()))
        waitUntil { globals.connectionStatus == "Connected" }
        // The toast count is reset here, so only toasts from the second drop are counted. Exactly
        // one is expected.
        ShadowToast.reset()
        again.outOfRange()
        waitUntil { globals.connectionStatus == "Disconnected" }
        assertEquals(1, ShadowToast.shownToastCount())
    }

    @Test
    fun theScanScreenBackWithBluetoothOffFindsNothing() {
        // the scan screen restored after the app's process ended, Bluetooth turned off meanwhile
        val scan = Robolectric.buildActivity(ScanActivity::class.java).setup()
        // startFindDevices returns false when it cannot scan. The pause then runs the screen's
        // pause path in that state.
        assertFalse(scan.get().startFindDevices())
        scan.pause()
    }

    /** Connect on the home screen, location allowed when the app asks for it: the scan screen that opens. */
    private fun openScan(home: ActivityController<MainActivity>): ActivityController<ScanActivity> {
        val main = home.get()
        main.findViewById<Button>(R.id.btnConnect).performClick()
        shownDialog().findViewById<Button>(R.id.btnDialogGeneralOK).performClick()
        val asked = shadowOf(main).lastRequestedPermission
        // The permission is granted in the shadow app before the result is delivered, so the
        // activity's own permission check agrees with the result.
        shadowOf(app).grantPermissions(*asked.requestedPermissions)
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PERMISSION_GRANTED))
        // Reading nextStartedActivity also removes that intent from the queue, so started() and
        // later lookups do not see it again.
        val next = shadowOf(main).nextStartedActivity
        assertEquals(ScanActivity::class.java.name, next.component!!.className)
        // The order pause home, build scan, stop home again matches the lifecycle of one screen
        // opening over another.
        home.pause()
        val scan = Robolectric.buildActivity(ScanActivity::class.java, next).setup()
        home.stop()
        return scan
    }

    /** Bluetooth on and the reader in range, connected from the home screen: the reader and the home screen. */
    private fun connectedReader(): Pair<TagReader, ActivityController<MainActivity>> {
        shadowOf(adapter).setEnabled(true)
        val reader = TagReader.inRange(ADDRESS, "Reader 1")
        val home = home()
        connect(home)
        return reader to home
    }

    /** Picks the reader the scan lists; back on the home screen once it is connected. Gives the scan screen. */
    private fun connect(home: ActivityController<MainActivity>): ScanActivity {
        val scan = openScan(home)
        val list = scan.get().findViewById<RecyclerView>(R.id.deviceList)
        // Only one reader is in range, so the list settles at exactly one row.
        waitUntil { list.childCount == 1 }
        list.getChildAt(0).performClick()
        waitUntil { scan.get().isFinishing }
        scan.pause()
        // Home is restarted and resumed before the scan screen is stopped and destroyed, the order
        // Android uses when a finishing screen uncovers the one below.
        home.restart().resume()
        scan.stop().destroy()
        return scan.get()
    }

    /** The dialog last shown, once its show has run (as it has before a user can tap it). */
    private fun shownDialog(): Dialog {
        // Idling the main looper runs the queued dialog show, so getLatestDialog returns a dialog
        // that is on screen.
        shadowOf(getMainLooper()).idle()
        return ShadowDialog.getLatestDialog()
    }

    /** The screens started since the last look, as their class names (the permission dialog is left out). */
    private fun started(screen: android.app.Activity) =
        generateSequence { shadowOf(screen).nextStartedActivity }.mapNotNull { it.component?.className }.toList()

    private fun batteryIcon(main: MainActivity) =
        shadowOf(main.findViewById<ImageView>(R.id.imageViewHeaderBattery).drawable).createdFromResId

    private fun assertShown(screen: android.app.Activity, vararg ids: Int) =
        ids.forEach { assertEquals(screen.resources.getResourceEntryName(it), View.VISIBLE, screen.findViewById<View>(it).visibility) }

    private fun assertHidden(screen: android.app.Activity, vararg ids: Int) =
        ids.forEach { assertEquals(screen.resources.getResourceEntryName(it), View.GONE, screen.findViewById<View>(it).visibility) }

    companion object {
        const val ADDRESS = "00:11:22:33:44:55"
        /**
         * TAG and OTHER_TAG differ only in their last character, so the banner test can tell which
         * press set notificationTagId.
         */
        const val TAG = "E28011606000020A1B2C3D01"
        const val OTHER_TAG = "E28011606000020A1B2C3D02"
    }
}
