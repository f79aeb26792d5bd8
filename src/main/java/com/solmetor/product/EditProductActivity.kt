/*
 * Lets the user edit an existing product. The screen is filled from intent extras, the user
 * changes the name, item number, details, up to three key-value rows and the photo, and saving
 * sends all of it to the server. Saving takes one of two paths. If the shared
 * Globals.productPicture holds a newly picked local file, uploadImageFile posts it first and
 * stores the returned uuid in imageUuid before calling editProduct; otherwise editProduct runs
 * straight away with the current imageUuid. Picking a photo runs through permission requests, the
 * camera or gallery, and an ImagePreview screen via onRequestPermissionsResult and
 * onActivityResult, with the picked path passed between them in Globals.productPicture. On success
 * the server's product is returned to the caller as JSON and the screen closes after a one-second
 * tick.
 */
package com.solmetor.product

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.provider.MediaStore
import android.support.constraint.ConstraintLayout
import android.support.v4.app.ActivityCompat
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import com.google.gson.Gson
import com.solmetor.BaseActivity
import com.solmetor.BleActivity
import com.solmetor.R
import com.solmetor.brand.seco.model.UploadImageResponse
import com.solmetor.network.ApiHandler
import com.solmetor.network.EditProductRequest
import com.solmetor.network.NetworkConnectionStatusKt.TYPE_NOT_CONNECTED
import com.solmetor.util.ConstantsKt.ERROR_MSG_EDIT_PRODUCT_PERMISSION_DENIED
import com.solmetor.util.ConstantsKt.ERROR_MSG_PRODUCT_NUMBER_ALREADY_EXIST
import com.solmetor.util.ConstantsKt.PERMISSION_CAMERA
import com.solmetor.util.ConstantsKt.PERMISSION_WRITE_EXTERNAL_STORAGE
import com.solmetor.util.ConstantsKt.PERMISSION_WRITE_EXTERNAL_STORAGE_FROM_CAMERA
import com.solmetor.util.ConstantsKt.REQUEST_IMAGE_CAPTURE
import com.solmetor.util.ConstantsKt.REQUEST_PREVIEW_IMAGE
import com.solmetor.util.ConstantsKt.REQUEST_SELECT_PHOTO
import com.solmetor.util.CameraApi
import com.solmetor.util.CustomDialogs
import com.solmetor.util.CustomProgressBar
import com.solmetor.util.Globals
import com.solmetor.util.Globals.INSTANCE as Globals
import com.solmetor.util.ImageCache.Companion as ImageCache
import com.solmetor.util.ImagePreview
import com.solmetor.util.MyLog.Companion as MyLog
import com.squareup.picasso.Picasso
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import retrofit2.Response
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import java.io.File

/**
 * Implements OnFocusChangeListener itself, so the single onFocusChange handler serves all nine
 * text fields registered in onCreate.
 */
open class EditProductActivity : BleActivity(), View.OnFocusChangeListener {
    /**
     * One OK dialog, built in onCreate and reused: editProduct rewrites its title, description and
     * button listener for each server error it shows.
     */
    lateinit var generalDialogBox: Dialog
    private lateinit var customProgress: CustomProgressBar
    private lateinit var customErrorDrawable: Drawable

    /**
     * Uuid of the product image sent in the edit request. It starts from the extra, is replaced by
     * the upload response and becomes "" when the photo is removed.
     */
    private var imageUuid = ""
    /**
     * Image location handed in by the caller and read only by loadImage. It stays nullable, so an
     * absent extra means no current photo.
     */
    private var image: String? = null

    /**
     * Identifies which product saveProduct edits; set once in onCreate and not changed afterwards.
     */
    private var productUuid = ""
    private var name = ""
    private var itemNumber = ""
    /**
     * Nullable so that editProduct can send null rather than an empty string when the details
     * field is blank.
     */
    private var details: String? = null
    /**
     * Initial texts for the three key-value rows. onCreate assigns them before init copies them
     * into the fields, so reading them any earlier would throw.
     */
    private lateinit var key1: String
    private lateinit var value1: String
    private lateinit var key2: String
    private lateinit var value2: String
    private lateinit var key3: String
    private lateinit var value3: String

