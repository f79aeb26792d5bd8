/*
 * Shows the signed-in user's products of one owner type as a list on a page of MyProductsActivity,
 * and lets the user search the list, open a product or link a tag to it. fetchTagInfo is guarded
 * by isLocked and runs from onResume while this page is active, from a local broadcast named by
 * productsKey, and 3 s after a successful sync. sync records the chosen product on the activity
 * and opens the confirmation dialog, and syncNewProduct posts the tag link and rewrites that same
 * dialog. The fragment and the activity share currentProductToSync, syncDialog and
 * newlyCreatedProduct. onActivityResult fills these after a product is created, and
 * updatePrioritizedProductIfNeeded passes the new product's id to the adapter once.
 */
package com.solmetor.product

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.support.constraint.ConstraintLayout
import android.support.v4.app.Fragment
import android.support.v4.content.LocalBroadcastManager
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.SearchView
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import com.facebook.shimmer.ShimmerFrameLayout
import com.solmetor.BaseActivity
import com.solmetor.R
import com.solmetor.configuration.Features
import com.solmetor.configuration.Features.Feature
import com.solmetor.configuration.Features.INSTANCE as Features
import com.solmetor.network.ApiHandler
import com.solmetor.network.GetProductResponse
import com.solmetor.network.NetworkConnectionStatusKt.TYPE_NOT_CONNECTED
import com.solmetor.network.Products
import com.solmetor.network.SyncTagToProductRequest
import com.solmetor.scan.ScanTagIdActivity
import com.solmetor.util.ConstantsKt.TOOLS_UNITED
import com.solmetor.util.ConstantsKt.TYPE_SINGLE_USER_GROUP
import com.solmetor.util.CustomDialogs
import com.solmetor.util.Globals
import com.solmetor.util.Globals.INSTANCE as Globals
import com.solmetor.util.User
import com.solmetor.util.User.INSTANCE as User

import okhttp3.ResponseBody

import kotlin.math.ceil

/**
 * The class is open, so a subclass can override productsKey, ownerType and hidesSyncInGroup to run
 * the same page for other products; the rest of the class reads only those three values.
 */
open class SingleUserProductsFragment : Fragment() {
    /** The page's key in MyProductsActivity, which is also the broadcast that reloads it. */
    internal open val productsKey = MyProductsActivity.SINGLE_USER_PRODUCT
    /** The owner type of the products the page lists. */
    internal open val ownerType = TYPE_SINGLE_USER_GROUP
    /** Whether the page dims its sync icons while the user has a current group. */
    internal open val hidesSyncInGroup = true
    /**
     * Holds the results of the last fetch that matched ownerType, and is also the list the adapter
     * receives. It is cleared and refilled only when the server's count is above zero; when the
     * count is zero it is left as it was.
     */
    private var tags: MutableList<GetProductResponse> = mutableListOf()
    /**
     * Set in onCreateView; any call that reaches it earlier, including a search or sync callback,
     * throws.
     */
    private lateinit var tagAdapter: TagAdapter
    internal lateinit var myView: View
    /**
     * Set in onCreateView by casting the host activity, so the fragment can only live inside a
     * MyProductsActivity.
     */
    internal lateinit var myProductsActivity: MyProductsActivity
    /**
     * True from the start of fetchTagInfo until the error callback, until 1 s after the completion
     * callback, or until onDestroyView, whichever comes first.
     */
    internal var isLocked: Boolean = false
    /**
     * Only the list request is kept here so that onDestroyView can dispose it; the request made by
     * syncNewProduct is not stored.
     */
    private var tagsRequest: Disposable? = null
    /**
     * Carries the delayed reload after a successful sync, and onDestroyView removes any such
     * reload that is still pending.
     */
    private val handler = Handler()

