/*
 * Sets up products and tags on the local server through ApiHandler, feeds tag reads to the screen
 * in front, and makes one chosen request time out. The tests use these helpers to walk the
 * compatibility check. A first tag fills the first card, each later tag replaces the second card,
 * and the prompt and details text report the result. A product can also reach the check without
 * its tag, carried in the intent's extras. VENDOR_TOOLS and the top-level helpers are used by
 * other test files as well.
 */
package com.solmetor.compatibility

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Looper.getMainLooper
import android.os.Parcel
import android.support.v7.widget.RecyclerView
import android.support.design.widget.BottomNavigationView
import android.view.View
import com.solmetor.BleActivity
import com.solmetor.R
import com.solmetor.network.ApiHandler
import com.solmetor.network.CreateNewExternalProductRequest
import com.solmetor.network.SyncTagToProductRequest
import com.solmetor.network.TagScanRequest
import com.solmetor.product.MyProductsActivity
import com.solmetor.scan.ScanTagIdActivity
import com.solmetor.scan.EXTERNAL_TAG
import com.solmetor.scan.INTERNAL_TAG
import com.solmetor.scan.Screens
import com.solmetor.scan.click
import com.solmetor.scan.dialogWith
import com.solmetor.scan.next
import com.solmetor.scan.row
import com.solmetor.scan.scan
import com.solmetor.scan.shown
import com.solmetor.scan.text
import com.solmetor.scan.token
import com.solmetor.server
import com.solmetor.util.CustomProgressBar
import com.solmetor.waitUntil
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.net.SocketTimeoutException
import java.util.concurrent.atomic.AtomicBoolean

/**
 * This is the default vendor for synced and for external products created in the tests. The value
 * is used as it stands.
 */
const val VENDOR_TOOLS = "7bec8951-516e-4c82-bcee-cc76264f4867"
const val TOOLING_PARTNER = "f268683d-337d-4c1b-b726-04872b5a7943"
/**
 * These tag ids are synced to catalog products through synced and are distinct from EXTERNAL_TAG
 * and INTERNAL_TAG.
 */
const val HOLDER_TAG = "E28011606000020A1B2C3D11"
const val INSERT_TAG = "E28011606000020A1B2C3D12"
const val DRILL_TAG = "E28011606000020A1B2C3D13"

/** Makes the catalog product [id] one of the user's products and syncs [tag] to it, through the app's REST client; its uuid. */
fun synced(tag: String, id: String, vendor: String = VENDOR_TOOLS): String {
    // blockingFirst waits for the reply. body()!! fails the test if the server answered without a
    // body.
    val product = ApiHandler.service.createNewExternalProduct(token(), CreateNewExternalProductRequest(id, vendor)).blockingFirst().body()!!
    // The tag is synced to the uuid just created, so a later read of the tag resolves to this
    // product.
    ApiHandler.service.createTag(token(), SyncTagToProductRequest(tag, product.uuid)).blockingFirst()
    return product.uuid
}

/** The reader reads a tag, on the screen in front. */
fun tag(tag: String) = (Screens.front as BleActivity).onTagValue(tag)

/** The next request of [method] to [path] times out, as one over a bad connection does; the others pass. */
fun timeOutOnce(method: String, path: String) {
    // Reflection reads ApiHandler's private okHttpClient field. get(null) works because the field
    // is static.
    val client = ApiHandler::class.java.getDeclaredField("okHttpClient").also { it.isAccessible = true }.get(null) as OkHttpClient
    // getAndSet(false) lets exactly one matching request fail, even when two matching requests run
    // at the same time.
    val armed = AtomicBoolean(true)
    // The client's whole interceptor list is replaced with this single interceptor.
    OkHttpClient::class.java.getDeclaredField("interceptors").also { it.isAccessible = true }.set(client, listOf(Interceptor { chain ->
        val request = chain.request()
        // Matching uses the HTTP method and the encoded path only, so a query string on the
        // request does not stop the match.
        if (request.method() == method && request.url().encodedPath() == path && armed.getAndSet(false)) throw SocketTimeoutException("timeout")
        chain.proceed(request)
    }))
}

