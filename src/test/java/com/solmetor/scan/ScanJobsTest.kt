package com.solmetor.scan

import android.Manifest
import android.app.Activity
import android.app.Application
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.BitmapDrawable
import android.location.Location
import android.net.Uri
import android.os.Bundle
import android.os.Looper.getMainLooper
import android.support.design.widget.BottomNavigationView
import android.support.v7.widget.RecyclerView
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationResult
import com.google.gson.Gson
import com.solmetor.BaseActivity
import com.solmetor.BleActivity
import com.solmetor.MainActivity
import com.solmetor.R
import com.solmetor.compatibility.CompatibilityCheckQueryActivity
import com.solmetor.compatibility.TOOLING_PARTNER
import com.solmetor.compatibility.synced
import com.solmetor.configuration.Features
import com.solmetor.configure.ConfigureActivity
import com.solmetor.download
import com.solmetor.home
import com.solmetor.location.LocateToolActivity
import com.solmetor.network.ApiHandler
import com.solmetor.network.DeleteProductInstanceData
import com.solmetor.network.GetProductResponse
import com.solmetor.network.GetTagHistoryRequest
import com.solmetor.network.LocationData
import com.solmetor.network.Permission
import com.solmetor.network.PermissionList
import com.solmetor.network.ReSyncTagToProductRequest
import com.solmetor.network.UnsyncTag
import com.solmetor.pngDataUrl
import com.solmetor.product.CreateNewProductActivity
import com.solmetor.product.MyProductsActivity
import com.solmetor.search.ImageListAdapter
import com.solmetor.search.ProductListAdapter
import com.solmetor.search.ReceivedImage
import com.solmetor.search.ReceivedProduct
import com.solmetor.search.ScanTagProduct
import com.solmetor.server
import com.solmetor.settle
import com.solmetor.support.supportInProductDetails.SupportInProductDetailsActivity
import com.solmetor.util.LocationProvider
import com.solmetor.util.SearchEditText
import com.solmetor.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

const val INTERNAL_TAG = "E28011606000020A1B2C3D01"
const val EXTERNAL_TAG = "E28011606000020A1B2C3D02"
const val NEW_TAG = "E28011606000020A1B2C3D09"
const val INTERNAL_PRODUCT = "c3a50d09-f519-4c44-b46f-f6c093c5f8fe"
const val EXTERNAL_PRODUCT = "e922bf5b-3d46-442d-ab6d-f03247f6cbf4"

/** The next screen the app started, once it has started one, with the request code it asked a result for (or -1). */
fun startedForResult(screen: Activity): ShadowActivity.IntentForResult {
    var next: ShadowActivity.IntentForResult? = null
    // Robolectric hands out each started intent once, so a second call waits for a further start
    // and does not see this one again.
    waitUntil { next = shadowOf(screen).nextStartedActivityForResult; next != null }
    return next!!
}

/** The next screen the app started, once it has started one. */
fun startedFrom(screen: Activity): Intent = startedForResult(screen).intent

/**
 * The app's screens as the system keeps them in its task: the one in front resumed, those behind
 * it stopped (so only the front one hears a tag), a finished one gone with its result handed to
 * the one it uncovers, which comes back to the front.
 */
object Screens {
    private class Entry(val controller: ActivityController<out Activity>, val requestCode: Int = -1, var stopped: Boolean = false) {
        val screen: Activity get() = controller.get()
    }

    private val stack = ArrayList<Entry>()

    val front: Activity get() = stack.last().screen

    /** The app from its start: the login screen, then the home screen it opens. */
    fun start(userName: String = "demo", password: String = "Demo1234"): MainActivity {
        // The object outlives a single test, so a previous test's screens would otherwise stay
        // below the new home screen.
        stack.clear()
        val home = home(userName, password)
        // Drops the starts made on the way to the home screen, so the first open() sees only what
        // the home screen starts.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities()
        stack.add(Entry(home))
        return home.get()
    }

