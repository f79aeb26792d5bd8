/*
 * Lets the user edit a product's nickname, send it to the server, and return the updated product
 * to the caller. A caller builds the start intent with getStartIntent, onCreate decodes the
 * product and fills the fields, and the toolbar save button runs addNickname when a connection
 * exists. addNickname shows progress, sends the trimmed name on an IO thread and handles the reply
 * on the main thread. Success sets a result and shows a tick before closing, a duplicate-name 400
 * marks the field, and other failures show a toast or a retry dialog.
 */
package com.solmetor.product

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.support.v4.view.ViewCompat
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.WindowManager
import com.google.gson.Gson
import com.solmetor.BleActivity
import com.solmetor.R
import com.solmetor.network.AddNickNameRequest
import com.solmetor.network.ApiHandler
import com.solmetor.network.CreateNewExternalProductResponse
import com.solmetor.network.GetProductResponse
import com.solmetor.network.NetworkConnectionStatusKt.TYPE_NOT_CONNECTED
import com.solmetor.util.ConstantsKt.ERROR_MSG_NICK_NAME_EXIST
import com.solmetor.util.CustomProgressBar
import io.reactivex.disposables.Disposable
import kotlinx.android.synthetic.main.activity_nick_name.*
import retrofit2.Response
import java.net.HttpURLConnection