@RunWith(RobolectricTestRunner::class)
class CompatibilityJobsTest {

    @Before
    fun grantLocation() {
        // Location is granted before every test, so scan screens can be opened without going
        // through the permission prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
    }

    /** No progress of the app's shows. */
    private fun noProgress() = ShadowDialog.getShownDialogs().none { it is CustomProgressBar && it.isShowing }

    private fun Activity.card(slot: Int): View =
        findViewById(if (slot == 1) R.id.include_item_product else R.id.include_item_product_list2_compatibility_check)

    private fun Activity.name(slot: Int) = card(slot).findViewById<View>(R.id.productContainerCompatibilityCheck).text(R.id.tagName)
    private fun Activity.prompt() = text(R.id.textViewScanAProductToStart)
    private fun Activity.details() = text(R.id.textViewCompatibleDetails)

    /** The check screen once the product of its first tag is in the first place. */
    private fun firstPlaced(check: CompatibilityCheckQueryActivity): CompatibilityCheckQueryActivity {
        // The prompt changes to "please scan the second product" once the first product is placed,
        // which is what this waits for.
        waitUntil { check.prompt() == check.getString(R.string.please_scan_the_second_product) }
        return check
    }

    /** Reads [tag] on the check screen and waits until its lookup has come back. */
    private fun second(check: CompatibilityCheckQueryActivity, tag: String) {
        tag(tag)
        // The second card's skeleton goes away once its lookup has come back, whatever the result.
        waitUntil { check.findViewById<View>(R.id.skeleton_include_item_product_list2_compatibility_check).visibility == View.GONE }
    }

    @Test
    fun twoScannedProductsAreCheckedForCompatibility() {
        server()
        val main = Screens.start()
        synced(HOLDER_TAG, "S-1001")
        synced(INSERT_TAG, "S-2001")
        main.findViewById<BottomNavigationView>(R.id.navigation).selectedItemId = R.id.navigation_compatibility
        next<CompatibilityCheckActivity>()
        // Start intents queued so far are cleared, so next() finds the check screen this tag opens
        // rather than an earlier one.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities()
        tag(EXTERNAL_TAG)
        val check = firstPlaced(next())
        assertEquals("Modular head MH12 d12 4 flutes", check.name(1))

        tag(HOLDER_TAG)
        waitUntil { check.prompt() == check.getString(R.string.compatible) }
        assertEquals("Modular holder MH12 d20", check.name(2))
        // a later tag takes the second place
        tag(INSERT_TAG)
        // The insert read after the holder takes the second place, and the prompt turns to
        // incompatible.
        waitUntil { check.prompt() == check.getString(R.string.incompatible) }
        assertEquals("Turning insert CNMG 120408-M5", check.name(2))
    }

    @Test
    fun ownAndOtherVendorsProductsAreNotComparedNorTheSameProductWithItself() {
        server()
        Screens.start()
        synced(DRILL_TAG, "TU-501", TOOLING_PARTNER)
        shown(scan(EXTERNAL_TAG)).click(R.id.btnCompatibilityCheck)
        val check = firstPlaced(next())

        // INTERNAL_TAG's product is the user's own, and EXTERNAL_TAG's is a public one, so the
        // details report that they cannot be compared.
        second(check, INTERNAL_TAG)
        assertEquals(check.getString(R.string.products_not_comparable_local_to_public), check.details())
        assertEquals("Fixture plate 400x300", check.name(2))
        // DRILL_TAG is synced under TOOLING_PARTNER, a different vendor from the first product, so
        // the details give the plain not-comparable message.
        second(check, DRILL_TAG)
        assertEquals(check.getString(R.string.products_not_comparable), check.details())
        // the first product again is not put in the second place, and nothing is compared
        second(check, EXTERNAL_TAG)
        assertFalse(check.card(2).isShown)
        assertEquals(View.GONE, check.findViewById<View>(R.id.textViewCompatibleDetails).visibility)
        assertEquals(check.getString(R.string.please_scan_the_second_product), check.prompt())
    }