    /** Opens the screen [from] started, over it (or in its place, when [from] finished). */
    fun <T : Activity> open(type: Class<T>, from: Activity): T {
        val started = startedForResult(from)
        assertEquals(type.name, started.intent.component!!.className)
        // A screen that finished while starting the next one, as the search screen does when it
        // opens product creation, is torn down first. The new screen then takes its place instead
        // of sitting over it.
        for (entry in stack.filter { it.screen.isFinishing }) remove(entry)
        // Only a screen not yet stopped is paused and stopped. When the front screen was just
        // removed, the one it uncovers is already stopped.
        stack.lastOrNull()?.takeIf { !it.stopped }?.let {
            it.controller.pause().stop()
            it.stopped = true
        }
        val controller = Robolectric.buildActivity(type, started.intent).setup()
        stack.add(Entry(controller, started.requestCode))
        return controller.get()
    }

    /** Waits until [screen] finishes, then takes the task back to the screen now in front. */
    fun finished(screen: Activity) {
        waitUntil { screen.isFinishing }
        // Loops because the screen uncovered may itself be finishing, so a chain of finished
        // screens is unwound down to the first one still running.
        while (stack.last().screen.isFinishing) {
            val done = stack.last()
            remove(done)
            val back = stack.last()
            back.controller.restart()
            back.stopped = false
            // -1 marks a screen started without asking for a result, so nothing is handed back for
            // it.
            if (done.requestCode >= 0)
                // A result goes back in the order the system uses: the uncovered screen is
                // restarted, gets the result, and only then resumes.
                shadowOf(back.screen).receiveResult(done.screen.intent, shadowOf(done.screen).resultCode, shadowOf(done.screen).resultIntent)
            back.controller.resume()
        }
    }

    /** The user leaves the app and comes back: the screen in front is stopped, then started again. */
    fun leftAndBack() = stack.last().controller.pause().stop().restart().resume()

    private fun remove(entry: Entry) {
        // Pauses and stops only what is still running, so a screen behind the front one is not
        // stopped twice before it is destroyed.
        if (!entry.stopped) entry.controller.pause().stop()
        entry.controller.destroy()
        stack.remove(entry)
    }
}

/** Opens the screen the one in front started. */
inline fun <reified T : Activity> next(): T = Screens.open(T::class.java, Screens.front)

/** A tag reaches the app as the reader's broadcast does, on the screen in front, which opens the scan screen. */
fun scan(tag: String): ScanTagIdActivity {
    (Screens.front as BleActivity).onTagValue(tag)
    return next()
}

/** The scan screen, once its product is on it. */
fun shown(screen: ScanTagIdActivity): ScanTagIdActivity {
    // A product name on screen means the product has loaded.
    waitUntil { screen.text(R.id.textViewProductName).isNotEmpty() }
    return screen
}

/** The JWT the app holds, for setting up the stand-in's state through the app's own REST client. */
fun token(): String = BaseActivity.sharedPrefs.token

/**
 * Types a query into a search field and pauses as a user does: the field searches once no edit
 * came for its delay, which it measures on the wall clock, so the pause is a real one.
 */
fun typeQuery(screen: Activity, query: String) {
    screen.findViewById<SearchEditText>(R.id.search_tx_id)!!.setText(query)
    // 1400 ms must exceed the field's delay, and idling the looper would not advance the wall
    // clock.
    Thread.sleep(1400)
}

/** Taps the clear icon at the right end of a search field (there once it holds text). */
fun clearQuery(screen: Activity) {
    val field = screen.findViewById<SearchEditText>(R.id.search_tx_id)!!
    // Touches one pixel inside the right edge on the top row, where the clear icon sits. Only
    // ACTION_UP is sent, so the field must react to the lift alone.
    field.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, field.right - 1f, 1f, 0))
}

/** The row a list shows at [position], once it is laid out. */
fun row(list: RecyclerView, position: Int): View {
    // Scrolling makes the list bind a holder for the position. The holder appears only after a
    // later layout pass, hence the wait.
    list.scrollToPosition(position)
    var row: View? = null
    waitUntil { row = list.findViewHolderForAdapterPosition(position)?.itemView; row != null }
    return row!!
}

