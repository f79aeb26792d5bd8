/*
 * Drives the app's support screens as a user would, in tests that run under Robolectric. Each test
 * starts the app and keeps its screens in the Screens task from the scan tests. A test either
 * reads a tag on the Support tab and fills and sends the query form, or works with requests
 * already sent. It then checks the result twice: on screen, and by reading back through the app's
 * own REST service. The helpers must run in order: queryFor before any form work, photo before
 * send, and holdUploads before the sending it is meant to slow.
 */
package com.solmetor.support

import android.Manifest
import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.os.Looper.getMainLooper
import android.provider.OpenableColumns
import android.support.design.widget.BottomNavigationView
import android.support.design.widget.TabLayout
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import com.solmetor.MainActivity
import com.solmetor.R
import com.solmetor.compatibility.INSERT_TAG
import com.solmetor.compatibility.synced
import com.solmetor.compatibility.tag
import com.solmetor.compatibility.timeOutOnce
import com.solmetor.configuration.Features
import com.solmetor.network.ApiHandler
import com.solmetor.network.Permission
import com.solmetor.network.PermissionList
import com.solmetor.network.SupportRequest
import com.solmetor.network.SupportRequestDetail
import com.solmetor.scan.EXTERNAL_PRODUCT
import com.solmetor.scan.EXTERNAL_TAG
import com.solmetor.scan.INTERNAL_TAG
import com.solmetor.scan.NEW_TAG
import com.solmetor.scan.Screens
import com.solmetor.scan.click
import com.solmetor.scan.dialogWith
import com.solmetor.scan.next
import com.solmetor.scan.row
import com.solmetor.scan.scan
import com.solmetor.scan.shown
import com.solmetor.scan.shows
import com.solmetor.scan.startedFrom
import com.solmetor.scan.text
import com.solmetor.scan.token
import com.solmetor.server
import com.solmetor.support.supportInProductDetails.SupportInProductDetailsActivity
import com.solmetor.util.CameraApi
import com.solmetor.util.Globals
import com.solmetor.util.ImagePreview
import com.solmetor.waitUntil
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import org.junit.Assert.assertArrayEquals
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
import org.robolectric.annotation.Config
import java.io.ByteArrayInputStream
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class SupportJobsTest {

    /**
     * Both the value typed into the form and the target_email the tests expect back, so a padded,
     * mixed-case entry must come back in this exact form.
     */
    private val vendorEmail = "support@vendor.example"

    @Before
    fun grantPermissions() {
        // Granted before every test, so the location, camera and storage permissions are already
        // given when a screen checks them.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)
    }

    /** From the home screen to the Support tab, as a user does; it opens a fresh task, home screen under it. */
    private fun MainActivity.support(): ToolSupportActivity {
        // Selecting the item fires the navigation listener, which starts the support screen;
        // next() then opens it over the home screen as the front of the task.
        findViewById<BottomNavigationView>(R.id.navigation).selectedItemId = R.id.navigation_support
        // Drops any starts still recorded on the application, so a later wait for a started screen
        // sees only what this screen starts.
        return next<ToolSupportActivity>().also { shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities() }
    }

    /** The query screen the new-request page opens for a tag read on it. */
    private fun queryFor(tag: String): ToolSupportQueryActivity {
        server()
        // Screens.start() clears the task, so the query screen always sits over a fresh home and
        // support screen.
        Screens.start().support()
        // The tag goes to the support screen in front; next() fails its class check unless that
        // screen started ToolSupportQueryActivity.
        tag(tag)
        return next()
    }

    /**
     * Reads the name inside the product detail block; it stays empty until a product is bound,
     * which is what the waits on it rely on.
     */
    private fun Activity.productName() = findViewById<View>(R.id.productDetailView).text(R.id.textProductName)
    private fun Activity.edit(id: Int): EditText = findViewById(id)

    /** Adds a photo taken with the camera to the request. */
    private fun photo(query: ToolSupportQueryActivity) {
        query.click(R.id.buttonAddImages)
        dialogWith(R.id.btnCamera).click(R.id.btnCamera)
        val camera = next<CameraApi>()
        // Hands the camera screen the result for the very intent it started, with a 64 by 48
        // bitmap in the "data" extra.
        shadowOf(camera).receiveResult(startedFrom(camera), Activity.RESULT_OK,
            Intent().putExtra("data", Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888)))
        val preview = next<ImagePreview>()
        preview.click(R.id.btn_take_picture_save)
        // Finished top down as the task holds them: the preview over the camera, then the camera,
        // which brings the query screen back to the front.
        Screens.finished(preview)
        Screens.finished(camera)
    }

    /** Sends the form; the dialog it ends with, its title. */
    private fun send(query: ToolSupportQueryActivity): String {
        query.click(R.id.sendQuery)
        // The sending always ends in a dialog with an OK button; its title is read before the tap
        // dismisses it.
        val dialog = dialogWith(R.id.btnDialogGeneralOK)
        return dialog.text(R.id.textViewDialogTitle).also { dialog.click(R.id.btnDialogGeneralOK) }
    }

    /** Holds the image uploads until the latch opens, as a slow connection does. */
    private fun holdUploads(): CountDownLatch {
        val open = CountDownLatch(1)
        // Reads the static client the app's REST service uses (hence get(null)), so the
        // interceptor below sees every request the app makes.
        val client = ApiHandler::class.java.getDeclaredField("okHttpClient").also { it.isAccessible = true }.get(null) as OkHttpClient
        // Replaces the client's whole interceptor list. Only requests to the "/upload/" path
        // block, and for at most 20 seconds; they then go on whether or not the latch opened.
        OkHttpClient::class.java.getDeclaredField("interceptors").also { it.isAccessible = true }.set(client, listOf(Interceptor { chain ->
            if (chain.request().url().encodedPath() == "/upload/") open.await(20, TimeUnit.SECONDS)
            chain.proceed(chain.request())
        }))
        return open
    }

    /**
     * blockingFirst waits for the service's first answer, and body()!! throws if the answer has no
     * body.
     */
    private fun sent(): List<SupportRequestDetail> = ApiHandler.service.getProductSupportRequests(token()).blockingFirst().body()!!.results

    /** A request sent through the app's REST client, for setting up the stand-in's state. */
    private fun request(tag: String, product: String, description: String) = ApiHandler.service.supportQuery(token(),
        SupportRequest(emptyList(), description, tag, vendorEmail, null, null, null, "SE", null, product)).blockingFirst().body()!!

    @Test
    fun aRequestWithPhotosIsSentForTheScannedTool() {
        val query = queryFor(EXTERNAL_TAG)
        assertEquals("Modular head MH12 d12 4 flutes", query.productName())
        query.edit(R.id.editTextVendorEmail).setText(" Support@Vendor.example ")
        query.edit(R.id.editTextQuery).setText("The head chips after 20 minutes in steel.")
        query.edit(R.id.editTextCompanyName).setText("Demo Machining AB")
        photo(query)
        photo(query)
        assertEquals(query.getString(R.string.support_message_sent_title), send(query))
        Screens.finished(query)

        val request = sent().single()
        assertEquals(vendorEmail, request.target_email)
        assertEquals("The head chips after 20 minutes in steel.", request.description)
        assertEquals("Demo Machining AB", request.company_name)
        assertEquals(null, request.phone)
        assertEquals("US", request.country)
        assertEquals(EXTERNAL_PRODUCT, request.product_data.uuid)
        // One image per photo() call, all uploaded and attached to the single request.
        assertEquals(2, request.images.size)
    }

    @Test
    fun theFormWantsAVendorEmailAndAQueryAndAFailedUploadStopsTheSending() {
        val query = queryFor(EXTERNAL_TAG)
        val email = query.edit(R.id.editTextVendorEmail)
        // Each send stops at the first field that fails, so the checks come in order: email
        // missing, email malformed, query missing.
        query.click(R.id.sendQuery)
        assertEquals(query.getString(R.string.email_is_missing), email.error.toString())
        email.setText("support at vendor")
        query.click(R.id.sendQuery)
        assertEquals(query.getString(R.string.enter_a_valid_email), email.error.toString())
        email.setText(vendorEmail)
        query.click(R.id.sendQuery)
        assertEquals(query.getString(R.string.support_query_is_missing), query.edit(R.id.editTextQuery).error.toString())

        query.edit(R.id.editTextQuery).setText("Worn after one shift.")
        photo(query)
        // The test expects the next upload to fail once, so this sending reports an upload failure
        // and the one after it succeeds.
        timeOutOnce("POST", "/upload/")
        assertEquals(query.getString(R.string.h_support_upload_failed), send(query))
        // A failed upload sends no request at all, and the same form can be sent again without
        // adding the photo anew.
        assertTrue(sent().isEmpty())
        assertEquals(query.getString(R.string.support_message_sent_title), send(query))
        assertEquals(1, sent().single().images.size)
    }

    /** A gallery whose pictures have no file path, as a provider such as FileProvider gives them. */
    class Gallery : ContentProvider() {
        override fun onCreate() = true
        override fun getType(uri: Uri) = "image/jpeg"
        /**
         * One row with only the display name, taken from the URI's last segment ("head.jpg" here),
         * so the app gets no file path to read.
         */
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor =
            MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME)).apply { addRow(arrayOf(uri.lastPathSegment)) }
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?) = 0
        override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?) = 0
    }

    @Test
    fun aGalleryPictureWithoutAFilePathIsCopiedForItsPreview() {
        val picture = Uri.parse("content://gallery/head.jpg")
        // The bytes 0 to 63, so the comparison at the end shows the copy is exact.
        val bytes = ByteArray(64) { it.toByte() }
        // The authority "gallery" matches the picture URI, so queries on it reach Gallery.
        Robolectric.setupContentProvider(Gallery::class.java, "gallery")
        // Opening the picture's stream returns these bytes.
        shadowOf(RuntimeEnvironment.getApplication().contentResolver).registerInputStream(picture, ByteArrayInputStream(bytes))
        val query = queryFor(EXTERNAL_TAG)
        query.click(R.id.buttonAddImages)
        dialogWith(R.id.btnGallery).click(R.id.btnGallery)
        // The gallery's answer, given to the query screen as the result for the chooser intent it
        // started.
        shadowOf(query).receiveResult(startedFrom(query), Activity.RESULT_OK, Intent().setData(picture))
        next<ImagePreview>()
        assertArrayEquals(bytes, File(Globals.INSTANCE.productPicture).readBytes())
    }

    @Test
    fun aSendingCancelledDuringItsUploadsLeavesTheNextOneItsOwn() {
        val query = queryFor(EXTERNAL_TAG)
        query.edit(R.id.editTextVendorEmail).setText(vendorEmail)
        query.edit(R.id.editTextQuery).setText("Worn after one shift.")
        photo(query)
        photo(query)
        val uploads = holdUploads()
        query.click(R.id.sendQuery)
        // cancelled before the uploads answer, then sent again
        dialogWith(R.id.progressBtn).click(R.id.progressBtn)
        // Runs the cancel to its end before the second sending starts.
        shadowOf(getMainLooper()).idle()
        query.click(R.id.sendQuery)
        dialogWith(R.id.progressBtn)
        // Releases every held upload, both the cancelled sending's and the new one's.
        uploads.countDown()
        val dialog = dialogWith(R.id.btnDialogGeneralOK)
        assertEquals(query.getString(R.string.support_message_sent_title), dialog.text(R.id.textViewDialogTitle))
        // what the first sending's uploads still bring has had its time
        Thread.sleep(500)
        shadowOf(getMainLooper()).idle()
        assertEquals(2, sent().single().images.size)
    }

    @Test
    @Config(qualifiers = "en")
    fun aPhoneWithoutACountrySendsTheCountryTheFormShows() {
        val query = queryFor(EXTERNAL_TAG)
        query.edit(R.id.editTextVendorEmail).setText(vendorEmail)
        query.edit(R.id.editTextQuery).setText("Worn after one shift.")
        assertEquals("Afghanistan", query.spinner.selectedItem)
        assertEquals(query.getString(R.string.support_message_sent_title), send(query))
        assertEquals("AF", sent().single().country)
    }

    @Test
    fun atMostFiveImagesAreTaken() {
        val query = queryFor(EXTERNAL_TAG)
        // Five photos fill the form; a sixth add is refused with a dialog instead of the source
        // chooser.
        repeat(5) { photo(query) }
        query.click(R.id.buttonAddImages)
        val refused = dialogWith(R.id.btnDialogGeneralOK)
        assertEquals(query.getString(R.string.support_max_number_of_images_reached_title), refused.text(R.id.textViewDialogTitle))
        refused.click(R.id.btnDialogGeneralOK)
        // removing one frees its place
        val images = query.findViewById<LinearLayout>(R.id.imageInfosLayout)
        // The first image row's remove button takes it out of the layout, leaving four, so adding
        // is allowed again.
        images.getChildAt(0).click(R.id.removeImage)
        assertEquals(4, images.childCount)
        query.click(R.id.buttonAddImages)
        dialogWith(R.id.btnCamera)
    }

    @Test
    fun theQueryScreenShowsWhatTheTagAllowsAndTakesNewTagsUntilAFormShows() {
        val query = queryFor(NEW_TAG)
        // A tag with no product shows a title but no form.
        assertEquals(query.getString(R.string.no_roduct_found_title), query.text(R.id.queryTitle))
        assertFalse(query.shows(R.id.queryInputContainer))
        // an own product has internal support only
        tag(INTERNAL_TAG)
        waitUntil { query.productName() == "Fixture plate 400x300" }
        assertEquals(query.getString(R.string.support_internal_support_title), query.text(R.id.queryTitle))
        assertFalse(query.shows(R.id.queryInputContainer))
        tag(EXTERNAL_TAG)
        waitUntil { query.productName() == "Modular head MH12 d12 4 flutes" }
        assertTrue(query.shows(R.id.queryInputContainer))
        // the form keeps its product; another tag only shows its banner
        tag(INTERNAL_TAG)
        waitUntil { query.shows(R.id.notificationForScanning) }
        assertEquals("Modular head MH12 d12 4 flutes", query.productName())
    }

    @Test
    fun aSubscriptionToReadOnlyLeavesTheSentRequestsAlone() {
        server()
        val main = Screens.start()
        // Reset to a feature set holding only the read permission for support.
        Features.INSTANCE.restart()
        Features.INSTANCE.initialize(PermissionList(listOf(Permission("read_product_support"))))
        // The home screen is stopped and resumed so it rebuilds its navigation from the new
        // features; the compatibility item is then gone.
        Screens.leftAndBack()
        assertNull(main.findViewById<BottomNavigationView>(R.id.navigation).menu.findItem(R.id.navigation_compatibility))
        val support = main.support()
        assertFalse(support.shows(R.id.tabs))
        waitUntil { support.shows(R.id.noSupportRequests) }
        // a tag read here only shows its banner
        tag(EXTERNAL_TAG)
        waitUntil { support.shows(R.id.notificationForScanning) }
        // The tag started no screen; it only raised the banner.
        assertNull(shadowOf(support).peekNextStartedActivity())
    }

    @Test
    fun sentRequestsAreSortedOpenedAndTheirStatusChanged() {
        server()
        val main = Screens.start()
        request(EXTERNAL_TAG, EXTERNAL_PRODUCT, "The head chips.")
        request(INSERT_TAG, synced(INSERT_TAG, "S-2001"), "The insert cracks.")
        val support = main.support()
        support.findViewById<TabLayout>(R.id.tabs).getTabAt(1)!!.select()
        val list = support.findViewById<RecyclerView>(R.id.supportRequests)
        // Two requests and one sort row at the top.
        waitUntil { list.adapter?.itemCount == 3 }
        // A row with a sortType view is the sort row and gives its label; every other row gives
        // its product name.
        fun names() = (0 until 3).map { row(list, it) }.map { it.findViewById<View>(R.id.sortType)?.let { _ -> it.text(R.id.sortType) } ?: it.text(R.id.productName) }
        assertEquals(support.getString(R.string.support_sent_sort_date), names()[0])

        // Tapping the sort row opens the sort chooser.
        row(list, 0).performClick()
        val chooser = dialogWith(R.id.vendor)
        chooser.click(R.id.productName)
        val byName = support.getString(R.string.support_sent_sort_product_name)
        // The first choice of product name puts the turning insert before the modular head.
        waitUntil { names() == listOf(byName, "Turning insert CNMG 120408-M5", "Modular head MH12 d12 4 flutes") }
        // the chosen kind again turns the order round
        chooser.click(R.id.productName)
        waitUntil { names() == listOf(byName, "Modular head MH12 d12 4 flutes", "Turning insert CNMG 120408-M5") }
        chooser.dismiss()

        // Row 1 is now the modular head's request, the first one under the sort row.
        row(list, 1).performClick()
        val request = next<SentSupportRequestActivity>()
        assertEquals("The head chips.", request.text(R.id.query))
        assertEquals(request.getString(R.string.support_sent_status_new), request.text(R.id.statusText))
        assertTrue(request.shows(R.id.editView))
        request.click(R.id.editView)
        dialogWith(R.id.statusClosed).click(R.id.statusClosed)
        waitUntil { request.text(R.id.statusText) == request.getString(R.string.support_sent_status_closed) }
        // The test expects the server to hold 40 as the status once closed is chosen.
        assertEquals(40, sent().first { it.product_data.uuid == EXTERNAL_PRODUCT }.status)
        // the screen turns: the new one shows the status from the state the old one saved
        val state = Bundle().also { request.onSaveInstanceState(it) }
        // A new screen is built from the same intent and the saved state, as it is after a
        // rotation.
        val turned = Robolectric.buildActivity(SentSupportRequestActivity::class.java, request.intent).setup(state).get()
        assertEquals(request.getString(R.string.support_sent_status_closed), turned.text(R.id.statusText))
    }

    @Test
    fun aStatusChangeTheUserBacksOutOfStillReachesTheScreen() {
        server()
        val main = Screens.start()
        request(EXTERNAL_TAG, EXTERNAL_PRODUCT, "The head chips.")
        val support = main.support()
        support.findViewById<TabLayout>(R.id.tabs).getTabAt(1)!!.select()
        val list = support.findViewById<RecyclerView>(R.id.supportRequests)
        // One request and the sort row.
        waitUntil { list.adapter?.itemCount == 2 }
        row(list, 1).performClick()
        val request = next<SentSupportRequestActivity>()
        request.click(R.id.editView)
        val changer = dialogWith(R.id.statusClosed)
        changer.click(R.id.statusClosed)
        // back closes the dialog before the server's answer comes
        changer.onBackPressed()
        waitUntil { request.text(R.id.statusText) == request.getString(R.string.support_sent_status_closed) }
    }

    @Test
    fun aProductsRequestsOpenWithoutTheEditButton() {
        server()
        Screens.start()
        request(EXTERNAL_TAG, EXTERNAL_PRODUCT, "The head chips.")
        val screen = shown(scan(EXTERNAL_TAG))
        screen.click(R.id.container_tool_support)
        // The product's own requests list, reached from the scan screen.
        val requests = next<SupportInProductDetailsActivity>()
        val list = requests.findViewById<RecyclerView>(R.id.supportRequests)
        waitUntil { list.adapter?.itemCount == 1 }
        assertEquals(vendorEmail, row(list, 0).text(R.id.supportOwnerEmailAddress))
        row(list, 0).performClick()
        val request = next<SentSupportRequestActivity>()
        assertEquals("The head chips.", request.text(R.id.query))
        // Requests opened from a product's list have no edit button, unlike those opened from the
        // Support tab.
        assertFalse(request.shows(R.id.editView))
    }
}
