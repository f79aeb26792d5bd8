/*
 * Drives the My products, product editing and deleted products screens against the API server that
 * server() sets up, after a logIn(). Data is prepared through ApiHandler.service calls carrying
 * the session token. A screen that another screen starts is built by Robolectric from the intent
 * that lastStarted reports, because nothing launches it otherwise. Scanned tags arrive through
 * onTagValue, and waitUntil polls the main looper until an asynchronous reply shows up in the
 * views. Some tests only leave a screen while work is pending and then settle the looper; they
 * pass as long as nothing is thrown.
 */
package com.solmetor.product

import android.app.Activity
import android.support.design.widget.BottomNavigationView
import android.support.design.widget.TabLayout
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.SearchView
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.solmetor.BaseActivity
import com.solmetor.BleActivity
import com.solmetor.MainActivity
import com.solmetor.R
import com.solmetor.lastStarted
import com.solmetor.logIn
import com.solmetor.network.ApiHandler
import com.solmetor.network.CommentData
import com.solmetor.network.CreateCustomerGroup
import com.solmetor.network.CreateNewProductRequest
import com.solmetor.network.CreateUserRequest
import com.solmetor.network.GroupRoleData
import com.solmetor.network.SyncTagToProductRequest
import com.solmetor.location.LocateToolActivity
import com.solmetor.scan.ScanTagIdActivity
import com.solmetor.scan.dialogWith
import com.solmetor.scan.text
import com.solmetor.server
import com.solmetor.settle
import com.solmetor.stubs.ApiServer
import com.solmetor.util.User
import com.solmetor.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ProductListJobsTest {

    /**
     * The product named "Fixture plate 400x300", which is the row that the "FX-4" search finds.
     */
    private val plate = "c3a50d09-f519-4c44-b46f-f6c093c5f8fe"
    /**
     * The plate's own tag, the one whose scan restores the deleted plate.
     */
    private val plateTag = "E28011606000020A1B2C3D01"
    /**
     * A tag that, as these tests use it, syncs to a product successfully.
     */
    private val newTag = "E28011606000020A1B2C3D99"

    /** Goes to My products with the bottom navigation, as a user does. */
    private fun MainActivity.myProducts(): MyProductsActivity = myProductsScreen().get()

    /** As [myProducts], handing back the screen's controller, to leave the screen. */
    private fun MainActivity.myProductsScreen(): ActivityController<MyProductsActivity> {
        // Selecting the tab makes MainActivity start the screen. Robolectric only records that
        // start, so the screen is built from the recorded intent and set up through resume.
        findViewById<BottomNavigationView>(R.id.navigation).selectedItemId = R.id.navigation_my_product
        val screen = Robolectric.buildActivity(MyProductsActivity::class.java, lastStarted(this)).setup()
        val products = screen.get()
        // Waits until the list either has rows or shows its empty view, so callers see a loaded
        // screen.
        waitUntil { products.rows().adapter?.itemCount ?: 0 > 0 || products.findViewById<View>(R.id.noTags).visibility == View.VISIBLE }
        return screen
    }

    /** Runs the main looper a while, its clock moving on, for replies and delayed tasks to come in. */
    private fun Activity.rows(): RecyclerView = findViewById(R.id.tagRecyclerView)

    /** The rows on screen, laid out as a user would see them. */
    private fun RecyclerView.shown(): List<View> {
        // An explicit measure and layout binds rows for the adapter's current contents before the
        // children are read. The 5000-pixel height sets how many rows can appear as children.
        measure(0, 0); layout(0, 0, 1000, 5000)
        return (0 until childCount).map { getChildAt(it) }
    }

    private fun RecyclerView.names() = shown().map { it.findViewById<TextView>(R.id.textTagName).text.toString() }

    @Test
    fun myProductsListsSearchesAndOpensAProduct() {
        server()
        val products = logIn().myProducts()

        // The query narrows the list to the one product whose data matches "FX-4".
        products.findViewById<SearchView>(R.id.search).setQuery("FX-4", false)
        assertEquals(listOf("Fixture plate 400x300"), products.rows().names())
        val row = products.rows().shown()[0]

        // The locate button starts the locate screen. Tapping the row's body then starts the
        // product screen, carrying the plate's uuid under VIEW_PRODUCT_KEY.
        row.findViewById<View>(R.id.buttonLocate).performClick()
        assertEquals(LocateToolActivity::class.java.name, lastStarted(products)!!.component!!.className)
        row.findViewById<View>(R.id.productDetailsBodyContainer).performClick()
        val opened = lastStarted(products)!!
        assertEquals(ScanTagIdActivity::class.java.name, opened.component!!.className)
        assertEquals(plate, opened.getStringExtra("VIEW_PRODUCT_KEY"))
    }

    @Test
    fun aGroupMemberSeesTheGroupsProductsOnTheFirstTabAndSyncsATagToOne() {
        server()
        logIn()
        val token = BaseActivity.sharedPrefs.token
        // The group is created before the second logIn, so the list built after it includes the
        // group.
        ApiHandler.service.createCustomerGroup(token, CreateCustomerGroup("Cell 3", "Tools of cell 3", true, true,
            "Demo Machining AB", "73740", "Fagersta", "SE", listOf("Verkstadsgatan 1"))).blockingFirst()
        val bar = ApiHandler.service.createNewProduct(token, CreateNewProductRequest(null, "Boring bar", "BB-16", null, null)).blockingFirst().body()!!

        // With a group there are two tabs, and the first one lists only the bar made above.
        val products = logIn().myProducts()
        assertEquals(2, products.findViewById<TabLayout>(R.id.tabs).tabCount)
        assertEquals(listOf("Boring bar"), products.rows().names())

        // The unsynced icon opens the sync dialog. The scanned tag is then linked to the bar,
        // which the server lookup of that tag confirms.
        products.rows().shown()[0].findViewById<View>(R.id.imageViewUnsynced).performClick()
        products.onTagValue(newTag)
        waitUntil { products.syncDialog?.text(R.id.textViewResyncConfirmationDialogTitle) == products.getString(R.string.scan_success_title) }
        assertEquals(bar.uuid, ApiHandler.service.getProductInstance(BaseActivity.sharedPrefs.token, newTag).blockingFirst().body()!!.results[0].product)
    }

    @Test
    fun myProductsLeftBeforeTheListComesBackTakesItQuietly() {
        server()
        val main = logIn()
        main.findViewById<BottomNavigationView>(R.id.navigation).selectedItemId = R.id.navigation_my_product
        // the stand-in answers no request while the test holds it
        synchronized(ApiServer.shared()) {
            // The screen goes through its whole lifecycle while no reply can arrive. settle() then
            // delivers the late list to a destroyed screen.
            Robolectric.buildActivity(MyProductsActivity::class.java, lastStarted(main)).setup().pause().stop().destroy()
        }
        settle()
    }

    @Test
    fun myProductsLeftRightAfterASyncStaysQuiet() {
        server()
        val screen = logIn().myProductsScreen()
        val products = screen.get()
        products.rows().shown().first { it.findViewById<TextView>(R.id.textTagName).text == "Fixture plate 400x300" }
            .findViewById<View>(R.id.imageViewUnsynced).performClick()
        products.onTagValue(newTag)
        waitUntil { products.syncDialog?.text(R.id.textViewResyncConfirmationDialogTitle) == products.getString(R.string.scan_success_title) }
        // The screen is destroyed right after the sync succeeds, with work from the sync still
        // pending on the looper.
        screen.pause().stop().destroy()
        // past the reload that follows a sync 3 s later
        settle(Duration.ofMillis(150))
    }

    @Test
    fun anEditWithoutAProductUuidOpens() {
        server()
        logIn()
        // The first argument after the context is null. The screen still opens and fills the name
        // field from the third argument.
        val edit = Robolectric.buildActivity(EditProductActivity::class.java, EditProductActivity.getStartIntent(RuntimeEnvironment.getApplication(),
            null, "Torque wrench", "TW-50", null, null, null, null, null, null, null, null, null)).setup().get()
        assertEquals("Torque wrench", edit.findViewById<EditText>(R.id.editTextCNPProductName).text.toString())
    }

    @Test
    fun aCreatedProductIsSyncedToTheNextScannedTagAndPinned() {
        server()
        val products = logIn().myProducts()
        // The toolbar button starts the create screen, whose intent is kept so its result can be
        // handed back.
        products.findViewById<View>(R.id.toolbarButton).performClick()
        val request = lastStarted(products)!!
        val create = Robolectric.buildActivity(CreateNewProductActivity::class.java, request).setup().get()
        create.findViewById<EditText>(R.id.editTextCNPProductName).setText("Torque wrench")
        create.findViewById<EditText>(R.id.editTextCNPProductNumber).setText("TW-50")
        create.findViewById<View>(R.id.toolbarSaveButton).performClick()
        waitUntil { shadowOf(create).resultCode == Activity.RESULT_OK }

        // Robolectric does not return results by itself, so the create screen's RESULT_OK and its
        // intent are fed to the products screen. Confirming the dialog that follows then opens the
        // sync dialog.
        shadowOf(products).receiveResult(request, Activity.RESULT_OK, shadowOf(create).resultIntent)
        dialogWith(R.id.btnDialogGeneralRight1).findViewById<Button>(R.id.btnDialogGeneralRight1).performClick()
        val scanDialog = products.syncDialog!!
        products.onTagValue(newTag)
        waitUntil { scanDialog.text(R.id.textViewResyncConfirmationDialogTitle) == products.getString(R.string.scan_success_title) }

        // After the sync the list reloads, with the created product as its first row.
        waitUntil { products.rows().adapter?.itemCount == 3 }
        assertEquals("Torque wrench", products.rows().names()[0])
    }

    @Test
    fun syncingFromARowTakesTheNextTagAndAnOccupiedTagFails() {
        server()
        val products = logIn().myProducts()
        val row = products.rows().shown().first { it.findViewById<TextView>(R.id.textTagName).text == "Fixture plate 400x300" }

        row.findViewById<View>(R.id.imageViewUnsynced).performClick()
        // The D02 tag already belongs to a product, so the dialog shows the occupied failure. The
        // same dialog then stays open and takes the next scan.
        products.onTagValue(plateTag.replace("D01", "D02"))
        val failed = products.syncDialog!!
        waitUntil { failed.text(R.id.textViewResyncConfirmationDialogTitle) == products.getString(R.string.scan_failure_occupied) }

        products.onTagValue(newTag)
        waitUntil { failed.text(R.id.textViewResyncConfirmationDialogTitle) == products.getString(R.string.scan_success_title) }
    }

    /** Deletes a product through the app's own REST client, as the manage screen does. */
    private fun deleteProduct(uuid: String) =
        ApiHandler.service.deleteProductTemplate(BaseActivity.sharedPrefs.token, uuid, CommentData("worn out")).blockingFirst()

    private fun MainActivity.deletedProducts(): DeletedProductsActivity {
        findViewById<BottomNavigationView>(R.id.navigation).selectedItemId = R.id.navigation_more
        // The More tab opens a dialog, and its deleted-products entry starts the screen.
        dialogWith(R.id.textViewDeletedProducts).findViewById<View>(R.id.textViewDeletedProducts).performClick()
        val deleted = Robolectric.buildActivity(DeletedProductsActivity::class.java, lastStarted(this)).setup().get()
        // Row 0 is the sort header, so more than one row means at least one deleted product has
        // loaded.
        waitUntil { deleted.deletedRows().adapter?.itemCount ?: 0 > 1 }
        return deleted
    }

    private fun Activity.deletedRows(): RecyclerView = findViewById(R.id.recyclerView)

    private fun syncTag(tag: String, product: String) =
        ApiHandler.service.createTag(BaseActivity.sharedPrefs.token, SyncTagToProductRequest(tag, product)).blockingFirst()

    /**
     * This throws if the restore dialog has already closed, so callers check for null first where
     * it may have closed.
     */
    private fun DeletedProductsActivity.title() = restoreTagDialog!!.text(R.id.textViewTitle)

    /** Dana's fixture plate deleted, then the deleted products from the app's start. */
    private fun plateDeleted(): DeletedProductsActivity {
        server()
        val main = logIn()
        deleteProduct(plate)
        return main.deletedProducts()
    }

    /** Opens the sort chooser from the list's header. */
    private fun DeletedProductsActivity.sortChooser(): View {
        deletedRows().shown()[0].findViewById<View>(R.id.sortType).performClick()
        var chooser: View? = null
        // The chooser appears asynchronously as a fragment tagged "dialogFragment", so its view is
        // polled for.
        waitUntil { chooser = supportFragmentManager.findFragmentByTag("dialogFragment")?.view; chooser != null }
        return chooser!!
    }

    @Test
    fun aDeletedProductIsRestoredByScanningOneOfItsTagsNotAnotherThenAllTheRest() {
        server()
        val main = logIn()
        // The plate now has two tags, plateTag and newTag, which are deleted along with it.
        syncTag(newTag, plate)
        deleteProduct(plate)
        val deleted = main.deletedProducts()

        deleted.deletedRows().shown()[1].findViewById<View>(R.id.buttonRestoreOne).performClick()
        // A tag that is not one of this product's deleted tags gets the incorrect-scan title, and
        // the dialog stays open.
        deleted.onTagValue(plateTag.replace("D01", "D02"))
        waitUntil { deleted.title() == deleted.getString(R.string.h_deleted_page_scan_incorrect) }
        deleted.onTagValue(plateTag)
        // The dialog may close or show success after the right tag, so either state ends the wait.
        waitUntil { deleted.restoreTagDialog == null || deleted.title() == deleted.getString(R.string.scan_success_title) }

        // the other tag is still deleted: restore-all takes it after a confirmation
        waitUntil { deleted.deletedRows().shown().getOrNull(1)?.findViewById<TextView>(R.id.quantityNbr)?.text == "1" }
        deleted.deletedRows().shown()[1].findViewById<View>(R.id.buttonRestoreAll).performClick()
        dialogWith(R.id.btnDialogGeneralRight1).findViewById<Button>(R.id.btnDialogGeneralRight1).performClick()
        // Zero rows means even the header is gone once nothing is left deleted. The plate then
        // counts toward the 2 rows in My products.
        waitUntil { deleted.deletedRows().adapter?.itemCount == 0 }
        assertEquals(2, main.myProducts().rows().adapter!!.itemCount)
    }

    @Test
    fun aProductWithOneTagIsRestoredByScanningItAndTheScanDialogCloses() {
        val deleted = plateDeleted()

        // With only one deleted tag, scanning it restores the whole product, so the list empties
        // and the dialog is dismissed.
        deleted.deletedRows().shown()[1].findViewById<View>(R.id.buttonRestoreOne).performClick()
        val scan = deleted.restoreTagDialog!!
        deleted.onTagValue(plateTag)
        waitUntil { deleted.deletedRows().adapter?.itemCount == 0 }
        assertFalse(scan.isShowing)
    }

    @Test
    fun aTapOnARowWhileTheListChangesIsLeftAlone() {
        val deleted = plateDeleted()
        val row = deleted.deletedRows().shown()[1]

        // a new list is in the adapter, its rows not laid out again yet
        deleted.deletedRows().adapter!!.notifyDataSetChanged()
        // The held view is the old row 1. The assertion reads the freshly laid-out row 1 and
        // expects its details still hidden.
        row.findViewById<View>(R.id.eventHeader).performClick()
        assertEquals(View.GONE, deleted.deletedRows().shown()[1].findViewById<View>(R.id.viewProductDetails).visibility)
    }

    @Test
    fun deletedProductsSortByTheChosenKindAndTappingItAgainFlipsTheOrder() {
        server()
        val main = logIn()
        deleteProduct(plate)
        // A second product is deleted, so the list has a header and two rows to reorder.
        deleteProduct("e922bf5b-3d46-442d-ab6d-f03247f6cbf4")
        val deleted = main.deletedProducts()
        waitUntil { deleted.deletedRows().adapter?.itemCount == 3 }

        fun names() = deleted.deletedRows().shown().drop(1).map { it.findViewById<TextView>(R.id.eventHeaderProductName).text.toString() }
        val before = names()
        val chooser = deleted.sortChooser()

        // The first tap on the name option gives alphabetical order. A second tap on the same
        // option reverses it, and the saved kind reads back as PRODUCT_NAME.
        chooser.findViewById<View>(R.id.productName).performClick()
        waitUntil { names() == before.sorted() }
        // the active option again: the other way round
        chooser.findViewById<View>(R.id.productName).performClick()
        waitUntil { names() == before.sorted().reversed() }
        assertEquals(DeletedProductsSorter.SortType.PRODUCT_NAME, DeletedProductsSorter.sortCompanion.getSortType(deleted))
    }

    @Test
    fun aRowWithoutRestoreRightsShowsNoOtherRowsTagCount() {
        server()
        val main = logIn()
        val token = BaseActivity.sharedPrefs.token
        val group = ApiHandler.service.createCustomerGroup(token, CreateCustomerGroup("Cell 3", "Tools of cell 3", true, true,
            "Demo Machining AB", "73740", "Fagersta", "SE", listOf("Verkstadsgatan 1"))).blockingFirst().body()!!.uuid
        // The bar is created while the user is an admin of the new group, then deleted alongside
        // the plate.
        deleteProduct(ApiHandler.service.createNewProduct(token, CreateNewProductRequest(null, "Boring bar", "BB-16", null, null)).blockingFirst().body()!!.uuid)
        deleteProduct(plate)
        // Dana leaves the admin role: the group's product is no longer hers to restore
        ApiHandler.service.changeRole(token, group, GroupRoleData(User.INSTANCE.userUuid, "default")).blockingFirst()
        val deleted = main.deletedProducts()
        waitUntil { deleted.deletedRows().adapter?.itemCount == 3 }

        // sorting by name one way and the other swaps the two rows, each row taking the other's view
        val chooser = deleted.sortChooser()
        // The first pass puts the bar first and the second puts the plate first. The row views
        // swap between the two products, so a count bound for the plate's row must not remain on
        // the bar's row.
        for (first in listOf("Boring bar", "Fixture plate 400x300")) {
            chooser.findViewById<View>(R.id.productName).performClick()
            waitUntil { deleted.deletedRows().shown()[1].findViewById<TextView>(R.id.eventHeaderProductName).text == first }
            val bar = deleted.deletedRows().shown().first { it.findViewById<TextView>(R.id.eventHeaderProductName)?.text == "Boring bar" }
            assertEquals("", bar.findViewById<TextView>(R.id.quantityNbr).text.toString())
        }
    }

    @Test
    fun restoreAllAsksByTheNumberOfDeletedTags() {
        server()
        val main = logIn()
        syncTag(newTag, plate)
        deleteProduct(plate)
        val deleted = main.deletedProducts()

        // The plate was deleted with two tags, so the confirmation text is the popup string
        // formatted with 2.
        deleted.deletedRows().shown()[1].findViewById<View>(R.id.buttonRestoreAll).performClick()
        assertEquals(deleted.getString(R.string.h_deleted_page_restore_all_popup, 2),
            dialogWith(R.id.textViewDialogGeneralTwoButtonTitle).text(R.id.textViewDialogGeneralTwoButtonTitle))
    }

    @Test
    fun withoutTheFeaturesThereIsNoCreateButtonNorDeletedProducts() {
        val server = server()
        // A fresh account confirmed through the server, which lacks the features these screens
        // check.
        ApiHandler.userService.createUser(CreateUserRequest("newbie", "newbie@example.com", "Newbie123", "New", "Bie",
            "Shop", "Street 1", "12345", null, "SE", "en")).blockingFirst()
        server.confirm("newbie@example.com")
        val main = logIn("newbie", "Newbie123")

        // Both the create button and the deleted-products entry are hidden for this account.
        assertEquals(View.GONE, main.myProducts().findViewById<View>(R.id.toolbarButton).visibility)
        main.findViewById<BottomNavigationView>(R.id.navigation).selectedItemId = R.id.navigation_more
        assertEquals(View.GONE, dialogWith(R.id.containerDeletedProducts).findViewById<View>(R.id.containerDeletedProducts).visibility)
    }
}