class NickNameActivity: BleActivity() {
    /**
     * Set only from the intent extra in onCreate; onCreate reads its name and nickname, and
     * addNickname reads its uuid.
     */
    private lateinit var product: GetProductResponse
    private lateinit var customErrorDrawable: Drawable
    private lateinit var customProgress: CustomProgressBar
    /**
     * Held so onDestroy can dispose the pending save; each addNickname call, including a retry,
     * replaces it.
     */
    private var saveRequest: Disposable? = null
    /**
     * Returned through tagIdReceived; any broadcast it receives just shows the scanned-tag
     * notification.
     */
    private val tagIdReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            showNotification()
        }
    }

    /**
     * True while the progress dialog is hidden; showProgress uses it to choose between showing the
     * dialog and only changing its message.
     */
    private var isNotShowing = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_nick_name)

        toolbarBackButton?.setImageResource(R.drawable.ic_close_white)
        toolbarSaveButton.visibility = View.VISIBLE
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
        customProgress = CustomProgressBar(this)
        customErrorDrawable = getDrawable(R.drawable.ic_error_icon_orange)
        // setError draws this drawable at its bounds, so they are set once here to its intrinsic
        // size.
        customErrorDrawable.setBounds(0, 0, customErrorDrawable.intrinsicWidth, customErrorDrawable.intrinsicHeight)


        toolbarSaveButton.setOnClickListener {
            // When offline, no request is sent and the connection dialog is shown instead.
            if (connectionStatus.getConnectivityStatus(this) != TYPE_NOT_CONNECTED) {
                addNickname()
            } else {
                connectionStatusDialogBox()
            }
        }

        if (intent != null) {
            val nickNameProductGson = intent.getStringExtra(NICK_NAME_PRODUCT_PRODUCT_EXTRA_KEY)
            if (nickNameProductGson != null) {
                // The JSON comes from getStartIntent, which serialises a GetProductResponse with
                // Gson under the same key.
                product = Gson().fromJson(nickNameProductGson, GetProductResponse::class.java)
            }
        }

        tVNNProductName.text = product.name
        // A null nickname leaves the field empty.
        if (product.nickname != null) {
            editTextNickName.setText(product.nickname)
        }

        setupNotification(cABViewContainer)
        btnViewScannedTag?.setOnClickListener {
            notificationDialogBox()
        }
        imageViewNotificationForScanning?.setOnClickListener {
            dismissNotification()
        }

        editTextNickName.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                // Once any text is typed, the duplicate-name marking from addNickname is cleared:
                // the error text is emptied, the tint goes back to white and the error icon is
                // removed.
                if (s.toString().isNotEmpty()) {
                    val color = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) getColor(R.color.white) else resources.getColor(R.color.white)
                    val white = ColorStateList.valueOf(color)
                    errorText.text = ""
                    ViewCompat.setBackgroundTintList(editTextNickName, white)
                    editTextNickName.setError("", null)
                }
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

            }
        })

        // Keeps the keyboard shown whenever the field regains focus.
        editTextNickName.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
            }
        }
    }

    override val tagIdReceived: BroadcastReceiver get() {
        return tagIdReceiver
    }

    fun addNickname() {
        val savingMessage = getString(R.string.t_nickname_saving_nickname)
        showProgress(true, savingMessage)

        val nickName = editTextNickName.text.toString()
        // For example, "  Bob " is sent as "Bob", while "   " or "" is sent as null.
        val nickNameTrimmed =
            if (nickName.trim().isEmpty()) null else nickName.trim()
        val token = sharedPrefs.token
        // The request runs on the RxJava IO scheduler and both callbacks run on the Android main
        // thread, so the view updates below happen on the UI thread.
        saveRequest = ApiHandler.service.addNicknameToExternalProduct(token, product.uuid, AddNickNameRequest(nickNameTrimmed))
            .subscribeOn(io.reactivex.schedulers.Schedulers.io())
            .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
            .subscribe( { response: Response<CreateNewExternalProductResponse>? ->
                showProgress(false, "")
                val newProductResult = response!!.body()
                if (response.isSuccessful) {
                    val intent = Intent()
                    // The caller reads this JSON under NICK_NAME_PRODUCT_EXTRA; the result is set
                    // here, before showTick finishes the activity.
                    val newProductJson = Gson().toJson(newProductResult)
                    intent.putExtra(NICK_NAME_PRODUCT_EXTRA, newProductJson)
                    setResult(Activity.RESULT_OK, intent)
                    showTick()
                } else {
                    // Lowercasing lets the check below match regardless of case; a missing error
                    // body becomes the text "null".
                    val errorToastMessage = response.errorBody()?.string().toString().toLowerCase()
                    // Only a 400 whose lowercased body contains ERROR_MSG_NICK_NAME_EXIST counts
                    // as a duplicate name; any other failure shows the body text as a toast.
                    if (response.code() == HttpURLConnection.HTTP_BAD_REQUEST && errorToastMessage.contains(ERROR_MSG_NICK_NAME_EXIST)) {
                        // The brand colour tints the field to mark the duplicate-name error.
                        val brandColour = ColorStateList.valueOf(if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) getColor(R.color.complimentary_brandable) else resources.getColor(R.color.complimentary_brandable))
                        ViewCompat.setBackgroundTintList(editTextNickName, brandColour)
                        editTextNickName.setError("", customErrorDrawable)
                        errorText.setText(getString(R.string.e_edit_product_nickname_must_be_unique))
                        editTextNickName.requestFocus()
                    } else {
                        showToast(errorToastMessage)
                    }
                }
            }, { error: Throwable? ->
                showProgress(false,"")
                // The branches below match substrings of the exception message, and each matching
                // one opens a retry dialog whose action calls addNickname again.
                val errMsg = error!!.message.toString()
                // Connection problems offer a retry dialog
                if (errMsg.contains("timeout")) {
                    connectionTimeoutDialogBox {
                        addNickname()
                    }
                }
                else if (errMsg.contains("failed to connect to")) {
                    connectionTimeoutDialogBox {
                        addNickname()
                    }
                }
                else if (errMsg.contains("unexpected end of stream on Connection")) {
                    connectionTimeoutDialogBox {
                        addNickname()
                    }
                }
                // This toast runs for every error, including those that also opened the retry
                // dialog.
                showToast(errMsg)
            })
    }

    override fun onDestroy() {
        // Disposing the pending save stops its callbacks from running after the activity is
        // destroyed.
        saveRequest?.dispose()
        super.onDestroy()
    }

    fun showProgress(show: Boolean, message: String) {
        if (show) {
            // A second show call while the dialog is visible only swaps the message, so show runs
            // once per visible period.
            if (isNotShowing) {
                customProgress.show(message, true, false)
            } else {
                customProgress.setMessage(message)
            }
            isNotShowing = false
        } else {
            customProgress.notShow()
            isNotShowing = true
        }
    }

    private fun showTick() {
        customProgress.showTick()
        // A one-second timer with no tick work keeps the tick visible for 1000 ms, then hides the
        // dialog and finishes, returning the result set earlier.
        object: CountDownTimer(1000,1000) {
            override fun onFinish() {
                customProgress.notShow()
                finish()
            }
            override fun onTick(millisUntilFinished: Long) {

            }
        }.start()
    }

    companion object {
        const val NICK_NAME_PRODUCT_EXTRA = "NICK_NAME_PRODUCT_EXTRA"
        const val NICK_NAME_PRODUCT_PRODUCT_EXTRA_KEY = "nick_name_product"

        /**
         * Pairs with onCreate: the product is serialised to JSON under
         * NICK_NAME_PRODUCT_PRODUCT_EXTRA_KEY, which onCreate decodes.
         */
        fun getStartIntent(applicationContext: Context, product: GetProductResponse): Intent {
            val intent = Intent(applicationContext, NickNameActivity::class.java)
            val productJson = Gson().toJson(product)
            intent.putExtra(NICK_NAME_PRODUCT_PRODUCT_EXTRA_KEY, productJson)
            return intent
        }
    }

}
