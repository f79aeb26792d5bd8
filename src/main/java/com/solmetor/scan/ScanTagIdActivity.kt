/*
 * Shows one product, either the one linked to a scanned tag (Globals.tagId) or a product template
 * chosen by uuid through the VIEW_PRODUCT_KEY extra. onCreate wires the views, and init copies the
 * tag and resets the shared scan state in Globals. onStart then skips once, calls viewProduct for
 * a template, or checks location permission and calls getProductInfo for the tag. getProductInfo
 * takes the first product instance and branches on deleted, empty and error results, then on
 * product type. It fills the screen through updateLayout, sharedInformation, generalInfo and
 * either technicalInfo or idemProduct, and posts the scan once through sendScanInfo. A deleted
 * instance leads to a dialog, then a restore request, then a tick, then a fresh instance of this
 * activity.
 */
package com.solmetor.scan

import io.reactivex.functions.Consumer
import android.Manifest
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.support.constraint.ConstraintLayout
import android.support.design.widget.BottomNavigationView
import android.support.v7.widget.AppCompatTextView
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.Html
import android.util.Log
import android.view.View
import android.view.ViewTreeObserver
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ScrollView
import android.widget.TextView
import com.facebook.shimmer.ShimmerFrameLayout
import com.google.android.gms.tasks.OnSuccessListener
import com.google.gson.Gson
import com.solmetor.BaseActivity
import com.solmetor.BleActivity
import com.solmetor.R
import com.solmetor.brand.ToolIDActivityManager
import com.solmetor.brand.seco.model.ScanResponse
import com.solmetor.brand.seco.model.getProductDetailsSupportCountResponse
import com.solmetor.compatibility.CompatibilityCheckQueryActivity
import com.solmetor.compatibility.CompatibilityCheckQueryActivityKt.SCANNED_PRODUCT_EXTRA_KEY
import com.solmetor.compatibility.CompatibilityCheckQueryActivityKt.SCANNED_PRODUCT_WITH_EMPTY_TAG_EXTRA_KEY
import com.solmetor.configuration.Features
import com.solmetor.configuration.Features.Feature
import com.solmetor.configuration.Features.INSTANCE as Features
import com.solmetor.configure.ConfigureActivity
import com.solmetor.location.LocateToolActivity
import com.solmetor.network.ApiHandler
import com.solmetor.network.GetProductResponse
import com.solmetor.network.NetworkConnectionStatusKt.TYPE_NOT_CONNECTED
import com.solmetor.network.ProductInstance
import com.solmetor.network.ProductInstanceResult
import com.solmetor.network.RestoreProductInstanceRequest
import com.solmetor.network.TagScanRequest
import com.solmetor.search.ImageListAdapter
import com.solmetor.search.ReceivedImage
import com.solmetor.search.ScanTagProduct
import com.solmetor.support.supportInProductDetails.SupportInProductDetailsActivity
import com.solmetor.util.ConstantsKt.ERROR_MSG_NO_PRODUCT_SYNCED_WITH_TAG
import com.solmetor.util.ConstantsKt.PERMISSION_ACCESS_FINE_LOCATION
import com.solmetor.util.ConstantsKt.REQUEST_COMPATIBILITY_CHECK
import com.solmetor.util.ConstantsKt.TOOLS_UNITED_DOMAIN_NAME
import com.solmetor.util.ConstantsKt.TYPE_CUSTOMER_GROUP
import com.solmetor.util.CustomDialogs
import com.solmetor.util.CustomProgressBar
import com.solmetor.util.Globals
import com.solmetor.util.Globals.INSTANCE as Globals
import com.solmetor.util.ImageCache.Companion as ImageCache
import com.solmetor.util.LoadBase64Picture
import com.solmetor.util.LocationProvider
import com.solmetor.util.MyLog.Companion as MyLog
import com.solmetor.util.User
import com.solmetor.util.User.INSTANCE as User
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso
import java.io.Serializable
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import retrofit2.Response

/**
 * Implements LoadBase64Picture.OnTaskCompletedListener so that base64 image loads can end the
 * image skeleton. The listener is registered in onResume and cleared in onPause, so callbacks only
 * reach this activity while it is resumed.
 */
class ScanTagIdActivity: BleActivity(), LoadBase64Picture.OnTaskCompletedListener {

    /**
     * Created in onCreate and read in onStart and onRequestPermissionsResult, where its last known
     * location is copied into Globals.locationLat and Globals.locationLon.
     */
    private lateinit var fusedLocationClient: com.google.android.gms.location.FusedLocationProviderClient
    /**
     * Updates are started in onStart or after the permission is granted, and stopped in onStop.
     */
    private val locationProvider = LocationProvider()

    /**
     * Assigned at the top of onStart and passed to startLocationUpdates in both location paths, so
     * it must be set before either path runs.
     */
    private lateinit var mContext: Context
    private lateinit var adapter: TechnicalDetailsAdapter
    private lateinit var imageAdapter: ImageListAdapter
    /**
     * Copied from Globals.tagId in init. It keys the instance request, the scan post, the
     * compatibility check, the scan history and the scan-mode configure launch.
     */
    private lateinit var tagId: String
    /**
     * Set by technicalInfo only when vendor_url is non-empty. The website container click opens it
     * with ACTION_VIEW and does nothing while it is empty.
     */
    private var productUrl: String = ""
    /**
     * The first entry of the getProductInstance result. Its uuid goes to LocateToolActivity, and
     * it stays null in template mode because viewProduct never sets it.
     */
    private var productInstance: ProductInstance? = null
    /**
     * The product currently shown, set by getProductInfo for a non-deleted instance and by
     * viewProduct. The support, locate and toolbar click handlers do nothing while it is null.
     * updateLocateToolUI reads its tag_scan_history.
     */
    private var productResponse: GetProductResponse? = null

    /**
     * The product type last passed to updateLayout or updateLayoutForViewProduct. The
     * technical-information header click uses it to choose between toggling the custom details
     * block (the type filled by idemProduct) and toggling the technical details block.
     */
    private var vendor: String? = null
    /**
     * Must be set before updateSupportSize runs, because that method asserts it is non-null.
     */
    private var productUuid: String? = null
    /**
     * Read from the VIEW_PRODUCT_KEY extra in onCreate and replaceable in onActivityResult. When
     * it is non-null, onStart calls viewProduct, the toolbar opens ConfigureActivity for a result,
     * and the compatibility check also receives productResponse.
     */
    private var productToViewUuid: String? = null
    private var productName: String? = null
    private var productNickName: String? = null
    private var isBackFromCompatibilityCheck = false

    val TAG : String = ScanTagIdActivity::class.java.name

    /**
     * Created in onCreate and shared by showProgress and showTick.
     */
    private lateinit var customProgress: CustomProgressBar
    /**
     * True while the progress dialog is hidden. showProgress uses it so that a show request only
     * opens the dialog when it is not already up.
     */
    private var isNotShowing = true