    @Test
    fun aProductViewedWithoutItsTagGoesFirstAsItIs() {
        server()
        val main = Screens.start()
        synced(HOLDER_TAG, "S-1001")
        // The server records a scan of EXTERNAL_TAG but does not sync it, and its product then
        // shows in My products.
        ApiHandler.service.createScanProduct(token(), TagScanRequest(EXTERNAL_TAG, "11.97", "57.71", "1700000000")).blockingFirst()
        main.findViewById<BottomNavigationView>(R.id.navigation).selectedItemId = R.id.navigation_my_product
        val products = next<MyProductsActivity>().findViewById<RecyclerView>(R.id.tagRecyclerView)
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities()
        // The test waits for the three rows and then picks the one whose name matches.
        waitUntil { products.adapter?.itemCount == 3 }
        (0 until 3).map { row(products, it) }.first { it.text(R.id.textTagName) == "Modular head MH12 d12 4 flutes" }
            .click(R.id.productDetailsBodyContainer)
        val screen = shown(next<ScanTagIdActivity>())
        screen.click(R.id.btnCompatibilityCheck)
        // the product, its scans with it, goes to the check screen as the system carries an intent's extras
        Parcel.obtain().writeBundle(shadowOf(screen).peekNextStartedActivityForResult().intent.extras)
        val check = next<CompatibilityCheckQueryActivity>()
        assertEquals("Modular head MH12 d12 4 flutes", check.name(1))
        tag(HOLDER_TAG)
        waitUntil { check.prompt() == check.getString(R.string.compatible) }
    }

    @Test
    fun aCheckOpenedWithoutAFirstProductTakesTheNextTagFirst() {
        server()
        Screens.start()
        // The intent's extras are an empty Bundle, so the check screen starts with no first
        // product.
        val intent = Intent(RuntimeEnvironment.getApplication(), CompatibilityCheckQueryActivity::class.java).putExtras(Bundle())
        val check = Robolectric.buildActivity(CompatibilityCheckQueryActivity::class.java, intent).setup().get()
        check.onTagValue(EXTERNAL_TAG)
        assertEquals("Modular head MH12 d12 4 flutes", firstPlaced(check).name(1))
    }

    @Test
    fun aRetryLooksUpTheScreensOwnTagAndTheResultStaysWhenTheUserComesBack() {
        server()
        Screens.start()
        synced(HOLDER_TAG, "S-1001")
        val first = shown(scan(EXTERNAL_TAG))
        val other = shown(scan(INTERNAL_TAG))
        other.onBackPressed()
        // After back on the second scan screen, the first scan screen comes in front again and
        // reloads its tag.
        Screens.finished(other)
        // the scan screen has looked its tag up again; the last tag read is another one
        waitUntil(::noProgress)
        timeOutOnce("GET", "/v2/product-instances/")
        first.click(R.id.btnCompatibilityCheck)
        val check = next<CompatibilityCheckQueryActivity>()
        // The right button of the error dialog retries. The first card then shows EXTERNAL_TAG's
        // product, even though INTERNAL_TAG was read last.
        dialogWith(R.id.btnDialogGeneralRight1).click(R.id.btnDialogGeneralRight1)
        assertEquals("Modular head MH12 d12 4 flutes", firstPlaced(check).name(1))

        tag(HOLDER_TAG)
        waitUntil { check.prompt() == check.getString(R.string.compatible) }
        // After leaving and coming back with the main looper idled, the compatible result and the
        // second card are unchanged.
        Screens.leftAndBack()
        shadowOf(getMainLooper()).idle()
        assertEquals(check.getString(R.string.compatible), check.prompt())
        assertEquals("Modular holder MH12 d20", check.name(2))
    }
}
