/*
 * Shows the user's deleted products from the server in a sorted list and lets them restore a whole
 * product or its tagged instances. Each load goes through fetchDeletedProducts, which shows
 * skeleton rows, calls the API off the main thread and passes the result to setDeletedProducts;
 * that sorts the items into the adapter and lets refreshViews pick between the list, the empty
 * text and the placeholder. The adapter's restoreOne and restoreAll callbacks fill the shared
 * productInstancesTagIDs list. restoreAll asks for confirmation first, while restoreOne opens a
 * dialog that waits for the broadcast of a scanned tag. restoreProductInstance compares that
 * list's size with the number of tags it sends to choose its progress and success feedback. Each
 * finished restore leaves the list empty, and the ones that show a tick or the success dialog then
 * reload the list.
 */
package com.solmetor.product

import android.app.Dialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.support.constraint.ConstraintLayout
import android.support.v7.app.ActionBar
import android.support.v7.widget.LinearLayoutManager
import android.text.Html
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import com.solmetor.BleActivity
import com.solmetor.R
import com.solmetor.network.ApiHandler
import com.solmetor.network.DeletedProduct
import com.solmetor.network.NetworkConnectionStatusKt.TYPE_NOT_CONNECTED
import com.solmetor.network.RestoreProductInstanceRequest
import com.solmetor.util.CustomDialogs
import com.solmetor.util.CustomProgressBar
import com.solmetor.util.Globals
import com.solmetor.util.Globals.INSTANCE as Globals
import com.solmetor.product.DeletedProductsSorter.Companion as DeletedProductsSorter
import com.solmetor.product.DeletedProductsSortChooser.Companion as DeletedProductsSortChooser

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.actionbar_with_title.*
import kotlinx.android.synthetic.main.activity_deleted_products.*

class DeletedProductsActivity : BleActivity() {

