/*
 * Lets the user edit the current group's details and save them to the server. On start, onCreate
 * wires focus validation, builds the country spinner and then calls getGroupInformation, which
 * fills the form from the server. setCountryList must run first because that load uses spinner and
 * adapter. The private fields act as a staging area: the load sets country, active and isPrivate,
 * and editGroup refreshes the rest from the form before building one CreateCustomerGroup request.
 * checkValidity, checkTextValidity and noTextFound share one required-field rule, and showProgress
 * and showTick drive a single CustomProgressBar through the save.
 */
package com.solmetor.group

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.CountDownTimer
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ListPopupWindow
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView

import com.solmetor.BleActivity
import com.solmetor.R
import com.solmetor.network.ApiHandler
import com.solmetor.network.CreateCustomerGroup
import com.solmetor.network.NetworkConnectionStatusKt.TYPE_NOT_CONNECTED
import com.solmetor.util.ConstantsKt.ERROR_MSG_CUSTOMER_GROUP_NAME_EXIST
import com.solmetor.util.ConstantsKt.ERROR_MSG_PERMISSION_DENIED
import com.solmetor.util.ConstantsKt.ERROR_MSG_USER_ALREADY_MEMBER_OF_A_GROUP
import com.solmetor.util.CustomDialogs
import com.solmetor.util.CustomProgressBar
import com.solmetor.util.LocaleUtil
import com.solmetor.util.MyLog.Companion as MyLog
import com.solmetor.util.User
import com.solmetor.util.User.INSTANCE as User

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.util.Locale

import kotlinx.android.synthetic.main.activity_edit_group.*

class EditGroupActivity : BleActivity(), View.OnFocusChangeListener, AdapterView.OnItemSelectedListener {

    val TAG = EditGroupActivity::class.java.name
    private var name = ""
    private var description = ""
    // No field on this screen edits active or isPrivate, so the values loaded by
    // getGroupInformation are sent back unchanged in editGroup.
    private var active = true
    private var isPrivate = false
    // These staging fields are overwritten from the trimmed form text at the start of each
    // editGroup call.
    private var company = ""
    private var postCode = ""
    private var city = ""
    private var country = ""
    private var customerAddresses1 = ""
    private var customerAddresses2: String? = null
    private lateinit var customProgress: CustomProgressBar
    lateinit var generalDialogBox: Dialog
    lateinit var customErrorDrawable: Drawable
    private lateinit var adapter: ArrayAdapter<String>
    lateinit var spinner: Spinner
    // True while the progress bar is hidden; showProgress reads it to choose between opening the
    // bar and only changing its message.
    private var isNotShowing = true

