/*
 * Tests the manage screen (ConfigureActivity), reached by scanning a tag on a freshly started
 * local server and tapping the scan screen's toolbar more button. The manage screen sets
 * nicknames, edits an own product with a camera photo, re-syncs a tag to another product, unsyncs
 * or deletes a tag, and deletes a product. Helpers chain these steps. pick searches and confirms,
 * rescan reads the same tag again, and backToTheProduct leaves to the reloaded scan screen. The
 * results are then checked on screen and directly on the server through ApiHandler. Every helper
 * that closes a screen reports it with Screens.finished before reading Screens.front. The last
 * test builds the manage screen straight from product data, to map product types and permissions
 * to visible rows.
 */
package com.solmetor.configure

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.ConnectivityManager
import android.os.Looper.getMainLooper
import android.provider.MediaStore
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.EditText
import com.solmetor.MainActivity
import com.solmetor.R
import com.solmetor.compatibility.VENDOR_TOOLS
import com.solmetor.network.AddNickNameRequest
import com.solmetor.network.ApiHandler
import com.solmetor.network.CreateNewExternalProductRequest
import com.solmetor.network.CreateNewProductRequest
import com.solmetor.network.GetProductResponse
import com.solmetor.product
import com.solmetor.product.CreateNewProductActivity
import com.solmetor.product.EditProductActivity
import com.solmetor.product.NickNameActivity
import com.solmetor.scan.EXTERNAL_PRODUCT
import com.solmetor.scan.EXTERNAL_TAG
import com.solmetor.scan.INTERNAL_PRODUCT
import com.solmetor.scan.INTERNAL_TAG
import com.solmetor.scan.ScanTagIdActivity
import com.solmetor.scan.clearQuery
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
import com.solmetor.scan.typeQuery
import com.solmetor.search.ScanTagProduct
import com.solmetor.server
import com.solmetor.sync.ReSyncProductActivity
import com.solmetor.util.CameraApi
import com.solmetor.util.Globals
import com.solmetor.util.ImagePreview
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
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ManageJobsTest {

    @Before
    fun grantPermissions() {
        // Camera and storage permissions are needed for the photo flow in the edit test, and
        // location for opening scan screens.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)
    }

    /** From the app's start: log in, scan the tag, open its manage screen. */
    private fun manage(tag: String): ConfigureActivity {
        server()
        Screens.start()
        // The product's scan screen is shown, and its toolbar more button opens the manage screen.
        shown(scan(tag)).click(R.id.toolbarMoreButton)
        return next()
    }

    /** Fills the comment dialog a manage action asks for and confirms it. */
    private fun confirmWithComment(comment: String) {
        val dialog = dialogWith(R.id.editTextDialogGeneralTwoButtonComment)
        dialog.findViewById<EditText>(R.id.editTextDialogGeneralTwoButtonComment).setText(comment)
        // The right button of the comment dialog confirms the action with the comment typed into
        // it.
        dialog.click(R.id.btnDialogWithCommentGeneralRight1)
    }

    /**
     * The product template is read straight from the server, to check what a screen saved.
     */
    private fun product(uuid: String): GetProductResponse = ApiHandler.service.getProductTemplate(token(), uuid).blockingFirst().body()!!

    /** Gives the product a nickname on its screen from the manage screen; back on the manage screen once saved. */
    private fun nickname(manage: ConfigureActivity, nickname: String): NickNameActivity {
        manage.click(R.id.nickNameBtn)
        val screen = next<NickNameActivity>()
        screen.findViewById<EditText>(R.id.editTextNickName).setText(nickname)
        screen.click(R.id.toolbarSaveButton)
        // The wait ends when the save is accepted (the screen finishes) or refused (the error text
        // fills). Only a finished screen is reported to Screens, so a refused one stays in front.
        waitUntil { screen.isFinishing || screen.text(R.id.errorText).isNotEmpty() }
        if (screen.isFinishing) Screens.finished(screen)
        return screen
    }

    /** Leaves the manage screen with back; the scan screen under it reloads its product. */
    private fun backToTheProduct(manage: ConfigureActivity): ScanTagIdActivity {
        manage.onBackPressed()
        Screens.finished(manage)
        return shown(Screens.front as ScanTagIdActivity)
    }

    @Test
    fun theManageScreenShowsWhatTheProductAllows() {
        val manage = manage(EXTERNAL_TAG)
        for (row in listOf(R.id.nickName, R.id.resync, R.id.unsync, R.id.deleteProductInstance, R.id.deleteProductTemplate))
            assertTrue(manage.shows(row))
        // EXTERNAL_TAG's product shows every manage row except edit.
        assertFalse(manage.shows(R.id.edit))
    }

    @Test
    fun aNicknameIsSetClearedAndMustBeUnique() {
        var manage = manage(EXTERNAL_TAG)
        // The nickname is typed with spaces around it and shows trimmed as "Spindle head". The
        // catalog name moves to the nickname line.
        nickname(manage, " Spindle head ")
        var screen = backToTheProduct(manage)
        waitUntil { screen.text(R.id.textViewProductName) == "Spindle head" }
        assertEquals("Modular head MH12 d12 4 flutes", screen.text(R.id.textViewProductNickName))

        screen.click(R.id.toolbarMoreButton)
        manage = next()
        // An empty nickname clears it. The catalog name is back as the product name, and the
        // nickname line is hidden.
        nickname(manage, "")
        screen = backToTheProduct(manage)
        waitUntil { screen.text(R.id.textViewProductName) == "Modular head MH12 d12 4 flutes" }
        assertFalse(screen.shows(R.id.textViewProductNickName))

        val other = ApiHandler.service.createNewExternalProduct(token(),
            CreateNewExternalProductRequest("S-1001", "7bec8951-516e-4c82-bcee-cc76264f4867")).blockingFirst().body()!!
        ApiHandler.service.addNicknameToExternalProduct(token(), other.uuid, AddNickNameRequest("Spare head")).blockingFirst()
        screen.click(R.id.toolbarMoreButton)
        // "spare head" differs from the existing "Spare head" only in case and is still refused,
        // and the product's nickname stays null.
        val refused = nickname(next(), "spare head")
        assertEquals(refused.getString(R.string.e_edit_product_nickname_must_be_unique), refused.text(R.id.errorText))
        assertNull(product(EXTERNAL_PRODUCT).nickname)
    }

    @Test
    fun anOwnProductIsEditedWithAPhotoFromTheCamera() {
        val manage = manage(INTERNAL_TAG)
        assertTrue(manage.shows(R.id.edit))
        manage.click(R.id.editBtn)
        val edit = next<EditProductActivity>()
        assertEquals("Fixture plate 400x300", edit.findViewById<EditText>(R.id.editTextCNPProductName).text.toString())
        edit.findViewById<EditText>(R.id.editTextCNPProductName).setText("Fixture plate 400x300 (cell 4)")

        edit.click(R.id.cNPAddPhotoContainer)
        // The photo dialog's camera button leads to CameraApi, which starts an image-capture
        // intent.
        dialogWith(R.id.btnCamera).click(R.id.btnCamera)
        val camera = next<CameraApi>()
        val capture = startedFrom(camera)
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.action)
        // The capture result carries a 64×48 bitmap in the "data" extra, the extra
        // ACTION_IMAGE_CAPTURE uses for its thumbnail.
        shadowOf(camera).receiveResult(capture, Activity.RESULT_OK,
            Intent().putExtra("data", Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888)))
        val preview = next<ImagePreview>()
        preview.click(R.id.btn_take_picture_save)
        // Preview and then camera are reported finished in that order, so the edit screen is in
        // front again.
        Screens.finished(preview)
        Screens.finished(camera)
        assertTrue(edit.shows(R.id.cNPSelectedPhotoContainer))

        edit.click(R.id.toolbarSaveButton)
        Screens.finished(edit)
        val saved = product(INTERNAL_PRODUCT)
        assertEquals("Fixture plate 400x300 (cell 4)", saved.name)
        // The saved image_url ends with the stored image name plus "/", and the optional
        // "Material" value is still "Steel" after the edit.
        assertTrue(saved.image_url!!.endsWith(saved.image + "/"))
        assertEquals("Steel", saved.optional_information!![0]["Material"])
        val shown = backToTheProduct(manage)
        waitUntil { shown.text(R.id.textViewProductName) == "Fixture plate 400x300 (cell 4)" }
    }

    /** On the re-sync screen, picks the one product the search finds and comments; the rescan confirmation shows. */
    private fun pick(resync: ReSyncProductActivity, query: String, comment: String) {
        typeQuery(resync, query)
        val results = resync.findViewById<RecyclerView>(R.id.recycler_search_product_list)
        waitUntil { results.adapter?.itemCount == 1 }
        // The one result's unsynced icon is tapped, and the comment dialog confirms the choice.
        // The wait then ends on the dialog that asks to scan the tag again.
        row(results, 0).click(R.id.imageViewUnsynced)
        confirmWithComment(comment)
        dialogWith(R.id.textViewProductY)
    }

    /** From the manage screen, re-syncs its tag to the one product [query] finds and scans the tag again; back on the scan screen. */
    private fun resync(manage: ConfigureActivity, query: String, comment: String): ScanTagIdActivity {
        manage.click(R.id.resyncBtn)
        val resync = next<ReSyncProductActivity>()
        pick(resync, query, comment)
        return rescan(resync)
    }

    /** The tag is scanned again on the re-sync screen, which re-syncs it and closes; back on the scan screen. */
    private fun rescan(resync: ReSyncProductActivity): ScanTagIdActivity {
        // The tag read is EXTERNAL_TAG, the same one the manage screen was opened for, so the
        // re-sync goes ahead and the screen closes.
        resync.onTagValue(EXTERNAL_TAG)
        Screens.finished(resync)
        return shown(Screens.front as ScanTagIdActivity)
    }

    @Test
    fun aTagIsResyncedOnceTheSameTagIsScannedAgain() {
        val manage = manage(EXTERNAL_TAG)
        val screen = resync(manage, "CNMG 120408", "insert worn out")
        // the manage screen closes on the re-sync's result, and the scan screen shows the tag's new product
        assertTrue(manage.isFinishing)
        waitUntil { screen.text(R.id.textViewProductName) == "Turning insert CNMG 120408-M5" }
    }

    @Test
    fun aTagIsResyncedToAProductTheUserCreated() {
        val manage = manage(EXTERNAL_TAG)
        // The user's own product is created with the name "Drill jig for flange", which the query
        // "jig" finds. Its comment is left empty.
        ApiHandler.service.createNewProduct(token(), CreateNewProductRequest(null, "Drill jig for flange", "DJ-1", null, null)).blockingFirst()
        val screen = resync(manage, "jig", "")
        waitUntil { screen.text(R.id.textViewProductName) == "Drill jig for flange" }
    }

    @Test
    fun aResyncIsRefusedForAnotherTagAndGoesToTheProductCreatedLast() {
        val manage = manage(EXTERNAL_TAG)
        manage.click(R.id.resyncBtn)
        val resync = next<ReSyncProductActivity>()
        pick(resync, "fixture", "")
        // Reading a different tag opens the incorrect-tag dialog. Cancelling the next dialog
        // leaves EXTERNAL_TAG's product unchanged on the server.
        resync.onTagValue(INTERNAL_TAG)
        val incorrect = dialogWith(R.id.btnDialogGeneralOK)
        assertEquals(resync.getString(R.string.incorrect_tag_found), incorrect.text(R.id.textViewDialogTitle))
        incorrect.click(R.id.btnDialogGeneralOK)
        dialogWith(R.id.textViewProductY).click(R.id.buttonCancel)
        assertEquals(EXTERNAL_PRODUCT, ApiHandler.service.getProductInstance(token(), EXTERNAL_TAG).blockingFirst().body()!!.results[0].product)

        // the user creates a new product instead of the fixture picked before
        resync.click(R.id.create_new_bt)
        val create = next<CreateNewProductActivity>()
        create.findViewById<EditText>(R.id.editTextCNPProductName).setText("Probe holder")
        create.findViewById<EditText>(R.id.editTextCNPProductNumber).setText("PH-1")
        // After the new product is saved, the flow asks for a comment and the scan-again dialog
        // once more. The rescan then syncs to "Probe holder" and not to the fixture.
        create.click(R.id.toolbarSaveButton)
        Screens.finished(create)
        confirmWithComment("")
        dialogWith(R.id.textViewProductY)
        val screen = rescan(resync)
        waitUntil { screen.text(R.id.textViewProductName) == "Probe holder" }
    }

    @Test
    fun aResyncRescannedOfflineGoesToThePickedProductOnceOnline() {
        val manage = manage(EXTERNAL_TAG)
        // the user's own copy of the catalog's holder: its search row carries the product's uuid
        ApiHandler.service.createNewExternalProduct(token(), CreateNewExternalProductRequest("S-1001", VENDOR_TOOLS)).blockingFirst()
        manage.click(R.id.resyncBtn)
        val resync = next<ReSyncProductActivity>()
        pick(resync, "MH12 d20", "")
        // The network info is kept so it can be put back. The first read of the tag happens while
        // no network is active.
        val online = resync.getSystemService(ConnectivityManager::class.java).activeNetworkInfo
        val network = shadowOf(resync.getSystemService(ConnectivityManager::class.java))
        network.setActiveNetworkInfo(null)
        resync.onTagValue(EXTERNAL_TAG)
        shadowOf(getMainLooper()).idle()
        network.setActiveNetworkInfo(online)
        // Once the network is back, rescan reads the tag again, and the tag goes to the holder
        // picked before going offline.
        val screen = rescan(resync)
        waitUntil { screen.text(R.id.textViewProductName) == "Modular holder MH12 d20" }
    }

    @Test
    fun aSearchClearedWhileItRunsGivesTheResultsBack() {
        manage(EXTERNAL_TAG).click(R.id.resyncBtn)
        val resync = next<ReSyncProductActivity>()
        // the user taps the field's clear icon while the search runs
        resync.findViewById<SearchEditText>(R.id.search_tx_id).setText("CNMG 120408")
        resync.searchProduct()
        clearQuery(resync)
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertTrue(resync.shows(R.id.recycler_search_product_list))
    }

    @Test
    fun aTagIsUnsynced() {
        val manage = manage(EXTERNAL_TAG)
        manage.click(R.id.unsyncBtn)
        confirmWithComment("")
        // After the unsync the manage screen closes, and so does the scan screen under it, leaving
        // MainActivity in front.
        Screens.finished(manage)
        // the scan screen of the unsynced tag closes too
        assertTrue(Screens.front is MainActivity)
        assertTrue(Globals.INSTANCE.latestUnsyncedTags.contains(EXTERNAL_TAG))
        scan(EXTERNAL_TAG)
        // The tag is recorded in latestUnsyncedTags. Scanning it again opens ScanTagProduct
        // instead of the product screen.
        next<ScanTagProduct>()
    }

    @Test
    fun anUnsyncGoesOnWhenItsDialogIsClosedBeforeTheReply() {
        val manage = manage(EXTERNAL_TAG)
        manage.click(R.id.unsyncBtn)
        confirmWithComment("")
        // Back closes the progress dialog while the unsync request is still running, and the
        // unsync still completes.
        dialogWith(R.id.unsyncingProgress).onBackPressed()
        waitUntil { Globals.INSTANCE.latestUnsyncedTags.contains(EXTERNAL_TAG) }
        // the finished state finds no dialog to show in
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3))
        manage.onBackPressed()
        Screens.finished(manage)
        assertTrue(Screens.front is MainActivity)
    }

    @Test
    fun aTagIsDeletedAndShowsAsDeletedWhenScanned() {
        val manage = manage(EXTERNAL_TAG)
        manage.click(R.id.deleteProductInstanceBtn)
        confirmWithComment("cracked")
        Screens.finished(manage)
        assertTrue(Screens.front is MainActivity)
        val screen = scan(EXTERNAL_TAG)
        val deleted = dialogWith(R.id.restoreTagDT)
        // Scanning the deleted tag shows the deleted dialog with the comment given at deletion.
        // Closing it finishes the scan screen.
        assertEquals("cracked", deleted.text(R.id.deletedByCommentDT))
        deleted.click(R.id.closeButtonDT)
        assertTrue(screen.isFinishing)
    }

    @Test
    fun aProductIsDeletedWithItsTags() {
        val manage = manage(INTERNAL_TAG)
        manage.click(R.id.deleteProductTemplateBtn)
        val warning = dialogWith(R.id.btnDialogGeneralRight1)
        // The warning's title is the string resource formatted with "1" as its argument for this
        // product.
        assertEquals(manage.getString(R.string.h_configure_delete_product_warning_popup, "1"), warning.text(R.id.textViewDialogGeneralTwoButtonTitle))
        warning.click(R.id.btnDialogGeneralRight1)
        confirmWithComment("cell dismantled")
        Screens.finished(manage)
        // The server marks the product template deleted after the confirmed comment.
        assertEquals(true, product(INTERNAL_PRODUCT).deleted)
        // the scan screen under it finds its tag deleted with the product
        assertEquals("cell dismantled", dialogWith(R.id.restoreTagDT).text(R.id.deletedByCommentDT))
    }

    @Test
    fun theManageRowsFollowTheProductsPermissions() {
        // rows builds the manage screen straight from getStartIntent, with a product of the given
        // type and permissions. It returns each row's visibility plus whether unsyncBtn is
        // enabled.
        fun rows(tag: String?, type: String, vararg permissions: String): Map<String, Boolean> {
            val intent = ConfigureActivity.getStartIntent(RuntimeEnvironment.getApplication(), tag,
                product("p-1", productType = type, permissions = permissions.toList()))
            val manage = Robolectric.buildActivity(ConfigureActivity::class.java, intent).setup().get()
            val ids = mapOf("nickname" to R.id.nickName, "edit" to R.id.edit, "resync" to R.id.resync, "unsync" to R.id.unsync,
                "delete tag" to R.id.deleteProductInstance, "delete product" to R.id.deleteProductTemplate)
            return ids.mapValues { manage.shows(it.value) } + ("tag buttons work" to manage.findViewById<View>(R.id.unsyncBtn).isEnabled)
        }
        server()
        val none = mapOf("nickname" to false, "edit" to false, "resync" to false, "unsync" to false, "delete tag" to false,
            "delete product" to false, "tag buttons work" to true)
        // With no permissions, every row is hidden, and the tag buttons stay enabled.
        assertEquals(none, rows(EXTERNAL_TAG, "seco_tools"))
        // For this type, edit_product shows only the nickname row. For the next type, the same
        // permission shows only edit.
        assertEquals(none + ("nickname" to true), rows(EXTERNAL_TAG, "seco_tools", "edit_product"))
        assertEquals(none + ("edit" to true), rows(EXTERNAL_TAG, "idem", "edit_product"))
        // can_unsync_tag alone shows unsync. For the type below, adding can_sync_tag also shows
        // resync.
        assertEquals(none + ("unsync" to true), rows(EXTERNAL_TAG, "tools_united", "can_unsync_tag"))
        assertEquals(none + ("unsync" to true) + ("resync" to true), rows(EXTERNAL_TAG, "idem", "can_sync_tag", "can_unsync_tag"))
        // With no tag, delete_product shows both delete rows, and unsyncBtn is disabled.
        assertEquals(none + ("delete tag" to true) + ("delete product" to true) + ("tag buttons work" to false),
            rows(null, "seco_tools", "delete_product"))
    }
}
