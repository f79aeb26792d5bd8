/*
 * Runs the support screen for a scanned tool tag: it shows the product's details, lets the user
 * fill a support form, attach up to five images, and send the request. Product data comes from the
 * launching intent and, after each later tag scan, from getProductInfo; initProductUI paints the
 * product card, while IDEM products, deleted tags and unsynced tags hide the form. Sending runs in
 * a fixed order: startSendRequest validates the inputs, resets the shared upload state and uploads
 * every attached image. Each successful uploadImage callback counts down nbrOfImagesToUpload and
 * adds a UUID to imageUUIDS, and the last one calls sendSupportQuery. isSending and sendAttempt
 * let a cancel or a failure stop late upload results from sending the query or from reaching a
 * newer attempt.
 */
package com.solmetor.support

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.database.Cursor
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.provider.MediaStore
import android.support.constraint.ConstraintLayout
import android.support.design.widget.TextInputLayout
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.support.v7.widget.AppCompatTextView
import android.text.Html
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListPopupWindow
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView

import com.solmetor.BleActivity
import com.solmetor.R
import com.solmetor.network.ApiHandler
import com.solmetor.network.NetworkConnectionStatusKt.TYPE_NOT_CONNECTED
import com.solmetor.network.SupportRequest
import com.solmetor.support.ToolSupportQueryActivityKt.ERROR_MSG_TAG_DELETED
import com.solmetor.util.CameraApi
import com.solmetor.util.ConstantsKt.ERROR_MSG_NO_PRODUCT_SYNCED_WITH_TAG
import com.solmetor.util.ConstantsKt.IDEM
import com.solmetor.util.ConstantsKt.PERMISSION_CAMERA
import com.solmetor.util.ConstantsKt.PERMISSION_WRITE_EXTERNAL_STORAGE
import com.solmetor.util.ConstantsKt.PERMISSION_WRITE_EXTERNAL_STORAGE_FROM_CAMERA
import com.solmetor.util.ConstantsKt.REQUEST_IMAGE_CAPTURE
import com.solmetor.util.ConstantsKt.REQUEST_PREVIEW_IMAGE
import com.solmetor.util.ConstantsKt.REQUEST_SELECT_PHOTO
import com.solmetor.util.ConstantsKt.SECO
import com.solmetor.util.ConstantsKt.TOOLS_UNITED
import com.solmetor.util.CustomDialogs
import com.solmetor.util.CustomProgressBar
import com.solmetor.util.Globals
import com.solmetor.util.Globals.INSTANCE as Globals
import com.solmetor.util.ImageCache.Companion as ImageCache
import com.solmetor.util.ImagePreview
import com.solmetor.util.LoadBase64Picture
import com.solmetor.util.LocaleUtil
import com.solmetor.util.MyLog.Companion as MyLog
import com.squareup.picasso.Picasso

import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.io.File

import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody

/**
 * Registers itself as the country spinner's item listener, so onItemSelected below receives every
 * selection change.
 */
class ToolSupportQueryActivity: BleActivity(), AdapterView.OnItemSelectedListener {
    companion object {
        private val TAG = ToolSupportQueryActivity::class.java.name;
        const val TAG_ID_KEY = "TAG_ID"
        const val PRODUCT_TYPE_KEY = "PRODUCT_TYPE_KEY"
        const val VENDOR_NAME_KEY = "VENDOR_NAME"
        const val PRODUCT_NAME_KEY = "PRODUCT_NAME"
        const val PRODUCT_NICK_NAME_KEY = "PRODUCT_NICK_NAME_KEY"
        const val PRODUCT_NUMBER_KEY = "PRODUCT_NUMBER"
        const val IMAGE_KEY = "IMAGE"
        const val PRODUCT_UUID_KEY = "PRODUCT_UUID_KEY"

        /**
         * Stores each argument under its key constant, and onCreate reads them back under the same
         * keys. onCreate assigns the tag id to a non-null lateinit, so callers must pass one. The
         * tag id may also be one of the sentinel strings ERROR_MSG_NO_PRODUCT_SYNCED_WITH_TAG or
         * ERROR_MSG_TAG_DELETED, which onCreate checks to show an error state instead of the form.
         */
        fun getStartIntent(applicationContext: Context, tagId: String?, productType: String?, vendorName: String? , productName: String?, productNickName: String?, productNumber: String?, image: String?, productUuid: String?): Intent{
            val intent = Intent(applicationContext, ToolSupportQueryActivity::class.java)
            intent.putExtra(TAG_ID_KEY, tagId)
            intent.putExtra(PRODUCT_TYPE_KEY, productType)
            intent.putExtra(VENDOR_NAME_KEY, vendorName)
            intent.putExtra(PRODUCT_NAME_KEY, productName)
            intent.putExtra(PRODUCT_NICK_NAME_KEY, productNickName)
            intent.putExtra(PRODUCT_NUMBER_KEY, productNumber)
            intent.putExtra(IMAGE_KEY, image)
            intent.putExtra(PRODUCT_UUID_KEY, productUuid)
            return intent
        }
    }

