/*
 * Runs a two-step product comparison screen: each tag read, or a product handed in at launch,
 * fills the first product card and then the second. Each tag ID goes through getProductInfo, which
 * clears the current card, shows a skeleton and asks the server for the product, then hands the
 * answer to loadData or noProductFound. scannedProduct is the shared state that picks which card,
 * skeleton and set of fields a result goes to; it starts at FIRST_PRODUCT in onCreate and moves to
 * SECOND_PRODUCT once the first product is stored. After the second product is stored,
 * checkCompatibility either rules the pair out locally or asks the server, and shows one of three
 * outcomes.
 */
package com.solmetor.compatibility

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import android.animation.AnimatorInflater
import android.annotation.SuppressLint
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import android.support.constraint.ConstraintLayout
import android.support.design.widget.BottomNavigationView
import android.support.v7.widget.AppCompatTextView
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import com.facebook.shimmer.ShimmerFrameLayout
import com.solmetor.BleActivity
import com.solmetor.R
import com.solmetor.compatibility.CompatibilityCheckQueryActivityKt.SCANNED_PRODUCT_EXTRA_KEY
import com.solmetor.compatibility.CompatibilityCheckQueryActivityKt.SCANNED_PRODUCT_WITH_EMPTY_TAG_EXTRA_KEY
import com.solmetor.network.ApiHandler
import com.solmetor.network.GetProductResponse
import com.solmetor.network.NetworkConnectionStatusKt.TYPE_NOT_CONNECTED
import com.solmetor.network.ProductInstance
import com.solmetor.util.ConstantsKt.ERROR_MSG_NO_PRODUCT_SYNCED_WITH_TAG
import com.solmetor.util.ConstantsKt.IDEM
import com.solmetor.util.ConstantsKt.SECO
import com.solmetor.util.ConstantsKt.TOOLS_UNITED
import com.solmetor.util.Globals
import com.solmetor.util.Globals.INSTANCE as Globals
import com.solmetor.util.LoadBase64Picture
import com.solmetor.util.User
import com.solmetor.util.User.INSTANCE as User
import com.squareup.picasso.Picasso

/**
 * Extends BleActivity and uses its connectionStatus, sharedPrefs, dialogs and toasts. It overrides
 * tagIdReceived so that tag reads drive the scan flow below.
 */
class CompatibilityCheckQueryActivity : BleActivity() {

    /**
     * Both values are slot numbers stored in scannedProduct, and they also pick the card in
     * setBackground and updateUi. Only 1 and 2 are ever assigned here.
     */
    private val FIRST_PRODUCT = 1
    private val SECOND_PRODUCT = 2
    /**
     * These are written only by loadData's first-slot branch. Both checkCompatibility and the
     * duplicate-scan test read them, so reading them before a first product loads throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var firstProductID: String
    private lateinit var firstProductVendorKey: String
    private lateinit var firstProductProductType: String
    /**
     * These are written in loadData right before checkCompatibility, which is their only reader.
     */
    private lateinit var secondProductID: String
    private lateinit var secondProductVendorKey: String
    private lateinit var secondProductProductType: String
    /**
     * This is 0 until onCreate sets it to FIRST_PRODUCT. loadData changes it to SECOND_PRODUCT,
     * and nothing in this class sets it back, so every later read fills the second card.
     */
    private var scannedProduct: Int = 0
    /**
     * This is a product passed in through the launch extras. When it is present, onStart loads it
     * straight into the first card with no network call.
     */
    private var firstProductEmptyTag: GetProductResponse? = null