    // Every broadcast this receiver gets shows the scanned-tag notification, whatever the intent
    // holds.
    override val tagIdReceived: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            showNotification()
        }
    }

    @SuppressLint("CheckResult")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_group)

        //change Back button Icon
        toolbarBackButton?.setImageResource(R.drawable.ic_close_white)
        //show SAVE button
        toolbarSaveButton.setVisibility(View.VISIBLE)

        //Check Group-Name is filled
        editTextEGGroupName.onFocusChangeListener = this
        //Check Description is filled
        editTextEGDescription.onFocusChangeListener = this
        //Check Company is filled
        editTextEGCompanyName.onFocusChangeListener = this
        //Check Address is filled
        editTextEGAddress1.onFocusChangeListener = this
        // Check Address 2 is filled
        editTextEGAddress2.onFocusChangeListener = this
        //Check Postal-Code
        editTextEGPostcode.onFocusChangeListener = this
        //Check City
        editTextEGCity.onFocusChangeListener = this
        //set country list
        setCountryList()

        // TextView.setError with an icon needs the drawable's bounds already set, so they are
        // fixed here once at the drawable's own size and reused for every field error.
        customProgress = CustomProgressBar(this)
        generalDialogBox = CustomDialogs().generalDialogOk(this)
        customErrorDrawable = getDrawable(R.drawable.error_icon)
        customErrorDrawable.setBounds(
            0,
            0,
            customErrorDrawable.intrinsicWidth,
            customErrorDrawable.intrinsicHeight
        )
        toolbarSaveButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // editGroup runs only when the connectivity status is not TYPE_NOT_CONNECTED;
                // otherwise the connection dialog is shown and nothing is validated or sent.
                if (connectionStatus.getConnectivityStatus(this@EditGroupActivity) != TYPE_NOT_CONNECTED) {
                    editGroup()
                }
                else{
                    connectionStatusDialogBox()
                }

            }
        })

        /**
         Prepare to receive "tag received receiver receiver,
         to be ready while in other activity and TAG was scanned"
         */
        setupNotification(cABViewContainer)

        btnViewScannedTag?.setOnClickListener { notificationDialogBox() }
        imageViewNotificationForScanning?.setOnClickListener { dismissNotification() }

        // This must stay after setCountryList, because the load selects a country through spinner
        // and adapter, which are lateinit and set there.
        getGroupInformation()

    }


    // Fetches the current group by User.userCurrentGroupUuid on the io scheduler and writes the
    // result into the form on the main thread.
    @SuppressLint("CheckResult")
    fun getGroupInformation() {
        updateGroupInfo()
        ApiHandler.service
            .getGroupInformation(sharedPrefs.token, User.userCurrentGroupUuid)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                {   //onNext

                    if (it.isSuccessful) {
                        if (it.body() != null) {
                            //show retrieved information
                            editTextEGGroupName.setText(it.body()?.name)
                            editTextEGDescription.setText(it.body()?.description)
                            editTextEGCompanyName.setText(it.body()?.company_name)
                            editTextEGPostcode.setText(it.body()?.post_code)
                            editTextEGCity.setText(it.body()?.city)
                            //set country
                            country = LocaleUtil().getCountryName(it.body()!!.country)
                            //set first address
                            editTextEGAddress1.setText(it.body()?.customer_addresses?.get(0))
                            //set active
                            active = it.body()!!.active
                            //set private
                            isPrivate = it.body()!!.private

                            // This replaces the device-locale default chosen in setCountryList
                            // with the group's stored country.
                            spinner.setSelection(adapter.getPosition(country))
                            //set second address (if available)
                            if (it.body()!!.customer_addresses.size > 1){
                                editTextEGAddress2.setText(it.body()?.customer_addresses?.get(1))
                            }

                        }
                    }
                    else {
                        //get ErrorBody
                        val errorResponse = it.errorBody()?.string().toString()
                        // The raw error body is lowercased and shown as a toast; no fields are
                        // changed.
                        showToast(errorResponse.toLowerCase())
                    }
                },
                {   //onError
                    //handle connection timeout
                    val errorMessage = it.message.toString()
                    // A timeout message or a "failed to connect to" message opens a dialog whose
                    // callback calls getGroupInformation again. The log and toast below still run
                    // in both cases.
                    if (errorMessage.contains("timeout")) {
                        connectionTimeoutDialogBox {
                            getGroupInformation()
                        }
                    } else if (errorMessage.contains("failed to connect to")) {
                        connectionTimeoutDialogBox {
                            getGroupInformation()
                        }
                    }
                    // other errors
                    MyLog.d(TAG, Log.getStackTraceString(it))
                    showToast("Error${it.message}")

                }
            )

    }


    // Validates, gathers the trimmed form values into the staging fields, and sends them with the
    // current group uuid. Success updates the cached group on User and closes the screen.
    @SuppressLint("CheckResult")
    fun editGroup() {
        // checkValidity stops at the first empty required field and focuses it, so nothing is sent
        // and no progress is shown.
        if (checkValidity()) {
            val addressList: MutableList<String> = ArrayList()

            name = editTextEGGroupName.text.toString().trim()
            description = editTextEGDescription.text.toString().trim()
            company = editTextEGCompanyName.text.toString().trim()
            postCode = editTextEGPostcode.text.toString().trim()
            city = editTextEGCity.text.toString().trim()
            // The spinner holds display names, so the name is turned back into a country code for
            // the request. This replaces the display name that onItemSelected wrote into country.
            country = LocaleUtil().getCountryCode(this, spinner.selectedItem.toString().trim())
            //first address
            customerAddresses1 = editTextEGAddress1.text.toString().trim()
            addressList.add(customerAddresses1)

            // add second address, if it is availabe (in case address 2 text field is not empty)
            if (! editTextEGAddress2.text.isNullOrEmpty()){
                customerAddresses2 = editTextEGAddress2.text.toString().trim()
                addressList.add(customerAddresses2!!)
            }

            val msg = getString(R.string.saving_group)
            showProgress(true, msg)

            ApiHandler.service
                .editGroupInformation(
                    sharedPrefs.token,
                    User.userCurrentGroupUuid,
                    CreateCustomerGroup(
                        name,
                        description,
                        active,
                        isPrivate,
                        company,
                        postCode,
                        city,
                        country,
                        addressList
                    )
                )
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    {   //onNext
                        // The progress bar is hidden before any branch so that error dialogs and
                        // toasts are not drawn under it.
                        showProgress(false, "")

                        if (it.isSuccessful) {
                            // Both values come from the response body, not the form, so later
                            // screens that read User see the names the server stored.
                            User.userCurrentGroupUuid = it.body()!!.uuid
                            User.userCurrentGroupName = it.body()!!.name
                            showTick()
                        } else {
                            //get ErrorBody
                            val errorResponse = it.errorBody()?.string().toString()
                            val error = errorResponse.toLowerCase()

                            // Error bodies are matched by substring against the lowercased text,
                            // in this order; only the first match is handled, and unmatched errors
                            // are shown as a toast.
                            if (error.contains(ERROR_MSG_CUSTOMER_GROUP_NAME_EXIST)) {
                                editTextEGGroupName.setError(
                                    getString(R.string.group_name_exist),
                                    customErrorDrawable
                                )
                                editTextEGGroupName.requestFocus()
                            } else if (error.contains(ERROR_MSG_USER_ALREADY_MEMBER_OF_A_GROUP)) {
                                // generalDialogBox is one shared dialog, so each branch sets its
                                // title, description and OK listener again before showing it.
                                generalDialogBox.findViewById<TextView>(R.id.textViewDialogTitle).text =
                                    getString(R.string.user_already_member_title)
                                generalDialogBox.findViewById<TextView>(R.id.textViewDialogDescription).text =
                                    getString(R.string.user_already_member_description)
                                generalDialogBox.findViewById<Button>(R.id.btnDialogGeneralOK)
                                    .setOnClickListener(object : View.OnClickListener {
                                        override fun onClick(view: View) {
                                            generalDialogBox.dismiss()
                                        }
                                    })
                                generalDialogBox.show()

                            } else if (error.contains(ERROR_MSG_PERMISSION_DENIED)) {
                                generalDialogBox.findViewById<TextView>(R.id.textViewDialogTitle).text =
                                    getString(R.string.permission_denied)
                                generalDialogBox.findViewById<TextView>(R.id.textViewDialogDescription).text =
                                    getString(R.string.permission_denied_description)
                                generalDialogBox.findViewById<Button>(R.id.btnDialogGeneralOK)
                                    .setOnClickListener(object : View.OnClickListener {
                                        override fun onClick(view: View) {
                                            generalDialogBox.dismiss()
                                            // For permission denied, OK also closes the activity,
                                            // while the already-member dialog only dismisses.
                                            finish()
                                        }
                                    })
                                generalDialogBox.show()

                            } else{
                                showToast(error)
                            }


                        }

                    },
                    {   //onError
                        showProgress(false, "")
                        //handle connection timeout
                        val errorMessage = it.message.toString()
                        // Same retry handling as in getGroupInformation, except that the retry
                        // calls editGroup, which validates the form again before sending.
                        if (errorMessage.contains("timeout")) {
                            connectionTimeoutDialogBox {
                                editGroup()
                            }
                        } else if (errorMessage.contains("failed to connect to")) {
                            connectionTimeoutDialogBox {
                                editGroup()
                            }
                        }
                        // other errors
                        MyLog.d(TAG, Log.getStackTraceString(it))
                        showToast("Error${it.message}")

                    }
                )
        }

    }

    // On gaining focus only address 2 is checked; on losing focus each known field is checked, so
    // an empty required field is marked when the user leaves it.
    override fun onFocusChange(view: View?, hasFocus: Boolean) {
        when {
            hasFocus -> {
                when {
                    view == null -> return
                    view.id == editTextEGAddress2.id -> {
                        // checkTextValidity has no branch for address 2, so this call and the one
                        // below fall through to its else and mark nothing.
                        checkTextValidity(editTextEGAddress2)
                    }
                    else -> return
                }
            }
            else -> when {
                view == null -> return
                view.id == editTextEGGroupName.id -> {
                    checkTextValidity(editTextEGGroupName)

                }
                view.id == editTextEGDescription.id -> {
                        checkTextValidity(editTextEGDescription)
                }
                view.id == editTextEGCompanyName.id -> {
                            checkTextValidity(editTextEGCompanyName)
                }
                view.id == editTextEGAddress1.id -> {
                                checkTextValidity(editTextEGAddress1)
                }
                view.id == editTextEGAddress2.id -> {
                                    checkTextValidity(editTextEGAddress2)
                }
                view.id == editTextEGPostcode.id -> {
                                        checkTextValidity(editTextEGPostcode)
                }
                view.id == editTextEGCity.id -> {
                                            checkTextValidity(editTextEGCity)
                }
                else -> return

            }
        }
    }

    // The order of the branches sets which empty field gets focus. For example, with both
    // description and city empty, only description is marked and focused.
    private fun checkValidity(): Boolean {
        return when {
            noTextFound(editTextEGGroupName) -> {
                editTextEGGroupName.requestFocus()
                false
            }
            noTextFound(editTextEGDescription) -> {
                editTextEGDescription.requestFocus()
                false
            }
            noTextFound(editTextEGCompanyName) -> {
                editTextEGCompanyName.requestFocus()
                false
            }
            noTextFound(editTextEGAddress1) -> {
                editTextEGAddress1.requestFocus()
                false
            }
            noTextFound(editTextEGPostcode) -> {
                editTextEGPostcode.requestFocus()
                false
            }
            noTextFound(editTextEGCity) -> {
                editTextEGCity.requestFocus()
                false
            }
            else -> true
        }
    }

    // The Boolean from noTextFound is dropped here; the call is made only to set or skip the error
    // icon on the field.
    private fun checkTextValidity(editText: EditText) {
        when (editText) {
            editTextEGGroupName -> noTextFound(editTextEGGroupName)
            editTextEGDescription -> noTextFound(editTextEGDescription)
            editTextEGCompanyName -> noTextFound(editTextEGCompanyName)
            editTextEGAddress1 -> noTextFound(editTextEGAddress1)
            editTextEGPostcode -> noTextFound(editTextEGPostcode)
            editTextEGCity -> noTextFound(editTextEGCity)
            else -> return
        }
    }


    // Text is trimmed before the test, so a field holding only spaces counts as empty and gets the
    // required error.
    private fun noTextFound(editText: EditText): Boolean {
        return when {
            editText.text.toString().trim().isEmpty() -> {
                editText.setError(getString(R.string.required), customErrorDrawable)
                true
            }
            else -> false
        }

    }

    // Sets up the country spinner and its adapter, picks a default country, and replaces the
    // spinner's tap behaviour.
    private fun setCountryList() {
        spinner = findViewById(R.id.spinnerEGCountry)
        try {
            // This reflection reaches Spinner's private mPopup to cap the drop-down at 600 pixels.
            // If the field is missing, inaccessible or not a ListPopupWindow, the exception is
            // caught and the popup keeps its default height.
            val popup = Spinner::class.java.getDeclaredField("mPopup")
            popup.setAccessible(true)

            // Get private mPopup member variable and try cast to ListPopupWindow
            val popupWindow = popup.get(spinner) as ListPopupWindow

            // Set popupWindow height to 600px
            popupWindow.height = 600
        } catch (e: NoClassDefFoundError) {
            // silently fail...
        } catch (e: ClassCastException) {
        } catch (e: NoSuchFieldException) {
        } catch (e: IllegalAccessException) {
        }

        val countries = LocaleUtil().getCountries(applicationContext)

        adapter = ArrayAdapter<String>(this, R.layout.spinner_item, countries)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spinner.adapter = adapter
        spinner.onItemSelectedListener = this

        //set the current deivce country as default spinner selection item
        val configuration = resources.configuration
        val locale: Locale = configuration.locale
        val displayCountry = locale.displayCountry

        // The default is the device locale's country name, matched by exact string against the
        // list.
        spinner.setSelection(adapter.getPosition(displayCountry))

        // The touch listener returns true, consuming the event, so the spinner opens only through
        // the delayed performClick below.
        spinnerEGCountry.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View, event: MotionEvent): Boolean {
                //scroll to bottom
                val scrollViewEG: ScrollView = findViewById(R.id.scrollViewEG)
                // The scroll target is the scroll view's own bottom coordinate, used as a y offset
                // to move toward the end of the form where the spinner sits.
                scrollViewEG.smoothScrollTo(0, scrollViewEG.bottom)

                //removes keyboard if its in focus
                val view: View? = this@EditGroupActivity.currentFocus
                if (view != null) {
                    val imm: InputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0)
                }

                //open spinner item list
                object : CountDownTimer(100, 100) {
                    override fun onTick(millisUntilFinished: Long) {}
                    override fun onFinish() {
                        spinner.performClick()
                    }
                }.start()

                return true

            }
        })
    }


    // Example: showProgress(true, "a") opens the bar and sets isNotShowing to false;
    // showProgress(true, "b") then only changes the message; showProgress(false, "") hides it and
    // sets isNotShowing back to true.
    fun showProgress(isShow: Boolean, message: String) {
        when {
            isShow -> when {
                isNotShowing -> customProgress.show(message, true, false)
                else -> customProgress.setMessage(message)
            }
            else -> customProgress.notShow()
        }
        isNotShowing = !isShow

    }

    // Shows the tick on the progress bar for one second, then hides the bar and closes the
    // activity; it is called only after a successful save.
    fun showTick() {

        customProgress.showTick()
        object : CountDownTimer(1000, 1000) {
            override fun onTick(millisUntilFinished: Long) {

            }
            override fun onFinish() {
                customProgress.notShow()
                finish()

            }
        }.start()
    }

    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        // Holds the selected display name; editGroup later replaces it with a country code before
        // sending.
        country = spinner.selectedItem.toString()
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {
        TODO("not implemented")
    }

}