    /**
     * Loaded in onCreate and given its intrinsic bounds there. EditText.setError with a drawable
     * needs those bounds already set.
     */
    private lateinit var customErrorDrawable: Drawable
    /**
     * The product fields are filled from the intent in onCreate and overwritten by getProductInfo
     * after a new scan. initProductUI and sendSupportQuery read them.
     */
    private var productName: String?  = null
    private var productNickName: String? = null
    private var productNumber: String? = null
    private var productType: String? = null
    private var vendorName: String? = null
    private var image: String? = null
    private var productUuid: String? = null
    /**
     * Limit on attached image rows, checked by the add-images button against the current row
     * count.
     */
    private val MAX_NBR_OF_IMAGES = 5
    /**
     * Built lazily on the first send and reused by later attempts. Its cancel action only clears
     * isSending.
     */
    private var sendingDialog: Dialog?  = null
    /**
     * True from startSendRequest until a failure, a cancel or the OK on a failure dialog. Upload
     * callbacks send the query only while it is true, and uploadImageFailed shows its dialog only
     * while it is true.
     */
    private var isSending = false
    /**
     * Cleared at the start of each attempt and filled by successful uploads. sendSupportQuery
     * passes it as the request's images.
     */
    private var imageUUIDS = mutableListOf<String>()
    /**
     * Set to the number of image rows when a send starts and lowered by one per successful upload.
     * For example, 3 rows give 3, and the third success brings it to 0, which triggers
     * sendSupportQuery.
     */
    private var nbrOfImagesToUpload = 0
    // Numbers the send attempts; an upload reports only to the attempt that started it.
    private var sendAttempt = 0
    /**
     * Created in onCreate before any call to showProgress can use it.
     */
    private lateinit var customProgress: CustomProgressBar
    /**
     * Holds the spinner's display name after onItemSelected. sendSupportQuery replaces it with the
     * country code from LocaleUtil before building the request.
     */
    private var country = ""
    lateinit var spinner: Spinner
    /**
     * Comes from the intent extra in onCreate, or from Globals.tagId when the receiver accepts a
     * new scan.
     */
    private lateinit var tagId: String

    /**
     * The picked image returns to onActivityResult under REQUEST_SELECT_PHOTO. This is also called
     * again when the preview is cancelled.
     */
    private fun choosePictureFromGallery() {
        val intent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
        intent.type = "image/*"
        startActivityForResult(intent, REQUEST_SELECT_PHOTO)
    }

    /**
     * Gates the tag receiver. It is false while a fetch is in flight or while a product's support
     * form is open, so further scans only raise a notification. It becomes true whenever no form
     * is shown or a fetch fails.
     */
    var allowedToScan = true