    companion object {
        internal val TAG = EditProductActivity::class.java.name

        const val RESULT_CODE_FAILED = 1000

        const val PRODUCT_UUID_KEY = "PRODUCT_UUID"
        const val NAME_KEY = "NAME"
        const val ITEM_NUMBER_KEY = "ITEM_NUMBER"
        const val DETAILS_KEY = "DETAILS"
        const val IMAGE_KEY = "IMAGE"
        const val IMAGE_UUID_KEY = "IMAGE_UUID"
        const val KEY_1_KEY = "KEY_1"
        const val VALUE_1_KEY = "VALUE_1"
        const val KEY_2_KEY = "KEY_2"
        const val VALUE_2_KEY = "VALUE_2"
        const val KEY_3_KEY = "KEY_3"
        const val VALUE_3_KEY = "VALUE_3"

        /**
         * Result extra under which editProduct returns the server's response body, serialised to
         * JSON by Gson.
         */
        const val PRODUCT_EXTRA = "PRODUCT_EXTRA"

        /**
         * Every argument may be null. onCreate turns missing text values into "" except for the
         * image.
         */
        fun getStartIntent(
            applicationContext: Context,
            productUuid: String?,
            name: String?,
            itemNumber: String?,
            key1: String?,
            value1: String?,
            key2: String?,
            value2: String?,
            key3: String?,
            value3: String?,
            details: String?,
            image: String?,
            imageUuid: String?
        ): Intent {
            return Intent(applicationContext, EditProductActivity::class.java).apply {
                putExtra(PRODUCT_UUID_KEY, productUuid)
                putExtra(NAME_KEY, name)
                putExtra(ITEM_NUMBER_KEY, itemNumber)
                putExtra(KEY_1_KEY, key1)
                putExtra(VALUE_1_KEY, value1)
                putExtra(KEY_2_KEY, key2)
                putExtra(VALUE_2_KEY, value2)
                putExtra(KEY_3_KEY, key3)
                putExtra(VALUE_3_KEY, value3)
                putExtra(DETAILS_KEY, details)
                putExtra(IMAGE_KEY, image)
                putExtra(IMAGE_UUID_KEY, imageUuid)
            }
        }
    }