    // Created in onCreate. It drives the blocking spinner and the tick overlay that the restore
    // calls use.
    private lateinit var customProgress: CustomProgressBar
    // Null means nothing has loaded yet, and refreshViews then shows the spinner and skeleton. An
    // empty list means the server returned none or the call failed.
    private var deletedProducts: List<DeletedProduct>? = null
    // Assigned in onCreate before any fetch runs. setDeletedProducts writes the sorted items into
    // its events.
    private lateinit var deletedProductsAdapter: DeletedProductsAdapter
    // Product name formatted into the scan dialog texts. restoreOne sets it; it is cleared on
    // cancel and after a successful scan restore.
    var currentProductName: String? = null
    // The scan dialog built by restoreTagDialogBox, which is the only place that assigns it. After
    // dismissal it still holds the last dialog, so the null checks only matter before the first
    // one is built.
    var restoreTagDialog: Dialog? = null
    // Tag IDs of the product being restored. Its size picks the branches in
    // restoreProductInstance, and in the tag receiver an empty list means no restore is pending.
    var productInstancesTagIDs: MutableList<String> = mutableListOf()
    // Runs on each tag broadcast and reads the scanned ID from Globals.tagId. Example: with
    // pending [A, B], scanning B calls restoreProductInstance([B]), while scanning C switches the
    // scan dialog to its "incorrect" state.
    override val tagIdReceived: BroadcastReceiver = object: BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if(connectionStatus.getConnectivityStatus(this@DeletedProductsActivity) != TYPE_NOT_CONNECTED){
                if (productInstancesTagIDs.isNotEmpty()){
                    if (productInstancesTagIDs.contains(Globals.tagId))
                        restoreProductInstance(listOf(Globals.tagId))
                    else{
                        if (restoreTagDialog!=null){
                            restoreTagDialog?.findViewById<ImageView>(R.id.topImage)?.setImageResource(R.drawable.ic_close_orange)
                            restoreTagDialog?.findViewById<ProgressBar>(R.id.custom_progress_bar)?.visibility = View.INVISIBLE
                            restoreTagDialog?.findViewById<TextView>(R.id.textViewTitle)?.text = getString(R.string.h_deleted_page_scan_incorrect)
                            restoreTagDialog?.findViewById<TextView>(R.id.textViewDescription)?.visibility = View.VISIBLE
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                                restoreTagDialog?.findViewById<TextView>(R.id.textViewDescription)?.text = Html.fromHtml(getString(R.string.t_deleted_page_scan_incorrect,currentProductName), Html.FROM_HTML_MODE_LEGACY)
                            else {
                                @Suppress("DEPRECATION")
                                restoreTagDialog?.findViewById<TextView>(R.id.textViewDescription)?.text = Html.fromHtml(getString(R.string.t_deleted_page_scan_incorrect,currentProductName))
                            }
                            restoreTagDialog?.findViewById<ImageView>(R.id.topImage)?.visibility = View.VISIBLE
                            restoreTagDialog?.findViewById<ImageView>(R.id.imageViewHand)?.visibility = View.VISIBLE
                            restoreTagDialog?.findViewById<TextView>(R.id.buttonCancel)?.visibility = View.VISIBLE
                            // Handler() binds to the calling thread's Looper. After 5000 ms the
                            // dialog returns to the scan prompt, whether or not it was dismissed
                            // or changed in the meantime.
                            Handler().postDelayed({
                                resetRestoreTagDialogBox()
                            }, 5000)
                        }
                    }
                }else{
                    showNotification()
                }
            }else
                connectionStatusDialogBox()
        }
    }
    // Tells BleActivity not to attach its notification to the action bar. onCreate hands
    // setupNotification the custom action bar view's grandparent.
    override fun isNotificationAttachedToActionBar(): Boolean
        = false

    // True while customProgress is hidden. Only showProgress reads or writes it.
    private var isNotShowing = true

    // region methods

    fun fetchDeletedProducts() {
        // initUI runs first so skeleton rows show while the request is in flight. This method runs
        // on resume, on a sort change, and after each tick or success-dialog delay.
        initUI()
        // The request runs on the io scheduler and results come back on the main thread, so view
        // updates in the callbacks are allowed.
        ApiHandler.service.getDeletedProducts(sharedPrefs.token)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ response ->
                val result = response.body()
                // A non-2xx response and a missing body both end as an empty list, so the user
                // sees the "no deleted products" view rather than an error.
                if (response.isSuccessful && result != null) {
                    progress.visibility = View.GONE
                    setDeletedProducts(result.results)
                } else {
                    setDeletedProducts(listOf())
                }
            }, {
                // The list is emptied first. Three message substrings count as connection problems
                // and open a dialog whose retry re-runs this whole fetch; any other error leaves
                // only the empty view.
                setDeletedProducts(listOf())
                if (it.message.toString().contains("timeout"))
                    connectionTimeoutDialogBox {fetchDeletedProducts()}
                else if (it.message.toString().contains("failed to connect to"))
                    connectionTimeoutDialogBox {fetchDeletedProducts()}
                else if (it.message.toString().contains("unexpected end of stream on Connection"))
                    connectionTimeoutDialogBox {fetchDeletedProducts()}
            })
    }

    // Hides the empty text and switches the list to skeleton placeholders. deletedProducts is left
    // as it was until results arrive.
    private fun initUI() {
        noDeletedProducts.visibility = View.GONE
        showSkeleton(true, recyclerView, R.layout.skeleton_item_deleted_product)
    }

    // A new sort choice reloads from the server, and the sort itself is applied in
    // setDeletedProducts.
    private fun onSortChanged() {
        fetchDeletedProducts()
    }

    // Hides all three views, then shows one. Null shows progress and skeleton, empty shows the
    // text, and otherwise the list shows. Both non-null cases turn the skeleton off.
    private fun refreshViews() {
        progress.visibility = View.GONE
        recyclerView.visibility = View.GONE
        noDeletedProducts.visibility = View.GONE

        if (deletedProducts == null) {
            progress.visibility = View.VISIBLE
            showSkeleton(true, recyclerView, R.layout.skeleton_item_deleted_product)
        } else {
            showSkeleton(false, recyclerView, R.layout.skeleton_item_deleted_product)
            if (deletedProducts!!.isEmpty()) {
                noDeletedProducts.visibility = View.VISIBLE
            } else {
                recyclerView.visibility = View.VISIBLE
            }
        }
    }

    // Puts the scan dialog back into its waiting state: the same texts as restoreTagDialogBox,
    // spinner shown, top image hidden, and hand and cancel visible.
    fun resetRestoreTagDialogBox() {
        if (restoreTagDialog != null){
            restoreTagDialog?.findViewById<TextView>(R.id.textViewTitle)?.text = getString(R.string.h_deleted_page_scan_product)
            restoreTagDialog?.findViewById<TextView>(R.id.textViewDescription)?.visibility = View.VISIBLE
            // On N and newer, fromHtml takes FROM_HTML_MODE_LEGACY. Older releases use the
            // one-argument form, which is deprecated on N.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                restoreTagDialog?.findViewById<TextView>(R.id.textViewDescription)?.text = Html.fromHtml(getString(R.string.t_deleted_page_scan_product,currentProductName), Html.FROM_HTML_MODE_LEGACY)
            else {
                @Suppress("DEPRECATION")
                restoreTagDialog?.findViewById<TextView>(R.id.textViewDescription)?.text = Html.fromHtml(getString(R.string.t_deleted_page_scan_product,currentProductName))
            }
            restoreTagDialog?.findViewById<ProgressBar>(R.id.custom_progress_bar)?.visibility = View.VISIBLE
            restoreTagDialog?.findViewById<ImageView>(R.id.topImage)?.visibility = View.INVISIBLE
            restoreTagDialog?.findViewById<ImageView>(R.id.imageViewHand)?.visibility = View.VISIBLE
            restoreTagDialog?.findViewById<TextView>(R.id.buttonCancel)?.visibility = View.VISIBLE
        }
    }

    // Success state after one scanned instance of a multi-instance product is restored: check icon
    // and success text, with the hand and cancel hidden.
    private fun resetRestoreTagSuccessFullDialogBox() {
        if (restoreTagDialog != null){
            restoreTagDialog?.findViewById<ImageView>(R.id.topImage)?.setImageResource(R.drawable.ic_check_thin)
            restoreTagDialog?.findViewById<ProgressBar>(R.id.custom_progress_bar)?.visibility = View.INVISIBLE
            restoreTagDialog?.findViewById<TextView>(R.id.textViewTitle)?.text = getString(R.string.scan_success_title)
            restoreTagDialog?.findViewById<TextView>(R.id.textViewDescription)?.visibility = View.VISIBLE
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                restoreTagDialog?.findViewById<TextView>(R.id.textViewDescription)?.text = Html.fromHtml(getString(R.string.t_deleted_page_scan_success,currentProductName), Html.FROM_HTML_MODE_LEGACY)
            else {
                @Suppress("DEPRECATION")
                restoreTagDialog?.findViewById<TextView>(R.id.textViewDescription)?.text = Html.fromHtml(getString(R.string.t_deleted_page_scan_success,currentProductName))
            }
            restoreTagDialog?.findViewById<ImageView>(R.id.topImage)?.visibility = View.VISIBLE
            restoreTagDialog?.findViewById<ImageView>(R.id.imageViewHand)?.visibility = View.GONE
            restoreTagDialog?.findViewById<TextView>(R.id.buttonCancel)?.visibility = View.GONE
            // The description above is formatted before the name is cleared. Clearing the name and
            // tags before the delay means a scan in the next second finds an empty list and only
            // triggers showNotification.
            currentProductName = null
            productInstancesTagIDs.clear()
            // Captured locally so the delayed dismiss closes this dialog even if restoreTagDialog
            // is replaced within the second.
            val dialog = restoreTagDialog
            Handler().postDelayed({
                dialog?.dismiss()
                fetchDeletedProducts()
            }, 1000)
        }
    }

    // endregion

    // Functionality - START

    private fun restoreAll(product: DeletedProduct) {
        // Cleared first so tags from an earlier product are not mixed in. Example: 0 instances
        // opens the template dialog with the uuid, 1 opens the single confirmation, and 3 opens
        // the restore-all dialog with the count 3. currentProductName is not set on this path.
        productInstancesTagIDs.clear()
        product.product_instances.map {
            productInstancesTagIDs.add(it.tag_id)
        }
        if (productInstancesTagIDs.isEmpty())
            restoreEmptyProductTemplateDialogBox(product.uuid)
        else if (productInstancesTagIDs.size == 1)
            restoreProductInstanceDialogBox(productInstancesTagIDs)
        else if (productInstancesTagIDs.size > 1)
            restoreAllProductInstancesDialogBox(productInstancesTagIDs)
    }

    // Confirm sends every tag in one request. With the list size and tagIDs both above 1,
    // restoreProductInstance shows progress and then the "tags restored" tick. Cancel clears the
    // pending list so later scans are not matched.
    private fun restoreAllProductInstancesDialogBox(tagIDs: List<String>) {
        val dialog = CustomDialogs().generalDialogTwoButton(this)
        dialog.findViewById<TextView>(R.id.textViewDialogGeneralTwoButtonTitle).text = getString(R.string.h_deleted_page_restore_all_popup,tagIDs.size)
        dialog.findViewById<TextView>(R.id.textViewDialogGeneralTwoButtonDescription).text = getString(R.string.t_deleted_page_restore_all_popup,tagIDs.size)
        dialog.findViewById<Button>(R.id.btnDialogGeneralRight1).text = getString(R.string.b_deleted_page_restore)
        dialog.findViewById<Button>(R.id.btnDialogGeneralLeft2).text = getString(R.string.cancel)
        dialog.findViewById<Button>(R.id.btnDialogGeneralRight1).setOnClickListener {
            dialog.dismiss()
            restoreProductInstance(tagIDs)
        }
        dialog.findViewById<Button>(R.id.btnDialogGeneralLeft2).setOnClickListener {
            dialog.dismiss()
            productInstancesTagIDs.clear()
        }
        dialog.show()
    }

    // Restores a product that has no instances, by uuid. On success the tick clears the list and
    // reloads after a second. Failures hide progress, clear the list and toast either the
    // lowercased error body or the exception message.
    private fun restoreEmptyProductTemplate(uuid: String) {
        // show progress
        showProgress(true, "")
        ApiHandler.service.restoreProductTemplate(sharedPrefs.token,uuid)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                if (it.isSuccessful){
                    // restored
                    showProgress(false,"")
                    showTick(getString(R.string.h_deleted_page_product_restored))
                }else{
                    // something went wrong
                    showProgress(false,"")
                    productInstancesTagIDs.clear()
                    val errorText: String = it.errorBody()?.string().toString()
                    showToast(errorText.toLowerCase())
                }

            },{
                // something went wrong
                showProgress(false,"")
                productInstancesTagIDs.clear()
                showToast(it.message.toString())
            })
    }

    // Uses the same question texts as the single-instance confirmation. Confirming calls
    // restoreEmptyProductTemplate.
    private fun restoreEmptyProductTemplateDialogBox(uuid: String) {
        val dialog = CustomDialogs().generalDialogTwoButton(this)
        dialog.findViewById<TextView>(R.id.textViewDialogGeneralTwoButtonTitle).text = getString(R.string.h_deleted_page_restore_products_question)
        dialog.findViewById<TextView>(R.id.textViewDialogGeneralTwoButtonDescription).text = getString(R.string.t_deleted_page_restore_products_question)
        dialog.findViewById<Button>(R.id.btnDialogGeneralRight1).text = getString(R.string.b_deleted_page_restore)
        dialog.findViewById<Button>(R.id.btnDialogGeneralLeft2).text = getString(R.string.cancel)
        dialog.findViewById<Button>(R.id.btnDialogGeneralRight1).setOnClickListener {
            dialog.dismiss()
            restoreEmptyProductTemplate(uuid)
        }
        dialog.findViewById<Button>(R.id.btnDialogGeneralLeft2).setOnClickListener {
            dialog.dismiss()
            productInstancesTagIDs.clear()
        }
        dialog.show()
    }

    // Unlike restoreAll, this restores nothing right away. It fills the list, records the name and
    // opens the scan dialog, and tagIdReceived starts the restore when a matching tag arrives.
    // With zero instances the list stays empty, so scans only show a notification.
    private fun restoreOne(product: DeletedProduct) {
        productInstancesTagIDs.clear()
        currentProductName = null
        product.product_instances.map {
            productInstancesTagIDs.add(it.tag_id)
        }
        currentProductName = product.product_data.name
        restoreTagDialogBox(product.product_data.name)
    }

    // Example: restoreOne on [A, B, C] and a scan of B gives list size 3 and tagIDs size 1. No
    // overlay appears, and success shows the success dialog. A scan of A with only [A] pending
    // gives size 1, so progress shows, then the dialog closes and a tick appears.
    fun restoreProductInstance(tagIDs: List<String>) {
        // show progress
        if (productInstancesTagIDs.isEmpty() || productInstancesTagIDs.size == 1 || (productInstancesTagIDs.size > 1 && tagIDs.size > 1))
            // The overlay is skipped only when several tags are pending and one is sent. That is
            // the scan-dialog case, where the dialog's own spinner is already visible.
            showProgress(true, "")
        ApiHandler.service.restoreProductInstance(sharedPrefs.token,RestoreProductInstanceRequest(tag_ids = tagIDs))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                // The success branches use the same size tests as the progress check above.
                if (it.isSuccessful){
                    // restored
                    if (productInstancesTagIDs.isEmpty())
                        showProgress(false,"")
                    else if (productInstancesTagIDs.size == 1){
                        showProgress(false,"")
                        // a scan from restoreOne's dialog restores the only tag: the dialog closes
                        restoreTagDialog?.dismiss()
                        showTick(getString(R.string.h_deleted_page_product_restored))
                    }else if (productInstancesTagIDs.size > 1 && tagIDs.size > 1){
                        showProgress(false,"")
                        showTick(getString(R.string.h_deleted_page_tags_restored))
                    }else if (productInstancesTagIDs.size > 1 && tagIDs.size == 1){
                        resetRestoreTagSuccessFullDialogBox()
                    }
                }else{
                    // something went wrong
                    showProgress(false,"")
                    // Clearing the list means the scan dialog, if open, no longer matches tags;
                    // further scans show a notification. The toast shows the lowercased error
                    // body.
                    productInstancesTagIDs.clear()
                    val errorText: String = it.errorBody()?.string().toString()
                    showToast(errorText.toLowerCase())
                }

            },{
                // something went wrong
                showProgress(false,"")
                productInstancesTagIDs.clear()
                showToast(it.message.toString())
            })
    }

    // Reached from restoreAll when the product has exactly one tag. Confirming sends that tag with
    // list size 1, so progress shows and is followed by a tick.
    private fun restoreProductInstanceDialogBox(tagIDs: List<String>) {
        val dialog = CustomDialogs().generalDialogTwoButton(this)
        dialog.findViewById<TextView>(R.id.textViewDialogGeneralTwoButtonTitle).text = getString(R.string.h_deleted_page_restore_products_question)
        dialog.findViewById<TextView>(R.id.textViewDialogGeneralTwoButtonDescription).text = getString(R.string.t_deleted_page_restore_products_question)
        dialog.findViewById<Button>(R.id.btnDialogGeneralRight1).text = getString(R.string.b_deleted_page_restore)
        dialog.findViewById<Button>(R.id.btnDialogGeneralLeft2).text = getString(R.string.cancel)
        dialog.findViewById<Button>(R.id.btnDialogGeneralRight1).setOnClickListener {
            dialog.dismiss()
            restoreProductInstance(tagIDs)
        }
        dialog.findViewById<Button>(R.id.btnDialogGeneralLeft2).setOnClickListener {
            dialog.dismiss()
            productInstancesTagIDs.clear()
        }
        dialog.show()
    }

    // Builds a new dialog on each call and keeps it in restoreTagDialog, so the receiver and the
    // reset methods can change its views. It opens in the waiting state with its spinner running.
    private fun restoreTagDialogBox(productName: String) {
        restoreTagDialog = CustomDialogs().restoreProductInstanceConfirmation(this)
        restoreTagDialog?.findViewById<TextView>(R.id.textViewTitle)?.text = getString(R.string.h_deleted_page_scan_product)
        restoreTagDialog?.findViewById<TextView>(R.id.textViewDescription)?.visibility = View.VISIBLE
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            restoreTagDialog?.findViewById<TextView>(R.id.textViewDescription)?.text = Html.fromHtml(getString(R.string.t_deleted_page_scan_product,productName), Html.FROM_HTML_MODE_LEGACY)
        else {
            @Suppress("DEPRECATION")
            restoreTagDialog?.findViewById<TextView>(R.id.textViewDescription)?.text = Html.fromHtml(getString(R.string.t_deleted_page_scan_product,productName))
        }
        restoreTagDialog?.findViewById<ProgressBar>(R.id.custom_progress_bar)?.visibility = View.VISIBLE
        restoreTagDialog?.findViewById<ImageView>(R.id.topImage)?.visibility = View.INVISIBLE
        restoreTagDialog?.findViewById<ImageView>(R.id.imageViewHand)?.visibility = View.VISIBLE
        restoreTagDialog?.findViewById<TextView>(R.id.buttonCancel)?.visibility = View.VISIBLE
        // Local copy for the cancel listener, so cancel closes this dialog.
        val dialog = restoreTagDialog
        // Cancel clears the name and pending tags, so later scans reach showNotification instead
        // of a restore.
        restoreTagDialog?.findViewById<TextView>(R.id.buttonCancel)?.setOnClickListener {
            dialog?.dismiss()
            currentProductName = null
            productInstancesTagIDs.clear()
        }
        restoreTagDialog?.show()
    }

    // Functionality - END

    fun setDeletedProducts(products: List<DeletedProduct>?) {
        // A null list leaves the adapter's events unchanged. Otherwise the sorter orders the items
        // using the application context, and refreshViews then chooses the visible view.
        this.deletedProducts = products
        this.deletedProducts?.let {
            deletedProductsAdapter.events = DeletedProductsSorter.sort(
                applicationContext, it)
        }
        refreshViews()
    }

    // Only a show request made while hidden opens the overlay. Every other call, including
    // show=true while the overlay is already visible, hides it and marks it hidden.
    private fun showProgress(show:Boolean,message: String) {
        if (show && isNotShowing) {
            isNotShowing = false
            customProgress.show(message, indeterminate=true,cancelable=false)
        } else {
            isNotShowing = true
            customProgress.notShow()
        }
    }

    // The CountDownTimer(1000, 1000) with an empty onTick acts as a one-second delay. Callers
    // first call showProgress(false) so isNotShowing stays true, because notShow here does not
    // update it.
    private fun showTick(message: String) {
        customProgress.showTick(message)
        object: CountDownTimer(1000,1000){
            override fun onTick(millisUntilFinished: Long) {}
            override fun onFinish() {
                customProgress.notShow()
                productInstancesTagIDs.clear()
                // Clearing the tags and reloading ends each tick-based restore flow.
                fetchDeletedProducts()
            }
        }.start()
    }

    override fun onBackPressed() {
        // The navigation item is removed after super has handled the back press.
        super.onBackPressed()
        Globals.removeLastNavigationItem()
    }

    // Sets up views, the action bar and the adapter. Loading is left to onResume, which runs after
    // this on every start.
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_deleted_products)
        customProgress = CustomProgressBar(this)
        navigation.disableShiftMode()
        supportActionBar?.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM)
        supportActionBar?.setCustomView(R.layout.actionbar_with_title)
        hideNavigationBar(navigation)

        navigation.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener)

        // The synthetic lookup can be null, so the title is set only if the custom view provides
        // it.
        actionbar_title?.let {
            actionbar_title.text = resources.getString(R.string.b_deleted_products_page)
        }
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            supportActionBar?.setBackgroundDrawable(getDrawable(R.color.primary_brandable))
        else
            @Suppress("DEPRECATION")
            supportActionBar?.setBackgroundDrawable(resources.getDrawable(R.color.primary_brandable))
        supportActionBar?.setDisplayHomeAsUpEnabled(false)
        supportActionBar?.setDisplayShowHomeEnabled(false)
        supportActionBar?.elevation = 0f

        // scrollTo scrolls the list by the given pixel offset. sortSelected opens the sort chooser
        // as a dialog fragment, and the restore callbacks are bound to this activity's methods.
        deletedProductsAdapter = DeletedProductsAdapter(
            applicationContext,
            scrollTo = {
                recyclerView?.smoothScrollBy(0, it)
            },
            sortSelected = {
                DeletedProductsSortChooser.newInstance().show(
                    supportFragmentManager,
                    "dialogFragment"
                )
            },
            restoreOne = ::restoreOne,
            restoreAll = ::restoreAll
        )
        recyclerView.apply {
            adapter = deletedProductsAdapter
            layoutManager = LinearLayoutManager(applicationContext)
        }
        // The !! relies on the support action bar set up above, and its custom view's grandparent
        // becomes the notification container.
        setupNotification(supportActionBar!!.customView.parent.parent as ViewGroup)
    }

    override fun onPause() {
        super.onPause()
        // Removing the callback stops sort changes from refetching while paused. onResume
        // registers it again.
        DeletedProductsSorter.onSortChanged = null
    }

    // Reloads whenever the activity returns to the foreground while a connection is available.
    // Otherwise it only shows the connection dialog.
    override fun onResume() {
        super.onResume()
        //setting focus to layout on entering
        findViewById<ConstraintLayout>(R.id.container).requestFocus()
        // TYPE_NOT_CONNECTED is treated as offline here, the same check the tag receiver uses.
        if(connectionStatus.getConnectivityStatus(this) != TYPE_NOT_CONNECTED)
            fetchDeletedProducts()
        else
            connectionStatusDialogBox()
        // Registered after the fetch has started and removed again in onPause.
        DeletedProductsSorter.onSortChanged = { onSortChanged() }
    }
}