fun Activity.text(id: Int) = findViewById<TextView>(id)!!.text.toString()
fun View.text(id: Int) = findViewById<TextView>(id)!!.text.toString()
fun Dialog.text(id: Int) = findViewById<TextView>(id)!!.text.toString()
fun Activity.click(id: Int) = findViewById<View>(id)!!.performClick()
fun View.click(id: Int) = findViewById<View>(id)!!.performClick()
fun Dialog.click(id: Int) = findViewById<View>(id)!!.performClick()
/**
 * INVISIBLE and GONE both count as not shown.
 */
fun Activity.shows(id: Int) = findViewById<View>(id)!!.visibility == View.VISIBLE

/**
 * The dialog on screen that holds the view [id], once it is there to tap: the app's dialogs show
 * themselves again if their show message finds them hidden, so a tap waits for that message.
 */
fun dialogWith(id: Int): Dialog {
    var dialog: Dialog? = null
    // The newest showing dialog that holds the view wins, because an earlier dialog may still be
    // listed under it.
    waitUntil { dialog = ShadowDialog.getShownDialogs().lastOrNull { it.isShowing && it.findViewById<View>(id) != null }; dialog != null }
    // Lets the pending show message run before the dialog is returned, so a tap is not undone by
    // the dialog showing itself again.
    shadowOf(getMainLooper()).idle()
    return dialog!!
}

@RunWith(RobolectricTestRunner::class)
class ScanJobsTest {

