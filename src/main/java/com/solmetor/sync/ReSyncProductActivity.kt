/*
 * Lets the user move a scanned tag from its current product to another product found by search or
 * newly created. onStart reads the old tag id and product name from the intent. A search fills the
 * list. Picking a result, or returning from CreateNewProductActivity, stores the pick in the new*
 * fields and opens the comment dialog, then the confirmation dialog. That dialog arms checkTagID,
 * so the next tag broadcast is compared with the old tag. A matching rescan reassigns the tag
 * through editTagProduct, first creating an external product when the pick has no uuid and is not
 * IDEM. Success shows a tick, then the activity finishes with RESULT_OK.
 */
package com.solmetor.sync

import android.app.Activity
import android.app.Dialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.support.constraint.ConstraintLayout
import android.support.design.widget.AppBarLayout
import android.support.design.widget.BottomNavigationView
import android.support.design.widget.CollapsingToolbarLayout
import android.support.design.widget.CoordinatorLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.Html
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView

import com.solmetor.BleActivity
import com.solmetor.R
import com.solmetor.configuration.Features
import com.solmetor.configuration.Features.Feature
import com.solmetor.configuration.Features.INSTANCE as Features
import com.solmetor.network.ApiHandler
import com.solmetor.network.CreateNewExternalProductRequest
import com.solmetor.network.NetworkConnectionStatusKt.TYPE_NOT_CONNECTED
import com.solmetor.network.ReSyncTagToProductRequest
import com.solmetor.network.SearchRequest
import com.solmetor.product.CreateNewProductActivity
import com.solmetor.search.ProductListAdapter
import com.solmetor.search.ReceivedProduct
import com.solmetor.sync.ReSyncProductActivityKt.PRODUCT_ID_EXTRA_KEY
import com.solmetor.sync.ReSyncProductActivityKt.PRODUCT_NAME_EXTRA_KEY
import com.solmetor.sync.ReSyncProductActivityKt.RE_SYNC_PRODUCT_EXTRA_KEY
import com.solmetor.util.ConstantsKt.IDEM
import com.solmetor.util.ConstantsKt.REQUEST_NEW_PRODUCT
import com.solmetor.util.CustomDialogs
import com.solmetor.util.CustomProgressBar
import com.solmetor.util.Globals
import com.solmetor.util.Globals.INSTANCE as Globals
import com.solmetor.util.MyLog.Companion as MyLog
import com.solmetor.util.SearchEditText

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

class ReSyncProductActivity : BleActivity() {
    /**
     * Tag being moved, read in onStart. A rescan must match it, it is sent as the tag in the
     * resync request, and onBackPressed writes it back to Globals.tagId.
     */
    internal lateinit var oldTagID: String
    /**
     * Replaced by a new dialog on each resyncConfirmationDialog call. The receiver dismisses
     * whichever instance is current.
     */
    private lateinit var resyncConfirmationDialogBox: Dialog
    private lateinit var customProgress: CustomProgressBar
    /**
     * Holds the picked external product's id and vendor uuid only from the receiver until
     * createNewExternalProduct succeeds, which clears both.
     */
    private var externalProductUuid = ""
    private var externalProductVendorUuid = ""
    /**
     * Milliseconds the success tick stays on screen before the activity finishes.
     */
    private var progressBarWaitingTime = 2000
    private lateinit var oldProductName: String
    private lateinit var comment: String
    /**
     * Target product sent to editTagProduct. It starts as the picked product's id and is replaced
     * by the picked uuid, or by the uuid returned when an external product is created.
     */
    internal lateinit var newProductId: String
    /**
     * Null means the picked product has no uuid. In that case a non-IDEM pick must be created as
     * an external product before the resync.
     */
    internal var newProductUuid: String? = null
    internal lateinit var newProductType: String
    /**
     * Set only when the pick has no uuid, because only the external-creation path reads it.
     */
    internal var newVendorUuid: String? = null
    internal lateinit var newProductName: String
    internal lateinit var adapter: ProductListAdapter
    val TAG: String = ReSyncProductActivity::class.java.getName()
    /**
     * True only while the confirmation dialog is waiting for a rescan. While false, a tag
     * broadcast just shows the notification.
     */
    private var checkTagID = false
    /**
     * Decides what a tag broadcast means. For example, with the dialog armed, the same tag
     * rescanned and a non-IDEM pick without a uuid, it runs createNewExternalProduct. A different
     * tag shows the incorrect-tag dialog instead.
     */
    private val tagIdReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val newTagId = Globals.tagId