    /**
     * Puts the page into its loading state, then requests the user's own tags with the stored
     * token. The request runs on the io scheduler and its callbacks run on the main thread. Every
     * outcome first hides the skeleton; after that the page shows either the list, the empty
     * state, or the error message.
     */
    fun fetchTagInfo() {
        // Only one fetch at a time: the lock is cleared by the error callback, by the timer
        // started in the completion callback, or with the view.
        if (isLocked) {
            return
        }
        isLocked = true

        // This runs before the request, so the skeleton is showing and search is disabled until a
        // callback swaps them.
        initUI()

        tagsRequest = ApiHandler.service.ownTags(BaseActivity.sharedPrefs.token)
            .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { response ->
                    showSkeleton(false, myView.findViewById<RecyclerView>(R.id.tagRecyclerView), R.layout.skeleton_product_list)
                    val tagInfo: Products? = response.body()
                    // The list is built only from a successful status with a non-null body; any
                    // other response goes to the error-body branch.
                    if (response.isSuccessful && tagInfo != null) {
                        if (tagInfo.count > 0) {
                            tags.clear()
                            for (singleResult in tagInfo.results) {
                                // Only results whose owner type is ownerType are listed;
                                // a result with a null owner_data throws here.
                                if (singleResult.owner_data!!.type == ownerType) {
                                    // The comparison ignores case, so a product_type equal to
                                    // TOOLS_UNITED in any letter case marks the item's image as
                                    // base64.
                                    val isTools = (singleResult.product_type).equals(TOOLS_UNITED, true)
                                    singleResult.isBase64ImageType = isTools
                                    tags.add(singleResult)
                                }
                            }
                            // A non-zero count can still leave this empty. For example, five
                            // results that all have another owner type fall into the empty-state
                            // branch.
                            if (tags.isNotEmpty()) {
                                myProductsActivity.searchEnabled(true, productsKey)
                                myView.findViewById<RecyclerView>(R.id.tagRecyclerView)?.visibility = View.VISIBLE
                                tagAdapter.tagList = tags
                            } else {
                                myProductsActivity.searchEnabled(false, productsKey)
                                myView.findViewById<RecyclerView>(R.id.tagRecyclerView)?.visibility = View.GONE
                                myView.findViewById<ConstraintLayout>(R.id.noTags)?.visibility = View.VISIBLE
                                // When the activity has more than one page, the empty state
                                // switches to the single-user text and hides the create button.
                                // With a single page, the text and button set in onCreateView stay
                                // as they are.
                                if (myProductsActivity.noOfFragments > 1) {
                                    view!!.findViewById<TextView>(R.id.description)?.text = getString(R.string.t_my_products_single_user_no_products_comment)
                            
                                    view!!.findViewById<ConstraintLayout>(R.id.btnMyProductNewProduct)?.visibility = View.GONE
                                }
                            }
                        } else {
                            myProductsActivity.searchEnabled(false, productsKey)
                            myView.findViewById<RecyclerView>(R.id.tagRecyclerView)?.visibility = View.GONE
                            myView.findViewById<ConstraintLayout>(R.id.noTags)?.visibility = View.VISIBLE
                            if (myProductsActivity.noOfFragments > 1) {
                                view!!.findViewById<TextView>(R.id.description)?.text = getString(R.string.t_my_products_single_user_no_products_comment)
                        
                                view!!.findViewById<ConstraintLayout>(R.id.btnMyProductNewProduct)?.visibility = View.GONE
                            }
                        }
                    } else {
                        // A null error body becomes the text "null" through the nullable toString;
                        // the message is lowercased before the activity shows it.
                        val errResponse = response.errorBody()
                        val msgError = errResponse?.string().toString()
                        myProductsActivity.show(msgError.toLowerCase())
                        myProductsActivity.searchEnabled(false, productsKey)
                        myView.findViewById<RecyclerView>(R.id.tagRecyclerView)?.visibility = View.GONE
                        myView.findViewById<ConstraintLayout>(R.id.noTags)?.visibility = View.VISIBLE
                        if (myProductsActivity.noOfFragments > 1) {
                            view!!.findViewById<TextView>(R.id.description)?.text = getString(R.string.t_my_products_single_user_no_products_comment)
                    
                            view!!.findViewById<ConstraintLayout>(R.id.btnMyProductNewProduct)?.visibility = View.GONE
                        }
                    }
                },
                { error ->
                    showSkeleton(false, myView.findViewById<RecyclerView>(R.id.tagRecyclerView), R.layout.skeleton_product_list)
                    // the completion callback does not run after an error, so release the lock here
                    isLocked = false
                    // A null message likewise becomes "null"; every error message is shown before
                    // the retry check.
                    val result = error.message.toString()
                    myProductsActivity.show(result)
                    // Only a timeout or a "failed to connect to" message offers a retry dialog,
                    // whose action calls fetchTagInfo again; the lock is already released, so that
                    // retry can start. Any other error leaves just the shown message.
                    when {
                        result.contains("timeout") -> {
                            myProductsActivity.connectionTimeoutDialogBox({ fetchTagInfo() })
                            return@subscribe
                        }

                        result.contains("failed to connect to") -> {
                            myProductsActivity.connectionTimeoutDialogBox({ fetchTagInfo() })
                            return@subscribe
                        }
                    }
                },
                {
                    // A single 1000 ms tick keeps the lock for one more second after success, so a
                    // broadcast or resume arriving within that second does not start another
                    // fetch.
                    val timer = object : CountDownTimer(1000, 1000) {
                        override fun onTick(millisUntilFinished: Long) {}
                        override fun onFinish() {
                            isLocked = false
                        }
                    }
                    timer.start()
                }
                )
    }

    /**
     * Runs on every fetch through initUI; each run sets a new query listener, which replaces the
     * previous one on the SearchView.
     */
    private fun setupSearchUI() {
        // Clears the horizontal margins of the search field's inner frame so that it fills the
        // search view's width.
        val searchFrame = myProductsActivity.findViewById<SearchView>(R.id.search).findViewById<View>(R.id.search_edit_frame) as LinearLayout
        (searchFrame.layoutParams as LinearLayout.LayoutParams).leftMargin = 0
        (searchFrame.layoutParams as LinearLayout.LayoutParams).rightMargin = 0

        myProductsActivity.findViewById<SearchView>(R.id.search).run {
            queryHint = getString(R.string.my_products_search_hint, getString(R.string.title_my_product))
            setBackgroundResource(R.drawable.search_view_bg)
            findViewById<ImageView>(R.id.search_close_btn).setImageResource(R.drawable.ic_close_orange)
            findViewById<ImageView>(R.id.search_mag_icon).setImageResource(R.drawable.ic_search)
            findViewById<ImageView>(R.id.search_mag_icon).layoutParams.width = LinearLayout.LayoutParams.WRAP_CONTENT
            findViewById<ImageView>(R.id.search_mag_icon).layoutParams.height = LinearLayout.LayoutParams.WRAP_CONTENT
            findViewById<EditText>(R.id.search_src_text).setTextSize(TypedValue.COMPLEX_UNIT_SP, 14.0f)
            // The padding values are in pixels, not dp.
            findViewById<EditText>(R.id.search_src_text).setPadding(7, 0, 0, 0)
            // Keeps the query field expanded instead of collapsing it to an icon.
            setIconifiedByDefault(false)

            setOnQueryTextListener(object : SearchView.OnQueryTextListener {
                // Returning false leaves submit handling to the SearchView's default behaviour.
                override fun onQueryTextSubmit(query: String): Boolean {
                    return false
                }

                // An empty query sets the adapter's filter to null, which clears the filter. The
                // item count read right after setting the query decides the "no products found"
                // label; for example, a query that matches nothing gives 0 and shows the label.
                // While tags is empty, typing changes nothing.
                override fun onQueryTextChange(newText: String): Boolean {
                    if (tags.isNotEmpty()) {
                        if (newText.isNotEmpty()) {
                            tagAdapter.currentQuery = newText
                        } else {
                            tagAdapter.currentQuery = null
                        }

                        val size = tagAdapter.itemCount
                        setNoProductFoundVisibility(if (size < 1) View.VISIBLE else View.GONE)
                    }

                    return false
                }
            })
        }
    }

    /**
     * Clears Globals.tagId before opening ScanTagIdActivity with the product's uuid under
     * VIEW_PRODUCT_KEY.
     */
    private fun viewProduct(product: GetProductResponse) {
        Globals.tagId = ""
        val viewProductIntent = Intent(myProductsActivity.applicationContext, ScanTagIdActivity::class.java)
        viewProductIntent.putExtra("VIEW_PRODUCT_KEY", product.uuid)
        startActivity(viewProductIntent)
    }

    /**
     * Sets myView, myProductsActivity and tagAdapter, which every other method relies on, so this
     * must run before any fetch or sync.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_single_user_products, container, false)
        myView = view
        myProductsActivity = activity as MyProductsActivity

        // The adapter takes an extra true argument, hiding sync, when the user has a current group uuid and the page hides it then.
        tagAdapter = if (User.userCurrentGroupUuid.isEmpty() || !hidesSyncInGroup)
            TagAdapter(activity!!.applicationContext, this::sync, this::viewProduct)
        else
            TagAdapter(activity!!.applicationContext, this::sync, this::viewProduct, true)

        view.findViewById<RecyclerView>(R.id.tagRecyclerView).adapter = tagAdapter
        view.findViewById<RecyclerView>(R.id.tagRecyclerView).layoutManager = LinearLayoutManager(activity!!.applicationContext)

        // Only the search listener shows this label again.
        view.findViewById<TextView>(R.id.noProductsFound).visibility = View.GONE

        // The CREATE_PRODUCT feature decides both the button and the empty-state text here;
        // fetchTagInfo may later override both when the activity has more than one page.
        view.findViewById<ConstraintLayout>(R.id.btnMyProductNewProduct).visibility =
                if (Features.support(Feature.CREATE_PRODUCT)) View.VISIBLE else View.GONE

        view.findViewById<TextView>(R.id.description)?.text =
                if (Features.support(Feature.CREATE_PRODUCT)) getString(R.string.my_products_no_tags_description)
                else getString(R.string.t_my_products_single_user_no_products_simple_comment)

        // The result comes back to onActivityResult under REQUEST_CREATE_PRODUCTS_ID.
        view.findViewById<ConstraintLayout>(R.id.btnMyProductNewProduct).setOnClickListener {
            startActivityForResult(CreateNewProductActivity.createLaunchIntent(myProductsActivity.applicationContext, false),
                    myProductsActivity.REQUEST_CREATE_PRODUCTS_ID)
        }
        return view
    }

    /**
     * Registers the reload receiver on every resume; onPause unregisters it, so the two calls stay
     * paired.
     */
    override fun onResume() {
        super.onResume()

        LocalBroadcastManager.getInstance(myProductsActivity.applicationContext)
                .registerReceiver(updateProductList, IntentFilter(productsKey))

        // refresh the list only while this fragment is the active one
        if (myProductsActivity.currentActiveFragment == productsKey) {
            // When offline, the page shows the activity's connection dialog instead of fetching.
            if (myProductsActivity.connectionStatus.getConnectivityStatus(myProductsActivity.applicationContext) != TYPE_NOT_CONNECTED) {
                fetchTagInfo()
            } else {
                myProductsActivity.connectionStatusDialogBox()
            }
        }
    }

    override fun onPause() {
        super.onPause()
        LocalBroadcastManager.getInstance(myProductsActivity.applicationContext).unregisterReceiver(updateProductList)
    }

    /**
     * The list request and the reload after a sync end with the view; the lock goes with the
     * request, so the next onResume fetches again.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        tagsRequest?.dispose()
        handler.removeCallbacksAndMessages(null)
        isLocked = false
    }

    companion object {
        /**
         * Always builds a plain SingleUserProductsFragment with an empty argument bundle, never a
         * subclass.
         */
        fun newInstance(): SingleUserProductsFragment {
            val args = Bundle()
            val fragment = SingleUserProductsFragment()
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * Any local broadcast with the productsKey action reloads the list, subject to the
     * same lock and connectivity check as onResume.
     */
    private val updateProductList = object : BroadcastReceiver() {
        // Ignores the intent's extras; the action alone triggers the reload.
        override fun onReceive(context: Context, intent: Intent) {
            if ((myProductsActivity.connectionStatus.getConnectivityStatus(myProductsActivity.applicationContext) != TYPE_NOT_CONNECTED)) {
                fetchTagInfo()
            } else {
                myProductsActivity.connectionStatusDialogBox()
            }
        }
    }

    /**
     * Needs the fragment's view to exist, because it reads it with the non-null assertion.
     */
    private fun setNoProductFoundVisibility(visibility: Int) {
        val noTagsFoundFrame = view!!.findViewById<TextView>(R.id.noProductsFound)
        noTagsFoundFrame.visibility = visibility
    }

    /**
     * Scales by the horizontal dpi over the 160 dpi baseline. For example, at 320 xdpi, 73 dp
     * becomes round(73 × 2.0) = 146 px.
     */
    private fun convertDpToPx(dp: Int): Int {
        return Math.round(dp * (resources.displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT))
    }

    private fun getDeviceHeight(context: Context): Int {
        return context.resources.displayMetrics.heightPixels
    }

    /**
     * The height is divided by the pixel height of a 73 dp row using integer division. For
     * example, a height of 1920 px with 146 px rows gives 13.
     */
    private fun getSkeletonRowCount(context: Context): Int {
        val deviceHeight = getDeviceHeight(context)
        val rowHeight = convertDpToPx(73)
        val skeletonCount = (deviceHeight / rowHeight).toDouble()
        return ceil(skeletonCount).toInt()
    }

    /**
     * Shows the skeleton in place of both the list and the empty state, and disables search for
     * this page until the results arrive.
     */
    private fun initUI() {
        setupSearchUI()
        myProductsActivity.searchEnabled(false, productsKey)
        myView.findViewById<ConstraintLayout>(R.id.noTags)?.visibility = View.GONE
        myView.findViewById<RecyclerView>(R.id.tagRecyclerView)?.visibility = View.GONE
        showSkeleton(true, myView.findViewById<RecyclerView>(R.id.tagRecyclerView), R.layout.skeleton_product_list)
    }

    /**
     * Active mode hides the real view and fills the skeleton container with shimmering rows.
     * Inactive mode fades the real view in and the container out over 500 ms, then stops and hides
     * the shimmer when the fade ends.
     */
    internal fun showSkeleton(active: Boolean, realView: View?, skeletonResId: Int = R.layout.skeleton_product_list) {
        val containerView: LinearLayout? = view!!.findViewById(R.id.skeletonLinearLayout)
        val shimmerView: ShimmerFrameLayout? = view!!.findViewById(R.id.shimmerSkeleton)
        val inflater = myProductsActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        if (active) {
            realView?.visibility = View.GONE
            // The alpha is reset because the inactive path fades the container to 0.
            containerView?.alpha = 1f
            // Old rows are removed first, so repeated loads do not stack up skeleton rows.
            containerView?.removeAllViews()

            val skeletonCount = getSkeletonRowCount(myProductsActivity.applicationContext)
            // The range is inclusive, so skeletonCount + 1 rows are inflated; for example, 13
            // gives 14 rows.
            for (i in 0..skeletonCount) {
                val v: View = inflater.inflate(skeletonResId, view!!.findViewById<LinearLayout>(R.id.skeletonLinearLayout) as ViewGroup, false)
                containerView?.addView(v)
            }

            shimmerView?.visibility = View.VISIBLE
            shimmerView?.startShimmer()
            // Draws the skeleton above its sibling views while it is showing.
            containerView?.bringToFront()
        } else {
            realView?.visibility = View.VISIBLE
            realView?.alpha = 0f
            realView?.animate()?.alpha(1f)?.setDuration(500)?.start()
            containerView?.animate()?.alpha(0f)?.setDuration(500)?.withEndAction {
                shimmerView?.stopShimmer()
                shimmerView?.visibility = View.GONE
            }?.start()
        }
    }


    /**
     * Records the product on the activity, dismisses any earlier dialog, and creates a new
     * confirmation dialog reset for the current generation id. Cancel dismisses the dialog and
     * clears the product. syncNewProduct later updates this same dialog through the activity's
     * syncDialog.
     */
    fun sync(product: GetProductResponse) {
        myProductsActivity.currentProductToSync = product

        myProductsActivity.syncDialog?.dismiss()
        myProductsActivity.syncDialog = CustomDialogs().syncDialogConfirmation(myProductsActivity)
        myProductsActivity.resetSyncDialog(myProductsActivity.currentGenerationId)
        myProductsActivity.syncDialog?.run {
            findViewById<TextView>(R.id.buttonCancel).setOnClickListener {
                this.dismiss()
                myProductsActivity.currentProductToSync = null
            }
            show()
        }
    }

    fun syncNewProduct(tagId: String, productId: String) {
        // The name is read before the request because the success path clears currentProductToSync
        // before it builds the success text.
        val productName = myProductsActivity.currentProductToSync?.name
        ApiHandler.service.createTag(BaseActivity.sharedPrefs.token, SyncTagToProductRequest(tagId, productId))
            .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { response ->
                    val tagInfo = response.body()
                    // Only the status is checked; the success path does not read the response
                    // body.
                    if (response.isSuccessful) {
                        myProductsActivity.currentProductToSync = null
                        myProductsActivity.syncDialog?.run {
                            findViewById<ProgressBar>(R.id.custom_progress_bar).visibility = View.INVISIBLE
                            findViewById<TextView>(R.id.textViewResyncConfirmationDialogTitle).text =
                                    getString(R.string.scan_success_title)
                            findViewById<TextView>(R.id.textViewResyncConfirmationDialogDescription).text =
                                    getString(R.string.scan_success_description, productName ?: "")
                            findViewById<ImageView>(R.id.topImage).setImageResource(R.drawable.ic_check)
                            findViewById<ImageView>(R.id.topImage).visibility = View.VISIBLE
                            findViewById<ImageView>(R.id.imageView3).visibility = View.INVISIBLE
                            findViewById<TextView>(R.id.buttonCancel).visibility = View.INVISIBLE
                        }
                        // Runs after 3 s on the fragment's handler, so onDestroyView cancels it.
                        // It sets the prioritized product before reloading, so the adapter already
                        // has the new id when the list refreshes; the fetch still respects the
                        // lock.
                        handler.postDelayed({
                                                  updatePrioritizedProductIfNeeded()
                                                  fetchTagInfo()
                                                  myProductsActivity.syncDialog?.dismiss()
                                                  myProductsActivity.syncDialog = null
                                              }, 3000)
                    } else {
                        val errBody: ResponseBody? = response.errorBody()
                        val msgError = errBody?.string().toString()

                        myProductsActivity.syncDialog?.run {
                            findViewById<ImageView>(R.id.topImage).setImageResource(R.drawable.ic_close_orange)
                            findViewById<ProgressBar>(R.id.custom_progress_bar).visibility = View.INVISIBLE
                            findViewById<TextView>(R.id.textViewResyncConfirmationDialogTitle).text =
                                    getString(R.string.scan_failure_occupied)
                            findViewById<TextView>(R.id.textViewResyncConfirmationDialogDescription).text =
                                    getString(R.string.product_not_found_please_try_again)
                            findViewById<ImageView>(R.id.topImage).visibility = View.VISIBLE
                            findViewById<ImageView>(R.id.imageView3).visibility = View.VISIBLE
                            findViewById<TextView>(R.id.buttonCancel).visibility = View.VISIBLE

                            // The generation id is captured now, so the reset 5 s later targets
                            // the dialog state at the time of the failure. This delay uses its own
                            // Handler, so onDestroyView does not remove it.
                            val genId = myProductsActivity.currentGenerationId
                            Handler().postDelayed({
                                                      myProductsActivity.resetSyncDialog(genId)
                                                  }, 5000)
                        }
                    }
                },
                { throwable ->
                    var errorDescription = throwable.message.toString()
                    // Only timeout, connect-failure and end-of-stream messages offer a retry with
                    // the same tag and product ids; any other error leaves the dialog unchanged.
                    when {
                        errorDescription.contains("timeout") -> {
                            myProductsActivity.connectionTimeoutDialogBox({ syncNewProduct(tagId, productId) })
                            return@subscribe
                        }

                        errorDescription.contains("failed to connect to") -> {
                            myProductsActivity.connectionTimeoutDialogBox({ syncNewProduct(tagId, productId) })
                            return@subscribe
                        }

                        errorDescription.contains("unexpected end of stream on Connection") -> {
                            myProductsActivity.connectionTimeoutDialogBox({ syncNewProduct(tagId, productId) })
                            return@subscribe
                        }

                        errorDescription.contains("unexpected end of stream on Connection") -> {
                            myProductsActivity.connectionTimeoutDialogBox({ syncNewProduct(tagId, productId) })
                            return@subscribe
                        }
                    }
                }
                       )
    }

    /**
     * For the create request, newlyCreatedProduct is first set to empty, so a result without data
     * leaves nothing to prioritize. With data, the created id and name are stored, and
     * currentProductToSync is built from them with its other fields empty or zero. The tag dialog
     * then opens.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == myProductsActivity.REQUEST_CREATE_PRODUCTS_ID) {
            myProductsActivity.newlyCreatedProduct = ""
            data?.run {
                val createdProductId = getStringExtra("product_id")
                myProductsActivity.newlyCreatedProduct = createdProductId
                val createdProductName = getStringExtra("product_name")
                myProductsActivity.currentProductToSync = GetProductResponse(
                    true, 0L, "", null, "", null,
                    createdProductName, "", null, "", null, "", 0, 0,
                    myProductsActivity.newlyCreatedProduct, "", "", null, null, emptyList(), null, null
                )
                // Asks the user to link a tag to the product that was just created; its flow uses
                // currentProductToSync.
                myProductsActivity.syncTagDialogBox(createdProductName)
            }
        }
    }

    /**
     * Passes the new product's id to the adapter once and then clears it, so later reloads do not
     * prioritize that product again.
     */
    fun updatePrioritizedProductIfNeeded() {
        if (myProductsActivity.newlyCreatedProduct.isNotEmpty()) {
            tagAdapter.prioritizedProductUUID = myProductsActivity.newlyCreatedProduct
            myProductsActivity.newlyCreatedProduct = ""
        }
    }

}
