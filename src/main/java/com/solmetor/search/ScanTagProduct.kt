/*
 * Lets the user search products by text, then either link the currently scanned tag to a chosen
 * result or hand the chosen product back to the calling screen. The search field's delay listener
 * runs searchProduct, which fills the RecyclerView through ProductListAdapter and gives it a click
 * callback. If Globals.tagUuid is empty, that callback opens the confirm dialog in
 * syncTagDialogBox; otherwise it returns result extras and finishes. When the user confirms a
 * product that has no uuid and is not of type IDEM, createNewExternalProduct runs first, and its
 * returned uuid feeds syncProduct; other products go straight to syncProduct. A successful sync
 * shows a tick and closes the screen, and productID plus the two external-product fields carry
 * state between these steps.
 */
package com.solmetor.search

import io.reactivex.functions.Consumer
import io.reactivex.disposables.Disposable
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.support.design.widget.AppBarLayout
import android.support.design.widget.CollapsingToolbarLayout
import android.support.design.widget.CoordinatorLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.solmetor.BleActivity
import com.solmetor.R
import com.solmetor.configuration.Features
import com.solmetor.configuration.Features.Feature
import com.solmetor.configuration.Features.INSTANCE as Features
import com.solmetor.network.ApiHandler
import com.solmetor.network.CreateNewExternalProductRequest
import com.solmetor.network.NetworkConnectionStatusKt.TYPE_NOT_CONNECTED
import com.solmetor.network.SearchRequest
import com.solmetor.network.SyncTagToProductRequest
import com.solmetor.product.CreateNewProductActivity
import com.solmetor.sync.ReSyncProductActivityKt.PRODUCT_ID_EXTRA_KEY
import com.solmetor.sync.ReSyncProductActivityKt.PRODUCT_NAME_EXTRA_KEY
import com.solmetor.sync.ReSyncProductActivityKt.PRODUCT_VENDOR_KEY_EXTRA_KEY
import com.solmetor.util.ConstantsKt.IDEM
import com.solmetor.util.CustomDialogs
import com.solmetor.util.CustomProgressBar
import com.solmetor.util.Globals
import com.solmetor.util.Globals.INSTANCE as Globals
import com.solmetor.util.SearchEditText
import com.solmetor.brand.seco.model.SearchResponse
import kotlinx.android.synthetic.main.search_product.*

class ScanTagProduct : BleActivity() {

    // Replaced by a new adapter on every successful search response, never reused across searches.
    private lateinit var adapter: ProductListAdapter
    // Created in onCreate, so showProgress and showProgressTick work only after onCreate has run.
    private lateinit var customProgress: CustomProgressBar
    // Set either by the item click callback or by a successful createNewExternalProduct; reading
    // it before either runs throws UninitializedPropertyAccessException.
    private lateinit var productID: String
    private var productVKey: String? = null

    // Only the search subscription is kept, so the clear icon can cancel it; the create and sync
    // requests are not stored and cannot be cancelled here.
    private var search: Disposable? = null
    // Milliseconds the tick stays visible before the screen closes; with the 1000 ms interval in
    // showProgressTick, 2000 gives about two onTick calls before onFinish.
    private var progressBarWaitingTime: Int = 2000

    val TAG = ScanTagProduct::class.java.name
    // Filled by syncTagDialogBox just before createNewExternalProduct runs, and cleared only on
    // success, so a retry after a failure sends the same pair again.
    private var externalProductUuid = ""
    private var externalProductVendorUuid = ""