    @Before
    fun grantLocation() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
    }

    /**
     * A location fix reaches the scan screen as the fused location provider's callback does, as
     * soon as the screen has asked for updates (a device's last known location comes at once).
     */
    private fun locateAt(lat: Double, lng: Double) {
        // The callback stays registered for the rest of the test, so every start of any scan
        // screen, a restart included, gets the same fix.
        RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityPostStarted(activity: Activity) {
                if (activity is ScanTagIdActivity) locate(activity, lat, lng)
            }
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
            override fun onActivityStarted(activity: Activity) {}
            override fun onActivityResumed(activity: Activity) {}
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivityStopped(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        })
    }

    private fun locate(screen: ScanTagIdActivity, lat: Double, lng: Double) {
        // Reads private fields by name, so renaming locationProvider or locationCallback breaks
        // this at run time, not at compile time.
        val provider = ScanTagIdActivity::class.java.getDeclaredField("locationProvider").also { it.isAccessible = true }.get(screen)
        val callback = LocationProvider::class.java.getDeclaredField("locationCallback").also { it.isAccessible = true }.get(provider)
        (callback as LocationCallback).onLocationResult(LocationResult.create(listOf(Location("fused").also {
            it.latitude = lat
            it.longitude = lng
        })))
    }

    @Test
    fun aScannedTagShowsItsProductPostsTheScanAndLeadsOn() {
        server()
        Screens.start()
        // the scan screen asks for the location first; the user allows it
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val screen = scan(EXTERNAL_TAG)
        val asked = shadowOf(screen).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.ACCESS_FINE_LOCATION), asked.requestedPermissions.toList())
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // Answers the request the way the system does after the user allows it.
        screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))

        shown(screen)
        assertEquals("Modular head MH12 d12 4 flutes", screen.text(R.id.textViewProductName))
        assertEquals("MH12-12012-4F", screen.text(R.id.textViewProductDesignation))
        assertEquals("K20", screen.text(R.id.textViewProductGrade))
        assertEquals("0.02 kg", screen.text(R.id.textViewProductWeight))
        assertEquals("Vendor Tools", screen.text(R.id.textViewProductVendor))
        waitUntil { screen.text(R.id.sentSupportCountTextView).isNotEmpty() }
        // The count is joined to its label with nothing in between.
        assertEquals("0" + screen.getString(R.string.support_requests_sent), screen.text(R.id.sentSupportCountTextView))
        // the scan was posted, without Google Play services at the location the screen starts from; locating the tool opens up
        waitUntil { screen.findViewById<View>(R.id.container_tool_locate).isEnabled }
        val scans = ApiHandler.service.getTagHistory(token(), GetTagHistoryRequest(EXTERNAL_TAG)).blockingFirst().body()!!
        assertEquals(listOf("TAGSCAN"), scans.map { it.action })
        // No fix was fed in this test, so the scan is posted at 0,0.
        assertEquals(LocationData(0.0, 0.0), scans[0].location)

        screen.click(R.id.textViewTechnicalInformation)
        val details = screen.findViewById<RecyclerView>(R.id.recyclerViewProductDetails)!!
        row(details, 0).performClick()
        val description = dialogWith(R.id.textViewDialogDescription)
        assertEquals("Cutting diameter (DC)", description.text(R.id.textViewDialogTitle))
        assertEquals("12", description.text(R.id.textViewDialogDescription))
        assertEquals(2, details.adapter!!.itemCount)
        val drawing = row(screen.findViewById(R.id.recyclerViewTechnicalInformationImage)!!, 0)
        waitUntil { drawing.findViewById<View>(R.id.imageViewTechnicalInfoImage).visibility == View.VISIBLE }

        val leadsTo = mapOf(
            R.id.containerScanHistory to ScanHistoryActivity::class.java.name,
            R.id.btnCompatibilityCheck to CompatibilityCheckQueryActivity::class.java.name,
            R.id.container_tool_support to SupportInProductDetailsActivity::class.java.name,
            R.id.container_tool_locate to LocateToolActivity::class.java.name,
            R.id.toolbarMoreButton to ConfigureActivity::class.java.name
        )
        // Each click's start is taken off the queue, so the next check sees only its own start.
        // The scan screen stays in front throughout.
        for ((button, target) in leadsTo) {
            screen.click(button)
            assertEquals(target, startedFrom(screen).component!!.className)
        }
    }

    @Test
    fun aProductRowShowsTheProductWithoutATag() {
        server()
        val main = Screens.start()
        main.findViewById<BottomNavigationView>(R.id.navigation)!!.selectedItemId = R.id.navigation_my_product
        // the tab opens a fresh task, home screen under the product list
        val products = next<MyProductsActivity>()
        // Clears the other starts the tab made, so later opens see only what the product list
        // starts.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities()
        val list = products.findViewById<RecyclerView>(R.id.tagRecyclerView)!!
        waitUntil { (list.adapter?.itemCount ?: 0) == 2 }
        // The order of the rows is not fixed, so the row is picked by its name.
        val fixture = (0 until 2).map { row(list, it) }.first { it.text(R.id.textTagName) == "Fixture plate 400x300" }
        fixture.click(R.id.productDetailsBodyContainer)
        val screen = shown(next<ScanTagIdActivity>())
        // The product's id comes with the intent, and no tag comes with it.
        assertEquals(INTERNAL_PRODUCT, screen.intent.getStringExtra(ScanTagIdActivity.VIEW_PRODUCT_KEY))
        assertEquals("FX-400", screen.text(R.id.textViewProductNumber))
        // Without a tag, scan history and support are hidden.
        assertFalse(screen.shows(R.id.containerScanHistory))
        assertFalse(screen.shows(R.id.container_tool_support))

        screen.click(R.id.toolbarMoreButton)
        val manage = next<ConfigureActivity>()
        // There is no tag to unsync.
        assertFalse(manage.findViewById<View>(R.id.unsyncBtn).isEnabled)
        manage.onBackPressed()
        Screens.finished(manage)
        // The result carries the product as JSON under the same key the screen was opened with.
        assertEquals(INTERNAL_PRODUCT, Gson().fromJson(shadowOf(manage).resultIntent.getStringExtra(ScanTagIdActivity.VIEW_PRODUCT_KEY),
            GetProductResponse::class.java).uuid)
        assertEquals("Fixture plate 400x300", shown(screen).text(R.id.textViewProductName))
        // no scan was posted for a product viewed without its tag
        assertTrue(ApiHandler.service.getTagHistory(token(), GetTagHistoryRequest(INTERNAL_TAG)).blockingFirst().body()!!.isEmpty())
    }

    @Test
    fun aDeletedTagIsRestoredFromItsDialog() {
        server()
        Screens.start()
        // The tag is deleted before the scan, so the scan screen finds it deleted.
        ApiHandler.service.deleteProductInstance(token(), DeleteProductInstanceData(EXTERNAL_TAG, "fell into the chip bin")).blockingFirst()
        scan(EXTERNAL_TAG)
        val deleted = dialogWith(R.id.restoreTagDT)
        assertEquals("fell into the chip bin", deleted.text(R.id.deletedByCommentDT))
        assertEquals("Dana Demo", deleted.text(R.id.textViewOwnerName))
        deleted.click(R.id.restoreTagDT)
        dialogWith(R.id.btnDialogGeneralRight1).click(R.id.btnDialogGeneralRight1)

        // Restoring opens a new scan screen for the tag.
        val restored = shown(next<ScanTagIdActivity>())
        assertEquals("Modular head MH12 d12 4 flutes", restored.text(R.id.textViewProductName))
    }

    @Test
    fun anUnsyncedTagIsSyncedToAFoundCatalogProduct() {
        server()
        Screens.start()
        scan(NEW_TAG)
        val search = next<ScanTagProduct>()
        // a keyboard's send key comes without a key event
        search.findViewById<SearchEditText>(R.id.search_tx_id)!!.onEditorAction(EditorInfo.IME_ACTION_SEND)
        typeQuery(search, "twist drill")
        val results = search.findViewById<RecyclerView>(R.id.recycler_search_product_list)!!
        // Exactly one product matches the query.
        waitUntil { results.adapter?.itemCount == 1 }
        val row = row(results, 0)
        assertEquals("Twist drill 8.5 mm HSS-E", row.text(R.id.text_product_item_name))
        assertEquals(search.getString(R.string.vendor_product), row.text(R.id.text_owner_name))
        // a found product's row, not a listed product's with its synced-tags count
        assertNull(row.findViewById(R.id.imageViewTagTaken))
        row.click(R.id.imageViewUnsynced)
        dialogWith(R.id.btnDialogGeneralRight1).click(R.id.btnDialogGeneralRight1)
        // The search screen finishes after the sync, which uncovers the screen that was under it.
        Screens.finished(search)

        // Scanning the same tag again now finds the product it was synced to.
        val again = shown(scan(NEW_TAG))
        assertEquals("Twist drill 8.5 mm HSS-E", again.text(R.id.textViewProductName))
        assertTrue(again.shows(R.id.container_tools_united_website))
        again.click(R.id.container_tools_united_website)
        assertEquals("https://www.toolingpartner.example/products/TU-501", startedFrom(again).dataString)
        // its picture comes as a base64 data URL
        waitUntil { again.findViewById<ImageView>(R.id.imageViewScannedProduct).drawable is BitmapDrawable }
    }

    @Test
    fun theHistoryShowsScansWithTheirMapResyncsAndUnsyncs() {
        server()
        Screens.start()
        locateAt(57.7089, 11.9746)
        val screen = scan(EXTERNAL_TAG)
        waitUntil { screen.findViewById<View>(R.id.container_tool_locate).isEnabled }
        ApiHandler.service.editTagProduct(token(), ReSyncTagToProductRequest(EXTERNAL_TAG, INTERNAL_PRODUCT, "moved to the fixture")).blockingFirst()
        ApiHandler.service.unsyncTag(token(), UnsyncTag(EXTERNAL_TAG, null)).blockingFirst()

        screen.click(R.id.containerScanHistory)
        val history = next<ScanHistoryActivity>()
        val rows = history.findViewById<RecyclerView>(R.id.tagRecyclerView)!!
        // Three rows: the scan itself, then the resync and the unsync made after it, in that
        // order.
        waitUntil { rows.adapter!!.itemCount == 3 }
        val resync = row(rows, 1)
        assertEquals("moved to the fixture", resync.text(R.id.comment))
        assertEquals(EXTERNAL_PRODUCT, resync.text(R.id.actualOldProduct))
        assertEquals(INTERNAL_PRODUCT, resync.text(R.id.actualNewProduct))
        assertEquals(history.getString(R.string.scan_history_unsynced), row(rows, 2).text(R.id.title))
        assertEquals("-", row(rows, 2).text(R.id.comment))

        row(rows, 0).click(R.id.tagEventHeader)
        // Runs the main looper so the expansion is laid out before the map image is checked.
        shadowOf(getMainLooper()).idle()
        // The row is fetched again because expanding the header may rebind it to a different
        // holder.
        val scanRow = row(rows, 0)
        assertTrue(scanRow.findViewById<View>(R.id.mapImage).isShown)
        scanRow.click(R.id.mapImage)
        val maps = dialogWith(android.R.id.button1) as android.support.v7.app.AlertDialog
        maps.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        val geo = startedFrom(history)
        assertEquals(Intent.ACTION_VIEW, geo.action)
        // Both coordinates go into the geo URI with six decimals, so 57.7089 becomes "57.708900"
        // in the map point and again in the query.
        assertEquals(Uri.parse("geo:57.708900,11.974600?q=57.708900,11.974600"), geo.data)
    }

    @Test
    fun theProductShowsAsItsTypeWants() {
        server()
        Screens.start()
        val idem = shown(scan(INTERNAL_TAG))
        val details = idem.findViewById<View>(R.id.include_layout_custom_product_details)!!
        assertEquals("Clamping plate for the 5-axis cell", details.text(R.id.textViewCPDDetails))
        assertEquals(listOf("Material", "Steel", "Location", "Cell 3"),
            listOf(R.id.textViewCPDSubject1, R.id.textViewCPDComment1, R.id.textViewCPDSubject2, R.id.textViewCPDComment2).map { details.text(it) })
        assertEquals(View.GONE, details.findViewById<View>(R.id.textViewCPDSubject3).visibility)
        for (row in listOf(R.id.container_weight, R.id.container_designation, R.id.container_grade, R.id.btnCompatibilityCheck,
                R.id.container_tool_support, R.id.container_tools_united_website)) assertFalse(idem.shows(row))

        // a tag scanned on this screen opens the next product over it
        val seco = shown(scan(EXTERNAL_TAG))
        for (row in listOf(R.id.container_weight, R.id.container_designation, R.id.container_grade, R.id.btnCompatibilityCheck,
                R.id.container_tool_support)) assertTrue(seco.shows(row))
        assertFalse(seco.shows(R.id.container_tools_united_website))
    }

    @Test
    fun aTagWithoutProductLeadsToTheSearchAndToCreatingOne() {
        server()
        Screens.start()
        scan(NEW_TAG)
        val search = next<ScanTagProduct>()
        val results = search.findViewById<RecyclerView>(R.id.recycler_search_product_list)!!
        // A query of spaces only must not search. After two idle seconds the list still has no
        // adapter at all.
        typeQuery(search, "   ")
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertNull(results.adapter)
        typeQuery(search, "no such tool")
        waitUntil { search.shows(R.id.txv_no_product) }
        assertTrue(search.shows(R.id.create_new_bt))
        search.click(R.id.create_new_bt)
        // The search screen finishes itself as it starts creation, so open() removes it before
        // putting the new screen on top.
        assertTrue(search.isFinishing)
        next<CreateNewProductActivity>()
    }

    @Test
    fun aHistoryHeaderTappedWhileTheListIsReplacedIsLeftAlone() {
        server()
        Screens.start()
        shown(scan(EXTERNAL_TAG)).click(R.id.containerScanHistory)
        val rows = next<ScanHistoryActivity>().findViewById<RecyclerView>(R.id.tagRecyclerView)!!
        waitUntil { rows.adapter!!.itemCount == 1 }
        val header = row(rows, 0).findViewById<View>(R.id.tagEventHeader)
        // the history comes again, as each time the screen resumes; the tap comes before the new list is laid out
        val history = rows.adapter as ScanTagHistoryAdapter
        history.tagEvents = history.tagEvents.map { it.copy() }
        header.performClick()
        shadowOf(getMainLooper()).idle()
        // The header's row is fetched before the list is replaced, so its holder belongs to the
        // old list.
        assertFalse(history.tagEvents[0].isExpanded)
    }

    @Test
    fun theCompatibilityCheckShowsOnlyWithItsFeature() {
        server()
        Screens.start()
        Features.INSTANCE.restart()
        // Only read_product_support is granted, so the compatibility check is left out.
        Features.INSTANCE.initialize(PermissionList(listOf(Permission("read_product_support"))))
        assertFalse(shown(scan(EXTERNAL_TAG)).shows(R.id.btnCompatibilityCheck))
    }

    @Test
    fun aDrawingThatIsNoPngDataUrlIsLeftOut() {
        server()
        Screens.start()
        synced("E28011606000020A1B2C3D14", "TU-502", TOOLING_PARTNER)
        val screen = scan("E28011606000020A1B2C3D14")
        // an error on the drawing's thread would end the app: the test hears of it instead
        var crash: Throwable? = null
        // The handler catches errors on any thread, including the thread that loads the drawing.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> crash = e }
        shown(screen).click(R.id.textViewTechnicalInformation)
        val drawing = row(screen.findViewById(R.id.recyclerViewTechnicalInformationImage)!!, 0)
        // The skeleton going away marks the end of the load attempt, whatever its outcome.
        waitUntil { drawing.findViewById<View>(R.id.skeletonImageViewTechnicalInfoImage).visibility == View.GONE }
        assertNull(crash)
        assertEquals(View.GONE, drawing.findViewById<View>(R.id.imageViewTechnicalInfoImage).visibility)
    }

    @Test
    fun aSearchClearedWhileItRunsGivesTheListBack() {
        server()
        Screens.start()
        scan(NEW_TAG)
        val search = next<ScanTagProduct>()
        // the user taps the field's clear icon while the search runs
        search.findViewById<SearchEditText>(R.id.search_tx_id)!!.setText("twist drill")
        // Starts the search directly instead of waiting for the field's delay, so the clear tap
        // lands while the search is still running.
        search.searchProduct()
        clearQuery(search)
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertTrue(search.shows(R.id.recycler_search_product_list))
    }

    @Test
    fun aRecycledRowShowsNoPictureOfTheProductItShowedBefore() {
        val context = RuntimeEnvironment.getApplication()
        // The picture comes as a data URL, so no network is needed to load it.
        val picture = download(pngDataUrl(8))
        // a search row showed a product's picture, then is bound to a product without one
        val products = ProductListAdapter(context, listOf(
            ReceivedProduct("Boring bar", "BB-1", "Vendor Tools", picture, "1", "", null, "tools_united", null, null),
            ReceivedProduct("Reamer", "R-1", "Vendor Tools", "", "2", "", null, "tools_united", null, null))) {}
        val row = products.onCreateViewHolder(FrameLayout(context), 0)
        val image = row.itemView.findViewById<ImageView>(R.id.image_product_item)
        products.onBindViewHolder(row, 0)
        waitUntil { image.drawable != null }
        // Recycles the holder before rebinding it, as RecyclerView does, so the picture from the
        // first bind must be cleared by then.
        products.onViewRecycled(row)
        products.onBindViewHolder(row, 1)
        assertNull(image.drawable)
        // a drawing row is bound to an item without a drawing before its first download is done
        val drawings = ImageListAdapter(context, listOf(ReceivedImage(picture, "tools_united", null), ReceivedImage("", "tools_united", null))) {}
        val drawing = drawings.onCreateViewHolder(FrameLayout(context), 0)
        drawings.onBindViewHolder(drawing, 0)
        // The second bind comes before the first item's download has ended. settle() then lets
        // that download finish, and its late result must not show in the reused holder.
        drawings.onBindViewHolder(drawing, 1)
        settle()
        assertEquals(View.GONE, drawing.itemView.findViewById<View>(R.id.imageViewTechnicalInfoImage).visibility)
    }
}