            if (checkTagID) {
                if (oldTagID == newTagId) {
                    // No uuid: the product type decides whether an external product has to be
                    // created first.
                    if (newProductUuid == null) {
                        resyncConfirmationDialogBox.dismiss()
                        // A non-IDEM pick without a uuid has to exist as an external product
                        // before the tag can point at it.
                        if (newProductType != IDEM) {
                            if (connectionStatus.getConnectivityStatus(this@ReSyncProductActivity) != TYPE_NOT_CONNECTED) {
                                externalProductUuid = newProductId
                                externalProductVendorUuid = newVendorUuid!!
                                createNewExternalProduct()
                            } else {
                                connectionStatusDialogBox()
                            }
                        } else {
                            if (connectionStatus.getConnectivityStatus(this@ReSyncProductActivity) != TYPE_NOT_CONNECTED) {
                                // An IDEM pick is resynced directly, with its id as the target.
                                reSyncProduct(false)
                            } else {
                                connectionStatusDialogBox()
                            }
                        }

                    } else {
                        // The pick already has a uuid, so the uuid replaces the id as the target
                        // and no product is created.
                        resyncConfirmationDialogBox.dismiss()
                        if (connectionStatus.getConnectivityStatus(this@ReSyncProductActivity) != TYPE_NOT_CONNECTED) {
                            newProductId = newProductUuid!!
                            reSyncProduct(false)
                        } else {
                            // Without a connection the selection stays, so the next rescan sends
                            // its uuid again.
                            connectionStatusDialogBox()
                        }
                    }

                } else if (oldTagID != newTagId) {
                    // Wrong tag. The armed dialog closes, and the incorrect-tag dialog's OK button
                    // reopens it so the user can scan again.
                    resyncConfirmationDialogBox.dismiss()
                    incorrectTagDialogBox()
                }
            } else {
                // Outside a resync, a scanned tag only raises the on-screen notification.
                showNotification()
            }
        }
    }

    /**
     * Opened after a product is picked. Continue stores the typed comment and moves on to the
     * confirmation dialog. Cancel only closes the dialog, so the picked product fields keep their
     * values.
     */
    internal fun commentDialogBox() {
        val resyncTagDialogBox = CustomDialogs().generalDialogTwoButtonWithComment(this)

        val title = resyncTagDialogBox.findViewById<TextView>(R.id.textViewDialogGeneralTwoButtonWithCommentTitle)
        title.text = getString(R.string.add_comment_to_resync)

        val description = resyncTagDialogBox.findViewById<TextView>(R.id.textViewDialogGeneralTwoButtonWithCommentDescription)
        description.text = getString(R.string.resync_description)

        // The "Right1" button becomes Continue and "Left2" becomes Cancel, and the click listeners
        // below follow the ids.
        val continueButton = resyncTagDialogBox.findViewById<Button>(R.id.btnDialogWithCommentGeneralRight1)
        continueButton.text = getString(R.string.continue_button)

        val cancelButton = resyncTagDialogBox.findViewById<Button>(R.id.btnDialogWithCommentGeneralLeft2)
        cancelButton.text = getString(R.string.cancel)

        // Cleared on each opening, so a comment from an earlier, cancelled attempt is never sent.
        comment = ""

        resyncTagDialogBox.findViewById<Button>(R.id.btnDialogWithCommentGeneralRight1).setOnClickListener {
            val commentMsg = resyncTagDialogBox.findViewById<EditText>(R.id.editTextDialogGeneralTwoButtonComment)
            // An empty field yields an empty comment. Whitespace is trimmed later in
            // reSyncProduct.
            comment = if (commentMsg.text.length > 0) { commentMsg.text.toString() } else { "" }
            resyncTagDialogBox.dismiss()
            resyncConfirmationDialog()
        }

        resyncTagDialogBox.findViewById<Button>(R.id.btnDialogWithCommentGeneralLeft2).setOnClickListener { resyncTagDialogBox.dismiss() }
        resyncTagDialogBox.show()
    }

    /**
     * Creates the external product from externalProductUuid and externalProductVendorUuid, then
     * chains into reSyncProduct with the returned uuid. HTTP errors hide the progress and toast
     * the lowercased error body. Thrown errors also toast, and offer a retry dialog when the
     * message matches one of three connection patterns.
     */
    internal fun createNewExternalProduct() {
        showProgress(true, getString(R.string.resyncing_tag))
        val createExternalRequest = CreateNewExternalProductRequest(externalProductUuid, externalProductVendorUuid)
        ApiHandler.service.createNewExternalProduct(sharedPrefs.token, createExternalRequest)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ t ->
                    if (t.isSuccessful) {
                        val response = t.body()
                        // Cleared once the server has accepted the product, so the next attempt
                        // starts empty.
                        externalProductUuid = ""
                        externalProductVendorUuid = ""
                        newProductId = response!!.uuid
                        // Passing true skips showProgress in reSyncProduct. The bar is already up,
                        // and isNotShowing is false, so another showProgress(true) would hide it.
                        reSyncProduct(true)
                    } else {
                        showProgress(false, "")
                        val errorMessage = t.errorBody()?.string().toString().toLowerCase()
                        showToast(errorMessage)
                    }
                }, { e ->
                    showProgress(false, "")
                    val errorMessage = e.message.toString()
                    when {
                        // The retry closure reruns the whole creation with the same stored uuids.
                        // The toast below is shown in every error case.
                        errorMessage.contains("timeout") -> connectionTimeoutDialogBox { createNewExternalProduct() }
                        errorMessage.contains("failed to connect to") -> connectionTimeoutDialogBox { createNewExternalProduct() }
                        errorMessage.contains("unexpected end of stream on Connection") -> connectionTimeoutDialogBox { createNewExternalProduct() }
                    }
                    Log.d(TAG, Log.getStackTraceString(e))
                    showToast(errorMessage)
                })
    }

    /**
     * Shown when a different tag is scanned. OK reopens the confirmation dialog, which arms
     * checkTagID again.
     */
    private fun incorrectTagDialogBox() {
        val incorrectTagDialogBox = CustomDialogs().generalDialogOk(this)
        val title = incorrectTagDialogBox.findViewById<TextView>(R.id.textViewDialogTitle)
        title.text = getString(R.string.incorrect_tag_found)
        val description = incorrectTagDialogBox.findViewById<TextView>(R.id.textViewDialogDescription)
        description.text = getString(R.string.incorrect_tag_description)

        val okButton = incorrectTagDialogBox.findViewById<Button>(R.id.btnDialogGeneralOK)
        okButton.setOnClickListener {
            incorrectTagDialogBox.dismiss()
            resyncConfirmationDialog()
        }

        incorrectTagDialogBox.show()
    }

    /**
     * The CREATE_PRODUCT feature decides both the description text and whether the create-new
     * button is visible.
     */
    private fun refreshUI() {
        if (Features.support(Feature.CREATE_PRODUCT)) {
            val txvDes = findViewById<TextView>(R.id.txv_des_id)
            txvDes?.text = getString(R.string.sync_tag_description)

            val btnCreateNew = findViewById<Button>(R.id.create_new_bt)
            btnCreateNew.visibility = View.VISIBLE
        } else {
            val txvDes = findViewById<TextView>(R.id.txv_des_id)
            txvDes?.text = getString(R.string.sync_tag_description_no_product)
            val btnCreateNew = findViewById<Button>(R.id.create_new_bt)
            btnCreateNew.visibility = View.GONE
        }
    }

    /**
     * Shows the old and new product names and arms the receiver. This dialog sets no confirm
     * listener: rescanning the same tag acts as confirmation, and Cancel disarms.
     */
    private fun resyncConfirmationDialog() {
        resyncConfirmationDialogBox = CustomDialogs().syncDialogConfirmation(this)
        checkTagID = true

        val txChipNameX = getString(R.string.resync_tag_old_product, oldProductName)
        val txChipNameY = getString(R.string.resync_tag_new_product, newProductName)
        // The flagged Html.fromHtml overload exists from API 24 (N). Older devices use the
        // single-argument form.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            resyncConfirmationDialogBox.findViewById<TextView>(R.id.textViewProductX).text = Html.fromHtml(txChipNameX, Html.FROM_HTML_MODE_LEGACY)
            resyncConfirmationDialogBox.findViewById<TextView>(R.id.textViewProductY).text = Html.fromHtml(txChipNameY, Html.FROM_HTML_MODE_LEGACY)
        } else {
            resyncConfirmationDialogBox.findViewById<TextView>(R.id.textViewProductX).text = Html.fromHtml(txChipNameX)
            resyncConfirmationDialogBox.findViewById<TextView>(R.id.textViewProductY).text = Html.fromHtml(txChipNameY)
        }


        resyncConfirmationDialogBox.findViewById<TextView>(R.id.buttonCancel).setOnClickListener {
            resyncConfirmationDialogBox.dismiss()
            // Disarming means later scans only show the notification instead of triggering a
            // resync.
            checkTagID = false
        }

        resyncConfirmationDialogBox.show()
    }

    /**
     * Sends oldTagID, newProductId and the trimmed comment. newProduct is true when
     * createNewExternalProduct already shows the progress bar. Success clears Globals.tagUuid and
     * runs the tick-then-finish sequence. Thrown errors always toast a connection problem, and
     * offer a retry only for timeout or failed-to-connect messages.
     */
    internal fun reSyncProduct(newProduct: Boolean) {
        if (!newProduct) {
            showProgress(true, getString(R.string.resyncing_tag))
        }
        // Trims surrounding whitespace, so for example "  moved " is sent as "moved".
        val comment = this.comment.trim()

        ApiHandler.service
                .editTagProduct(sharedPrefs.token, ReSyncTagToProductRequest(oldTagID, newProductId, comment))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ t ->
                    showProgress(false, "")
                    if (t.isSuccessful) {
                        // Success clears the stored tag uuid in Globals before the activity
                        // finishes.
                        Globals.tagUuid = ""
                        showProgressTick()
                    } else {
                        showProgress(false, "")
                        // The raw error body is toasted here, unlike the lowercased one in
                        // createNewExternalProduct.
                        val errorMessage = t.errorBody()?.string().toString()
                        showToast(errorMessage)
                    }
                }, { e ->
                    showProgress(false, "")
                    val errorMessage = (e.message).toString()
                    if (errorMessage.contains("timeout")) {
                        // The retry passes false, so the progress bar is shown again for the new
                        // request.
                        connectionTimeoutDialogBox { reSyncProduct(false) }
                    } else if (errorMessage.contains("failed to connect to")) {
                        connectionTimeoutDialogBox { reSyncProduct(false) }
                    }
                    MyLog.d(TAG, Log.getStackTraceString(e))
                    showToast( getString(R.string.connection_problem))
                })
    }

    /**
     * In-flight search subscription, kept so the clear-drawable tap can cancel it.
     */
    var search: Disposable? = null
    /**
     * True while the progress bar is hidden. showProgress only shows the bar when this is true.
     */
    private var isNotShowing = true
    /**
     * A blank query returns without a request. Otherwise it hides the create button and the
     * no-product text, shows a skeleton, and fills the list with a new adapter built from the
     * results. refreshUI, which can bring the create button back, runs only when the result is
     * empty.
     */
    fun searchProduct() {

        val editText = findViewById<SearchEditText>(R.id.search_tx_id)
        val query = editText.text.toString().trim()
        if (query.isEmpty()) {
            return
        }
        val productItemList = ArrayList<ReceivedProduct>()

        val btnCreateNew = findViewById<Button>(R.id.create_new_bt)
        btnCreateNew.visibility = View.GONE
        val txvNoProduct = findViewById<TextView>(R.id.txv_no_product)
        txvNoProduct.visibility = View.GONE
        showSkeleton(true, findViewById<View>(R.id.recycler_search_product_list), R.layout.skeleton_product_list)

        search = ApiHandler.service
                .search(sharedPrefs.token, SearchRequest(query, "false", "Metric", "SE"))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ t ->
                    val product = t.body()
                    showSkeleton(false, findViewById<View>(R.id.recycler_search_product_list), R.layout.skeleton_product_list)
                    if (t.isSuccessful) {
                        // One below the result count. For example, 3 results give indices 0..2.
                        val max = product!!.size - 1
                        MyLog.d("Product", "itemcount: " + product.size)

                        if (product.isEmpty()) {
                            refreshUI()
                            val txvNoProduct = findViewById<TextView>(R.id.txv_no_product)
                            txvNoProduct.visibility = View.VISIBLE
                        } else {

                            if (max >= 0) {
                                for (i in 0..max) {

                                    val dataItem = product[i]
                                    val productNumber = dataItem.ItemNumber
                                    val image = dataItem.Image
                                    val image_path = image?.Lo_res

                                    val designation = dataItem.Designation

                                    val receivedProduct = ReceivedProduct()
                                    receivedProduct.productImage = image_path ?: ""
                                    // A nickname, when present, is shown instead of the
                                    // designation.
                                    if (dataItem.nickname != null) {
                                        receivedProduct.productName = dataItem.nickname
                                    } else {
                                        receivedProduct.productName = designation
                                    }
                                    receivedProduct.productNumber = productNumber
                                    receivedProduct.productVendor = dataItem.Vendor
                                    receivedProduct.productId = dataItem.ID
                                    receivedProduct.productVendorKey = dataItem.Vendor_key
                                    receivedProduct.productVendorUuid = dataItem.vendor_uuid
                                    receivedProduct.productType = dataItem.product_type
                                    receivedProduct.productUuid = dataItem.uuid
                                    receivedProduct.ownerData = dataItem.owner_data

                                    // Inserting at i appends in order, because i always equals the
                                    // list's current size.
                                    productItemList.add(i, receivedProduct)
                                }
                            }
                        }

                        // Taps are ignored while oldTagID is empty. A pick without a uuid also
                        // keeps its vendor uuid, which is needed for external creation. For a pick
                        // with a uuid, any earlier newVendorUuid stays in place.
                        adapter = ProductListAdapter(this@ReSyncProductActivity, productItemList) { productData ->

                            if (oldTagID != "") {
                                if (productData.productUuid == null) {
                                    newProductName = productData.productName
                                    newProductId = productData.productId
                                    newVendorUuid = productData.productVendorUuid
                                } else {
                                    newProductName = productData.productName
                                    newProductId = productData.productId
                                }
                                newProductType = productData.productType
                                newProductUuid = productData.productUuid

                                commentDialogBox()
                            }
                        }

                        val recyclerView = findViewById<RecyclerView>(R.id.recycler_search_product_list)

                        // A pool size of 0 for view type 0 means no holders of that type are kept
                        // in the shared pool.
                        recyclerView.getRecycledViewPool().setMaxRecycledViews(0, 0)

                        recyclerView.adapter = adapter
                        recyclerView.isDrawingCacheEnabled = true

                        val layoutManager = LinearLayoutManager(this)
                        recyclerView.layoutManager = layoutManager
                        recyclerView.setHasFixedSize(true)

                    } else {
                        val errorMessage = t.errorBody()?.string().toString()
                        showToast(errorMessage)
                    }
                }, { e ->
                    showSkeleton(false, findViewById<View>(R.id.recycler_search_product_list), R.layout.skeleton_product_list)
                    val errorMessage = e.message.toString()
                    if (errorMessage.contains("timeout")) {
                        connectionTimeoutDialogBox { searchProduct() }
                    } else if (errorMessage.contains("failed to connect to")) {
                        connectionTimeoutDialogBox { searchProduct() }
                    }
                    MyLog.d(TAG, Log.getStackTraceString(e))
                    showToast( getString(R.string.connection_problem))
                })

    }

    /**
     * Any call hides the bar unless it asks to show it while hidden. For example,
     * showProgress(true) twice hides the bar on the second call.
     */
    private fun showProgress(showProgress: Boolean, message: String) {
        if (showProgress && isNotShowing) {
            customProgress.show(message, true, false)
            isNotShowing = false
        } else {
            customProgress.notShow()
            isNotShowing = true
        }
    }

    /**
     * Shows the tick, then after progressBarWaitingTime (2000 ms) hides the progress, sets
     * RESULT_OK and finishes. The 1000 ms ticks do nothing.
     */
    private fun showProgressTick() {
        customProgress.showTick()
        object : CountDownTimer(progressBarWaitingTime.toLong(), 1000) {
            override fun onTick(millisUntilFinished: Long) {

            }

            override fun onFinish() {
                showProgress(false, "")
                setResult(Activity.RESULT_OK)
                finish()
            }
        }.start()
    }

    /**
     * Supplies this activity's tag receiver through the BleActivity property.
     */
    override val tagIdReceived: BroadcastReceiver get() {
        return tagIdReceiver
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

        // REQUEST_NEW_PRODUCT is the CreateNewProductActivity launch from the create button. A
        // newly created product is treated as type "idem".
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                REQUEST_NEW_PRODUCT -> {
                    newProductType = IDEM
                    // The id is updated only when the extra is present. Otherwise the previous id
                    // stays.
                    data?.getStringExtra(PRODUCT_ID_EXTRA_KEY)?.let { newProductId = it }
                    // The created product is the pick now, not an earlier one with its own uuid
                    newProductUuid = null
                    // The comment dialog opens only when a product name comes back. Without one,
                    // the id may be updated but no resync flow starts.
                    data?.getStringExtra(PRODUCT_NAME_EXTRA_KEY)?.let {
                        newProductName = it
                        commentDialogBox()
                    }
                }
            }
        }
    }

    /**
     * If a different tag was scanned during this screen, the global tag id goes back to the tag
     * this screen was opened for.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        if (oldTagID != Globals.tagId) {
            Globals.tagId = oldTagID
        }
    }

    /**
     * Wires up the search field, the create button, the notification buttons, keyboard hiding on
     * scroll, the clear drawable, a non-draggable app bar and the title/description spacing, then
     * applies the feature-based UI.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_re_sync_product)

        hideNavigationBar(findViewById<BottomNavigationView>(R.id.navigation))
        disableShiftMode(findViewById<BottomNavigationView>(R.id.navigation))
        findViewById<BottomNavigationView>(R.id.navigation)
                .setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener)
        customProgress = CustomProgressBar(this)

        val editTextsearch = findViewById<SearchEditText>(R.id.search_tx_id)

        editTextsearch.addSearchListener(object : SearchEditText.searchDelayListener {
            override fun OnStart() {
                // The search runs only while connected. Otherwise the connection dialog is shown.
                if (connectionStatus.getConnectivityStatus(this@ReSyncProductActivity) != TYPE_NOT_CONNECTED) {
                    searchProduct()
                } else connectionStatusDialogBox()
            }
        })

        val butonCreateNew = findViewById<Button>(R.id.create_new_bt)
        butonCreateNew?.setOnClickListener {
            val intent = Intent(this, CreateNewProductActivity::class.java)
            // The result comes back in onActivityResult under REQUEST_NEW_PRODUCT.
            startActivityForResult(intent, REQUEST_NEW_PRODUCT)
        }

        val mainContainer = findViewById<ConstraintLayout>(R.id.cABViewContainer)
        setupNotification(mainContainer)

        val viewTagButton: Button? = findViewById(R.id.btnViewScannedTag)
        viewTagButton?.setOnClickListener {
            notificationDialogBox()
        }

        val closeButton: ImageButton? = findViewById(R.id.imageViewNotificationForScanning)
        closeButton?.setOnClickListener {
            dismissNotification()
        }

        val rLView = findViewById<RecyclerView>(R.id.recycler_search_product_list)
        rLView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            public override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                // Any scroll state change hides the soft keyboard.
                this@ReSyncProductActivity.hideSoftKeyboard(this@ReSyncProductActivity)
            }
        })


        // A tap on the right-hand drawable clears the query and cancels a running search
        findViewById<SearchEditText>(R.id.search_tx_id).setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View, event: MotionEvent): Boolean {
                if (event.action == MotionEvent.ACTION_UP) {
                    // Index 2 of compoundDrawables is the right-hand drawable.
                    if (findViewById<SearchEditText>(R.id.search_tx_id).compoundDrawables[2] != null) {
                        // A tap counts when it falls within the drawable's width of the view's
                        // right edge. For example, with right 1000 and a width of 60, taps at rawX
                        // 940 or more count.
                        if (event.rawX >= findViewById<SearchEditText>(R.id.search_tx_id).right - findViewById<SearchEditText>(R.id.search_tx_id).compoundDrawables[2].bounds.width()) {
                            findViewById<SearchEditText>(R.id.search_tx_id).setText("")


                            if (search != null) {
                                // Disposing stops the result callbacks, so the skeleton is hidden
                                // here instead.
                                if (!(search as Disposable).isDisposed) {
                                    (search as Disposable).dispose()
                                    search = null
                                    showSkeleton(false, findViewById<View>(R.id.recycler_search_product_list), R.layout.skeleton_product_list)
                                }

                            }

                        }
                    }

                }
                // Returning false lets the EditText still handle the touch as usual.
                return false
            }
        })

        val params = findViewById<AppBarLayout>(R.id.htab_appbar).layoutParams as CoordinatorLayout.LayoutParams
        val behavior = AppBarLayout.Behavior()
        // canDrag returning false stops the app bar from being dragged by touching it.
        behavior.setDragCallback(object : AppBarLayout.Behavior.DragCallback() {
            override fun canDrag(appBarLayout: AppBarLayout): Boolean {
                return false
            }
        })
        params.behavior = behavior

        // Keeps the description below the title whenever the title's height changes
        findViewById<TextView>(R.id.txv_title_id).addOnLayoutChangeListener(object: View.OnLayoutChangeListener{
            override fun onLayoutChange(view: View, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
                // For example, a title spanning top 0 to bottom 120 with a 16 top margin sets the
                // description's top margin to 136.
                val titleHeight = bottom - top
                val mTitleMargin = (findViewById<TextView>(R.id.txv_title_id).layoutParams as CollapsingToolbarLayout.LayoutParams).topMargin
                (findViewById<TextView>(R.id.txv_des_id).layoutParams as CollapsingToolbarLayout.LayoutParams).topMargin = titleHeight + mTitleMargin
            }

        })

        refreshUI()


    }

    override fun onDestroy() {
        super.onDestroy()
        // Clears the list's views and recycled pool when the activity is destroyed.
        findViewById<RecyclerView>(R.id.recycler_search_product_list).removeAllViews()
        findViewById<RecyclerView>(R.id.recycler_search_product_list).removeAllViewsInLayout()
        findViewById<RecyclerView>(R.id.recycler_search_product_list).recycledViewPool.clear()
    }

    override fun onStart() {
        super.onStart()
        val extras = intent.extras
        if (extras != null) {
            // Read on every start. When extras exist, both keys must be present, or the !! throws.
            oldTagID = extras.getString(RE_SYNC_PRODUCT_EXTRA_KEY)!!
            oldProductName = extras.getString(PRODUCT_NAME_EXTRA_KEY)!!
        }
    }

}