    // Registers the external product from the two fields, then chains into syncProduct with the
    // uuid the server returns; the request runs on the io scheduler and its results arrive on the
    // main thread.
    fun createNewExternalProduct() {

        ApiHandler.service.createNewExternalProduct(sharedPrefs.token, CreateNewExternalProductRequest(externalProductUuid, externalProductVendorUuid))
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(Consumer { it ->
                    val successResponse = it.body()

                    // On success the fields are reset and the returned uuid becomes productID. The
                    // progress bar stays up, because syncProduct takes over and hides it or shows
                    // the tick.
                    if (it.isSuccessful) {
                        externalProductUuid = ""
                        externalProductVendorUuid = ""
                        productID = successResponse!!.uuid
                        syncProduct(productID)
                    } else {
                        // On an HTTP error the progress is hidden and the lowercased error body is
                        // shown. If there is no error body, the safe call yields null and toString
                        // turns it into the text "null".
                        showProgress(false, "")
                        val responseString = it.errorBody()
                        var response = responseString?.string().toString().toLowerCase()
                        showToast(response)
                    }

                }) { e ->
                    showProgress(false, "")
                    // A null exception message becomes the text "null", which matches none of the
                    // retry checks below.
                    var exceptionError = e.message.toString()
                    // Timeout, failed-connect and truncated-stream messages open a retry dialog
                    // that reruns this method with the same stored fields; every error is also
                    // logged and shown as a toast.
                    if (exceptionError.contains("timeout")) {
                        connectionTimeoutDialogBox { createNewExternalProduct() }
                    } else if (exceptionError.contains("failed to connect to")) {
                        connectionTimeoutDialogBox { createNewExternalProduct() }
                    } else if (exceptionError.contains("unexpected end of stream on Connection")) {
                        connectionTimeoutDialogBox { createNewExternalProduct() }
                    }
                    Log.d(TAG, Log.getStackTraceString(e))
                    showToast(exceptionError)
                }

    }

    // Description text and create-button visibility follow the CREATE_PRODUCT flag. searchProduct
    // hides the button, and only an empty result brings it back through this method.
    fun refreshUI() {
        if (Features.support(Feature.CREATE_PRODUCT)) {
            txv_des_id?.text = getString(R.string.sync_tag_description)
            create_new_bt.visibility = View.VISIBLE
        } else {
            txv_des_id?.text = getString(R.string.sync_tag_description_no_product)
            create_new_bt.visibility = View.GONE
        }
    }