    /**
     * Ignores the broadcast's contents. When connectivity is anything but TYPE_NOT_CONNECTED it
     * starts a new instance of this activity, whose init reads the tag from Globals.tagId.
     * Otherwise it shows the connection dialog.
     */
    private val tagIdReceiver = object: BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {

            if (connectionStatus.getConnectivityStatus(this@ScanTagIdActivity) != TYPE_NOT_CONNECTED){
                newRequest()
            }else{
                connectionStatusDialogBox()
            }
        }
    }

    /**
     * Hands tagIdReceiver to the BleActivity base class through the overridden property.
     */
    override val tagIdReceived: BroadcastReceiver get() {
        return tagIdReceiver
    }

    override fun instantiateActivityManager(): ToolIDActivityManager {
        TODO("not implemented")
    }

    /**
     * Called once from onCreate after the layout is set. It resets the per-scan shared state and
     * attaches the click, scroll and touch handlers, which read the fields at click time rather
     * than at wiring time.
     */
    private fun init() {

        // Marks a fresh scan, so the first successful instance load posts it through sendScanInfo.
        Globals.newScan = true
        tagId = Globals.tagId
        // Removing the tag here keeps onStart from finishing at once when it checks
        // latestUnsyncedTags.
        Globals.latestUnsyncedTags.remove(tagId)
        // Coordinates start as "0" and "0". A scan posted before a location fix arrives reports
        // these values.
        Globals.locationLat = "0"
        Globals.locationLon = "0"

        val btnCompatibilityCheck = findViewById<Button>(R.id.btnCompatibilityCheck)
        btnCompatibilityCheck.setOnClickListener( object: View.OnClickListener {
            override fun onClick(v: View?) {
                // The intent always carries tagId. In template mode it also carries the loaded
                // productResponse as a Serializable extra.
                val compatibilityCheckIntent = Intent(this@ScanTagIdActivity,CompatibilityCheckQueryActivity::class.java)
                compatibilityCheckIntent.putExtra(SCANNED_PRODUCT_EXTRA_KEY,tagId)
                if (productToViewUuid != null) compatibilityCheckIntent.putExtra(SCANNED_PRODUCT_WITH_EMPTY_TAG_EXTRA_KEY,productResponse as Serializable)
                // REQUEST_COMPATIBILITY_CHECK is checked in onActivityResult. A cancelled return
                // sets isBackFromCompatibilityCheck, and the next onStart then skips reloading.
                startActivityForResult(compatibilityCheckIntent , REQUEST_COMPATIBILITY_CHECK)
            }
        })

        val btnToolSupport = findViewById<ConstraintLayout>(R.id.container_tool_support)
        btnToolSupport.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                // Does nothing until a product has loaded. It passes the product's type, vendor,
                // names, number, image and uuid along with tagId.
                productResponse?.let {
                    this@ScanTagIdActivity.startActivity(
                        SupportInProductDetailsActivity.getStartIntent(
                            applicationContext,
                            tagId,
                            it.product_type,
                            it.vendor_name,
                            it.name,
                            it.nickname,
                            it.number,
                            it.image_url,
                            it.uuid
                        )
                    )
                }
            }
        })

        val btnToolsUnitedWebsite = findViewById<ConstraintLayout>(R.id.container_tools_united_website)
        btnToolsUnitedWebsite.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                // An empty productUrl means technicalInfo found no vendor_url, so the click is
                // ignored.
                if (!productUrl.isNullOrEmpty()){
                    val intent = Intent(Intent.ACTION_VIEW)
                    intent.data = Uri.parse(productUrl)
                    this@ScanTagIdActivity.startActivity(intent)
                }

            }
        })

        val btnScanHistory = findViewById<ConstraintLayout>(R.id.containerScanHistory)
        // Opens the scan history for the current tagId.
        btnScanHistory.setOnClickListener { v -> startActivity(ScanHistoryActivity.createLaunchIntent(applicationContext, tagId)) }

        val btnLocateTool = findViewById<ConstraintLayout>(R.id.container_tool_locate)
        // Passes the product uuid and the instance uuid, which is null in template mode. Whether
        // the container responds at all is controlled by updateLocateToolUI through isEnabled.
        btnLocateTool.setOnClickListener { v ->
            productResponse?.let { product ->
                startActivity(
                    LocateToolActivity.createLaunchIntent(
                        applicationContext,
                        product.uuid,
                        productInstance?.uuid
                    )
                )
            }
        }

        val btnToggleProducts = findViewById<TextView>(R.id.textViewTechnicalInformation)
        btnToggleProducts.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                // The same header toggles one of two blocks, chosen by the product type recorded
                // in vendor.
                if (vendor == "idem")  {
                    toggleContentLocalProducts()
                }else{
                    toggleContentTechnicalInfo()
                }

            }
        })

        val scrollView = findViewById<ScrollView>(R.id.Scroll_view_product_list)
        // Only the top position counts as "at top". Scrolling even one pixel down gives the
        // product name header its colored background, and returning to zero makes it transparent
        // again.
        scrollView.viewTreeObserver.addOnScrollChangedListener(object : ViewTreeObserver.OnScrollChangedListener  {
            override fun onScrollChanged() {
                val scrollView = findViewById<ScrollView>(R.id.Scroll_view_product_list)
                if (scrollView.scrollY == 0)
                    findViewById<ConstraintLayout>(R.id.container_product_name).setBackground(resources.getDrawable(R.color.transparent, null))
                else
                    findViewById<ConstraintLayout>(R.id.container_product_name).setBackground(resources.getDrawable(R.color.product_name, null))
            }
        })

        val imageViewProductPager = findViewById<ConstraintLayout>(R.id.container_image_view_pager)
        // Touches on the image pager container are consumed here
        imageViewProductPager.setOnTouchListener { _, _ -> true }

        // Runs before any product has loaded, so productResponse is null and the locate tool
        // starts disabled and faded.
        updateLocateToolUI()
    }

    /**
     * Used when the tag has no linked product. It clears Globals.tagUuid, finishes this screen and
     * opens ScanTagProduct with FLAG_ACTIVITY_CLEAR_TOP.
     */
    private fun launchScanTagProduct(){

        Globals.tagUuid = ""
        val intent = Intent(this@ScanTagIdActivity , ScanTagProduct::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        finish()
        startActivity(intent)
    }


    /**
     * Loads the product instance for tagId and drives the whole scan-mode display. A deleted
     * instance shows the deleted dialog. An empty result or the "no product synced" error goes to
     * ScanTagProduct. Other errors show a toast, and transport failures are only logged.
     */
    internal fun getProductInfo() {
        showProgress(true, getString(R.string.loading_product))
        updateLocateToolUI()
        MyLog.d("Tag", "TAG ID : " + tagId)

        // The request runs on the io scheduler and its result is handled on the main thread. The
        // subscription is not kept, so it is not cancelled when the activity stops.
        ApiHandler.service.getProductInstance(BaseActivity.sharedPrefs.getToken(), tagId)
            .subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
            .subscribe(Consumer<Response<ProductInstanceResult>> { response ->
                showProgress(false, "")

                var productData: GetProductResponse?
                if (response.isSuccessful) {
                    val result = response.body()!!
                    // Only the first result is used. Any further instances for the same tag are
                    // ignored.
                    if (result.results.size > 0) {
                        productInstance = result.results[0]

                        // A deleted instance gets no details, no support count and no scan post.
                        // The toolbar menu is hidden and the deleted-tag dialog takes over.
                        if (productInstance!!.deleted) {
                            findViewById<ImageButton>(R.id.toolbarMoreButton).visibility = View.GONE
                            showDeletedTagDialog(productInstance!!)
                        } else {
                            // Shows the toolbar menu only when the product grants at least one of
                            // the permissions counted in updateToolbarVisibility.
                            updateToolbarVisibility(productInstance!!.product_data!!)

                            productData = productInstance!!.product_data!!
                            productResponse = productData
                            productName = productData.name
                            productNickName = productData.nickname
                            productUuid = productData.uuid
                            // Runs after productUuid is assigned on the line above, because
                            // updateSupportSize asserts it is non-null.
                            updateSupportSize()
                            // Now that productResponse is set, the locate tool turns on only if
                            // tag_scan_history is non-empty. A successful scan post later forces
                            // it on.
                            updateLocateToolUI()

                            // The shimmer replaces the product image until the image load ends.
                            // The end comes from a Picasso callback, from onTaskCompleted, or
                            // straight away when there is no image URL.
                            showSkeletonView(true, findViewById(R.id.imageViewScannedProduct))

                            // The first two types fill technical details through technicalInfo,
                            // and the third fills the custom details block through idemProduct.
                            // Any other type leaves the views unfilled, but the scan is still
                            // posted.
                            if (productData.product_type .equals("seco_tools")) {
                                updateLayout("seco_tools")
                                sharedInformation(productData)
                                generalInfo(productData)
                                technicalInfo(productData)
                            } else if (productData.product_type .equals("tools_united")) {
                                updateLayout("tools_united")
                                // Html.fromHtml with a flags argument exists only from API 24 (N).
                                // Older versions use the single-argument form.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                    findViewById<TextView>(R.id.textViewToolsUnitedWebsite).text =
                                        Html.fromHtml(
                                            "<a href='https://www.toolsunited.com'>" + getString(R.string.models_and_data_can_be_downloaded_from_tools_united_website) + "</a>",
                                            Html.FROM_HTML_MODE_COMPACT
                                        )
                                } else {
                                    findViewById<TextView>(R.id.textViewToolsUnitedWebsite).text =
                                        Html.fromHtml(
                                            "<a href='https://www.toolsunited.com'>" + getString(R.string.models_and_data_can_be_downloaded_from_tools_united_website) + "</a>"
                                        )
                                }
                                sharedInformation(productData)
                                generalInfo(productData)
                                technicalInfo(productData)
                            } else if (productData.product_type .equals("idem")){
                                updateLayout("idem")
                                sharedInformation(productData)
                                generalInfo(productData)
                                idemProduct(productData)
                            }
                            // newScan is cleared after a successful post and on the empty and
                            // error paths. Because of this, a later onStart reload of the same tag
                            // does not post the scan again.
                            if (Globals.newScan) {
                                sendScanInfo(tagId)
                            }
                        }
                    } else{
                        // No instance means the tag is not linked to a product, so ScanTagProduct
                        // is opened instead.
                        Globals.newScan = false
                        showProgress(false,"")
                        launchScanTagProduct()
                    }
                } else {
                    Globals.newScan = false
                    showProgress(false,"")
                    // Calling toString on a null body yields the text "null", so error is never
                    // null. A missing error body simply produces that text in the toast.
                    val error = response.errorBody()?.string().toString()
                    error.let {
                        // The server reports an unlinked tag through this message, which is
                        // handled the same way as an empty result.
                        if(error.contains(ERROR_MSG_NO_PRODUCT_SYNCED_WITH_TAG)){
                            launchScanTagProduct()
                        }else{
                            showToast(error)
                        }
                    }
                }
            }, Consumer<Throwable> { e ->
                showProgress(false, "")
                MyLog.d(TAG, Log.getStackTraceString(e))
            })
    }

    /**
     * Posts the scan with the tag, the coordinates and a Unix time in seconds. On success it
     * enables the locate tool and records the returned instance uuid in Globals.tagUuid.
     */
    private fun sendScanInfo(tagId:String){
        val time:Long = System.currentTimeMillis()
        // Integer division drops the milliseconds, so 1234567 ms becomes "1234".
        val timestamp = (time / 1000).toString()

        // These are whatever getLastLocation wrote before this call. The location listener in
        // onStart is asynchronous, so "0" from init can still be here.
        val locationLat = Globals.locationLat
        MyLog.d("lat", Globals.locationLat)
        val locationLon = Globals.locationLon
        MyLog.d("lat", Globals.locationLon)

        // TagScanRequest takes the longitude before the latitude, which is the argument order used
        // here.
        ApiHandler.service.createScanProduct(BaseActivity.sharedPrefs.getToken(),
            TagScanRequest(
                tagId,
                locationLon,
                locationLat,
                timestamp))
            .subscribeOn(io.reactivex.schedulers.Schedulers.io())
            .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
            .subscribe(Consumer<Response<ScanResponse>>{
                response ->
                if (response.isSuccessful) {
                    // A successful post means the product now has scan history, so the locate tool
                    // is forced on without waiting for a reload.
                    updateLocateToolUI(true)
                    // Cleared only on success, so a failed post is retried on the next
                    // getProductInfo call while this scan is still current.
                    Globals.newScan = false
                    val result = response.body()
                    invalidateOptionsMenu()
                    // Asserts a body is present. The instance uuid is kept globally for other
                    // screens to use.
                    Globals.tagUuid = result!!.product_instance
                }else{
                    val error = response.errorBody()?.string().toString()
                    showToast(error)
                }
            }, Consumer<Throwable> {
                e -> MyLog.d(TAG,Log.getStackTraceString(e))
            })
    }



    /**
     * Resets weight, designation and grade to "-" and then fills them from general_list. Each
     * entry sets at most one field, checked in the order designation, weight, grade, and later
     * entries overwrite earlier ones. For example, [{DesignationAnsi:"A", Weight:"2"},
     * {Grade:"G"}] gives designation A, weight "-" and grade G.
     */
    private fun generalInfo(responseBodyProduct: GetProductResponse) {
        findViewById<TextView>(R.id.textViewProductWeight)?.text = "-"
        findViewById<TextView>(R.id.textViewProductDesignation)?.text = "-"
        findViewById<TextView>(R.id.textViewProductGrade)?.text = "-"

        if (responseBodyProduct.general_list != null) {
            for (i in 0 until responseBodyProduct.general_list!!.size) {

                responseBodyProduct.general_list!![i].let { general ->
                    if (general.DesignationAnsi != null) {
                        findViewById<TextView>(R.id.textViewProductDesignation)?.text = general.DesignationAnsi
                    } else if (general.Weight != null) {
                        findViewById<TextView>(R.id.textViewProductWeight)?.text = general.Weight
                    } else if (general.Grade != null) {
                        findViewById<TextView>(R.id.textViewProductGrade)?.text = general.Grade
                    }
                }
            }
        }
    }

    /**
     * Builds the technical-details list from technical_info, which is asserted non-null. Each
     * entry's Name, Value and Description become one row. It also records the vendor URL and then
     * loads the technical images.
     */
    private fun technicalInfo(productInfoResponse: GetProductResponse) {
        val productDetailsList = ArrayList<ProductReceivedTechnicalInformation>()
        val list = productInfoResponse!!.technical_info!!
        val productInfoResponseSize = list.size
        // When vendor_url is null or empty, productUrl keeps its previous value.
        if (productInfoResponse!!.vendor_url?.isNullOrEmpty() == false) {
            productUrl = productInfoResponse!!.vendor_url!!
        }

        for (i in 0 until productInfoResponseSize) {
            val productReceivedTechnicalInformation = ProductReceivedTechnicalInformation()

            productReceivedTechnicalInformation.productKey = list[i].Name
            productReceivedTechnicalInformation.productValue = list[i].Value
            productReceivedTechnicalInformation.description = list[i].Description



            // Inserting at index i is the same as appending, because the list grows in the same
            // order as i.
            productDetailsList.add(i, productReceivedTechnicalInformation)
        }
        // A new adapter replaces the previous one on every load. Tapping a row opens a dialog with
        // the row's details.
        adapter = TechnicalDetailsAdapter(this@ScanTagIdActivity, productDetailsList) { technicalInformation ->

            val dialog = CustomDialogs().generalDialogBlank(this@ScanTagIdActivity)
            // The title is the description followed by the key in brackets. For example,
            // description "Length" with key "L" gives "Length (L)", and the value becomes the body
            // text.
            dialog.findViewById<TextView>(R.id.textViewDialogTitle).text = technicalInformation.description + " ("+technicalInformation.productKey+")"
            dialog.findViewById<TextView>(R.id.textViewDialogDescription).text = technicalInformation.productValue
            dialog.show()
        }
        findViewById<RecyclerView>(R.id.recyclerViewProductDetails).adapter = adapter

        val layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.recyclerViewProductDetails).layoutManager = layoutManager

        findViewById<RecyclerView>(R.id.recyclerViewProductDetails).setHasFixedSize(true)

        // Runs last. If image_list is null, it returns early and leaves the image list as it was.
        loadTechnicalInfoImages(productInfoResponse)

    }

    /**
     * Fills the custom details block: the details text plus up to three subject/comment slots
     * taken from optional_information, which is asserted non-null. Each entry's first key becomes
     * a subject and its first value a comment. keys.first() requires every entry to hold at least
     * one pair. Entries after the third are not shown.
     */
    private fun idemProduct(productInfoResponse: GetProductResponse) {

        findViewById<View>(R.id.include_layout_custom_product_details).findViewById<TextView>(R.id.textViewCPDDetails)?.text = productInfoResponse!!.details

        val list = productInfoResponse!!.optional_information!!
        val productInfoResponseSize = list.size

        val optionalInfoList = ArrayList<Pair<String, String>>()

        // The divider stays visible whenever at least one optional entry exists. INVISIBLE is used
        // rather than GONE, so it keeps its space when there are none.
        if (productInfoResponseSize > 0) {
            findViewById<View>(R.id.include_layout_custom_product_details).findViewById<View>(R.id.lineCPD).visibility = View.VISIBLE
            for (i in 0 until list.size) {
                optionalInfoList.add(Pair(list[i].keys.first(), list[i].values.first()))
            }
        }else{
            findViewById<View>(R.id.include_layout_custom_product_details).findViewById<View>(R.id.lineCPD).visibility = View.INVISIBLE
        }

        // All six slot views are hidden first, so slots from a previous product with more entries
        // don't stay on screen. For example, two entries show slots 1 and 2 and leave slot 3
        // hidden.
        findViewById<View>(R.id.include_layout_custom_product_details).findViewById<TextView>(R.id.textViewCPDSubject1).visibility = View.GONE
        findViewById<View>(R.id.include_layout_custom_product_details).findViewById<TextView>(R.id.textViewCPDComment1).visibility = View.GONE
        findViewById<View>(R.id.include_layout_custom_product_details).findViewById<TextView>(R.id.textViewCPDSubject2).visibility = View.GONE
        findViewById<View>(R.id.include_layout_custom_product_details).findViewById<TextView>(R.id.textViewCPDComment2).visibility = View.GONE
        findViewById<View>(R.id.include_layout_custom_product_details).findViewById<TextView>(R.id.textViewCPDSubject3).visibility = View.GONE
        findViewById<View>(R.id.include_layout_custom_product_details).findViewById<TextView>(R.id.textViewCPDComment3).visibility = View.GONE

        if (optionalInfoList.size > 0) {
            if (optionalInfoList[0].first != null) {
                findViewById<View>(R.id.include_layout_custom_product_details).findViewById<TextView>(R.id.textViewCPDSubject1).visibility = View.VISIBLE
                findViewById<View>(R.id.include_layout_custom_product_details).findViewById<TextView>(R.id.textViewCPDSubject1)?.text = optionalInfoList[0].first
            }else{
                findViewById<View>(R.id.include_layout_custom_product_details).findViewById<TextView>(R.id.textViewCPDSubject1).visibility = View.GONE
            }
            if (optionalInfoList[0].second != null) {
                findViewById<View>(R.id.include_layout_custom_product_details).findViewById<TextView>(R.id.textViewCPDComment1).visibility = View.VISIBLE
                findViewById<View>(R.id.include_layout_custom_product_details).findViewById<TextView>(R.id.textViewCPDComment1)?.text = optionalInfoList[0].second
            }else{
                findViewById<View>(R.id.include_layout_custom_product_details).findViewById<TextView>(R.id.textViewCPDComment1).visibility = View.GONE
            }
        }
        if (optionalInfoList.size > 1) {
            if (optionalInfoList[1].first != null) {
                findViewById<View>(R.id.include_layout_custom_product_details).findViewById<TextView>(R.id.textViewCPDSubject2).visibility = View.VISIBLE
                findViewById<View>(R.id.include_layout_custom_product_details).findViewById<TextView>(R.id.textViewCPDSubject2)?.text = optionalInfoList[1].first
            }else{
                findViewById<View>(R.id.include_layout_custom_product_details).findViewById<TextView>(R.id.textViewCPDSubject2).visibility = View.GONE
            }
            if (optionalInfoList[1].second != null) {
                findViewById<View>(R.id.include_layout_custom_product_details).findViewById<TextView>(R.id.textViewCPDComment2).visibility = View.VISIBLE
                findViewById<View>(R.id.include_layout_custom_product_details).findViewById<TextView>(R.id.textViewCPDComment2)?.text = optionalInfoList[1].second
            }else{
                findViewById<View>(R.id.include_layout_custom_product_details).findViewById<TextView>(R.id.textViewCPDComment2).visibility = View.GONE
            }
        }

        if (optionalInfoList.size > 2) {
            if (optionalInfoList[2].first != null) {
                findViewById<View>(R.id.include_layout_custom_product_details).findViewById<TextView>(R.id.textViewCPDSubject3).visibility = View.VISIBLE
                findViewById<View>(R.id.include_layout_custom_product_details).findViewById<TextView>(R.id.textViewCPDSubject3)?.text = optionalInfoList[2].first
            }else{
                findViewById<View>(R.id.include_layout_custom_product_details).findViewById<TextView>(R.id.textViewCPDSubject3).visibility = View.GONE
            }

            if (optionalInfoList[2].second != null) {
                findViewById<View>(R.id.include_layout_custom_product_details).findViewById<TextView>(R.id.textViewCPDComment3).visibility = View.VISIBLE
                findViewById<View>(R.id.include_layout_custom_product_details).findViewById<TextView>(R.id.textViewCPDComment3)?.text = optionalInfoList[2].second
            }else{
                findViewById<View>(R.id.include_layout_custom_product_details).findViewById<TextView>(R.id.textViewCPDComment3).visibility = View.GONE
            }
        }
    }

    private fun showTechnicalInfo(){
        if (findViewById<View>(R.id.include_layout_technical_details).visibility == View.GONE) {

            slideDown(this@ScanTagIdActivity, findViewById(R.id.include_layout_technical_details))
            findViewById<TextView>(R.id.textViewTechnicalInformation).setCompoundDrawablesWithIntrinsicBounds(
                R.drawable.ic_technical, 0, R.drawable.ic_arrow_up, 0)
            findViewById<View>(R.id.include_layout_technical_details).visibility = View.VISIBLE
        }
    }

    /**
     * Collapses the technical block only when it is visible, so calling it on an already hidden
     * block plays no animation. It also resets the header arrow to the expand icon.
     */
    private fun hideTechnicalInfo(){
        if (findViewById<View>(R.id.include_layout_technical_details).visibility == View.VISIBLE) {

            slideUp(this@ScanTagIdActivity, findViewById(R.id.include_layout_technical_details))
            findViewById<TextView>(R.id.textViewTechnicalInformation).setCompoundDrawablesWithIntrinsicBounds(
                R.drawable.ic_technical, 0, R.drawable.ic_arrow_expand, 0)
            findViewById<View>(R.id.include_layout_technical_details).visibility = View.GONE
        }
    }

    /**
     * Same rule as hideTechnicalInfo, applied to the custom details block.
     */
    private fun hideLocalProducts(){
        if (findViewById<View>(R.id.include_layout_custom_product_details).visibility == View.VISIBLE) {

            slideUp(this@ScanTagIdActivity, findViewById(R.id.include_layout_custom_product_details))
            findViewById<TextView>(R.id.textViewTechnicalInformation).setCompoundDrawablesWithIntrinsicBounds(
                R.drawable.ic_technical, 0, R.drawable.ic_arrow_expand, 0)
            findViewById<View>(R.id.include_layout_custom_product_details).visibility = View.GONE
        }
    }

    /**
     * A GONE block is expanded. Any other state, VISIBLE or INVISIBLE, is collapsed. The animation
     * starts before the visibility change, and the header arrow follows the new state.
     */
    private fun toggleContentTechnicalInfo(){
        if (findViewById<View>(R.id.include_layout_technical_details).visibility == View.GONE) {

            slideDown(this@ScanTagIdActivity, findViewById(R.id.include_layout_technical_details))
            findViewById<TextView>(R.id.textViewTechnicalInformation).setCompoundDrawablesWithIntrinsicBounds(
                R.drawable.ic_technical, 0, R.drawable.ic_arrow_up, 0)
            findViewById<View>(R.id.include_layout_technical_details).visibility = View.VISIBLE
        } else {

            slideUp(this@ScanTagIdActivity, findViewById(R.id.include_layout_technical_details))
            findViewById<TextView>(R.id.textViewTechnicalInformation).setCompoundDrawablesWithIntrinsicBounds(
                R.drawable.ic_technical, 0, R.drawable.ic_arrow_expand, 0)
            findViewById<View>(R.id.include_layout_technical_details).visibility = View.GONE
        }
    }

    /**
     * Same rule as toggleContentTechnicalInfo, applied to the custom details block that
     * idemProduct fills.
     */
    private fun toggleContentLocalProducts() {
        if (findViewById<View>(R.id.include_layout_custom_product_details).visibility == View.GONE) {

            slideDown(this@ScanTagIdActivity,findViewById(R.id.include_layout_custom_product_details))
            findViewById<TextView>(R.id.textViewTechnicalInformation).setCompoundDrawablesWithIntrinsicBounds(
                R.drawable.ic_technical, 0, R.drawable.ic_arrow_up, 0)

            findViewById<View>(R.id.include_layout_custom_product_details).visibility = View.VISIBLE

        } else {

            slideUp(this@ScanTagIdActivity, findViewById(R.id.include_layout_custom_product_details))
            findViewById<TextView>(R.id.textViewTechnicalInformation).setCompoundDrawablesWithIntrinsicBounds(
                R.drawable.ic_technical, 0, R.drawable.ic_arrow_expand, 0)

            findViewById<View>(R.id.include_layout_custom_product_details).visibility = View.GONE
        }
    }

    private fun refreshView() {
        findViewById<View>(R.id.include_layout_product_found).visibility = View.GONE
        findViewById<View>(R.id.include_layout_technical_details).visibility = View.GONE
        findViewById<View>(R.id.include_layout_custom_product_details).visibility = View.GONE
        findViewById<ConstraintLayout>(R.id.container_product_button).visibility = View.GONE
        findViewById<ConstraintLayout>(R.id.container_technical_information).visibility = View.GONE
    }

    /**
     * Turns each image_list entry's Value into a ReceivedImage tagged with the product type and
     * shows them in a horizontal list. Tapping an image only logs it.
     */
    private fun loadTechnicalInfoImages(productInfoResponse: GetProductResponse) {
        var productImageList = ArrayList<ReceivedImage>()
        val list = productInfoResponse.image_list ?: return
        val productListSize = list.size
        for (i in 0 until productListSize) {
            val image = ReceivedImage()

            image.imageLink = list[i].Value
            image.productType = productInfoResponse.product_type
            productImageList.add(i, image)
        }

        imageAdapter = ImageListAdapter(this@ScanTagIdActivity , productImageList) { image ->
            MyLog.d(TAG, image.toString())
        }
        // The recycled pool for view type 0 and the item cache are sized to the image count plus
        // one, so every image view can stay cached. For example, 4 images give limits of 5.
        findViewById<RecyclerView>(R.id.recyclerViewTechnicalInformationImage)
            .recycledViewPool
            .setMaxRecycledViews(0, productListSize + 1)
        findViewById<RecyclerView>(R.id.recyclerViewTechnicalInformationImage).setItemViewCacheSize(productListSize + 1)

        findViewById<RecyclerView>(R.id.recyclerViewTechnicalInformationImage).adapter = imageAdapter

        val layoutManager = LinearLayoutManager(this@ScanTagIdActivity,LinearLayoutManager.HORIZONTAL,false)
        layoutManager.isItemPrefetchEnabled = true
        findViewById<RecyclerView>(R.id.recyclerViewTechnicalInformationImage).layoutManager = layoutManager
        findViewById<RecyclerView>(R.id.recyclerViewTechnicalInformationImage).setHasFixedSize(true);

    }

    /**
     * Loads the main product image according to product type and fills the name, nickname, number
     * and vendor views. With a non-empty URL, the first type in the chain decodes through
     * LoadBase64Picture, and onTaskCompleted ends the skeleton. The other two use Picasso, whose
     * callback ends the skeleton on success or error. An empty URL shows the placeholder and ends
     * the skeleton at once.
     */
    private fun sharedInformation(productInfoResponse: GetProductResponse) {
        val imageurl = productInfoResponse?.image_url ?: ""
        if (imageurl.isNotEmpty()) {
            if (productInfoResponse?.product_type == "tools_united") {
                // Runs on the shared thread-pool executor rather than the default serial one, so
                // it does not wait behind other AsyncTasks.
                LoadBase64Picture(findViewById(R.id.imageViewScannedProduct)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, imageurl)
            } else if (productInfoResponse?.product_type == "seco_tools") {
                Picasso.get().load(imageurl).into(findViewById<ImageView>(R.id.imageViewScannedProduct),object : Callback {
                    override fun onSuccess() {
                        showSkeletonView(false, findViewById(R.id.imageViewScannedProduct))
                    }
                    override fun onError(e: Exception?) {
                        showSkeletonView(false, findViewById(R.id.imageViewScannedProduct))
                    }
                })
            } else if (productInfoResponse?.product_type == "idem") {
                Picasso.get().load(imageurl).into(findViewById<ImageView>(R.id.imageViewScannedProduct),object : Callback {
                    override fun onSuccess() {
                        showSkeletonView(false, findViewById(R.id.imageViewScannedProduct))
                    }
                    override fun onError(e: Exception?) {
                        showSkeletonView(false, findViewById(R.id.imageViewScannedProduct))
                    }
                })
            }
        } else {
            findViewById<ImageView>(R.id.imageViewScannedProduct).setImageResource(R.drawable.ic_product_image_no_image_dark)
            showSkeletonView(false, findViewById(R.id.imageViewScannedProduct))
        }

        // With a nickname, the nickname is the headline and the name moves to the secondary line
        // in both view pairs. Without one, the name is the headline and both secondary views are
        // hidden.
        if (productInfoResponse?.nickname != null){

            findViewById<TextView>(R.id.tVProductNickName).visibility = View.VISIBLE
            findViewById<TextView>(R.id.textViewProductNickName).visibility = View.VISIBLE
            findViewById<TextView?>(R.id.tVProductName)?.text = productInfoResponse?.nickname
            findViewById<TextView?>(R.id.tVProductNickName)?.text = productInfoResponse?.name

            findViewById<TextView?>(R.id.textViewProductName)?.text = productInfoResponse?.nickname
            findViewById<TextView?>(R.id.textViewProductNickName)?.text = productInfoResponse?.name
        }else{
            findViewById<TextView?>(R.id.tVProductName)?.text = productInfoResponse?.name
            findViewById<TextView?>(R.id.textViewProductName)?.text = productInfoResponse?.name

            findViewById<TextView>(R.id.tVProductNickName).visibility = View.GONE
            findViewById<TextView>(R.id.textViewProductNickName).visibility = View.GONE
        }

        // The tV views keep their text but are drawn transparent. Context.getColor exists from API
        // 23 (M), and older versions use Resources.getColor.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            findViewById<TextView?>(R.id.tVProductName)?.setTextColor(getColor(R.color.transparent))
            findViewById<TextView?>(R.id.tVProductNickName)?.setTextColor(getColor(R.color.transparent))
        } else {
            findViewById<TextView?>(R.id.tVProductName)?.setTextColor(resources.getColor(R.color.transparent))
            findViewById<TextView?>(R.id.tVProductNickName)?.setTextColor(resources.getColor(R.color.transparent))
        }

        findViewById<TextView?>(R.id.textViewProductNumber)?.text = productInfoResponse?.number
        findViewById<TextView?>(R.id.textViewProductVendor)?.text = productInfoResponse?.vendor_name

    }


    /**
     * Records the type in vendor, hides the compatibility button, then sets up the sections for
     * that type. The first two types show the feature-gated compatibility button and support
     * container, and fall through to show weight, designation and grade. Only the second shows the
     * website container. The third type hides the general fields and returns early. An unknown
     * type returns having changed only vendor and the button.
     */
    private fun updateLayout(productType: String) {
        vendor = productType
        findViewById<Button>(R.id.btnCompatibilityCheck).visibility = View.GONE
        when(productType){
            "seco_tools" -> {
                // Both expandable blocks are collapsed before the content is switched, so the
                // header arrow and blocks start closed for the new product.
                hideTechnicalInfo()
                hideLocalProducts()

                if (Features.support(Feature.COMPATIBILITY_CHECK)) {
                    findViewById<Button>(R.id.btnCompatibilityCheck).visibility = View.VISIBLE
                }
                // Support is shown only when the VIEW_SUPPORT_REQUEST feature is supported.
                // Otherwise it is GONE.
                findViewById<ConstraintLayout>(R.id.container_tool_support).visibility =  (if(Features.support(Feature.VIEW_SUPPORT_REQUEST)) View.VISIBLE else View.GONE)
                findViewById<View>(R.id.include_layout_product_found).visibility = View.VISIBLE
                findViewById<View>(R.id.include_layout_custom_product_details).visibility = View.GONE
                findViewById<ConstraintLayout>(R.id.container_product_button).visibility = View.VISIBLE
                findViewById<ConstraintLayout>(R.id.container_technical_information).visibility = View.VISIBLE
                findViewById<TextView>(R.id.textViewTechnicalInformation).text = getString(R.string.technical_information)
                findViewById<ConstraintLayout>(R.id.container_tools_united_website).visibility = View.GONE
            }
            "tools_united" -> {
                hideTechnicalInfo()
                hideLocalProducts()

                if (Features.support(Feature.COMPATIBILITY_CHECK)) {
                    findViewById<Button>(R.id.btnCompatibilityCheck).visibility = View.VISIBLE
                }
                findViewById<ConstraintLayout>(R.id.container_tool_support).visibility =  (if(Features.support(Feature.VIEW_SUPPORT_REQUEST)) View.VISIBLE else View.GONE)
                findViewById<View>(R.id.include_layout_product_found).visibility = View.VISIBLE
                findViewById<View>(R.id.include_layout_custom_product_details).visibility = View.GONE
                findViewById<ConstraintLayout>(R.id.container_product_button).visibility = View.VISIBLE
                findViewById<ConstraintLayout>(R.id.container_technical_information).visibility = View.VISIBLE
                findViewById<TextView>(R.id.textViewTechnicalInformation).text = getString(R.string.technical_information)
                findViewById<ConstraintLayout>(R.id.container_tools_united_website).visibility = View.VISIBLE
            }
            "idem" -> {
                hideTechnicalInfo()
                hideLocalProducts()

                findViewById<Button>(R.id.btnCompatibilityCheck).visibility = View.GONE
                findViewById<ConstraintLayout>(R.id.container_tool_support).visibility = View.GONE
                findViewById<View>(R.id.include_layout_product_found).visibility = View.VISIBLE
                findViewById<View>(R.id.include_layout_technical_details).visibility = View.GONE
                findViewById<ConstraintLayout>(R.id.container_product_button).visibility = View.VISIBLE
                findViewById<ConstraintLayout>(R.id.container_technical_information).visibility = View.VISIBLE
                findViewById<TextView>(R.id.textViewTechnicalInformation).text = getString(R.string.details)

                findViewById<ConstraintLayout>(R.id.container_tools_united_website).visibility = View.GONE
                findViewById<ConstraintLayout>(R.id.container_weight).visibility = View.GONE
                findViewById<ConstraintLayout>(R.id.container_designation).visibility = View.GONE
                findViewById<ConstraintLayout>(R.id.container_grade).visibility = View.GONE
                // Returning here skips the closing lines, which would show the weight, designation
                // and grade containers again.
                return
            }
            else -> return
        }
        // Reached only by the first two types.
        findViewById<ConstraintLayout>(R.id.container_weight).visibility = View.VISIBLE
        findViewById<ConstraintLayout>(R.id.container_designation).visibility = View.VISIBLE
        findViewById<ConstraintLayout>(R.id.container_grade).visibility = View.VISIBLE
    }

    /**
     * The template-mode counterpart of updateLayout. The support and scan-history containers are
     * always hidden here, whatever the Features settings. Everything else follows the same
     * per-type rules, including the early returns.
     */
    private fun updateLayoutForViewProduct(productType: String) {
        vendor = productType
        findViewById<Button>(R.id.btnCompatibilityCheck).visibility = View.GONE
        when(productType){
            "seco_tools" -> {
                hideTechnicalInfo()
                hideLocalProducts()

                if (Features.support(Feature.COMPATIBILITY_CHECK)) {
                    findViewById<Button>(R.id.btnCompatibilityCheck).visibility = View.VISIBLE
                }
                findViewById<ConstraintLayout>(R.id.container_tool_support).visibility =  View.GONE
                findViewById<ConstraintLayout>(R.id.containerScanHistory).visibility = View.GONE
                findViewById<View>(R.id.include_layout_product_found).visibility = View.VISIBLE
                findViewById<View>(R.id.include_layout_custom_product_details).visibility = View.GONE
                findViewById<ConstraintLayout>(R.id.container_product_button).visibility = View.VISIBLE
                findViewById<ConstraintLayout>(R.id.container_technical_information).visibility = View.VISIBLE
                findViewById<TextView>(R.id.textViewTechnicalInformation).text = getString(R.string.technical_information)
                findViewById<ConstraintLayout>(R.id.container_tools_united_website).visibility = View.GONE
            }
            "tools_united" -> {
                hideTechnicalInfo()
                hideLocalProducts()

                if (Features.support(Feature.COMPATIBILITY_CHECK)) {
                    findViewById<Button>(R.id.btnCompatibilityCheck).visibility = View.VISIBLE
                }
                findViewById<ConstraintLayout>(R.id.container_tool_support).visibility =  View.GONE
                findViewById<ConstraintLayout>(R.id.containerScanHistory).visibility = View.GONE
                findViewById<View>(R.id.include_layout_product_found).visibility = View.VISIBLE
                findViewById<View>(R.id.include_layout_custom_product_details).visibility = View.GONE
                findViewById<ConstraintLayout>(R.id.container_product_button).visibility = View.VISIBLE
                findViewById<ConstraintLayout>(R.id.container_technical_information).visibility = View.VISIBLE
                findViewById<TextView>(R.id.textViewTechnicalInformation).text = getString(R.string.technical_information)
                findViewById<ConstraintLayout>(R.id.container_tools_united_website).visibility = View.VISIBLE
            }
            "idem" -> {
                hideTechnicalInfo()
                hideLocalProducts()

                findViewById<Button>(R.id.btnCompatibilityCheck).visibility = View.GONE
                findViewById<ConstraintLayout>(R.id.container_tool_support).visibility = View.GONE
                findViewById<ConstraintLayout>(R.id.containerScanHistory).visibility = View.GONE
                findViewById<View>(R.id.include_layout_product_found).visibility = View.VISIBLE
                findViewById<View>(R.id.include_layout_technical_details).visibility = View.GONE
                findViewById<ConstraintLayout>(R.id.container_product_button).visibility = View.VISIBLE
                findViewById<ConstraintLayout>(R.id.container_technical_information).visibility = View.VISIBLE
                findViewById<TextView>(R.id.textViewTechnicalInformation).text = getString(R.string.details)

                findViewById<ConstraintLayout>(R.id.container_tools_united_website).visibility = View.GONE
                findViewById<ConstraintLayout>(R.id.container_weight).visibility = View.GONE
                findViewById<ConstraintLayout>(R.id.container_designation).visibility = View.GONE
                findViewById<ConstraintLayout>(R.id.container_grade).visibility = View.GONE
                return
            }
            else -> return
        }
        findViewById<ConstraintLayout>(R.id.container_weight).visibility = View.VISIBLE
        findViewById<ConstraintLayout>(R.id.container_designation).visibility = View.VISIBLE
        findViewById<ConstraintLayout>(R.id.container_grade).visibility = View.VISIBLE
    }

    /**
     * Sends a restore request for a single tag wrapped in a list. Success leads to showTick and a
     * reload of the tag. An error response shows its lowercased body as a toast, and a transport
     * failure is only logged.
     */
    internal fun restoreProductInstance(tagID: String) {
        val tags= ArrayList<String>()
        val restoreRequest : RestoreProductInstanceRequest

        tags.add(tagID)
        restoreRequest = RestoreProductInstanceRequest(tags)

        showProgress(true, "")
        ApiHandler.service.restoreProductInstance(BaseActivity.sharedPrefs.getToken(), restoreRequest)
            .subscribeOn(io.reactivex.schedulers.Schedulers.io())
            .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
            .subscribe(Consumer<Response<Void>> { response ->
                val result = response.body()
                if (response.isSuccessful) {
                    showProgress(false, "")
                    showTick(tagID)
                } else {
                    showProgress(false, "")
                    val error = response.errorBody()?.string().toString().toLowerCase()
                    showToast(error)
                }
            }, Consumer<Throwable> { e ->
                showProgress(false, "")
                MyLog.d(TAG, tagID + ": " + Log.getStackTraceString(e))
            })
    }

    /**
     * Starts another instance of this activity without finishing this one. The new instance takes
     * its tag from Globals.tagId in init.
     */
    private fun newRequest() {
        startActivity(Intent(this@ScanTagIdActivity, ScanTagIdActivity::class.java))
    }

    /**
     * Shows the restored tick for one second; the tick interval equals the total, so onTick does
     * nothing. It then stores the tag in Globals, opens a fresh instance and finishes this one.
     * The restored instance therefore loads from scratch, and init sets newScan again.
     */
    private fun showTick(tagID: String) {

        customProgress.showTick(getString(R.string.h_deleted_scan_tag_restored))
        object : CountDownTimer(1000, 1000) {
            override fun onTick(millisUntilFinished: Long) {
            }

            override fun onFinish() {
                customProgress.notShow()
                Globals.tagId = tagID
                startActivity(Intent(applicationContext, ScanTagIdActivity::class.java))
                finish()
            }
        }.start()
    }

    /**
     * Asks for confirmation before restoring. Restore dismisses the dialog and calls
     * restoreProductInstance. Cancel dismisses it and finishes the activity, leaving nothing shown
     * for the deleted tag.
     */
    private fun restoreProductInstanceDialogBox(tagID: String){
        val dialog = CustomDialogs().generalDialogTwoButton(this)
        dialog.findViewById<TextView>(R.id.textViewDialogGeneralTwoButtonTitle).text = getString(R.string.b_deleted_scan_tag_restore)
        dialog.findViewById<TextView>(R.id.textViewDialogGeneralTwoButtonDescription).text = getString(R.string.t_deleted_scan_tag_popup)
        dialog.findViewById<Button>(R.id.btnDialogGeneralRight1).text = getString(R.string.b_deleted_page_restore)
        dialog.findViewById<Button>(R.id.btnDialogGeneralLeft2).text = getString(R.string.cancel)
        dialog.findViewById<Button>(R.id.btnDialogGeneralRight1).setOnClickListener(object: View.OnClickListener {
            override fun onClick(btn: View) {
                dialog.dismiss()
                restoreProductInstance(tagID)
            }
        })
        dialog.findViewById<Button>(R.id.btnDialogGeneralLeft2).setOnClickListener(object: View.OnClickListener {
            override fun onClick(btn: View) {
                dialog.dismiss()
                finish()
            }
        })
        dialog.show()
    }

    /**
     * Builds the deleted-tag dialog from the instance: owner, image, name, number, vendor,
     * deletion time, who deleted it and the comment. Restore leads to the confirmation dialog, and
     * close finishes the activity.
     */
    private fun showDeletedTagDialog(instanceProduct: ProductInstance) {
        val dialog = CustomDialogs().deletedTagDialog(this)

        dialog.findViewById<View>(R.id.productInformationDT).setBackground(getDrawable(R.drawable.border_thin_complimentary))
        // The owner line comes from the signed-in user. A customer-group owner shows the user's
        // current group name, and any other owner shows the user's first and last name.
        if (instanceProduct.product_data?.owner_data?.type == TYPE_CUSTOMER_GROUP){
            dialog.findViewById<View>(R.id.productInformationDT).findViewById<ImageView>(R.id.imageViewGroupDark)?.setImageResource(R.drawable.ic_group_dark)
            dialog.findViewById<View>(R.id.productInformationDT).findViewById<TextView>(R.id.textViewOwnerName)?.text = User.getUserCurrentGroupName()
        }else{
            dialog.findViewById<View>(R.id.productInformationDT).findViewById<ImageView>(R.id.imageViewGroupDark)?.setImageResource(R.drawable.ic_user_small)
            dialog.findViewById<View>(R.id.productInformationDT).findViewById<TextView>(R.id.textViewOwnerName)?.text = User.getUserFirstName()+ " " + User.getUserLastName()
        }

        //product data
        dialog.findViewById<View>(R.id.productInformationDT).findViewById<ImageView>(R.id.tagImage)?.setImageResource(R.drawable.ic_product_image_no_image)

        if (instanceProduct.product_data?.image_url.isNullOrEmpty() == false) {
            // An image URL containing the TOOLS_UNITED_DOMAIN_NAME constant, matched ignoring
            // case, goes through LoadBase64Picture. Any other URL goes to Picasso.
            if (instanceProduct.product_data?.image_url!!.contains(TOOLS_UNITED_DOMAIN_NAME, true)) {
                LoadBase64Picture(dialog.findViewById<View>(R.id.productInformationDT).findViewById<ImageView>(R.id.tagImage)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, instanceProduct.product_data!!.image_url!!)
            } else {
                Picasso.get().load(instanceProduct.product_data!!.image_url).into(dialog.findViewById<View>(R.id.productInformationDT).findViewById<ImageView>(R.id.tagImage))
            }
        }

        dialog.findViewById<View>(R.id.productInformationDT).findViewById<AppCompatTextView>(R.id.tagName)?.resetAutoReSizing(15)

        // The nickname takes priority over the name, as on the main screen.
        if (instanceProduct.product_data?.nickname!= null){
            dialog.findViewById<View>(R.id.productInformationDT).findViewById<AppCompatTextView>(R.id.tagName)?.text = instanceProduct.product_data?.nickname
        }else{
            dialog.findViewById<View>(R.id.productInformationDT).findViewById<AppCompatTextView>(R.id.tagName)?.text = instanceProduct.product_data?.name
        }
        dialog.findViewById<View>(R.id.productInformationDT).findViewById<TextView>(R.id.textProductNumber)?.text = instanceProduct.product_data?.number
        dialog.findViewById<View>(R.id.productInformationDT).findViewById<TextView>(R.id.textProductVendor)?.text = instanceProduct.product_data?.vendor_name

        val calendar = Calendar.getInstance()
        if(instanceProduct.deleted_at != null){
            // deleted_at is in seconds and Calendar needs milliseconds. For example, 1500 becomes
            // 1500000 ms, which DATE_FORMATTER renders as yyyy-MM-dd HH:mm in the device's default
            // time zone.
            calendar.timeInMillis = instanceProduct.deleted_at!! * 1000
            dialog.findViewById<TextView>(R.id.timeStampDT)?.text = DATE_FORMATTER.format(calendar.time)
        } else
            dialog.findViewById<TextView>(R.id.timeStampDT)?.text = ""

        dialog.findViewById<TextView>(R.id.deletedByDT)?.text = getString(R.string.t_deleted_page_deleted_by,instanceProduct.deleted_by)
        if(instanceProduct.comment.isNullOrEmpty() == false){
            dialog.findViewById<TextView>(R.id.deletedByCommentDT)?.text = instanceProduct.comment
        }else{
            dialog.findViewById<TextView>(R.id.deletedByCommentDT)?.text = ""
        }


        dialog.findViewById<Button>(R.id.restoreTagDT).setOnClickListener(object: View.OnClickListener {
            override fun onClick(btn: View) {
                dialog.dismiss()
                // tag_id is asserted non-null when the restore button is tapped.
                restoreProductInstanceDialogBox(instanceProduct.tag_id!!)
            }
        })

        dialog.findViewById<ImageButton>(R.id.closeButtonDT).setOnClickListener(object: View.OnClickListener {
            override fun onClick(btn: View) {
                dialog.dismiss()
                finish()
            }
        })

        dialog.show()
    }

    /**
     * Loads a product template by uuid for template mode. There is no instance, no deleted dialog
     * and no scan post. It shares the fill methods with getProductInfo but uses
     * updateLayoutForViewProduct. A success needs a non-null body, and any other response shows
     * the error body as a toast.
     */
    internal fun viewProduct(productUuid: String) {
        showProgress(true, getString(R.string.loading_product))
        updateLocateToolUI()
        ApiHandler.service.getProductTemplate(BaseActivity.sharedPrefs.getToken(), productUuid)
            .subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
            .subscribe(Consumer<Response<GetProductResponse>> { response ->
                val result = response.body()
                if (response.isSuccessful && result != null) {
                    showProgress(false, "")
                    productResponse = result
                    productName = result.name
                    productNickName = result.nickname
                    this@ScanTagIdActivity.productUuid = result.uuid
                    updateSupportSize()
                    updateLocateToolUI()

                    showSkeletonView(true, findViewById(R.id.imageViewScannedProduct))

                    // deleted is compared with true, so a null value counts as not deleted and the
                    // toolbar follows the product's permissions.
                    if (result.deleted == true)
                        findViewById<ImageButton>(R.id.toolbarMoreButton).visibility = View.GONE
                    else
                        updateToolbarVisibility(result)

                    if (result.product_type.equals("seco_tools")) {
                        updateLayoutForViewProduct("seco_tools")
                    } else if (result.product_type.equals("tools_united")) {
                        updateLayoutForViewProduct("tools_united")
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            findViewById<TextView>(R.id.textViewToolsUnitedWebsite).text =
                                    Html.fromHtml("<a href='https://www.toolsunited.com'>" + getString(
                                            R.string.models_and_data_can_be_downloaded_from_tools_united_website) + "</a>",
                                        Html.FROM_HTML_MODE_COMPACT)
                        } else {
                            findViewById<TextView>(R.id.textViewToolsUnitedWebsite).text = Html.fromHtml(
                                "<a href='https://www.toolsunited.com'>" + getString(R.string.models_and_data_can_be_downloaded_from_tools_united_website) + "</a>")
                        }
                    } else if (result.product_type.equals("idem")) {
                        updateLayoutForViewProduct("idem")
                        sharedInformation(result)
                        generalInfo(result)
                        idemProduct(result)
                        // Returns from the lambda only, after the custom details are filled, so
                        // the technical path below is skipped.
                        return@Consumer
                    } else {
                        // An unknown type leaves the views unfilled while the skeleton is still
                        // showing.
                        return@Consumer
                    }
                    // Reached only by the first two types, which need the technical details.
                    sharedInformation(result)
                    generalInfo(result)
                    technicalInfo(result)
                } else {
                    showProgress(false, "")
                    val error = response.errorBody()?.string().toString()
                    showToast(error)
                }
            }, Consumer<Throwable> { e ->
                showProgress(false, "")
                MyLog.d(TAG, productUuid + ": " + Log.getStackTraceString(e))
            })
    }

    /**
     * Counts permissions matching edit_product, delete_product or can_unsync_tag and shows the
     * menu when the count is above zero. For example, ["view_product", "edit_product"] gives 1 and
     * the menu is visible. A null or empty list gives 0 and the menu is hidden.
     */
    private fun updateToolbarVisibility(productData: GetProductResponse) {
        var permittedActionsCount = 0
        productData?.permissions?.forEach {
            when(it) {
                "edit_product" -> permittedActionsCount++
                "delete_product" -> permittedActionsCount++
                "can_unsync_tag" -> permittedActionsCount++
            }
        }
        findViewById<ImageButton>(R.id.toolbarMoreButton).visibility = if (permittedActionsCount > 0) View.VISIBLE else View.GONE
    }

    /**
     * With forceShow false, it is enabled only for a loaded product that has scan history. The
     * fade overlay is shown while it is disabled.
     */
    private fun updateLocateToolUI(forceShow: Boolean = false) {
        // The locate tool is enabled right after a scan was sent or when the product already has scan history
        if (forceShow || (productResponse != null && !productResponse?.tag_scan_history.isNullOrEmpty())) {
            findViewById<View>(R.id.fadeBackground).visibility = View.GONE
            findViewById<ConstraintLayout>(R.id.container_tool_locate).isEnabled = true
        } else {
            findViewById<View>(R.id.fadeBackground).visibility = View.VISIBLE
            findViewById<ConstraintLayout>(R.id.container_tool_locate).isEnabled = false
        }
    }

    /**
     * Fetches the number of support requests sent for productUuid, which is asserted non-null. The
     * count is written directly before the resource text, so 3 becomes "3" followed by that text
     * with no space added. Errors and failures are only logged.
     */
    private fun updateSupportSize(){
        ApiHandler.service.getProductDetailsSupportCount(BaseActivity.sharedPrefs.getToken(), productUuid!!)
            .subscribeOn(io.reactivex.schedulers.Schedulers.io())
            .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
            .subscribe(Consumer<Response<getProductDetailsSupportCountResponse>>{
                response ->
                val result = response.body()
                if (response.isSuccessful && result != null) {
                    val count = result.count
                    findViewById<TextView>(R.id.sentSupportCountTextView).text = count.toString() + getString(R.string.support_requests_sent)

                }else{
                    val error = response.errorBody()?.string().toString()
                    MyLog.d("Tag",error)
                }
            }, Consumer<Throwable> { e ->
                MyLog.d(TAG,Log.getStackTraceString(e))
            })
    }

    /**
     * Opens the dialog only for a show request while isNotShowing is true. Every other call hides
     * it and sets the flag back to true.
     */
    internal fun showProgress(show: Boolean, message: String) {
        if (show && isNotShowing) {
            customProgress.show(message, true, false)
            isNotShowing = false
        } else {
            customProgress.notShow()
            isNotShowing = true
        }
    }

    /**
     * true hides the target and runs the shimmer placeholder. false stops and hides the shimmer,
     * then fades the target in from alpha 0 to 1 over 1000 ms.
     */
    private fun showSkeletonView(visible: Boolean, viewTobeSkeletoned: View){

        if (visible){
            viewTobeSkeletoned.visibility = View.GONE
            val shimmerFrameLayout = findViewById<ShimmerFrameLayout>(R.id.skeletonImageViewScannedProduct)
            shimmerFrameLayout.visibility = View.VISIBLE
            shimmerFrameLayout.startShimmer()
        }else {
            findViewById<ShimmerFrameLayout>(R.id.skeletonImageViewScannedProduct).stopShimmer()
            findViewById<ShimmerFrameLayout>(R.id.skeletonImageViewScannedProduct).visibility = View.GONE
            viewTobeSkeletoned.visibility = View.VISIBLE
            viewTobeSkeletoned.alpha = 0.0f
            viewTobeSkeletoned.animate().alpha(1.0f).setDuration(1000).start()
        }
    }

    /**
     * The animation is reset and any running one is cleared, so quick repeated toggles restart the
     * animation. A null view is skipped.
     */
    private fun slideDown(context: Context, view: View?) {

        val slideDown = AnimationUtils.loadAnimation(context, R.anim.slide_down)
        if (slideDown != null) {
            slideDown.reset()
            view?.clearAnimation()
            view?.startAnimation(slideDown)
        }
    }

    private fun slideUp(context: Context, view: View?) {

        val slideUp = AnimationUtils.loadAnimation(context, R.anim.slide_up)
        if (slideUp != null) {
            slideUp.reset()
            view?.clearAnimation()
            view?.startAnimation(slideUp)
        }
    }

    /**
     * VIEW_PRODUCT_KEY has two roles. It is the incoming extra holding a template uuid, and the
     * result extra from ConfigureActivity holding product JSON. REQUEST_CODE_PRODUCT marks that
     * ConfigureActivity request. DATE_FORMATTER uses Locale.US, so the digits and layout stay
     * fixed across device languages.
     */
    companion object {
        const val VIEW_PRODUCT_KEY: String ="VIEW_PRODUCT_KEY"
        private val REQUEST_CODE_PRODUCT = 1
        val DATE_FORMATTER = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US)
    }

    /**
     * setContentView must come before every findViewById. productToViewUuid is read before the
     * toolbar handler can be clicked, and init runs last so the views and the location client
     * already exist.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_scan_tag_id)

        // A missing extra leaves this null, which selects scan mode.
        productToViewUuid = intent?.extras?.getString(VIEW_PRODUCT_KEY)

        val navigation = findViewById<BottomNavigationView>(R.id.navigation)
        disableShiftMode(navigation)
        findViewById<BottomNavigationView>(R.id.navigation).setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener)

        findViewById<ImageButton>(R.id.toolbarMoreButton).setImageResource(R.drawable.ic_manage)
        findViewById<ImageButton>(R.id.toolbarMoreButton).setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                productResponse?.let {
                    // In template mode there is no tag, so ConfigureActivity gets null and its
                    // result can replace productToViewUuid. In scan mode it gets tagId and no
                    // result is awaited.
                    if (productToViewUuid != null)
                        startActivityForResult(ConfigureActivity.getStartIntent(applicationContext, null, it) , REQUEST_CODE_PRODUCT)
                    else
                        startActivity(ConfigureActivity.getStartIntent(applicationContext, tagId, it))
                }
            }
        })

        fusedLocationClient = com.google.android.gms.location.LocationServices.getFusedLocationProviderClient(this)
        customProgress = CustomProgressBar(this)

        setupNotification(findViewById(R.id.cABViewContainer))

        init()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == REQUEST_COMPATIBILITY_CHECK && resultCode == Activity.RESULT_CANCELED)
            isBackFromCompatibilityCheck = true
        else if (requestCode == REQUEST_CODE_PRODUCT && resultCode == Activity.RESULT_OK){
            // The result carries the product as JSON. Only its uuid is kept, and the next
            // viewProduct call from onStart uses it.
            val viewProductJSON = data?.getStringExtra(ScanTagIdActivity.VIEW_PRODUCT_KEY)
            viewProductJSON?.let {
                productToViewUuid = Gson().fromJson(it, GetProductResponse::class.java).uuid
            }
        }
    }

    /**
     * Called by LoadBase64Picture while this activity is registered. It ends the skeleton over the
     * main product image.
     */
    override fun onTaskCompleted() {
        showSkeletonView(false, findViewById(R.id.imageViewScannedProduct))
    }

    override fun onDestroy() {
        super.onDestroy()

        // The media files folder is deleted every time this activity is destroyed, including when
        // showTick finishes it to reload.
        ImageCache.deleteMediaFilesFolder(this@ScanTagIdActivity.applicationContext)
    }

    override fun onStart() {
        super.onStart()
        mContext = this

        // Coming back cancelled from the compatibility check (REQUEST_COMPATIBILITY_CHECK) skips
        // one reload, and the flag is consumed here.
        if (isBackFromCompatibilityCheck) {
            isBackFromCompatibilityCheck = false
        } else if (productToViewUuid != null) {
            viewProduct(productToViewUuid!!)
        } else {

            if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                // PERMISSION_ACCESS_FINE_LOCATION is handled in onRequestPermissionsResult, which
                // repeats this start-up path once permission is granted.
                permissionRequestDialogBox(getString(R.string.location_permission_description),Manifest.permission.ACCESS_FINE_LOCATION,PERMISSION_ACCESS_FINE_LOCATION)
            } else {
                // Updates are started before the last known location is read, so both location
                // sources are active.
                locationProvider.startLocationUpdates(mContext)

                // The listener runs later, so getProductInfo below can post the scan before the
                // coordinates are replaced.
                fusedLocationClient.getLastLocation()?.addOnSuccessListener(OnSuccessListener<Location> { location ->
                    if (location != null) {
                        Globals.locationLat = location.latitude.toString()
                        Globals.locationLon = location.longitude.toString()
                    }
                })

                // With an empty tagId nothing is loaded and the screen stays as init left it.
                if (tagId.isNotEmpty()) {

                    // init removed the current tag from this set, so the activity finishes here
                    // only if the tag was added again after onCreate.
                    if (!Globals.latestUnsyncedTags.contains(tagId)) {
                        if (connectionStatus.getConnectivityStatus(this) != TYPE_NOT_CONNECTED) {
                            getProductInfo()
                        } else {
                            connectionStatusDialogBox()
                        }
                    } else {
                        finish()
                    }
                }
            }
        }
    }


    /**
     * A denial finishes the activity either way. The toast appears only when the platform reports
     * that no rationale should be shown; otherwise the denial is only logged. A grant starts
     * location and loads the tag or, with no tag, the template.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if (requestCode == PERMISSION_ACCESS_FINE_LOCATION) {

            if (grantResults.isEmpty() || grantResults[0] != PackageManager.PERMISSION_GRANTED) {

                if (!android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                    showToast("Permission Failed.")
                    finish()
                } else {
                    MyLog.d(TAG, "Permission Failed.")
                    finish()
                }

            } else if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                MyLog.d(TAG, "Location fine permission accept.")

                locationProvider.startLocationUpdates(mContext)
                fusedLocationClient.getLastLocation()?.addOnSuccessListener(OnSuccessListener<Location> { location ->
                    if (location != null) {
                        Globals.locationLat = location.latitude.toString()
                        Globals.locationLon = location.longitude.toString()
                    }
                })

                // Unlike onStart, this path checks tagId before productToViewUuid and does not
                // consult latestUnsyncedTags.
                if (tagId.isNotEmpty()) {
                    if (connectionStatus.getConnectivityStatus(this) != TYPE_NOT_CONNECTED) {
                        getProductInfo()
                    } else {
                        connectionStatusDialogBox()
                    }
                } else if (productToViewUuid != null) {
                    viewProduct(productToViewUuid!!)
                }

            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Registered only while resumed, so base64 loads that finish during onResume-to-onPause
        // can end the skeleton.
        LoadBase64Picture.setListener(this)
    }

    override fun onStop() {
        super.onStop()
        // Stops the updates started in onStart or after the permission grant.
        locationProvider.stopLocationUpdates()
    }

    override fun onPause() {
        super.onPause()
        // Cleared on pause, so a load finishing while paused does not call back into this
        // activity, and its skeleton is not ended by that load.
        LoadBase64Picture.setListener(null)
    }

}