    /**
     * Fetches the product instance for tagId on the io scheduler and handles the result on the
     * main thread. Only the first result is used. A deleted instance, an empty result list, or an
     * error body containing ERROR_MSG_NO_PRODUCT_SYNCED_WITH_TAG each switch the screen to an
     * error state.
     */
    private fun getProductInfo() {
        showProgress(true,"")
        // The saved token goes with every request this screen makes.
        val token = sharedPrefs.token
        ApiHandler.service.getProductInstance(token, tagId)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe({ response ->
                    val result = response.body()
                    if (response.isSuccessful && result != null) {
                        showProgress(false, "")
                        // An empty result list is treated the same as a tag with no synced
                        // product.
                        if (result.results.isNotEmpty()) {
                            val productInstance = result.results[0]
                            // product_data may be null, so each field falls back to null and the
                            // card then shows empty text.
                            if (!productInstance.deleted) {
                                val product = productInstance.product_data
                                productName = product?.name
                                productNickName = product?.nickname
                                productNumber = product?.number
                                productType = product?.product_type
                                vendorName = product?.vendor_name
                                image = product?.image_url
                                productUuid = product?.uuid
                                // Must run after the fields above are assigned, because it reads
                                // them to fill the card.
                                initProductUI()
                                //when product is an Internal Idem product we show no support form
                                if(productType == IDEM){
                                    // Internal products show no form, so scanning stays open for
                                    // the next tag.
                                    allowedToScan = true
                                    findViewById<ConstraintLayout>(R.id.queryInputContainer)?.visibility = ConstraintLayout.GONE
                                    findViewById<ImageView>(R.id.helpImage)?.setImageResource(
                                        (R.drawable.ic_cross))
                                    findViewById<TextView>(R.id.queryTitle)?.text = getString(R.string.support_internal_support_title)
                                    val htmlBody =  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                        Html.fromHtml(getString(R.string.support_internal_support_description, productName), Html.FROM_HTML_MODE_LEGACY)
                                    } else {
                                        Html.fromHtml(getString(R.string.support_internal_support_description, productName))
                                    }
                                    findViewById<TextView>(R.id.queryDescription)?.text = htmlBody
                                }else{
                                    // The form opens and allowedToScan keeps the false value the
                                    // receiver set, so later scans only notify.
                                    findViewById<ConstraintLayout>(R.id.queryInputContainer)?.visibility = ConstraintLayout.VISIBLE
                                }
                            } else {
                                allowedToScan = true
                                productDeleted()
                            }
                        } else {
                            allowedToScan = true
                            noProductFound()
                        }
                    } else {
                        showProgress(false, "")
                        // If there is no error body, the chained toString yields the text "null",
                        // which then falls through to the toast.
                        val error = response.errorBody()?.string().toString()
                        // The server's no-product message is matched by substring and treated like
                        // an empty result.
                        if (error.contains(ERROR_MSG_NO_PRODUCT_SYNCED_WITH_TAG)) {
                            allowedToScan = true
                            noProductFound()
                        } else {
                            showToast(error)
                        }
                    }
                }, { error ->
                    allowedToScan = true
                    showProgress(false, "")
                    // A throwable with no message becomes the string "null" and ends up in the
                    // toast branch.
                    val message = error.message.toString()
                    when {
                        // Only timeouts and connection failures offer a retry; any other error
                        // is shown as a toast.
                        message.contains("timeout") -> connectionTimeoutDialogBox { getProductInfo() }
                        message.contains("failed to connect to") -> connectionTimeoutDialogBox { getProductInfo() }
                        message.contains("unexpected end of stream on Connection") -> connectionTimeoutDialogBox { getProductInfo() }
                        else -> showToast(message)
                    }
                })
    }

    /**
     * First blanks every card field and resets the image to the placeholder, so nothing from a
     * previous product stays visible when the new values are null. It then fills the header and
     * description and sets the texts, and the product type decides how the image loads.
     */
    private fun initProductUI(){
        findViewById<View>(R.id.productDetailView)?.findViewById<AppCompatTextView>(R.id.textProductName)?.text = ""
        findViewById<View>(R.id.productDetailView)?.findViewById<AppCompatTextView>(R.id.textProductNickName)?.text = ""
        findViewById<View>(R.id.productDetailView)?.findViewById<AppCompatTextView>(R.id.textProductNickName)?.text = ""
        findViewById<View>(R.id.productDetailView)?.findViewById<TextView>(R.id.textProductNumber)?.text = ""
        findViewById<View>(R.id.productDetailView)?.findViewById<TextView>(R.id.textProductVendor)?.text = ""
        findViewById<View>(R.id.productDetailView)?.findViewById<ImageView>(R.id.imageViewProductList)?.setImageResource(
                (R.drawable.ic_product_image_no_image))

        findViewById<ImageView>(R.id.helpImage)?.setImageResource(
                (R.drawable.ic_help))
        findViewById<TextView>(R.id.queryTitle)?.text = getString(R.string.support_what_query)
        // The flags overload of Html.fromHtml exists from API 24 (N). Older versions use the
        // single-argument form.
        val htmlBody =  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Html.fromHtml(getString(R.string.support_what_query_description, productName), Html.FROM_HTML_MODE_LEGACY)
        } else {
            Html.fromHtml(getString(R.string.support_what_query_description, productName))
        }
        findViewById<TextView>(R.id.queryDescription)?.text = htmlBody

        // With a nickname, the two views swap roles: the main name view (resized with 12) shows
        // the nickname and the secondary view (resized with 10) shows the product name. Without a
        // nickname, the secondary view is hidden and cleared.
        if(productNickName != null){
            findViewById<View>(R.id.productDetailView)?.findViewById<AppCompatTextView>(R.id.textProductNickName)?.visibility = View.VISIBLE
            findViewById<View>(R.id.productDetailView)?.findViewById<AppCompatTextView>(R.id.textProductNickName)?.let { it.resetAutoReSizing(10) }
            findViewById<View>(R.id.productDetailView)?.findViewById<AppCompatTextView>(R.id.textProductNickName)?.text = productName
            findViewById<View>(R.id.productDetailView)?.findViewById<AppCompatTextView>(R.id.textProductName)?.let { it.resetAutoReSizing(12) }
            findViewById<View>(R.id.productDetailView)?.findViewById<AppCompatTextView>(R.id.textProductName)?.text = productNickName
        }
        else {
            findViewById<View>(R.id.productDetailView)?.findViewById<AppCompatTextView>(R.id.textProductNickName)?.visibility = View.GONE
            findViewById<View>(R.id.productDetailView)?.findViewById<AppCompatTextView>(R.id.textProductNickName)?.text = ""
            findViewById<View>(R.id.productDetailView)?.findViewById<AppCompatTextView>(R.id.textProductName)?.let { it.resetAutoReSizing(12) }
            findViewById<View>(R.id.productDetailView)?.findViewById<AppCompatTextView>(R.id.textProductName)?.text = productName
        }
        findViewById<View>(R.id.productDetailView)?.findViewById<TextView>(R.id.textProductNumber)?.text = productNumber
        findViewById<View>(R.id.productDetailView)?.findViewById<TextView>(R.id.textProductVendor)?.text = vendorName
        // An empty or null image keeps the placeholder that was set at the top of this method.
        if (image.isNullOrEmpty()) {
            //no need to update image
        }
        else {
            val imageView = (findViewById<View>(R.id.productDetailView)?.findViewById<ImageView>(R.id.imageViewProductList))
            // SECO and IDEM treat the image as a URL loaded by Picasso. TOOLS_UNITED passes the
            // string to LoadBase64Picture on the thread pool executor. Any other type keeps the
            // placeholder.
            when (productType) {
                SECO -> {
                    Picasso.get().load(image).into(imageView)
                }
                TOOLS_UNITED -> {
                    LoadBase64Picture(imageView).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, image)
                }
                IDEM -> {
                    Picasso.get().load(image).into(imageView)
                }
            }
        }
    }

    /**
     * Hides the form and marks the card with the unsynced-tag title and dashes. It leaves
     * allowedToScan alone; each caller sets it.
     */
    private fun noProductFound(){
        findViewById<ConstraintLayout>(R.id.queryInputContainer)?.visibility = ConstraintLayout.GONE
        findViewById<ImageView>(R.id.helpImage)?.setImageResource(
            (R.drawable.ic_cross))
        findViewById<TextView>(R.id.queryTitle)?.text =  getString(R.string.no_roduct_found_title)
        findViewById<TextView>(R.id.queryDescription)?.text = getString(R.string.no_product_found_description)
        findViewById<View>(R.id.productDetailView)?.findViewById<AppCompatTextView>(R.id.textProductName)?.text =  getString(R.string.unsynced_tag).toUpperCase()
        findViewById<View>(R.id.productDetailView)?.findViewById<TextView>(R.id.textProductNumber)?.text = "-"
        findViewById<View>(R.id.productDetailView)?.findViewById<TextView>(R.id.textProductVendor)?.text = "-"
        findViewById<View>(R.id.productDetailView)?.findViewById<ImageView>(R.id.imageViewProductList)!!.setImageResource(
                (R.drawable.ic_product_image_no_image))
    }

    /**
     * Same layout as noProductFound, with only the description and card title changed to the
     * deleted-tag texts.
     */
    private fun productDeleted(){
        findViewById<ConstraintLayout>(R.id.queryInputContainer)?.visibility = ConstraintLayout.GONE
        findViewById<ImageView>(R.id.helpImage)?.setImageResource(
            (R.drawable.ic_cross))
        findViewById<TextView>(R.id.queryTitle)?.text = getString(R.string.no_roduct_found_title)
        findViewById<TextView>(R.id.queryDescription)?.text = getString(R.string.t_support_tag_deleted)
        findViewById<View>(R.id.productDetailView)?.findViewById<AppCompatTextView>(R.id.textProductName)?.text =  getString(R.string.h_deleted_scan_tag).toUpperCase()
        findViewById<View>(R.id.productDetailView)?.findViewById<TextView>(R.id.textProductNumber)?.text = "-"
        findViewById<View>(R.id.productDetailView)?.findViewById<TextView>(R.id.textProductVendor)?.text = "-"
        findViewById<View>(R.id.productDetailView)?.findViewById<ImageView>(R.id.imageViewProductList)!!.setImageResource(
                (R.drawable.ic_product_image_no_image))
    }

    /**
     * Reads the form at call time. The email is lowercased, and optional fields that are blank
     * after trimming become null rather than empty strings. This runs only after every upload of
     * the attempt has succeeded, or at once when there are no images. productUuid must be set
     * here, because the !! throws otherwise.
     */
    private fun sendSupportQuery() {

        val email = findViewById<EditText>(R.id.editTextVendorEmail)?.text.toString().trim().toLowerCase()
        val query = findViewById<EditText>(R.id.editTextQuery)?.text.toString().trim()

        var phoneNumber: String? = findViewById<EditText>(R.id.editTextPhoneNumber)?.text?.toString()?.trim()
        // For example, a phone field holding only spaces trims to "" and is sent as null.
        phoneNumber = if (phoneNumber.isNullOrEmpty()){
            null
        }
        else{
            phoneNumber
        }

        var city: String? = findViewById<EditText>(R.id.editTextCity)?.text?.toString()?.trim()
        city = if (city.isNullOrEmpty()){
            null
        }else{
            city
        }

        var companyName: String? = findViewById<EditText>(R.id.editTextCompanyName)?.text?.toString()?.trim()
        companyName = if (companyName.isNullOrEmpty()){
            null
        }else{
            companyName
        }

        val supportRequest: SupportRequest
        val locale = LocaleUtil()

        // The spinner shows display names, so the name is turned into a country code here,
        // replacing the display name that onItemSelected stored.
        country = locale.getCountryCode(this, spinner.selectedItem.toString().trim())

        // imageUUIDS holds only UUIDs returned by this attempt's uploads, because startSendRequest
        // cleared it.
        supportRequest = SupportRequest(images = imageUUIDS,
                description = query,
                tag_id = tagId,
                target_email = email,
                phone = phoneNumber,
                city = city,
                company_name = companyName,
                country = country,
                vendor_name = vendorName,
                product = productUuid!!)

        val token = sharedPrefs.token
        // Success dismisses the sending dialog and shows the finished dialog, whose OK closes the
        // screen. A non-success response toasts the error body before the failure dialog. A
        // network error is only logged before the same failure path.
        ApiHandler.service.supportQuery(token,  supportRequest)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe ({ response ->
                    if (response.isSuccessful) {
                        sendingDialog?.dismiss()
                        showFinishedDialog()
                    } else {
                        val error = response.errorBody()?.string().toString()
                        showToast(error)
                        sendingFailed()
                    }
                }, { error ->
                    Log.d(TAG, Log.getStackTraceString(error))
                    sendingFailed()
                })
    }

    /**
     * Clearing isSending first means any upload result still arriving cannot send the query again.
     */
    private fun sendingFailed() {
        isSending = false
        sendingDialog?.dismiss()
        showSendingFailedDialog()
    }

    /**
     * The camera button asks for CAMERA, then WRITE_EXTERNAL_STORAGE, one request at a time, and
     * opens CameraApi only when both are held. onRequestPermissionsResult continues that chain
     * after each grant. The choice dialog is dismissed in every branch, including those that only
     * request a permission.
     */
    private fun showAddImageDialog(){
        val addImageDialogBox = CustomDialogs().addImageDialog(this)
        addImageDialogBox.findViewById<Button>(R.id.btnCamera)
                .setOnClickListener {
                    if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA), PERMISSION_CAMERA)
                    } else if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), PERMISSION_WRITE_EXTERNAL_STORAGE_FROM_CAMERA)
                    } else {
                        // CameraApi's result comes back under REQUEST_IMAGE_CAPTURE, and
                        // onActivityResult reads the picture path from Globals.productPicture.
                        startActivityForResult(Intent(this, CameraApi::class.java), REQUEST_IMAGE_CAPTURE)
                    }
                    addImageDialogBox.dismiss()
                }
        addImageDialogBox.findViewById<Button>(R.id.btnGallery)
                .setOnClickListener {
                    // From API 23 the storage permission is asked for first; below it the
                    // permission comes with the install and the gallery opens at once.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                            ActivityCompat.requestPermissions(this , arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), PERMISSION_WRITE_EXTERNAL_STORAGE)
                        } else {
                            choosePictureFromGallery()
                        }
                    } else {
                        choosePictureFromGallery()
                    }
                    addImageDialogBox.dismiss()
                }
        addImageDialogBox.show()
    }

    /**
     * OK ends the activity, and onDestroy then clears the picture path and the media folder.
     */
    private fun showFinishedDialog() {
        val finishedDialog = CustomDialogs().generalDialogOk(this)
        finishedDialog.findViewById<TextView>(R.id.textViewDialogTitle)
                .text = getString(R.string.support_message_sent_title)
        finishedDialog.findViewById<TextView>(R.id.textViewDialogDescription)
                .text = getString(R.string.support_message_sent_description)

        finishedDialog.findViewById<Button>(R.id.btnDialogGeneralOK)
                .setOnClickListener {
                    finishedDialog.dismiss()
                    finish()
                }
        finishedDialog.show()
    }

    private var isNotShowing = true
    /**
     * isNotShowing keeps the bar from being shown twice. Any call that does not both request
     * showing and find it hidden goes to the else branch and hides it. For example, show(true)
     * while the bar is already up hides it.
     */
    fun showProgress(show: Boolean, msg: String) {
        if (show && isNotShowing) {
            customProgress.show(msg, true, false)
            isNotShowing = false
        } else {
            customProgress.notShow()
            isNotShowing = true
        }
    }

    /**
     * The form stays filled and the image rows stay attached, so the user can press send again
     * after OK.
     */
    private fun showSendingFailedDialog() {
        val dialog = CustomDialogs().generalDialogOk(this)
        dialog.findViewById<TextView>(R.id.textViewDialogTitle)
                .text = getString(R.string.support_message_sending_failed_title)
        dialog.findViewById<TextView>(R.id.textViewDialogDescription)
                .text = getString(R.string.support_message_sending_failed_description)

        dialog.findViewById<Button>(R.id.btnDialogGeneralOK)
                .setOnClickListener {
                    dialog.dismiss()
                    isSending = false
                }
        dialog.show()
    }

    /**
     * Shown at most once per attempt, because uploadImageFailed clears isSending before calling
     * it.
     */
    private fun showUploadImageFailedDialog() {
        val dialog = CustomDialogs().generalDialogOk(this)
        dialog.findViewById<TextView>(R.id.textViewDialogTitle)
                .text = getString(R.string.h_support_upload_failed)
        dialog.findViewById<TextView>(R.id.textViewDialogDescription)
                .text = getString(R.string.t_support_upload_failed)

        dialog.findViewById<Button>(R.id.btnDialogGeneralOK)
                .setOnClickListener {
                    dialog.dismiss()
                    isSending = false
                }
        dialog.show()
    }

    /**
     * Validation failures stop here with the error on the field. The order of steps matters.
     * sendAttempt is raised before any upload starts, so every upload captures the new number.
     * imageUUIDS is cleared so UUIDs from an earlier attempt are not sent again. The counter is
     * set before the uploads, whose callbacks run on the main thread only after this method
     * returns.
     */
    private fun startSendRequest() {
        if (verifyInputs()) {
            // The dialog is built once. Its cancel callback only clears isSending, so it stays
            // valid for later attempts.
            if (sendingDialog == null) {
                sendingDialog = CustomDialogs().generalDialogProgress(
                        this,
                        getString(R.string.sending),
                        getString(R.string.cancel)) {
                    // Cancelling only clears isSending; uploads already in flight still complete,
                    // but their results no longer trigger the query, nor reach a later attempt.
                    isSending = false
                }
            }
            sendingDialog?.show()

            isSending = true
            sendAttempt += 1

            imageUUIDS.clear()
            // Each row's tag holds the image file path that onActivityResult stored. For example,
            // 2 rows start 2 uploads, and the query waits for both.
            nbrOfImagesToUpload = findViewById<LinearLayout>(R.id.imageInfosLayout).childCount
            if (nbrOfImagesToUpload > 0){
                for (i in 0 until findViewById<LinearLayout>(R.id.imageInfosLayout).childCount){
                    val v = findViewById<LinearLayout>(R.id.imageInfosLayout).getChildAt(i)
                    val imagePath = v.tag
                    // The cast requires every row tag to be a String path.
                    uploadImage(imagePath as String)
                }
            }
            else{
                // With no attached rows, the query is sent at once with an empty images list.
                sendSupportQuery()
            }
        }
    }

    /**
     * Uploads one file as a multipart part named "thumbnail" along with the current time in
     * seconds. The media type comes from the path's ending: "photo.png" becomes image/png, while
     * "photo.jpg" or "photo.PNG" (endsWith is case-sensitive) become image/jpeg.
     */
    private fun uploadImage(imagePath: String){
        val timestamp = System.currentTimeMillis() / 1000
        val file = File(imagePath)

        val mediaType = if (imagePath.endsWith("png")) "image/png" else "image/jpeg"
        val requestFile = RequestBody.create(MediaType.parse(mediaType), file)

        val multipartBodyPart = MultipartBody.Part.createFormData("thumbnail", file.name, requestFile)

        // Captured when the upload starts, so callbacks can tell whether a newer attempt began in
        // the meantime.
        val attempt = sendAttempt
        ApiHandler.uploadImageService.uploadImage(sharedPrefs.token, timestamp, multipartBodyPart)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe({ response ->
                    // An upload of a cancelled or failed attempt has no part in a later one.
                    if (attempt != sendAttempt) return@subscribe
                    val result = response.body()
                    if (response.isSuccessful) {
                        // A success with a null body still counts down but adds no UUID, so the
                        // query can go out with fewer images than rows.
                        nbrOfImagesToUpload -= 1
                        if (result != null){
                            imageUUIDS.add(result.uuid)
                        }
                        // isSending is false after a cancel, so the last upload of a cancelled
                        // attempt does not send the query.
                        if (nbrOfImagesToUpload <= 0 && isSending){
                            sendSupportQuery()
                        }
                    }
                    else{
                        // A non-success response fails the whole attempt, even if other uploads
                        // succeed.
                        uploadImageFailed()
                    }
                }, {
                    // Network errors count only for the current attempt, as in the success path.
                    if (attempt == sendAttempt) uploadImageFailed()
                })
    }

    /**
     * Only the first failure of an attempt shows a dialog. For example, if 2 of 3 uploads fail,
     * the first clears isSending and the second finds it false and does nothing.
     */
    private fun uploadImageFailed(){
        if (isSending) {
            isSending = false
            sendingDialog?.dismiss()
            showUploadImageFailedDialog()
        }
    }

    /**
     * The query is checked after trimming, so a field of only spaces counts as missing.
     */
    private fun validateQuery(): Boolean {
        val input = findViewById<EditText>(R.id.editTextQuery)
        val query = input.text.toString().trim()
        if (query.isEmpty()) {
            input.setError(getString(R.string.support_query_is_missing), customErrorDrawable)
            return false
        }
        return true
    }

    /**
     * An empty email and a malformed one get different error texts. The format check is
     * isEmailValid.
     */
    private fun validateVendorsEmail(): Boolean {
        val vendorsEmail: String = findViewById<EditText>(R.id.editTextVendorEmail).text.toString().trim().toLowerCase()
        if (vendorsEmail.isEmpty()) {
            findViewById<EditText>(R.id.editTextVendorEmail).setError(getString(R.string.email_is_missing), customErrorDrawable)
            return false
        } else if (!isEmailValid(vendorsEmail)) {
            findViewById<EditText>(R.id.editTextVendorEmail).setError(getString(R.string.enter_a_valid_email), customErrorDrawable)
            return false
        }
        return true
    }

    /**
     * Checks the email first and stops at the first failing field, so at most one new error is set
     * per press. Focus moves to the failing field; for example, a bad email with an empty query
     * marks only the email.
     */
    private fun verifyInputs(): Boolean {
        var viewToFocus = 0
        if(!validateVendorsEmail())
            viewToFocus = R.id.editTextVendorEmail
        else if(!validateQuery())
            viewToFocus = R.id.editTextQuery
        else
            return true
        findViewById<EditText>(viewToFocus).requestFocus()
        return false
    }

    /**
     * A getter with no backing field, so each read returns the current tagIdReceiver.
     */
    override val tagIdReceived: BroadcastReceiver get() {
        return tagIdReceiver
    }
    /**
     * The gallery image path, held between the REQUEST_SELECT_PHOTO result and the
     * REQUEST_PREVIEW_IMAGE result. It is cleared when the preview is cancelled.
     */
    private var tempSelectedImage: String? = null

    /**
     * When scanning is allowed and the device is connected, it blocks further scans, takes the tag
     * id from Globals and refetches the product. When offline it shows the connection dialog, and
     * while scanning is blocked it shows the notification instead.
     */
    private val tagIdReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (allowedToScan) {
                if (connectionStatus.getConnectivityStatus(this@ToolSupportQueryActivity) != TYPE_NOT_CONNECTED) {
                    allowedToScan = false
                    tagId = Globals.tagId
                    getProductInfo()
                }
                else{
                    connectionStatusDialogBox()
                }
            } else {
                showNotification()
            }
        }
    }

    /**
     * Only RESULT_OK results for the three request codes add rows. A cancelled preview is handled
     * separately at the end.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

        // Request codes: the camera, the gallery pick and the preview of a picked gallery image.
        if (resultCode == Activity.RESULT_OK && (requestCode == REQUEST_IMAGE_CAPTURE || requestCode == REQUEST_SELECT_PHOTO || requestCode == REQUEST_PREVIEW_IMAGE)) {

            when (requestCode) {
                // Inflating with attachToRoot true appends the row, so the newest row is the last
                // child. Its remove button detaches only that row, which also lowers the count
                // used for the image limit and for uploads.
                REQUEST_IMAGE_CAPTURE -> {
                    LayoutInflater.from(applicationContext).inflate(R.layout.item_image_info, findViewById<LinearLayout>(R.id.imageInfosLayout), true)
                    val child = findViewById<LinearLayout>(R.id.imageInfosLayout).getChildAt( findViewById<LinearLayout>(R.id.imageInfosLayout).childCount - 1)
                    child.findViewById<ImageView>(R.id.removeImage)?.setOnClickListener {
                        ((child.parent) as ViewGroup).removeView(child)
                    }
                    // The path stored in the tag is what startSendRequest later uploads for this
                    // row.
                    val imagePath = Globals.productPicture
                    child.tag = imagePath
                    val uri = Uri.parse(imagePath);
                    child.findViewById<TextView>(R.id.tvImageName)?.text = imagePath.substringAfterLast("/")
                    child.findViewById<ImageView>(R.id.imagePreview)?.setImageURI(uri)
                }

                REQUEST_SELECT_PHOTO -> {
                    // A gallery pick resolves the content URI to a file path through the DATA
                    // column, then routes through ImagePreview before the row is added. A provider
                    // without that column, or with no path in it, has its image copied into the
                    // cache folder instead.
                    val selectedImage = data!!.data
                    // The cursor position is not checked; the column index is checked before
                    // reading.
                    val filePathColumn = arrayOf(MediaStore.Images.Media.DATA)
                    val cursor: Cursor = contentResolver.query(selectedImage, filePathColumn, null, null, null)
                    cursor.moveToFirst()
                    val columnIndex: Int = cursor.getColumnIndex(filePathColumn[0])
                    val imagePath: String = (if (columnIndex >= 0) cursor.getString(columnIndex) else null)
                            ?: ImageCache.createCacheMediaFile(this)!!.also { file -> contentResolver.openInputStream(selectedImage).use { input -> file.outputStream().use { input.copyTo(it) } } }.absolutePath
                    cursor.close()

                    // The path returned by checkAndUpdateSelectedImage is stored both in
                    // tempSelectedImage and in Globals.productPicture before ImagePreview starts,
                    // and the caller's class name goes with it under "activity".
                    tempSelectedImage = checkAndUpdateSelectedImage(this, selectedImage, imagePath)
                    Globals.productPicture = tempSelectedImage!!
                    val intent = Intent(this, ImagePreview::class.java)
                    intent.putExtra("activity", this.javaClass.name)
                    startActivityForResult(intent, REQUEST_PREVIEW_IMAGE)
                }

                // The row is added only once the preview is confirmed. Its tag and name are set in
                // the Observable's subscriber on the main thread after emission, while the preview
                // image is set directly from tempSelectedImage.
                REQUEST_PREVIEW_IMAGE -> {
                    LayoutInflater.from(applicationContext).inflate(R.layout.item_image_info, findViewById<LinearLayout>(R.id.imageInfosLayout), true)
                    val child = findViewById<LinearLayout>(R.id.imageInfosLayout).getChildAt( findViewById<LinearLayout>(R.id.imageInfosLayout).childCount - 1)
                    child.findViewById<ImageView>(R.id.removeImage)?.setOnClickListener {
                        (child.parent as ViewGroup).removeView(child)
                    }

                    Observable.create<String> {subscriber: ObservableEmitter<String> ->
                        subscriber.onNext(tempSelectedImage!!)
                        subscriber.onComplete()
                    }.subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe{path ->
                                child.tag = path
                                child.findViewById<TextView>(R.id.tvImageName)?.text = path.substringAfterLast("/")
                            }

                    val file = File(tempSelectedImage!!);
                    val uri = Uri.fromFile(file);

                    child.findViewById<ImageView>(R.id.imagePreview)?.setImageURI(uri);
                }
            }
        }
        // Cancelling the preview discards the chosen image and reopens the gallery, so the user
        // can pick another.
        if(resultCode == Activity.RESULT_CANCELED && requestCode == REQUEST_PREVIEW_IMAGE){
            Globals.productPicture = ""
            tempSelectedImage = null
            choosePictureFromGallery()
        }
    }

    /**
     * Reads the extras first, then inflates the layout before any findViewById, and paints the
     * product card last. The final branch sets the form's visibility and allowedToScan from the
     * tag id sentinels and the product type.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        tagId = intent.getStringExtra(TAG_ID_KEY)
        productName = intent.getStringExtra(PRODUCT_NAME_KEY)
        productNickName = intent.getStringExtra(PRODUCT_NICK_NAME_KEY)
        productNumber = intent.getStringExtra(PRODUCT_NUMBER_KEY)
        productType = intent.getStringExtra(PRODUCT_TYPE_KEY)
        vendorName = intent.getStringExtra(VENDOR_NAME_KEY)
        image = intent.getStringExtra(IMAGE_KEY)
        productUuid = intent.getStringExtra(PRODUCT_UUID_KEY)

        // setBounds gives the drawable its intrinsic size, which setError requires.
        customErrorDrawable = getDrawable(R.drawable.error_icon)
        customErrorDrawable.setBounds(0, 0, customErrorDrawable.intrinsicWidth,
                customErrorDrawable.intrinsicHeight)

        setContentView(R.layout.activity_support_query)

        findViewById<ImageButton>(R.id.toolbarBackButton)?.setImageResource(R.drawable.ic_close_white)

        customProgress = CustomProgressBar(this)

        // Returning false keeps the EditText handling the touch itself. The parent is only told
        // not to intercept until the finger lifts.
        findViewById<EditText>(R.id.editTextQuery)?.setOnTouchListener(object : View.OnTouchListener{
            override fun onTouch(v: View, event: MotionEvent?) : Boolean {
                // Tell the parent scroll view that we are scrolling so we don't want to scroll at the same time
                v.parent.requestDisallowInterceptTouchEvent(true)
                if ((event!!.action and MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {
                    // Re allow parent events
                    v.parent.requestDisallowInterceptTouchEvent(false)
                }
                return false
            }
        })

        // The container gains focus when the user leaves a field, and that hides the keyboard.
        findViewById<ConstraintLayout>(R.id.tool_support_container_view)?.setOnFocusChangeListener { v, hasFocus ->
            if(hasFocus){
                val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(findViewById<ConstraintLayout>(R.id.tool_support_container_view).windowToken, 0);
            }
        }

        //###############
        //ADD IMAGES
        //###############
        findViewById<ConstraintLayout>(R.id.buttonAddImages)?.setOnClickListener {
            // For example, with 5 rows already attached, the limit dialog shows instead of the
            // add-image choice.
            val numChildren = findViewById<LinearLayout>(R.id.imageInfosLayout).childCount
            if (numChildren < MAX_NBR_OF_IMAGES) {
                showAddImageDialog()
            } else {
                val maxNbrOfImagesReachedDialog = CustomDialogs().generalDialogOk(this)
                maxNbrOfImagesReachedDialog.findViewById<TextView>(R.id.textViewDialogTitle)
                        .text = getString(R.string.support_max_number_of_images_reached_title)
                maxNbrOfImagesReachedDialog.findViewById<TextView>(R.id.textViewDialogDescription)
                        .text = getString(R.string.support_max_number_of_images_reached_description, MAX_NBR_OF_IMAGES)

                maxNbrOfImagesReachedDialog.findViewById<Button>(R.id.btnDialogGeneralOK)
                        .setOnClickListener {
                            maxNbrOfImagesReachedDialog.dismiss()
                        }
                maxNbrOfImagesReachedDialog.show()
            }
        }

        // Connectivity is checked before validating or uploading anything. When offline, only the
        // connection dialog appears.
        findViewById<Button>(R.id.sendQuery)?.setOnClickListener {
            if(connectionStatus.getConnectivityStatus(this) != TYPE_NOT_CONNECTED) {
                startSendRequest()
            }
            else{
                connectionStatusDialogBox()
            }
        }


        // Validates each field when it loses focus, so the error icon shows before sending.
        findViewById<EditText>(R.id.editTextVendorEmail).setOnFocusChangeListener { v, hasFocus ->
            if (!hasFocus) {
                validateVendorsEmail()
            }
        }

        findViewById<EditText>(R.id.editTextQuery).setOnFocusChangeListener { v, hasFocus ->
            if (!hasFocus) {
                validateQuery()
            }
        }

        //// Set style properties of product interface
        val productView = findViewById<View>(R.id.productDetailView)
        productView?.background = getDrawable(R.drawable.border_thin_complimentary)

        spinner = findViewById(R.id.spinnerSupportCountry)

        //Set spinner height
        try {
            // Reads the Spinner's declared field mPopup by reflection and sets the dropdown height
            // to 600 pixels. If the field is missing or of another type, one of the caught errors
            // leaves the default height; any other exception is not caught.
            val popup = Spinner::class.java.getDeclaredField("mPopup")
            popup.isAccessible = true

            val popupWindow = popup.get(spinner)
            (popupWindow as ListPopupWindow).height = 600
        } catch (e: NoClassDefFoundError) {
        /** silently fail...  */
        } catch (e: ClassCastException) {
        /** silently fail...  */
        } catch (e: NoSuchFieldException) {
        /** silently fail...  */
        } catch (e: IllegalAccessException) {
        }

        //Fill spinner with countries
        val locale = LocaleUtil()
        // The spinner shows these country names, and sendSupportQuery maps the chosen name back to
        // a code through LocaleUtil.
        val listOfCountries = locale.getCountries(applicationContext)

        // Creating adapter for spinner
        val dataAdapter = ArrayAdapter<String>(this, R.layout.spinner_item, listOfCountries)

        // Drop down layout style - list view with radio button
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)

        // attaching data adapter to spinner
        spinner.adapter = dataAdapter

        // From here on, selection changes reach onItemSelected, including the preselection set
        // below.
        spinner.onItemSelectedListener = this

        //Preselect country based on phone locale
        val myCurrentLocale = resources.configuration.locale
        // displayCountry is in the device's language, so preselection only works if the country
        // list uses the same spelling.
        val countryName = myCurrentLocale.displayCountry
        // If the locale's country name is not in the list, getPosition returns -1 and the first
        // country stays selected.
        val spinnerPosition = dataAdapter.getPosition(countryName)

        //set the default according to value
        if (spinnerPosition >= 0) spinner.setSelection(spinnerPosition)

        //Show the spinner on touch
        findViewById<View>(R.id.spinnerSupportCountry).setOnTouchListener(object: View.OnTouchListener {
            // Scrolls so the query wrapper is at the top, hides any open keyboard, and opens the
            // spinner 300 ms later through the timer's onFinish. Returning true consumes the
            // touch, so the spinner opens only through that delayed performClick.
            override fun onTouch(v: View, event: MotionEvent?):Boolean {
                val scrollView = findViewById<ScrollView>(R.id.scrollViewSupport)
                val wrapperQuery = findViewById<TextInputLayout>(R.id.wrapperQuery)
                scrollView.scrollTo(0, wrapperQuery.top)
                val view = currentFocus
                if (view != null) {
                    val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    imm.hideSoftInputFromWindow(view.windowToken, 0)
                }

                object : CountDownTimer(300, 300){
                    override fun onFinish() {
                        spinner.performClick()
                    }
                    override fun onTick(millisUntilFinished: Long) {

                    }

                }.start()

                return true
            }
        })

        //########################
        //HANDLING NOTIFICATION
        //########################
        setupNotification(findViewById(R.id.cABViewContainer))
        // The scanned-tag button opens the notification dialog, and the close icon dismisses the
        // notification.
        findViewById<Button>(R.id.btnViewScannedTag)?.setOnClickListener {
            notificationDialogBox()
        }
        findViewById<ImageButton>(R.id.imageViewNotificationForScanning)?.setOnClickListener {
            dismissNotification()
        }

        //#########################
        //HANDLING PRODUCT TYPE UI
        //#########################
        initProductUI()

        // The sentinel tag ids arrive in place of a real id and show the matching error state with
        // scanning allowed.
        if(tagId == ERROR_MSG_NO_PRODUCT_SYNCED_WITH_TAG) {
            noProductFound()
            allowedToScan = true
        }
        else if(tagId == ERROR_MSG_TAG_DELETED) {
            productDeleted()
            allowedToScan = true
        }
        else {
            // Matches the IDEM branch of getProductInfo, so a launch with an IDEM product and a
            // scan of one look the same.
            if(productType == IDEM){
                allowedToScan = true
                findViewById<ConstraintLayout>(R.id.queryInputContainer)?.visibility = ConstraintLayout.GONE
                findViewById<ImageView>(R.id.helpImage)?.setImageResource(
                    (R.drawable.ic_cross))
                findViewById<TextView>(R.id.queryTitle)?.text = getString(R.string.support_internal_support_title)
                val htmlBody =  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    Html.fromHtml(getString(R.string.support_internal_support_description, productName), Html.FROM_HTML_MODE_LEGACY)
                } else {
                    Html.fromHtml(getString(R.string.support_internal_support_description, productName))
                }
                findViewById<TextView>(R.id.queryDescription)?.text = htmlBody
            }
            else{
                // A normal product opens the form and blocks scanning, so a scan only notifies
                // until the screen changes state.
                allowedToScan = false
                findViewById<ConstraintLayout>(R.id.queryInputContainer)?.visibility = ConstraintLayout.VISIBLE
            }
        }
    }

    /**
     * Clears the shared picture path and deletes the media folder through ImageCache when the
     * screen goes away.
     */
    override fun onDestroy() {
        super.onDestroy()
        Globals.productPicture = ""
        ImageCache.deleteMediaFilesFolder(applicationContext)
    }

    /**
     * Stores the display name only; sendSupportQuery replaces it with the code when sending.
     */
    override fun onItemSelected(parent: AdapterView<*>?, view: android.view.View?, position: Int, id: Long) {
        country = spinner.selectedItem.toString()
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {
    }

    /**
     * Each request asks for a single permission, so only grantResults[0] is read. On a denial the
     * method returns quietly while a rationale can still be shown, and otherwise points to the
     * settings dialog. Grants continue the chains: camera leads to the storage request,
     * storage-from-camera opens CameraApi, and gallery storage opens the picker.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if (requestCode == PERMISSION_CAMERA) {
            if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                MyLog.e(this.javaClass.simpleName, "PERMISSION_CAMERA_DENIED")
                if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)){
                    return
                }
                else{
                    permissionNeededSettingDialogBox(getString(R.string.camera_permission_setting_description))
                }
            } else {
                ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), PERMISSION_WRITE_EXTERNAL_STORAGE_FROM_CAMERA)
            }
        }

        // Reached after the camera grant, or directly when the camera was already held. A grant
        // opens CameraApi under REQUEST_IMAGE_CAPTURE.
        if (requestCode == PERMISSION_WRITE_EXTERNAL_STORAGE_FROM_CAMERA) {
            if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                MyLog.e(this.javaClass.simpleName, "PERMISSION_WRITE_EXTERNAL_STORAGE_FROM_CAMERA_DENIED")
                if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)){
                    return
                }
                else{
                    permissionNeededSettingDialogBox(getString(R.string.camera_permission_setting_description))
                }
            } else {
                startActivityForResult(Intent(this, CameraApi::class.java), REQUEST_IMAGE_CAPTURE)
            }
        }

        // Requested only by the gallery button. A grant opens the picker.
        if (requestCode == PERMISSION_WRITE_EXTERNAL_STORAGE) {
            if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                MyLog.e(this.javaClass.simpleName, "PERMISSION_WRITE_EXTERNAL_STORAGE_DENIED")
                if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)){
                    return
                }
                else{
                    permissionNeededSettingDialogBox(getString(R.string.write_permission_setting_description))
                }
            } else {
                choosePictureFromGallery()
            }
        }
    }
}