    // Blank or whitespace-only text returns before any request, so the previous list stays on
    // screen.
    fun searchProduct() {

        val productName = search_tx_id.text.toString().trim()
        if (productName.isEmpty())
            return

        // A fresh list for each search, so results replace earlier ones instead of adding to them.
        var productItemList = ArrayList<ReceivedProduct>()
        create_new_bt.visibility = View.GONE
        txv_no_product.visibility = View.GONE

        // The skeleton stays visible until either the success consumer or the error consumer hides
        // it.
        showSkeleton(true, recycler_search_product_list, R.layout.skeleton_product_list)
        // The subscription is stored in search so that tapping the clear icon can dispose it; the
        // three fixed arguments are sent as they are.
        search = ApiHandler.service.search(sharedPrefs.token, SearchRequest(productName, "false", "Metric", "SE"))
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(Consumer { response ->
                    showSkeleton(false, recycler_search_product_list, R.layout.skeleton_product_list)

                    if (response.isSuccessful) {
                        val successResponse = response.body()!!

                        // This is the last valid index: for example, 3 results give 2, so the loop
                        // runs over 0..2. An empty body gives -1, and the size check below handles
                        // that case.
                        val itemCount = successResponse.size - 1

                        Log.d("Product", "itemcount: " + successResponse.size)

                        // Even with zero results, the code after this branch still installs an
                        // adapter, with an empty list.
                        if (successResponse.size == 0) {
                            refreshUI()
                            txv_no_product.visibility = View.VISIBLE
                        } else {
                            if (itemCount >= 0) {
                                for (i in 0..itemCount) {

                                    val searchResponse: SearchResponse? = successResponse?.get(i)
                                    val productNumber: String? = searchResponse?.ItemNumber
                                    val productImage: String? = searchResponse?.Image?.Lo_res
                                    val productName: String? = searchResponse?.Designation
                                    val productModel = ReceivedProduct()

                                    // A missing image becomes an empty string, and the display
                                    // name uses the nickname when there is one, falling back to
                                    // Designation.
                                    productModel?.productImage = productImage ?: ""

                                    if (searchResponse?.nickname != null) {
                                        productModel?.productName = searchResponse?.nickname
                                    } else {
                                        productModel?.productName = productName
                                    }

                                    productModel?.productNumber = productNumber
                                    productModel?.productVendor = searchResponse?.Vendor
                                    productModel?.productId = searchResponse?.ID
                                    productModel?.productVendorKey = searchResponse?.Vendor_key
                                    productModel?.productVendorUuid = searchResponse?.vendor_uuid
                                    productModel?.productType = searchResponse?.product_type
                                    productModel?.productUuid = searchResponse?.uuid
                                    productModel?.ownerData = searchResponse?.owner_data
                                    // The list starts empty and i rises by one each pass, so
                                    // inserting at index i always appends, which keeps the
                                    // server's order.
                                    productItemList.add(index = i, element = productModel)

                                }
                            }
                        }

                        // Built anew for each search. With no tagUuid in Globals, a tap opens the
                        // sync dialog; otherwise the chosen product is returned to the caller as
                        // the activity result.
                        val itemOnClickCallback: ((product: ReceivedProduct) -> Unit)? = { product ->
                            if(Globals.tagUuid.isEmpty()) {
                                // A result without a uuid is identified by ID and vendor uuid, so
                                // the dialog will create it externally first. A result with a uuid
                                // passes that uuid both as productId and as productUuid, which
                                // makes the dialog sync directly. The vendor uuid must be non-null
                                // here or the !! throws.
                                if (product.productUuid == null) {
                                    productID = product.productId!!
                                    syncTagDialogBox(product.productName, productID, product.productVendorUuid!!, product.productType)
                                } else {
                                    productID = product.productUuid!!
                                    syncTagDialogBox(product.productName, productID, null, product.productType, product.productUuid)
                                }
                            } else{
                                // The returned extras carry productId (not productUuid), the name
                                // and the vendor key.
                                var data = Intent()
                                data.putExtra(PRODUCT_NAME_EXTRA_KEY,product.productName)
                                data.putExtra(PRODUCT_ID_EXTRA_KEY, product.productId)
                                data.putExtra(PRODUCT_VENDOR_KEY_EXTRA_KEY,product.productVendorKey)

                                setResult(Activity.RESULT_OK, data)
                                finish()
                            }
                        }

                        adapter = ProductListAdapter(this@ScanTagProduct, productItemList, itemOnClickCallback)
                        // Limits the pool for view type 0 to zero held views, so rows of that type
                        // are not kept for recycling.
                        recycler_search_product_list.getRecycledViewPool().setMaxRecycledViews(0, 0);
                        recycler_search_product_list.adapter = adapter
                        recycler_search_product_list.isDrawingCacheEnabled = true
                        val llm = LinearLayoutManager(this)
                        recycler_search_product_list.layoutManager = llm
                        recycler_search_product_list.setHasFixedSize(true)

                    } else {
                        // The skeleton is already hidden at this point; only the raw error body
                        // text is shown.
                        val responseString = response.errorBody()
                        val response = responseString?.string().toString()
                        showToast(response)
                    }

                }) { e ->
                    showSkeleton(false, recycler_search_product_list, R.layout.skeleton_product_list)
                    // Only timeout and failed-connect messages offer a retry here, and the retry
                    // reads the field's current text again.
                    val exceptionError = e.message.toString()

                    if (exceptionError.contains("timeout")) {
                        connectionTimeoutDialogBox { searchProduct() }
                    } else if (exceptionError.contains("failed to connect to")) {
                        connectionTimeoutDialogBox { searchProduct() }
                    }

                    Log.d(TAG, Log.getStackTraceString(e))
                    showToast(exceptionError)
                }
    }

    // Tracks whether customProgress is visible, so that a repeated show request does not open it
    // twice.
    private var isNotShowing = true

    // Any call that does not meet both conditions hides the progress. For example,
    // showProgress(true, msg) while it is already showing falls to the else branch and hides it.
    fun showProgress(show: Boolean, message: String) {
        if (show && isNotShowing) {
            customProgress.show(message, true, false)
            isNotShowing = false
        } else {
            customProgress.notShow()
            isNotShowing = true
        }
    }