    /**
     * Every broadcast this receiver gets starts a new lookup. The lookup lands in whichever slot
     * scannedProduct points to at that moment.
     */
    override val tagIdReceived: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // With no connectivity the dialog is shown instead of a lookup. The tag ID is read
            // from Globals, not from the intent.
            if (connectionStatus.getConnectivityStatus(this@CompatibilityCheckQueryActivity) != TYPE_NOT_CONNECTED) {
                getProductInfo(Globals.tagId)
            } else {
                connectionStatusDialogBox()
            }
        }
    }

    /**
     * Decides the outcome from the stored types and vendors before any network call. If exactly
     * one product is IDEM, it shows the local-to-public message. If both are IDEM, or the vendors
     * differ, it shows the generic not-comparable message. Only a pair of non-IDEM products with
     * equal vendor keys reaches the server. For example, two TOOLS_UNITED products with vendor
     * keys "a" and "b" end in notComparable() without a request.
     */
    private fun checkCompatibility() {
        // Local (idem) products can only be compared with each other, and only public products are checked online
        if (firstProductProductType == IDEM && secondProductProductType != IDEM)
            notComparable(true)
        else if (secondProductProductType == IDEM && firstProductProductType != IDEM)
            notComparable(true)
        else if (firstProductProductType == IDEM || firstProductVendorKey != secondProductVendorKey)
            notComparable()
        else {
            // The progress bar stays up until either the success handler or the error handler
            // hides it.
            showProgress(true)

            // Sends the token and both product uuids. The request runs on the io scheduler, and
            // both handlers run on the main thread, so they can touch views directly.
            ApiHandler.service.compatibilityCheck(sharedPrefs.token, firstProductID, secondProductID)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ response ->
                    val results = response.body()
                    showProgress(false)
                    if (response.isSuccessful) {
                        // A true result shows the check icon and a false one shows the cross.
                        // Either way the compatibility text is written into the prompt view.
                        if (results?.result!!) compatible() else incompatible()
                    } else {
                        showProgress(false)
                        // If there is no error body, the chain yields the text "null", and that
                        // text is what the toast shows.
                        val errorMessage = response.errorBody()?.string().toString()
                        showToast(errorMessage)
                    }
                },
                    { t ->
                        showProgress(false)

                        // A null throwable message becomes "null" and matches neither pattern. A
                        // message containing "timeout" or "failed to connect to" opens a retry
                        // dialog whose action reruns checkCompatibility with the same stored
                        // products.
                        val errorMessage = t.message.toString()
                        if(errorMessage.contains("timeout")) connectionTimeoutDialogBox {
                            checkCompatibility()
                        } else if(errorMessage.contains("failed to connect to")) {
                            connectionTimeoutDialogBox {
                                checkCompatibility()
                            }
                        }
                        // The toast appears whether or not a retry dialog was opened.
                        showToast(getString(R.string.connection_problem))
                    }
                )
        }
    }

    /**
     * Puts the verdict in the prompt text view, hides the details text, progress bar and hand
     * image, and shows the check drawable.
     */
    private fun compatible() {
        (findViewById<View>(R.id.textViewScanAProductToStart) as TextView).text =
            getString(R.string.compatible)
        (findViewById<View>(R.id.textViewScanAProductToStart) as TextView).visibility = View.VISIBLE
        (findViewById<View>(R.id.imageViewCheckUnCheckCompatibilityCheck) as ImageView).visibility =
            View.VISIBLE
        (findViewById<View>(R.id.textViewCompatibleDetails) as TextView).visibility = View.GONE
        (findViewById<View>(R.id.checkCompatibilityCustomProgressBar) as ProgressBar).visibility =
            View.GONE
        (findViewById<View>(R.id.imageViewHand) as ImageView).visibility = View.GONE
        (findViewById<View>(R.id.imageViewCheckUnCheckCompatibilityCheck) as ImageView).setImageDrawable(
            getDrawable(R.drawable.ic_check_thin)
        )
    }

    /**
     * Does the same view changes as compatible, but with the incompatible text and the cross
     * drawable.
     */
    private fun incompatible() {
        (findViewById<View>(R.id.textViewScanAProductToStart) as TextView).text =
            getString(R.string.incompatible)
        (findViewById<View>(R.id.textViewScanAProductToStart) as TextView).visibility = View.VISIBLE
        (findViewById<View>(R.id.imageViewCheckUnCheckCompatibilityCheck) as ImageView).visibility =
            View.VISIBLE
        (findViewById<View>(R.id.textViewCompatibleDetails) as TextView).visibility = View.GONE
        (findViewById<View>(R.id.checkCompatibilityCustomProgressBar) as ProgressBar).visibility =
            View.GONE
        (findViewById<View>(R.id.imageViewHand) as ImageView).visibility = View.GONE
        (findViewById<View>(R.id.imageViewCheckUnCheckCompatibilityCheck) as ImageView).setImageDrawable(
            getDrawable(R.drawable.ic_cross)
        )
    }

    /**
     * Unlike the other two outcomes, this hides the prompt and writes into the details text view.
     * localToPublic only chooses which message is shown; the triangle icon is the same for both.
     */
    private fun notComparable(localToPublic: Boolean = false) {
        (findViewById<View>(R.id.textViewScanAProductToStart) as TextView).visibility = View.GONE
        (findViewById<View>(R.id.textViewCompatibleDetails) as TextView).visibility = View.VISIBLE
        (findViewById<View>(R.id.textViewCompatibleDetails) as TextView).text =
            getString(if (localToPublic) R.string.products_not_comparable_local_to_public else R.string.products_not_comparable)
        (findViewById<View>(R.id.imageViewCheckUnCheckCompatibilityCheck) as ImageView).visibility =
            View.VISIBLE
        (findViewById<View>(R.id.checkCompatibilityCustomProgressBar) as ProgressBar).visibility =
            View.GONE
        (findViewById<View>(R.id.imageViewHand) as ImageView).visibility = View.GONE
        (findViewById<View>(R.id.imageViewCheckUnCheckCompatibilityCheck) as ImageView).setImageDrawable(
            getDrawable(R.drawable.ic_triangle)
        )
    }

    /**
     * scanProduct runs first, so the target card is reset before progress and skeleton appear. The
     * skeleton shown depends on scannedProduct at this moment. Nothing stops a second call from
     * starting while one is still in flight.
     */
    private fun getProductInfo(rfidKey: String) {
        scanProduct()
        showProgress(true)
        showSkeletonView(true)
        ApiHandler.service.getProductInstance(sharedPrefs.token, rfidKey)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ response ->
                showSkeletonView(false)
                val results = response.body()
                // A successful response must also have a body, or it falls to the error branch. If
                // the results list is empty, or its first entry is flagged deleted, the outcome is
                // noProductFound.
                if (response.isSuccessful && results!= null) {
                    showProgress(false)
                    var productInstance: ProductInstance? = null
                    // Only the first entry is used, even when the list holds more than one.
                    if(results.results.size > 0) productInstance = results.results[0]

                    // loadData gets product_data, which is the product the instance refers to.
                    if(productInstance != null && !productInstance.deleted) loadData(productInstance.product_data)
                    else noProductFound()
                } else {
                    showProgress(false)
                    val errorMessage = response.errorBody()?.string().toString()
                    // If the error body contains the "no product synced with tag" constant, the
                    // card is marked as empty and a retry toast is shown. Any other error text is
                    // shown as it stands.
                    if (errorMessage.contains(ERROR_MSG_NO_PRODUCT_SYNCED_WITH_TAG)) {
                        noProductFound()
                        showToast(getString(R.string.please_try_again))
                    } else
                        showToast(errorMessage)
                }
            },
                { t ->
                    showProgress(false)
                    // The skeleton is hidden on failure too; otherwise the shimmer would keep
                    // running over the card.
                    showSkeletonView(false)

                    val errorMessage = t.message.toString()
                    // The retry dialog repeats the lookup with the same tag key, and it is offered
                    // only for the two matched message patterns.
                    if(errorMessage.contains("timeout")) connectionTimeoutDialogBox {
                        getProductInfo(rfidKey)
                    } else if(errorMessage.contains("failed to connect to")) {
                        connectionTimeoutDialogBox {
                            getProductInfo(rfidKey)
                        }
                    }
                    showToast(getString(R.string.connection_problem))
                })
    }

    /**
     * Fills the card for the current slot. A null argument with scannedProduct at FIRST_PRODUCT or
     * SECOND_PRODUCT throws at the force-unwrap of results, after some views have already changed.
     */
    private fun loadData(results: GetProductResponse?) {

        (findViewById<View>(R.id.imageViewHand) as ImageView).visibility = View.GONE
        // A null product or a null image_url both become "", which leads to the no-image drawable.
        val imageURL: String = results?.image_url ?: ""
        if (scannedProduct == FIRST_PRODUCT) {
            // Clears the card first. That way, a product type not handled below leaves blank text
            // and the placeholder image instead of the previous product's data.
            updateUi(scannedProduct)
            val hasImage = imageURL != ""
            if(hasImage) {
                // How the image is loaded depends on product type: "tools_united" images go
                // through LoadBase64Picture on the thread pool, while "seco_tools" and "idem"
                // image URLs go through Picasso. Any other type with an image leaves the placeholder
                // that updateUi set.
                if(results?.product_type == TOOLS_UNITED) {
                    // The image string is handed to an AsyncTask on the shared thread pool, which
                    // targets the first card's tagImage.
                    LoadBase64Picture(
                        ((findViewById<View>(R.id.include_item_product) as View)
                            .findViewById<View>(R.id.productContainerCompatibilityCheck) as View)
                            .findViewById<View>(R.id.tagImage) as ImageView)
                        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, imageURL)
                } else if (results?.product_type == SECO || results?.product_type == IDEM){
                    // Same image target as above, loaded through Picasso for URL-based types.
                    Picasso.get().load(imageURL)
                        .into(
                            ((findViewById<View>(R.id.include_item_product) as View)
                                .findViewById<View>(R.id.productContainerCompatibilityCheck) as View)
                                .findViewById<View>(R.id.tagImage) as ImageView)
                }

            } else {
                (((findViewById<View>(R.id.include_item_product) as View)
                    .findViewById<View>(R.id.productContainerCompatibilityCheck) as View)
                    .findViewById<View>(R.id.tagImage) as ImageView).setImageResource(R.drawable.ic_product_image_no_image)
            }
            ((findViewById<View>(R.id.include_item_product) as View)
                .findViewById<View>(R.id.textViewTagNumber) as TextView).setText(getString(R.string.tag1))
            (
                    ((findViewById<View>(R.id.include_item_product) as View)
                        .findViewById<View>(R.id.productContainerCompatibilityCheck) as View)
                        .findViewById<View>(R.id.tagName) as AppCompatTextView?
                    )?.let {
                it.resetAutoReSizing(15)
            }

            // The three type branches below are identical: nickname wins over name when it is
            // non-null, then number and vendor name are set. Any other product_type keeps the
            // blanks that updateUi wrote.
            if(results?.product_type == TOOLS_UNITED) {
                if(results?.nickname != null)
                    (((findViewById<View>(R.id.include_item_product) as View)
                        .findViewById<View>(R.id.productContainerCompatibilityCheck) as View)
                        .findViewById<View>(R.id.tagName) as AppCompatTextView?)?.text = results?.nickname
                else (((findViewById<View>(R.id.include_item_product) as View)
                    .findViewById<View>(R.id.productContainerCompatibilityCheck) as View)
                    .findViewById<View>(R.id.tagName) as AppCompatTextView?)?.text = results?.name
                (((findViewById<View>(R.id.include_item_product) as View)
                    .findViewById<View>(R.id.productContainerCompatibilityCheck) as View)
                    .findViewById<View>(R.id.textProductNumber) as TextView?)?.text = results?.number
                (((findViewById<View>(R.id.include_item_product) as View)
                    .findViewById<View>(R.id.productContainerCompatibilityCheck) as View)
                    .findViewById<View>(R.id.textProductVendor) as TextView?)?.text = results?.vendor_name
            } else if (results?.product_type == SECO) {
                if(results?.nickname != null)
                    (((findViewById<View>(R.id.include_item_product) as View)
                        .findViewById<View>(R.id.productContainerCompatibilityCheck) as View)
                        .findViewById<View>(R.id.tagName) as AppCompatTextView?)?.text = results?.nickname
                else (((findViewById<View>(R.id.include_item_product) as View)
                    .findViewById<View>(R.id.productContainerCompatibilityCheck) as View)
                    .findViewById<View>(R.id.tagName) as AppCompatTextView?)?.text = results?.name
                (((findViewById<View>(R.id.include_item_product) as View)
                    .findViewById<View>(R.id.productContainerCompatibilityCheck) as View)
                    .findViewById<View>(R.id.textProductNumber) as TextView?)?.text = results?.number
                (((findViewById<View>(R.id.include_item_product) as View)
                    .findViewById<View>(R.id.productContainerCompatibilityCheck) as View)
                    .findViewById<View>(R.id.textProductVendor) as TextView?)?.text = results?.vendor_name

            } else if (results?.product_type == IDEM){
                if(results?.nickname != null)
                    (((findViewById<View>(R.id.include_item_product) as View)
                        .findViewById<View>(R.id.productContainerCompatibilityCheck) as View)
                        .findViewById<View>(R.id.tagName) as AppCompatTextView?)?.text = results?.nickname
                else (((findViewById<View>(R.id.include_item_product) as View)
                    .findViewById<View>(R.id.productContainerCompatibilityCheck) as View)
                    .findViewById<View>(R.id.tagName) as AppCompatTextView?)?.text = results?.name
                (((findViewById<View>(R.id.include_item_product) as View)
                    .findViewById<View>(R.id.productContainerCompatibilityCheck) as View)
                    .findViewById<View>(R.id.textProductNumber) as TextView?)?.text = results?.number
                (((findViewById<View>(R.id.include_item_product) as View)
                    .findViewById<View>(R.id.productContainerCompatibilityCheck) as View)
                    .findViewById<View>(R.id.textProductVendor) as TextView?)?.text = results?.vendor_name
            }

            // The first product's id, vendor and type are stored before the slot switch.
            // checkCompatibility and the duplicate check on the next scan both depend on them.
            firstProductID = results!!.uuid
            firstProductVendorKey = results.vendor
            firstProductProductType = results.product_type

            (findViewById<View>(R.id.textViewScanAProductToStart) as TextView).text =
                getString(R.string.please_scan_the_second_product)
            // From here on, every tag read targets the second card, including any reads after a
            // comparison has finished.
            scannedProduct = SECOND_PRODUCT
        } else if (scannedProduct == SECOND_PRODUCT) {
            // Clears the second card's contents and sets its found background. The card's
            // visibility is left alone, so it stays hidden on the duplicate path.
            updateUi(scannedProduct)
            // The same product was scanned twice
            if (results!!.uuid == firstProductID) {

                (AnimatorInflater.loadAnimator(applicationContext, R.animator.wiggle_animator)).apply {
                    setTarget((findViewById<View>(R.id.include_item_product) as View))
                    start()
                }

            } else {
                ((findViewById<View>(R.id.include_item_product_list2_compatibility_check) as View))
                    .visibility = View.VISIBLE
                // Image handling matches the first card: TOOLS_UNITED uses the AsyncTask loader,
                // SECO and IDEM use Picasso, and an empty URL uses the no-image drawable.
                if(imageURL != "") {
                    if(results.product_type == TOOLS_UNITED) {
                        LoadBase64Picture(
                            (((findViewById<View>(R.id.include_item_product_list2_compatibility_check) as View)
                                .findViewById<View>(R.id.productContainerCompatibilityCheck) as View)
                                .findViewById<View>(R.id.tagImage)) as ImageView)
                            .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, imageURL)
                    } else if (results.product_type == SECO || results.product_type == IDEM){
                        Picasso.get().load(imageURL)
                            .into(
                                (((findViewById<View>(R.id.include_item_product_list2_compatibility_check) as View)
                                    .findViewById<View>(R.id.productContainerCompatibilityCheck) as View)
                                    .findViewById<View>(R.id.tagImage)) as ImageView)
                    }

                } else {
                    ((((findViewById<View>(R.id.include_item_product_list2_compatibility_check) as View)
                        .findViewById<View>(R.id.productContainerCompatibilityCheck) as View)
                        .findViewById<View>(R.id.tagImage)) as ImageView).setImageResource(R.drawable.ic_product_image_no_image)
                }
                ((findViewById<View>(R.id.include_item_product_list2_compatibility_check) as View)
                    .findViewById<View>(R.id.textViewTagNumber) as TextView).setText(getString(R.string.tag2))
                (
                        (((findViewById<View>(R.id.include_item_product_list2_compatibility_check) as View)
                            .findViewById<View>(R.id.productContainerCompatibilityCheck) as View)
                            .findViewById<View>(R.id.tagName)) as AppCompatTextView?
                        )?.let {
                    it.resetAutoReSizing(15)
                }
                // Text filling matches the first card: nickname is preferred over name, and other
                // types stay blank.
                if(results.product_type == TOOLS_UNITED) {
                    if (results.nickname != null)
                        ((((findViewById<View>(R.id.include_item_product_list2_compatibility_check) as View)
                            .findViewById<View>(R.id.productContainerCompatibilityCheck) as View)
                            .findViewById<View>(R.id.tagName)) as AppCompatTextView?)?.text = results.nickname
                    else ((((findViewById<View>(R.id.include_item_product_list2_compatibility_check) as View)
                        .findViewById<View>(R.id.productContainerCompatibilityCheck) as View)
                        .findViewById<View>(R.id.tagName)) as AppCompatTextView?)?.text = results.name
                    ((((findViewById<View>(R.id.include_item_product_list2_compatibility_check) as View)
                        .findViewById<View>(R.id.productContainerCompatibilityCheck) as View)
                        .findViewById<View>(R.id.textProductNumber)) as TextView?)?.text = results.number
                    ((((findViewById<View>(R.id.include_item_product_list2_compatibility_check) as View)
                        .findViewById<View>(R.id.productContainerCompatibilityCheck) as View)
                        .findViewById<View>(R.id.textProductVendor)) as TextView?)?.text =
                        results.vendor_name
                } else if(results.product_type == SECO) {
                    if (results.nickname != null)
                        ((((findViewById<View>(R.id.include_item_product_list2_compatibility_check) as View)
                            .findViewById<View>(R.id.productContainerCompatibilityCheck) as View)
                            .findViewById<View>(R.id.tagName)) as AppCompatTextView?)?.text = results.nickname
                    else ((((findViewById<View>(R.id.include_item_product_list2_compatibility_check) as View)
                        .findViewById<View>(R.id.productContainerCompatibilityCheck) as View)
                        .findViewById<View>(R.id.tagName)) as AppCompatTextView?)?.text = results.name
                    ((((findViewById<View>(R.id.include_item_product_list2_compatibility_check) as View)
                        .findViewById<View>(R.id.productContainerCompatibilityCheck) as View)
                        .findViewById<View>(R.id.textProductNumber)) as TextView?)?.text = results.number
                    ((((findViewById<View>(R.id.include_item_product_list2_compatibility_check) as View)
                        .findViewById<View>(R.id.productContainerCompatibilityCheck) as View)
                        .findViewById<View>(R.id.textProductVendor)) as TextView?)?.text =
                        results.vendor_name
                } else if(results.product_type == IDEM) {
                    if (results.nickname != null)
                        ((((findViewById<View>(R.id.include_item_product_list2_compatibility_check) as View)
                            .findViewById<View>(R.id.productContainerCompatibilityCheck) as View)
                            .findViewById<View>(R.id.tagName)) as AppCompatTextView?)?.text = results.nickname
                    else ((((findViewById<View>(R.id.include_item_product_list2_compatibility_check) as View)
                        .findViewById<View>(R.id.productContainerCompatibilityCheck) as View)
                        .findViewById<View>(R.id.tagName)) as AppCompatTextView?)?.text = results.name
                    ((((findViewById<View>(R.id.include_item_product_list2_compatibility_check) as View)
                        .findViewById<View>(R.id.productContainerCompatibilityCheck) as View)
                        .findViewById<View>(R.id.textProductNumber)) as TextView?)?.text = results.number
                    ((((findViewById<View>(R.id.include_item_product_list2_compatibility_check) as View)
                        .findViewById<View>(R.id.productContainerCompatibilityCheck) as View)
                        .findViewById<View>(R.id.textProductVendor)) as TextView?)?.text =
                        results.vendor_name
                }
                // These three must be set before the call below, because checkCompatibility reads
                // them straight away.
                secondProductID = results.uuid
                secondProductVendorKey = results.vendor
                secondProductProductType = results.product_type

                // Once both products are stored, the verdict is computed right away without any
                // further user action.
                checkCompatibility()
            }
        }
    }

    /**
     * Marks the current slot's card as having no product: it swaps in the no-product container,
     * sets the no-product background and writes the tag label. scannedProduct is not changed, so
     * the next read retries the same slot.
     */
    private fun noProductFound() {
        // In the second slot both cards are shown, so the found first product stays on screen next
        // to the empty second card. In the first slot the second card is hidden.
        if (scannedProduct == SECOND_PRODUCT) {
            (findViewById<View>(R.id.include_item_product) as View).visibility = View.VISIBLE

            (findViewById<View>(R.id.include_item_product_list2_compatibility_check) as View).visibility =
                View.VISIBLE

            // FIRST_PRODUCT means the first card; any other number means the second card.
            setBackground(SECOND_PRODUCT, productFound = false)

            ((findViewById<View>(R.id.include_item_product_list2_compatibility_check) as View)
                .findViewById<View>(R.id.productContainerCompatibilityCheck) as View).visibility =
                View.INVISIBLE
            ((findViewById<View>(R.id.include_item_product_list2_compatibility_check) as View)
                .findViewById<View>(R.id.noProductContainerCompatibilityCheck) as ConstraintLayout).visibility =
                View.VISIBLE
            ((findViewById<View>(R.id.include_item_product_list2_compatibility_check) as View)
                .findViewById<View>(R.id.textViewTagNumber) as TextView).setText(getString(R.string.tag2))
        } else {
            (findViewById<View>(R.id.include_item_product) as View).visibility = View.VISIBLE
            (findViewById<View>(R.id.include_item_product_list2_compatibility_check) as View).visibility =
                View.GONE

            // The no-product background is set only on the first card here, since the second card
            // is hidden in this branch.
            setBackground(FIRST_PRODUCT, productFound = false)

            ((findViewById<View>(R.id.include_item_product) as View)
                .findViewById<View>(R.id.productContainerCompatibilityCheck) as View).visibility =
                View.INVISIBLE
            ((findViewById<View>(R.id.include_item_product) as View)
                .findViewById<View>(R.id.noProductContainerCompatibilityCheck) as ConstraintLayout).visibility =
                View.VISIBLE
            ((findViewById<View>(R.id.include_item_product) as View)
                .findViewById<View>(R.id.textViewTagNumber) as TextView).setText(getString(R.string.tag1))
        }

        (findViewById<View>(R.id.textViewScanAProductToStart) as TextView).text =
            getString(R.string.no_product_found)
        (findViewById<View>(R.id.imageViewCheckUnCheckCompatibilityCheck) as ImageView).visibility =
            View.VISIBLE
        (findViewById<View>(R.id.checkCompatibilityCustomProgressBar) as ProgressBar).visibility =
            View.GONE
        (findViewById<View>(R.id.imageViewHand) as ImageView).visibility = View.GONE
        (findViewById<View>(R.id.imageViewCheckUnCheckCompatibilityCheck) as ImageView).setImageDrawable(
            getDrawable(R.drawable.ic_cross))
    }

    /**
     * Resets the screen before each lookup. In the second slot the first card stays visible and
     * the second card is hidden with its product container restored. In the first slot both cards
     * are hidden. In both slots the outcome icon, progress bar and hand image are hidden.
     */
    private fun scanProduct() {
        (findViewById<View>(R.id.textViewScanAProductToStart) as TextView).visibility = View.VISIBLE
        (findViewById<View>(R.id.textViewCompatibleDetails) as TextView).visibility = View.GONE
        // Restoring productContainer and hiding noProductContainer undoes any earlier
        // noProductFound state on the card about to be refilled.
        if (scannedProduct == SECOND_PRODUCT) {
            (findViewById<View>(R.id.textViewScanAProductToStart) as TextView).text =
                getString(R.string.please_scan_the_second_product)
            (findViewById<View>(R.id.include_item_product) as View).visibility = View.VISIBLE
            (findViewById<View>(R.id.include_item_product_list2_compatibility_check) as View).visibility =
                View.GONE
            ((findViewById<View>(R.id.include_item_product_list2_compatibility_check) as View)
                .findViewById<View>(R.id.productContainerCompatibilityCheck) as View).visibility =
                View.VISIBLE
            ((findViewById<View>(R.id.include_item_product_list2_compatibility_check) as View)
                .findViewById<View>(R.id.noProductContainerCompatibilityCheck) as ConstraintLayout).visibility =
                View.GONE
        } else {
            (findViewById<View>(R.id.textViewScanAProductToStart) as TextView).text =
                getString(R.string.scan_a_product_to_start)
            (findViewById<View>(R.id.include_item_product) as View).visibility = View.GONE
            (findViewById<View>(R.id.include_item_product_list2_compatibility_check) as View).visibility =
                View.GONE
            ((findViewById<View>(R.id.include_item_product) as View)
                .findViewById<View>(R.id.productContainerCompatibilityCheck) as View).visibility =
                View.VISIBLE
            ((findViewById<View>(R.id.include_item_product) as View)
                .findViewById<View>(R.id.noProductContainerCompatibilityCheck) as ConstraintLayout).visibility =
                View.GONE
        }
        (findViewById<View>(R.id.imageViewCheckUnCheckCompatibilityCheck) as ImageView).visibility =
            View.GONE
        (findViewById<View>(R.id.checkCompatibilityCustomProgressBar) as ProgressBar).visibility =
            View.GONE
        (findViewById<View>(R.id.imageViewHand) as ImageView).visibility = View.GONE
    }

    /**
     * Only the background drawable changes, chosen by productFound. The card's contents and
     * visibility are left alone.
     */
    private fun setBackground(product: Int, productFound: Boolean) {
        val backgroundResource = if(productFound) R.drawable.tag_background else R.drawable.tag_background_no_product_found
        // Any value other than FIRST_PRODUCT picks the second card.
        val productView = if(product == FIRST_PRODUCT) (findViewById<View>(R.id.include_item_product) as View)
        else (findViewById<View>(R.id.include_item_product_list2_compatibility_check) as View)

        productView.setBackgroundResource(backgroundResource)
    }


    /**
     * Toggles the shared progress bar between VISIBLE and GONE. Several methods also hide it
     * directly.
     */
    private fun showProgress(loading: Boolean) {
        if (loading)
            (findViewById<View>(R.id.checkCompatibilityCustomProgressBar) as ProgressBar).visibility =
                View.VISIBLE
        else
            (findViewById<View>(R.id.checkCompatibilityCustomProgressBar) as ProgressBar).visibility =
                View.GONE
    }

    /**
     * Both showing and hiding pick the skeleton from scannedProduct. getProductInfo hides it
     * before calling loadData, which may change the slot, so show and hide act on the same
     * skeleton. Hiding after loadData would stop the wrong one.
     */
    private fun showSkeletonView(show: Boolean) {

        if (show) {
            val shimmerFrameLayout: ShimmerFrameLayout
            if (scannedProduct == FIRST_PRODUCT) {
                shimmerFrameLayout = findViewById<View>(R.id.skeleton_include_item_product) as ShimmerFrameLayout
            } else {
                // The second skeleton's tag label is set to tag2 each time it is shown.
                shimmerFrameLayout = findViewById<View>(
                    R.id.skeleton_include_item_product_list2_compatibility_check
                ) as ShimmerFrameLayout
                (((findViewById<View>(R.id.skeleton_include_item_product_list2_compatibility_check) as View)
                    .findViewById<View>(R.id.skeletonCompatibility) as View)
                    .findViewById<View>(R.id.viewTagNumber) as TextView).setText(
                        getString(R.string.tag2)
                    )
            }

            // The skeleton is made visible before the shimmer starts. Hiding does the reverse: the
            // shimmer stops first and the view is then set to GONE.
            shimmerFrameLayout.visibility = View.VISIBLE
            shimmerFrameLayout.startShimmer()
        } else {
            val shimmerFrameLayout: ShimmerFrameLayout
            if (scannedProduct == FIRST_PRODUCT) {
                shimmerFrameLayout = findViewById<View>(R.id.skeleton_include_item_product) as ShimmerFrameLayout
            } else {
                shimmerFrameLayout = findViewById<View>(
                    R.id.skeleton_include_item_product_list2_compatibility_check
                ) as ShimmerFrameLayout
            }
            shimmerFrameLayout.stopShimmer()
            shimmerFrameLayout.visibility = View.GONE
        }
    }

    /**
     * Clears the chosen card to the placeholder image and empty texts and sets its found
     * background. Values other than FIRST_PRODUCT and SECOND_PRODUCT change nothing.
     */
    private fun updateUi(product: Int) {
        if (product == FIRST_PRODUCT) {
            setBackground(FIRST_PRODUCT, productFound = true)
            (findViewById<View>(R.id.include_item_product) as View).visibility = View.VISIBLE
            (findViewById<View>(R.id.include_item_product_list2_compatibility_check) as View).visibility =
                View.GONE
            (((findViewById<View>(R.id.include_item_product) as View)
                .findViewById<View>(R.id.productContainerCompatibilityCheck) as View)
                .findViewById<View>(R.id.tagImage) as ImageView).setImageResource(R.drawable.ic_product_image_no_image)
            ((((findViewById<View>(R.id.include_item_product) as View)
                .findViewById<View>(R.id.productContainerCompatibilityCheck) as View)
                .findViewById<View>(R.id.tagName)) as AppCompatTextView?)?.text = ""
            ((((findViewById<View>(R.id.include_item_product) as View)
                .findViewById<View>(R.id.productContainerCompatibilityCheck) as View)
                .findViewById<View>(R.id.textProductNumber)) as TextView?)?.text = ""
            ((((findViewById<View>(R.id.include_item_product) as View)
                .findViewById<View>(R.id.productContainerCompatibilityCheck) as View)
                .findViewById<View>(R.id.textProductVendor)) as TextView?)?.text = ""
        } else if (product == SECOND_PRODUCT) {
            // Only the first card is made visible here. The second card becomes visible later in
            // loadData, once the product is known not to be a duplicate.
            setBackground(SECOND_PRODUCT, productFound = true)
            (findViewById<View>(R.id.include_item_product) as View).visibility = View.VISIBLE
            (((findViewById<View>(R.id.include_item_product_list2_compatibility_check) as View)
                .findViewById<View>(R.id.productContainerCompatibilityCheck) as View)
                .findViewById<View>(R.id.tagImage) as ImageView).setImageResource(R.drawable.ic_product_image_no_image)
            ((((findViewById<View>(R.id.include_item_product_list2_compatibility_check) as View)
                .findViewById<View>(R.id.productContainerCompatibilityCheck) as View)
                .findViewById<View>(R.id.tagName)) as AppCompatTextView?)?.text = ""
            ((((findViewById<View>(R.id.include_item_product_list2_compatibility_check) as View)
                .findViewById<View>(R.id.productContainerCompatibilityCheck) as View)
                .findViewById<View>(R.id.textProductNumber)) as TextView?)?.text = ""
            ((((findViewById<View>(R.id.include_item_product_list2_compatibility_check) as View)
                .findViewById<View>(R.id.productContainerCompatibilityCheck) as View)
                .findViewById<View>(R.id.textProductVendor)) as TextView?)?.text = ""
        }
    }

    /**
     * Sets the layout and navigation, and starts the slot at FIRST_PRODUCT. onStart reads that
     * value, so it must be set here.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_compatibility_check_query)

        val navigation = findViewById<BottomNavigationView>(R.id.navigation)
        disableShiftMode(navigation)
        navigation.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener)
        scannedProduct = FIRST_PRODUCT

        val mainContent = findViewById<ConstraintLayout>(R.id.cABViewContainer)
        setupNotification(mainContent)
    }

    @SuppressLint("SetTextI18n")
    override fun onResume() {
        super.onResume()

        // Runs on every resume, so a change of group or user shows up when the screen returns. If
        // the user is in a group, both cards show the group icon and group name; otherwise they
        // show the user icon and the first name and last name joined by a space. Missing views are
        // skipped through the null-safe lets.
        if (User.userCurrentGroupUuid.isNotEmpty()) {
            ((findViewById<View>(R.id.include_item_product) as View)
                .findViewById<View>(R.id.productContainerCompatibilityCheck) as View)
                .findViewById<View>(R.id.imageViewGroupDark)?.let {
                    (it as ImageView).setImageResource(R.drawable.ic_group_dark)
                }
            ((findViewById<View>(R.id.include_item_product) as View)
                .findViewById<View>(R.id.productContainerCompatibilityCheck) as View)
                .findViewById<TextView>(R.id.textViewOwnerName)?.let {
                    (it as TextView).text = User.userCurrentGroupName
                }

            ((findViewById<View>(R.id.include_item_product_list2_compatibility_check) as View)
                .findViewById<View>(R.id.productContainerCompatibilityCheck) as View)
                .findViewById<View>(R.id.imageViewGroupDark)?.let {
                    (it as ImageView).setImageResource(R.drawable.ic_group_dark)
                }
            ((findViewById<View>(R.id.include_item_product_list2_compatibility_check) as View)
                .findViewById<View>(R.id.productContainerCompatibilityCheck) as View)
                .findViewById<TextView>(R.id.textViewOwnerName)?.let {
                    (it as TextView).text = User.userCurrentGroupName
                }
        } else {
            ((findViewById<View>(R.id.include_item_product) as View)
                .findViewById<View>(R.id.productContainerCompatibilityCheck) as View)
                .findViewById<View>(R.id.imageViewGroupDark)?.let {
                    (it as ImageView).setImageResource(R.drawable.ic_user_small)
                }
            ((findViewById<View>(R.id.include_item_product) as View)
                .findViewById<View>(R.id.productContainerCompatibilityCheck) as View)
                .findViewById<TextView>(R.id.textViewOwnerName)?.let {
                    (it as TextView).text = User.userFirstName + " " + User.userLastName
                }

            ((findViewById<View>(R.id.include_item_product_list2_compatibility_check) as View)
                .findViewById<View>(R.id.productContainerCompatibilityCheck) as View)
                .findViewById<View>(R.id.imageViewGroupDark)?.let {
                    (it as ImageView).setImageResource(R.drawable.ic_user_small)
                }
            ((findViewById<View>(R.id.include_item_product_list2_compatibility_check) as View)
                .findViewById<View>(R.id.productContainerCompatibilityCheck) as View)
                .findViewById<TextView>(R.id.textViewOwnerName)?.let {
                    (it as TextView).text = User.userFirstName + " " + User.userLastName
                }
        }
    }

    /**
     * Acts on launch extras only while the first slot is still empty, so a restart after the first
     * product has loaded does not reload it. A restart before that point reads the same extras
     * again.
     */
    override fun onStart() {
        super.onStart()
        intent.extras?.takeIf { scannedProduct == FIRST_PRODUCT }?.let { bundle ->
            val firstProductTagID = bundle.getString(SCANNED_PRODUCT_EXTRA_KEY)

            // RESULT_CANCELED is set as soon as extras arrive, so the caller sees it whichever
            // branch below runs.
            setResult(Activity.RESULT_CANCELED)
            // A missing value, or a value of another type, becomes null through the safe cast.
            val scannedProductReceived = intent?.extras?.getSerializable(SCANNED_PRODUCT_WITH_EMPTY_TAG_EXTRA_KEY)
            firstProductEmptyTag = scannedProductReceived as? GetProductResponse

            // A product from the extras goes straight into the first card without a network
            // request or a connectivity check.
            if (firstProductEmptyTag != null) loadData(firstProductEmptyTag)
            else {
                // Without connectivity, the dialog is shown and no lookup starts. An empty or
                // missing tag ID leaves the screen on its prompt until a tag is read.
                if (connectionStatus.getConnectivityStatus(this) != TYPE_NOT_CONNECTED) {
                    // A missing or empty tag ID is skipped, so the screen stays on its prompt until
                    // a tag is read.
                    if (!firstProductTagID.isNullOrEmpty())
                        getProductInfo(firstProductTagID)

                } else {
                    connectionStatusDialogBox()
                }
            }
        }
    }

}