    /**
     * Any broadcast delivered here only triggers showNotification; the received intent is never
     * read.
     */
    override val tagIdReceived: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            showNotification()
        }
    }

    /**
     * The order of steps matters. Extras are read into the fields before init copies them into the
     * views, and customProgress and customErrorDrawable are created before the user can press
     * save.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_create_new_product)
        val toolbarBackButton =
            this.findViewById<ImageButton>(R.id.toolbarBackButton)
        toolbarBackButton?.setImageResource(R.drawable.ic_close_white)

        // Read the extras passed to this activity
        productUuid = intent.getStringExtra(PRODUCT_UUID_KEY).orEmpty()
        name = intent.getStringExtra(NAME_KEY).orEmpty()
        itemNumber = intent.getStringExtra(ITEM_NUMBER_KEY).orEmpty()
        details = intent.getStringExtra(DETAILS_KEY).orEmpty()
        // Every text extra falls back to "", so the lateinit fields are always initialised. Only
        // image stays null, which loadImage treats as no photo.
        image = intent.getStringExtra(IMAGE_KEY)
        imageUuid = intent.getStringExtra(IMAGE_UUID_KEY).orEmpty()
        key1 = intent.getStringExtra(KEY_1_KEY).orEmpty()
        value1 = intent.getStringExtra(VALUE_1_KEY).orEmpty()
        key2 = intent.getStringExtra(KEY_2_KEY).orEmpty()
        value2 = intent.getStringExtra(VALUE_2_KEY).orEmpty()
        key3 = intent.getStringExtra(KEY_3_KEY).orEmpty()
        value3 = intent.getStringExtra(VALUE_3_KEY).orEmpty()

        findViewById<EditText>(R.id.editTextCNPProductName).onFocusChangeListener = this
        findViewById<EditText>(R.id.editTextCNPProductNumber).onFocusChangeListener = this
        findViewById<EditText>(R.id.editTextCNPProductDetails).onFocusChangeListener = this
        findViewById<EditText>(R.id.editTextCNPSubject1).onFocusChangeListener = this
        findViewById<EditText>(R.id.editTextCNPComment1).onFocusChangeListener = this
        findViewById<EditText>(R.id.editTextCNPSubject2).onFocusChangeListener = this
        findViewById<EditText>(R.id.editTextCNPComment2).onFocusChangeListener = this
        findViewById<EditText>(R.id.editTextCNPSubject3).onFocusChangeListener = this
        findViewById<EditText>(R.id.editTextCNPComment3).onFocusChangeListener = this

        findViewById<Button>(R.id.toolbarSaveButton).visibility = View.VISIBLE
        generalDialogBox = CustomDialogs().generalDialogOk(this)

        findViewById<ConstraintLayout>(R.id.cNPAddPhotoContainer).setOnClickListener {
            showAddImageDialog()
        }

        findViewById<ConstraintLayout>(R.id.cNPSelectedPhotoContainer).setOnClickListener {
            deletePhotoDialogBox()
        }

        customProgress = CustomProgressBar(this)
        // setError with a drawable shows no icon unless the drawable has bounds, so they are set
        // once here to its intrinsic size and reused by noTextFound.
        customErrorDrawable = this.getDrawable(R.drawable.error_icon)!!
        customErrorDrawable.setBounds(
            0, 0, customErrorDrawable.intrinsicWidth,
            customErrorDrawable.intrinsicHeight
        )

        // Both branches check connectivity first and then the two required fields; they differ
        // only in whether a new local picture must be uploaded before the edit.
        findViewById<Button>(R.id.toolbarSaveButton).setOnClickListener {
            // A non-empty path means a photo was picked or taken on this screen and has not been
            // uploaded yet; in that case uploadImageFile calls editProduct itself.
            if (Globals.productPicture.isNotEmpty()) {
                if (connectionStatus.getConnectivityStatus(this) != TYPE_NOT_CONNECTED) {
                    if (checkValidity()) {
                        uploadImageFile()
                    }
                } else
                    connectionStatusDialogBox()
            } else {
                if (connectionStatus.getConnectivityStatus(this) != TYPE_NOT_CONNECTED) {
                    if (checkValidity()) {
                        editProduct()
                    }
                } else
                    connectionStatusDialogBox()
            }
        }

        val cABViewContainer = this.findViewById<ConstraintLayout>(R.id.cABViewContainer)
        // Attaches the scanned-tag notification view from BleActivity to this screen's container;
        // the next two listeners open its dialog or dismiss it.
        setupNotification(cABViewContainer)

        findViewById<Button>(R.id.btnViewScannedTag)?.setOnClickListener {
            notificationDialogBox()
        }

        val imageViewNotificationForScanning =
            findViewById<ImageButton>(R.id.imageViewNotificationForScanning)

        imageViewNotificationForScanning?.setOnClickListener {
            dismissNotification()
        }

        init()
    }

    override fun onDestroy() {
        super.onDestroy()
        // The picked photo path lives in a process-wide global, so it is cleared here; otherwise
        // the next screen reading Globals.productPicture would see this path. The media files
        // folder is deleted as well.
        Globals.productPicture = ""
        ImageCache.deleteMediaFilesFolder(this.applicationContext)
    }

    /**
     * checkTextValidity acts only on the name and number fields, so a blank name or number gets
     * the Required error when it loses focus, and other fields are not changed.
     */
    override fun onFocusChange(v: View?, hasFocus: Boolean) {
        val id = v?.id ?: return
        // on lost focus
        if (!hasFocus) {
            when (id) {
                R.id.editTextCNPProductName -> checkTextValidity(findViewById(R.id.editTextCNPProductName))
                R.id.editTextCNPProductNumber -> checkTextValidity(findViewById(R.id.editTextCNPProductNumber))
                R.id.editTextCNPProductDetails -> checkTextValidity(findViewById(R.id.editTextCNPProductDetails))
                R.id.editTextCNPSubject1 -> checkTextValidity(findViewById(R.id.editTextCNPSubject1))
                R.id.editTextCNPComment1 -> checkTextValidity(findViewById(R.id.editTextCNPComment1))
                R.id.editTextCNPSubject2 -> checkTextValidity(findViewById(R.id.editTextCNPSubject2))
                R.id.editTextCNPComment2 -> checkTextValidity(findViewById(R.id.editTextCNPComment2))
                R.id.editTextCNPSubject3 -> checkTextValidity(findViewById(R.id.editTextCNPSubject3))
                R.id.editTextCNPComment3 -> checkTextValidity(findViewById(R.id.editTextCNPComment3))
            }
            // on focus
        } else {
            when (id) {
                R.id.editTextCNPProductDetails -> checkTextValidity(findViewById(R.id.editTextCNPProductDetails))
                R.id.editTextCNPSubject1 -> checkTextValidity(findViewById(R.id.editTextCNPSubject1))
                R.id.editTextCNPComment1 -> checkTextValidity(findViewById(R.id.editTextCNPComment1))
                R.id.editTextCNPSubject2 -> checkTextValidity(findViewById(R.id.editTextCNPSubject2))
                R.id.editTextCNPComment2 -> checkTextValidity(findViewById(R.id.editTextCNPComment2))
                R.id.editTextCNPSubject3 -> checkTextValidity(findViewById(R.id.editTextCNPSubject3))
                R.id.editTextCNPComment3 -> checkTextValidity(findViewById(R.id.editTextCNPComment3))
            }
        }
    }

    private var isNotShowing = true
    /**
     * isNotShowing keeps the dialog count to one. For example, show(true, "Uploading") opens the
     * dialog, a later show(true, "Saving") only swaps its text, and show(false, "") hides it and
     * resets the flag.
     */
    internal fun showProgress(show: Boolean, message: String) {
        if (show) {
            if (isNotShowing) {
                customProgress.show(message, true, false)
            } else {
                customProgress.setMessage(message)
            }
        } else {
            customProgress.notShow()
        }
        isNotShowing = !show
    }

    internal fun showTick() {
        customProgress.showTick()

        // The single 1000 ms interval makes onTick irrelevant. After one second the tick is hidden
        // and the activity finishes; by then editProduct has already called setResult, which it
        // does synchronously after showTick returns.
        object : CountDownTimer(1000, 1000) {
            override fun onTick(millisUntilFinished: Long) {}
            override fun onFinish() {
                customProgress.notShow()
                finish()
            }
        }.start()
    }

    /**
     * Sends Globals.productPicture as a multipart JPEG and, on success, continues to editProduct
     * with the returned uuid. The progress dialog stays open across both requests and is closed
     * only on failure or by showTick.
     */
    internal fun uploadImageFile() {
        showProgress(true, getString(R.string.uploading_image))
        // Integer division drops the milliseconds; for example, 123456789 ms gives 123456 s, which
        // is sent along with the token.
        val timestampSeconds = System.currentTimeMillis() / 1000

        val file = File(Globals.productPicture)

        // The file is sent as image/jpeg under the form field name thumbnail, whatever its real
        // format.
        val requestBodyImage = RequestBody.create(MediaType.parse("image/jpeg"), file)
        val picture = MultipartBody.Part.createFormData("thumbnail", file.name, requestBodyImage)

        ApiHandler.uploadImageService.uploadImage(
            BaseActivity.sharedPrefs.token,
            timestampSeconds,
            picture
        )
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ response ->
                val uploadImageResponse: UploadImageResponse? = response.body()

                // If a successful response has no body, imageUuid stays unchanged and the edit
                // sends the previous uuid.
                if (response.isSuccessful) {
                    // Retrieve the new image uuid for the edit product request
                    uploadImageResponse?.let {
                        imageUuid = it.uuid
                    }

                    // Connectivity is checked again before the second request. If it is lost here,
                    // Globals.productPicture is still set, so the next press of save uploads the
                    // picture again.
                    if (connectionStatus.getConnectivityStatus(this) != TYPE_NOT_CONNECTED) {
                        editProduct()
                    } else {
                        showProgress(false, "")
                        connectionStatusDialogBox()
                    }
                } else {
                    showProgress(false, "")
                    val error = response.errorBody()?.string().toString().toLowerCase()
                    showToast(error)
                }

            }, { throwable ->
                showProgress(false, "")
                // Only these three message fragments open a retry dialog, and its action repeats
                // the whole upload. Every failure, matched or not, is also logged and shows the
                // connection-problem toast.
                val message = throwable.message.toString().toLowerCase()
                when {
                    message.contains("timeout") -> connectionTimeoutDialogBox {
                        uploadImageFile()
                    }
                    message.contains("failed to connect to") -> connectionTimeoutDialogBox {
                        uploadImageFile()
                    }
                    message.contains("unexpected end of stream on connection") -> connectionTimeoutDialogBox {
                        uploadImageFile()
                    }
                }
                MyLog.d(TAG, Log.getStackTraceString(throwable))
                showToast(getString(R.string.connection_problem))
            })
    }

    /**
     * Builds the request from the current field contents, not from the values read in onCreate, so
     * the user's edits are what get sent.
     */
    internal fun editProduct() {
        showProgress(true, getString(R.string.saving_product))

        // Custom key-value properties of the product
        val customProperties = ArrayList<Map<String, String>>()
        // A row is sent only when its trimmed key is non-empty, and its value is sent as typed.
        // For example, key Color with an empty value gives {Color=}, while an empty key with value
        // red drops the row.
        var key: String?
        var value: String?

        name = findViewById<EditText>(R.id.editTextCNPProductName).text.toString().trim()
        itemNumber = findViewById<EditText>(R.id.editTextCNPProductNumber).text.toString().trim()

        details =
            findViewById<EditText>(R.id.editTextCNPProductDetails)?.text.toString().trim()
        if (details.isNullOrEmpty()) {
            details = null
        }

        // Get the key and value
        key = findViewById<EditText>(R.id.editTextCNPSubject1)?.text?.toString()?.trim()
        // Cancel the key when it is empty
        if (key.isNullOrEmpty()) {
            key = null
        }
        value = findViewById<EditText>(R.id.editTextCNPComment1)?.text?.toString()?.trim()
        // cancel the value when both key and value are empty
        if (key.isNullOrEmpty()) {
            if (value.isNullOrEmpty()) {
                value = null
            }
        }
        // create an individual key-value
        if (key != null && value != null) {
            // create key-value
            val keyValue = linkedMapOf(key to value)
            // Each pair becomes its own one-entry map, so the list keeps the rows in order 1, 2, 3
            // and skipped rows leave no gaps. For example, if only rows 1 and 3 are filled, the
            // list holds two maps.
            customProperties.add(keyValue)
        }

        // Get the key and value
        key = findViewById<EditText>(R.id.editTextCNPSubject2)?.text?.toString()?.trim()
        // Cancel the key when it is empty
        if (key.isNullOrEmpty()) {
            key = null
        }
        value = findViewById<EditText>(R.id.editTextCNPComment2)?.text?.toString()?.trim()
        // cancel the value when both key and value are empty
        if (key.isNullOrEmpty()) {
            if (value.isNullOrEmpty()) {
                value = null
            }
        }
        // create an individual key-value
        if (key != null && value != null) {
            // create key-value
            val keyValue = linkedMapOf(key to value)
            customProperties.add(keyValue)
        }

        // Get the key and value
        key = findViewById<EditText>(R.id.editTextCNPSubject3)?.text?.toString()?.trim()
        // Cancel the key when it is empty
        if (key.isNullOrEmpty()) {
            key = null
        }
        value = findViewById<EditText>(R.id.editTextCNPComment3)?.text?.toString()?.trim()
        // cancel the value when both key and value are empty
        if (key.isNullOrEmpty()) {
            if (value.isNullOrEmpty()) {
                value = null
            }
        }
        // create an individual key-value
        if (key != null && value != null) {
            // create key-value
            val keyValue = linkedMapOf(key to value)
            customProperties.add(keyValue)
        }

        // saveProduct is open, so the runtime class picks the endpoint; in this class the product
        // uuid goes with the editProduct call.
        saveProduct(
            BaseActivity.sharedPrefs.token,
            productUuid,
            EditProductRequest(imageUuid, name, itemNumber, details, customProperties)
        )
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ response ->
                val editProductResponse = response.body()

                if (response.isSuccessful) {
                    // showTick only starts a timer before finishing, so the result set on the
                    // following lines is in place before finish runs.
                    showTick()
                    val returnIntent = Intent()
                    val jsonProduct = Gson().toJson(editProductResponse)
                    returnIntent.putExtra(PRODUCT_EXTRA, jsonProduct)
                    putResultExtras(returnIntent)
                    setResult(Activity.RESULT_OK, returnIntent)
                } else {
                    showProgress(false, "")
                    // Server errors are matched on the lowercased body. Two known messages get a
                    // dialog, and any other text is shown as a toast.
                    val error = response.errorBody()?.string().toString().toLowerCase()
                    if (error.contains(ERROR_MSG_PRODUCT_NUMBER_ALREADY_EXIST)) {
                        // The shared dialog's texts and OK listener are rewritten on each use,
                        // because the same instance serves both messages.
                        generalDialogBox.findViewById<TextView>(R.id.textViewDialogTitle).text =
                            getString(R.string.product_already_exist)
                        generalDialogBox.findViewById<TextView>(R.id.textViewDialogDescription).text =
                            getString(R.string.product_exist_message)

                        generalDialogBox.findViewById<Button>(R.id.btnDialogGeneralOK)
                            .setOnClickListener {
                                generalDialogBox.dismiss()
                            }
                        generalDialogBox.show()

                    } else if (error.contains(ERROR_MSG_EDIT_PRODUCT_PERMISSION_DENIED)) {
                        generalDialogBox.findViewById<TextView>(R.id.textViewDialogTitle).text =
                            getString(R.string.permission_denied)
                        generalDialogBox.findViewById<TextView>(R.id.textViewDialogDescription).text =
                            getString(R.string.edit_permission_denied)

                        generalDialogBox.findViewById<Button>(R.id.btnDialogGeneralOK)
                            .setOnClickListener {
                                generalDialogBox.dismiss()
                            }
                        generalDialogBox.show()
                    } else {
                        showToast(error)
                    }
                }

            }, { throwable ->
                showProgress(false, "")
                // Same retry rule as in uploadImageFile, but the retry repeats only the edit,
                // which reads the fields again.
                val message = throwable.message.toString().toLowerCase()
                when {
                    message.contains("timeout") -> connectionTimeoutDialogBox {
                        editProduct()
                    }
                    message.contains("failed to connect to") -> connectionTimeoutDialogBox {
                        editProduct()
                    }
                    message.contains("unexpected end of stream on connection") -> connectionTimeoutDialogBox {
                        editProduct()
                    }
                }
                MyLog.d(TAG, Log.getStackTraceString(throwable))
                showToast(getString(R.string.connection_problem))
            })
    }

    /** Sends the product; CreateNewProductActivity creates it instead. */
    internal open fun saveProduct(token: String, productUuid: String, request: EditProductRequest): Observable<out Response<*>> =
        ApiHandler.service.editProduct(token, productUuid, request)

    /** Extras the caller reads besides PRODUCT_EXTRA; an edit has none. */
    internal open fun putResultExtras(returnIntent: Intent) {}

    /**
     * Copies the values read from the intent into the fields. It runs last in onCreate, when both
     * the views and the extras are ready; a missing details extra shows as an empty field.
     */
    private fun init() {
        findViewById<EditText>(R.id.editTextCNPProductName).setText(name)
        findViewById<EditText>(R.id.editTextCNPProductNumber).setText(itemNumber)
        findViewById<EditText>(R.id.editTextCNPProductDetails).setText(details)
        findViewById<EditText>(R.id.editTextCNPSubject1).setText(key1)
        findViewById<EditText>(R.id.editTextCNPComment1).setText(value1)
        findViewById<EditText>(R.id.editTextCNPSubject2).setText(key2)
        findViewById<EditText>(R.id.editTextCNPComment2).setText(value2)
        findViewById<EditText>(R.id.editTextCNPSubject3).setText(key3)
        findViewById<EditText>(R.id.editTextCNPComment3).setText(value3)

        loadImage()
    }

    /**
     * Only a non-empty image swaps the add-photo container for the photo view, and Picasso then
     * loads the image into it asynchronously; otherwise the containers keep their layout state.
     */
    private fun loadImage() {
        if (!image.isNullOrEmpty()) {
            findViewById<ConstraintLayout>(R.id.cNPAddPhotoContainer).visibility = View.GONE
            findViewById<ConstraintLayout>(R.id.cNPSelectedPhotoContainer).visibility =
                View.VISIBLE

            // using Picasso load image
            Picasso.get().load(image).into(
                findViewById<ImageView>(
                    R.id.imageViewCNPPhoto
                )
            )
        }
    }

    /**
     * A new dialog is built on each call. The camera path needs CAMERA and then
     * WRITE_EXTERNAL_STORAGE before CameraApi starts; each missing permission is requested, and
     * the flow continues in onRequestPermissionsResult.
     */
    private fun showAddImageDialog() {
        val addImageDialogBox = CustomDialogs().addImageDialog(this)

        addImageDialogBox.findViewById<Button>(R.id.btnCamera).setOnClickListener {
            if (ActivityCompat.checkSelfPermission(
                    this,
                    Manifest.permission.CAMERA
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                // camera permission request
                ActivityCompat.requestPermissions(
                    this,
                    arrayOf(Manifest.permission.CAMERA),
                    PERMISSION_CAMERA
                )
            } else {
                if (ActivityCompat.checkSelfPermission(
                        this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                    ) != PackageManager.PERMISSION_GRANTED
                ) {
                    // write permission request coming from the camera
                    ActivityCompat.requestPermissions(
                        this,
                        arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                        PERMISSION_WRITE_EXTERNAL_STORAGE_FROM_CAMERA
                    )
                } else {
                    val cameraIntent = Intent(this, CameraApi::class.java)
                    // image capture request
                    startActivityForResult(cameraIntent, REQUEST_IMAGE_CAPTURE)
                }
            }

            // The dialog closes in every branch, including when a permission prompt has just been
            // requested.
            addImageDialogBox.dismiss()
        }
        addImageDialogBox.findViewById<Button>(R.id.btnGallery).setOnClickListener {
            // Below Android M the permission is granted at install, so the gallery opens at once.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // On Android M and above, a missing storage permission is requested, and the
                // gallery opens from onRequestPermissionsResult once it is granted.
                if (ActivityCompat.checkSelfPermission(
                        this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                    ) != PackageManager.PERMISSION_GRANTED
                ) {
                    // write permission request coming from the gallery
                    ActivityCompat.requestPermissions(
                        this,
                        arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                        PERMISSION_WRITE_EXTERNAL_STORAGE
                    )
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
     * Swaps the add-photo container for the photo view and shows the picture at the given path;
     * both camera and gallery results use it.
     */
    private fun setPicture(imagePath: String) {
        findViewById<ConstraintLayout>(R.id.cNPAddPhotoContainer).visibility = View.GONE
        findViewById<ConstraintLayout>(R.id.cNPSelectedPhotoContainer).visibility = View.VISIBLE
        findViewById<ImageView>(R.id.imageViewCNPPhoto).setImageURI(Uri.parse(imagePath))
    }

    /**
     * Clearing both imageUuid and Globals.productPicture means the next save skips the upload and
     * sends an empty image uuid.
     */
    private fun removePicture() {
        findViewById<ImageView>(R.id.imageViewCNPPhoto).setImageURI(null)
        imageUuid = ""

        Globals.productPicture = ""
        findViewById<ConstraintLayout>(R.id.cNPAddPhotoContainer).visibility = View.VISIBLE
        findViewById<ConstraintLayout>(R.id.cNPSelectedPhotoContainer).visibility = View.GONE
    }

    /**
     * The picked image comes back in onActivityResult under REQUEST_SELECT_PHOTO.
     */
    private fun choosePictureFromGallery() {
        val galleryIntent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
        galleryIntent.type = "image/*"
        // select photo request
        startActivityForResult(galleryIntent, REQUEST_SELECT_PHOTO)
    }

    /**
     * Confirmation shown when the current photo is tapped; only the right-hand button removes the
     * photo.
     */
    private fun deletePhotoDialogBox() {
        val dialogBox = CustomDialogs().generalDialogTwoButton(this)
        dialogBox.findViewById<TextView>(R.id.textViewDialogGeneralTwoButtonTitle).text =
            getString(
                R.string.delete_photo
            )
        dialogBox.findViewById<TextView>(R.id.textViewDialogGeneralTwoButtonDescription).text =
            getString(
                R.string.the_uploaded_photo_will_be_deleted
            )
        dialogBox.findViewById<Button>(R.id.btnDialogGeneralRight1).text = getString(R.string.delete)
        dialogBox.findViewById<Button>(R.id.btnDialogGeneralLeft2).text = getString(R.string.cancel)

        dialogBox.findViewById<Button>(R.id.btnDialogGeneralRight1).setOnClickListener {
            removePicture()
            dialogBox.dismiss()
        }

        dialogBox.findViewById<Button>(R.id.btnDialogGeneralLeft2).setOnClickListener {
            dialogBox.dismiss()
        }

        dialogBox.show()
    }

    /**
     * Permission results continue the photo flows. A granted camera permission asks next for
     * storage, a granted storage-from-camera opens CameraApi, and a granted storage-from-gallery
     * opens the gallery. On denial, when no rationale would be shown any more, a dialog pointing
     * to the settings appears instead.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        // camera permission
        if (requestCode == PERMISSION_CAMERA) {
            // Only the first result is read, because each request here asks for a single
            // permission.
            if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                MyLog.e(
                    this.javaClass.simpleName,
                    "PERMISSION_CAMERA_DENIED"
                )
                if (!ActivityCompat.shouldShowRequestPermissionRationale(
                        this,
                        android.Manifest.permission.CAMERA
                    )
                ) {
                    val camera = getString(R.string.camera_permission_setting_description)
                    permissionNeededSettingDialogBox(camera)
                }
                return
            } else {
                // The storage result comes back to this method under
                // PERMISSION_WRITE_EXTERNAL_STORAGE_FROM_CAMERA, and that branch opens the camera.
                ActivityCompat.requestPermissions(
                    this,
                    arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                    PERMISSION_WRITE_EXTERNAL_STORAGE_FROM_CAMERA
                )
            }
        }

        // write permission coming from the camera
        if (requestCode == PERMISSION_WRITE_EXTERNAL_STORAGE_FROM_CAMERA) {
            if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                MyLog.e(
                    this.javaClass.simpleName,
                    "PERMISSION_WRITE_EXTERNAL_STORAGE_FROM_CAMERA_DENIED"
                )
                if (!ActivityCompat.shouldShowRequestPermissionRationale(
                        this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                    )
                ) {
                    // The camera settings text is reused here because this storage request belongs
                    // to the camera flow.
                    val camera = getString(R.string.camera_permission_setting_description)
                    permissionNeededSettingDialogBox(camera)
                }
                return
            } else {
                val cameraIntent =
                    Intent(this, CameraApi::class.java)
                startActivityForResult(cameraIntent, REQUEST_IMAGE_CAPTURE)
            }
        }

        // write permission coming from the gallery
        if (requestCode == PERMISSION_WRITE_EXTERNAL_STORAGE) {
            if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                MyLog.e(
                    javaClass.simpleName,
                    "PERMISSION_WRITE_EXTERNAL_STORAGE_DENIED"
                )
                if (!ActivityCompat.shouldShowRequestPermissionRationale(
                        this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                    )
                ) {
                    val writePermission = getString(R.string.write_permission_setting_description)
                    permissionNeededSettingDialogBox(writePermission)
                }
            } else {
                choosePictureFromGallery()
            }
        }
    }

    /**
     * Handles three request codes. A capture shows the path already held in
     * Globals.productPicture. A gallery pick resolves the file path and goes through ImagePreview.
     * The preview's result either shows the picture or, when cancelled, clears it and reopens the
     * gallery.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // save picture
        if (resultCode == Activity.RESULT_OK) {
            // image capture
            if (requestCode == REQUEST_IMAGE_CAPTURE) {
                setPicture(Globals.productPicture)
            }

            // select photo
            if (requestCode == REQUEST_SELECT_PHOTO) {
                // The MediaStore DATA column gives the file path behind the picked content Uri,
                // and the first row of the query is used.
                val uriSelectedImage = data!!.data
                val filePath = arrayOf(MediaStore.Images.Media.DATA)
                val cursor = contentResolver.query(uriSelectedImage, filePath, null, null, null)
                cursor.moveToFirst()

                val imagePath = cursor.getString(cursor.getColumnIndex(filePath[0]))
                cursor.close()

                // Receives both the Uri and the resolved path; the path it returns is the one
                // shown and later uploaded.
                val validImagePath = checkAndUpdateSelectedImage(
                    this,
                    uriSelectedImage,
                    imagePath
                )

                // Stored globally, so the later preview result, setPicture and the upload all read
                // the same path.
                Globals.productPicture = validImagePath

                val imagePreview = Intent(this, ImagePreview::class.java)
                imagePreview.putExtra("activity", this.javaClass.name)
                // picture display
                startActivityForResult(imagePreview, REQUEST_PREVIEW_IMAGE)
            }

            // picture display
            if (requestCode == REQUEST_PREVIEW_IMAGE) {
                setPicture(Globals.productPicture)
            }
        }

        // reopen the gallery when the preview is cancelled
        if ((resultCode == Activity.RESULT_CANCELED)) {
            // A cancelled preview discards the picked path, so save will not upload it, and the
            // gallery opens again for a new pick.
            if (requestCode == REQUEST_PREVIEW_IMAGE) {
                Globals.productPicture = ""
                choosePictureFromGallery()
            }
        }
    }

    /**
     * The name is checked before the number, and only the first blank field is flagged. For
     * example, with both blank only the name gets the error and the focus; the number is checked
     * on the next save.
     */
    private fun checkValidity(): Boolean {
        // Mandatory input
        var focusedId: Int

        // Check validity
        if (noTextFound(findViewById(R.id.editTextCNPProductName))) {
            focusedId = R.id.editTextCNPProductName
        } else if (noTextFound(findViewById(R.id.editTextCNPProductNumber))) {
            focusedId = R.id.editTextCNPProductNumber
        } else {
            return true
        }

        // Focus on the error EditText
        findViewById<EditText>(focusedId).requestFocus()
        return false
    }

    /**
     * Returns true for blank or whitespace-only text, such as three spaces, and marks the field
     * with the Required error as a side effect.
     */
    private fun noTextFound(editText: EditText): Boolean {
        val value = editText.text.toString().trim()
        if (value.isEmpty()) {
            editText.setError(getString(R.string.required), customErrorDrawable)
            return true
        }
        return false
    }

    /**
     * Compares the given view by instance against the two required fields; any other EditText
     * returns without a check.
     */
    private fun checkTextValidity(editText: EditText) {
        if (editText == findViewById<EditText>(R.id.editTextCNPProductName)) {
            noTextFound(findViewById<EditText>(R.id.editTextCNPProductName))
            return
        }

        if (editText == findViewById<EditText>(R.id.editTextCNPProductNumber)) {
            noTextFound(findViewById<EditText>(R.id.editTextCNPProductNumber))
            return
        }
    }
}