    // Shows the tick, then after progressBarWaitingTime hides the progress and finishes the
    // activity; onTick does nothing.
    private fun showProgressTick() {
        customProgress.showTick()

        object : CountDownTimer(progressBarWaitingTime.toLong(), 1000) {
            override fun onTick(millisUntilFinished: Long) {
            }

            override fun onFinish() {
                showProgress(false, "")
                finish()
            }
        }.start()
    }

    // Links Globals.tagId to the given product on the server. Success shows the tick and then
    // closes the screen, while an HTTP error hides the progress and shows the error body.
    fun syncProduct(productId: String) {
        ApiHandler.service.createTag(sharedPrefs.token, SyncTagToProductRequest(Globals.tagId, productId))
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(Consumer { it ->
                    if (it.isSuccessful) {
                        showProgressTick()
                    } else {
                        showProgress(false, "")
                        val responseString = it.errorBody()
                        val response = responseString?.string().toString()
                        showToast(response)
                    }

                }) { e ->
                    showProgress(false, "")
                    val exceptionError = e.message.toString()

                    if (exceptionError.contains("timeout")) {
                        // The retry uses the productID field rather than the parameter; every
                        // shown caller passes the current productID, so both hold the same value.
                        connectionTimeoutDialogBox { syncProduct(productID) }
                    } else if (exceptionError.contains("failed to connect to")) {
                        connectionTimeoutDialogBox { syncProduct(productID) }
                    }
                    Log.d(TAG, Log.getStackTraceString(e))
                    // Unlike the other handlers, this one shows a generic connection message
                    // instead of the exception text.
                    showToast(getString(R.string.connection_problem))

                }
    }

    // Does nothing when SYNC_TAG is unsupported. The Sync button chooses between creating an
    // external product and syncing directly, based on productUuid and productType.
    fun syncTagDialogBox(productName: String?, productId: String, productVendorUuid: String?, productType: String?, productUuid: String? = null) {

        if (Features.support(Feature.SYNC_TAG)) {
            val tagDialog = CustomDialogs().generalDialogTwoButton(this)

            tagDialog.findViewById<TextView>(R.id.textViewDialogGeneralTwoButtonTitle).text = getString(R.string.sync_tag)
            tagDialog.findViewById<TextView>(R.id.textViewDialogGeneralTwoButtonDescription).text = getString(R.string.current_tag_will_be_synced_with, productName)
            tagDialog.findViewById<Button>(R.id.btnDialogGeneralRight1).text = getString(R.string.sync)
            tagDialog.findViewById<Button>(R.id.btnDialogGeneralLeft2).text = getString(R.string.cancel)

            tagDialog.findViewById<Button>(R.id.btnDialogGeneralRight1).setOnClickListener {
                tagDialog.dismiss()
                // No uuid and type other than IDEM: online, it stores the ids and calls
                // createNewExternalProduct; offline, it shows the connection dialog. No uuid and
                // type IDEM: it syncs directly when online. With a uuid, being offline returns
                // without showing the connection dialog.
                if (productUuid == null) {
                    if (productType != IDEM) {
                        if (connectionStatus.getConnectivityStatus(this) != TYPE_NOT_CONNECTED) {
                            showProgress(true, getString(R.string.syncing_product))
                            externalProductUuid = productId
                            // For the external-create path this must be non-null, or the !! throws
                            // inside the click handler.
                            externalProductVendorUuid = productVendorUuid!!
                            createNewExternalProduct()
                        } else {
                            connectionStatusDialogBox()
                        }
                        return@setOnClickListener
                    } else {
                        if (connectionStatus.getConnectivityStatus(this) == TYPE_NOT_CONNECTED) {
                            connectionStatusDialogBox()
                            return@setOnClickListener
                        }
                    }
                } else if (connectionStatus.getConnectivityStatus(this) == TYPE_NOT_CONNECTED) {
                    return@setOnClickListener
                }

                showProgress(true, getString(R.string.syncing_product))
                syncProduct(productId)
            }
            tagDialog.findViewById<Button>(R.id.btnDialogGeneralLeft2).setOnClickListener {
                tagDialog.dismiss()
            }
            tagDialog.show()
        }
    }

    // Each received broadcast only calls showNotification.
    override val tagIdReceived: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            showNotification()
        }
    }

    // super runs first, then the scanned tag id is cleared and the list's views and recycled pool
    // are emptied.
    override fun onBackPressed() {
        super.onBackPressed()
        Globals.tagId = ""
        recycler_search_product_list.removeAllViews()
        recycler_search_product_list.removeAllViewsInLayout()
        recycler_search_product_list.getRecycledViewPool().clear()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.search_product)

        hideNavigationBar(navigation)
        disableShiftMode(navigation)
        navigation.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener)

        // Must come before any path that can call showProgress or showProgressTick.
        customProgress = CustomProgressBar(this)

        search_tx_id.addSearchListener(object : SearchEditText.searchDelayListener {
            override fun OnStart() {
                // A delayed search runs only when there is a connection. Otherwise the connection
                // dialog is shown.
                if (connectionStatus.getConnectivityStatus(this@ScanTagProduct) != TYPE_NOT_CONNECTED)
                    searchProduct()
                else
                    connectionStatusDialogBox()
            }
        })

        // Tapping the clear icon on the right empties the field and cancels a running search
        search_tx_id.setOnTouchListener(View.OnTouchListener { v, event ->

            val DRAWABLE_RIGHT = 2

            // getCompoundDrawables returns left, top, right, bottom, so index 2 is the right icon.
            // A release counts as a clear tap when its raw x is at least the view's right edge
            // minus the icon width: for example, right 1000 and width 48 means x ≥ 952.
            if (event.getAction() == MotionEvent.ACTION_UP) {
                if (search_tx_id.getCompoundDrawables()[DRAWABLE_RIGHT] != null) {
                    if (event.getRawX() >= (search_tx_id.getRight() - search_tx_id.getCompoundDrawables()[DRAWABLE_RIGHT].getBounds().width())) {
                        search_tx_id.setText("")

                        // After disposal neither consumer will run, so the skeleton has to be
                        // hidden here.
                        if (search != null && !search!!.isDisposed()) {
                            search!!.dispose()
                            search = null
                            showSkeleton(false, recycler_search_product_list, R.layout.skeleton_product_list)
                        }
                    }
                }
            }
            // Returning false lets the text field still handle the touch itself, for example
            // placing the cursor.
            false
        })

        // Any change in scroll state hides the soft keyboard.
        recycler_search_product_list.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                hideSoftKeyboard(this@ScanTagProduct)
            }
        })

        // Opening product creation also finishes this screen, so going back from there does not
        // return here.
        if (create_new_bt != null) {
            create_new_bt.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    val intent = Intent(this@ScanTagProduct, CreateNewProductActivity::class.java)
                    startActivity(intent)
                    this@ScanTagProduct.finish()
                }
            })
        }

        setupNotification(cABViewContainer)
        val params = htab_appbar.layoutParams as CoordinatorLayout.LayoutParams
        // The drag callback always returns false, so the user cannot drag the app bar to collapse
        // or expand it.
        params.behavior = AppBarLayout.Behavior().apply {
            setDragCallback(object : AppBarLayout.Behavior.DragCallback() {
                override fun canDrag(appBarLayout: AppBarLayout): Boolean {
                    return false
                }
            })
        }

        // Keeps the description placed right below the title whenever the title is laid out
        txv_title_id.addOnLayoutChangeListener { _, _, top, _, bottom, _, _, _, _ ->
            var titleHeight = bottom-top
            (txv_des_id.layoutParams as CollapsingToolbarLayout.LayoutParams).topMargin = titleHeight+((txv_title_id.layoutParams) as CollapsingToolbarLayout.LayoutParams).topMargin
        }
        // Runs after the views and listeners are set, so the initial description and button match
        // the CREATE_PRODUCT flag.
        refreshUI()
    }

    // Clears the list's views and recycled pool, the same cleanup that onBackPressed does.
    override fun onDestroy() {
        super.onDestroy()
        recycler_search_product_list.removeAllViews()
        recycler_search_product_list.removeAllViewsInLayout()
        recycler_search_product_list.getRecycledViewPool().clear()
    }
}
