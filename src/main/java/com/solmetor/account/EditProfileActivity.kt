/*
 * Shows a profile form filled from the launching intent's extras, checks it and sends the edits to
 * the server through reactive calls. Tapping save runs userVerification when a connection exists.
 * It validates the fields, and if the lower-cased email differs from the one passed in, it asks
 * for the password in a dialog and checks it with checkPassword; only a successful check sets
 * emailChanged and calls editProfile, otherwise editProfile is called directly. On success
 * editProfile updates the shared User names, then either shows the email confirmation dialog or a
 * tick, and both paths end by finishing the activity. The job title is picked in JobTitleActivity
 * and returns through onActivityResult.
 */
package com.solmetor.account

import android.app.Dialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.CountDownTimer
import android.support.constraint.ConstraintLayout
import android.util.Log
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ListPopupWindow
import android.widget.Spinner
import android.widget.TextView

import com.solmetor.BleActivity
import com.solmetor.R
import com.solmetor.network.ApiHandler
import com.solmetor.network.EditUserProfile
import com.solmetor.network.NetworkConnectionStatusKt.TYPE_NOT_CONNECTED
import com.solmetor.network.UserVerification
import com.solmetor.util.ConstantsKt.ERROR_MSG_EMAIL_ALREADY_EXIST
import com.solmetor.util.ConstantsKt.SELECTED_JOB_TITLE
import com.solmetor.util.CustomDialogs
import com.solmetor.util.CustomProgressBar
import com.solmetor.util.Globals
import com.solmetor.util.Globals.INSTANCE as Globals
import com.solmetor.util.LocaleUtil
import com.solmetor.util.MyLog.Companion as MyLog
import com.solmetor.util.User
import com.solmetor.util.User.INSTANCE as User

import java.util.Locale

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

/**
 * Lets the user edit their profile and saves the changes on the server.
 */
class EditProfileActivity : BleActivity(), View.OnFocusChangeListener, AdapterView.OnItemSelectedListener  {

    // Companion objects
    companion object {
        /**
         * Used as the log tag for the stack traces logged when a network call fails.
         */
        val TAG = EditProfileActivity::class.java.name
        /**
         * Extra key under which onActivityResult reads the job title key from the returned intent.
         */
        const val SELECTED_JOB_TITLE_EXTRA_KEY = "selectedJobTitle"
    }

    // Properties
    private var firstName = ""
    private var lastName = ""
    /**
     * Email from the intent extras; userVerification compares the trimmed, lower-cased field text
     * with it to decide whether a password check is needed.
     */
    private var oldEmail = ""
    /**
     * Set only in userVerification and sent by editProfile, so it stays empty until save has been
     * pressed.
     */
    private var newEmail = ""
    /**
     * Holds the display name of the country, not a code; onItemSelected keeps it in step with the
     * spinner and editProfile converts it to a code.
     */
    private var country = ""
    private var language = ""
    /**
     * Password typed in the verification dialog and sent by checkPassword.
     */
    private var password = ""
    /**
     * A key into Globals.jobTitleList rather than display text; editProfile turns an empty value
     * into null before sending.
     */
    private var jobTitle: String? = ""

    /**
     * Bounds are set in onCreate so that setError can draw it beside the field.
     */
    private lateinit var customErrorDrawable: Drawable
    private lateinit var adapter: ArrayAdapter<String>
    private lateinit var spinner: Spinner

    /**
     * Whatever the received intent carries, this receiver only calls showNotification.
     */
    override val tagIdReceived: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            showNotification()
        }
    }

    /**
     * True while the progress bar is hidden; showProgress flips it on each show or hide.
     */
    private var isNotShowing = true
    private lateinit var customProgress: CustomProgressBar
    /**
     * Decides whether a successful save ends with the email confirmation dialog or the tick; it is
     * set true only after checkPassword succeeds and false when the email is unchanged.
     */
    var emailChanged = false
    /**
     * One dialog shared by the email-already-exists message and the email confirmation; each use
     * rewrites its title, description and OK handler before showing it.
     */
    lateinit var generalDialogBox : Dialog


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // SELECTED_JOB_TITLE is the request code the job title field's click listener passes to
        // startActivityForResult; any other code or a cancelled result leaves jobTitle unchanged.
        if (resultCode == RESULT_OK && requestCode == SELECTED_JOB_TITLE) {
            val selectedJobTitle = data?.getStringExtra(SELECTED_JOB_TITLE_EXTRA_KEY)

            if (selectedJobTitle != null) {
                jobTitle = selectedJobTitle
                // The field shows the text that Globals.jobTitleList maps the key to; the list
                // must already be loaded, or the !! throws.
                findViewById<EditText>(R.id.editTextEPJobTitle).setText(Globals.jobTitleList!![jobTitle!!])
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_edit_profile)

        // Change the cancel icon
        if (findViewById<ImageButton>(R.id.toolbarBackButton) != null) {
            // The close icon replaces the back icon only when the layout has that button.
            findViewById<ImageButton>(R.id.toolbarBackButton).setImageResource(R.drawable.ic_close_white)
        }

        // Set the save button's visibility
        findViewById<Button>(R.id.toolbarSaveButton).visibility = View.VISIBLE
        // With no connection only the connection dialog is shown and nothing is validated or sent.
        findViewById<Button>(R.id.toolbarSaveButton).setOnClickListener {
            if (connectionStatus.getConnectivityStatus(this) != TYPE_NOT_CONNECTED) {
                userVerification()
            } else {
                connectionStatusDialogBox()
            }
        }

        //-------------------------------
        //          ERROR ICON
        //-------------------------------
        customErrorDrawable = getDrawable(R.drawable.error_icon)
        // The error icon draws only with explicit bounds, so they are set here to its natural
        // size.
        customErrorDrawable.setBounds(0, 0, customErrorDrawable.intrinsicWidth, customErrorDrawable.intrinsicHeight)

        //-------------------------------
        //          FOCUS LISTENERS
        //-------------------------------

        findViewById<EditText>(R.id.editTextEPFirstName).onFocusChangeListener = this
        // All three fields use this activity as their focus listener, so onFocusChange flags each
        // one that is left blank.
        findViewById<EditText>(R.id.editTextEPLastName).onFocusChangeListener = this
        findViewById<EditText>(R.id.editTextEPEmailAddress).onFocusChangeListener = this

        //-------------------------------
        //       EMAIL VERIFICATION DIALOG
        //-------------------------------
        generalDialogBox = CustomDialogs().generalDialogOk(this)

        //-------------------------------
        //          COUNTRY LIST POPUP
        //-------------------------------
        spinner = findViewById(R.id.spinnerEPCountry)
        // Reaches into the spinner's private popup to limit the dropdown to 200dp; if the field is
        // missing, inaccessible or not a ListPopupWindow, the catches keep the default height.
        try {
            val field = Spinner::class.java.getDeclaredField("mPopup")
            field.isAccessible = true
            // Get private mPopup member variable and try cast to ListPopupWindow
            val popup = field.get(spinner) as ListPopupWindow

            // Set popupWindow height to 200dp
            popup.height = convertDpToPx(200)
        } catch (e: NoClassDefFoundError) {
            // silently fail...
        } catch (e: ClassCastException) {
        } catch (e: NoSuchFieldException) {
        } catch (e: IllegalAccessException) {
        }

        // Items are country display names; onStart finds the stored name with getPosition and
        // editProfile maps the selected name back to a code.
        adapter = ArrayAdapter(this, R.layout.spinner_item, LocaleUtil().getCountries(applicationContext))
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)

        spinner.adapter = adapter
        // Setting this listener means every selection, including the one made in onStart, updates
        // country.
        spinner.onItemSelectedListener = this

        //-------------------------------
        //            PROGRESS BAR
        //-------------------------------

        customProgress = CustomProgressBar(this)

        //-------------------------------
        //            TOP TOOLBAR (LİGHT)
        //-------------------------------
        var toolbar = findViewById<ConstraintLayout>(R.id.cABViewContainer)
        // The toolbar container is handed to setupNotification, which showNotification later
        // relies on.
        setupNotification(toolbar!!)

        //-------------------------------
        //           JOB TITLE SECTION
        //-------------------------------
        findViewById<EditText>(R.id.editTextEPJobTitle).setOnClickListener {
            // The request code matches the check in onActivityResult, which writes the chosen key
            // into jobTitle.
            startActivityForResult(Intent(this, JobTitleActivity::class.java), SELECTED_JOB_TITLE)
        }

        //-------------------------------
        //           INTENT VALUES
        //-------------------------------
        val bundle = intent.extras
        // Missing extras leave the empty defaults; note that the job title is read from the key
        // "userJobTitleLanguage".
        if (bundle != null) {
            firstName = bundle.getString("userProfileName")
            lastName = bundle.getString("userProfileLastName")
            oldEmail = bundle.getString("userProfileEmail")
            country = bundle.getString("userProfileCountry")
            language = bundle.getString("userProfileLanguage")
            jobTitle = bundle.getString("userJobTitleLanguage")
        }

        // onStart and onActivityResult index Globals.jobTitleList with !!, so the list must be
        // present before they run.
        getJobTitleList()
    }

    override fun onStart() {
        super.onStart()
        // Runs on every start, so the fields are rewritten from the stored properties each time
        // the activity becomes visible.
        findViewById<EditText>(R.id.editTextEPFirstName).setText(firstName)
        findViewById<EditText>(R.id.editTextEPLastName).setText(lastName)
        findViewById<EditText>(R.id.editTextEPEmailAddress).setText(oldEmail)
        // Selects the adapter item whose text equals the stored country name, which in turn fires
        // onItemSelected.
        spinner.setSelection(adapter.getPosition(country))
        findViewById<EditText>(R.id.editTextEPJobTitle).setText(Globals.jobTitleList!![jobTitle])
    }

    /**
     * Do something when the focus leaves from related EditText
     * @param v: Current EditText
     * @param hasFocus: if true, then still on EditText, if false, then leaving the EditText
     */
    override fun onFocusChange(v: View?, hasFocus: Boolean) {
        // Only a focus loss on one of the three fields triggers the check; noTextFound sets the
        // error and its result is ignored here.
        if (!hasFocus) {
            if (v != null) {
                when (v.id) {
                    findViewById<EditText>(R.id.editTextEPFirstName).id -> noTextFound(findViewById(R.id.editTextEPFirstName))
                    findViewById<EditText>(R.id.editTextEPLastName).id -> noTextFound(findViewById(R.id.editTextEPLastName))
                    findViewById<EditText>(R.id.editTextEPEmailAddress).id -> noTextFound(findViewById(R.id.editTextEPEmailAddress))
                }
            }
        }
    }

    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        // Reads the spinner's current item text instead of using position, so country always holds
        // the display name.
        country = spinner.selectedItem.toString()
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {}


    /**
     * Check if every necessary field has its value
     *  @returns true when all fields have values, false when at least one field is missing
     */
    private fun checkTextValidity(): Boolean {
        var focusId: Int

        // Branches run top-down and stop at the first match, so only the first blank field gets an
        // error; for example, with the first name filled and the last name blank, the last name is
        // flagged and the email is not checked.
        when {
            noTextFound(findViewById(R.id.editTextEPFirstName)) -> focusId = findViewById<EditText>(R.id.editTextEPFirstName).id
            noTextFound(findViewById(R.id.editTextEPLastName)) -> focusId = findViewById<EditText>(R.id.editTextEPLastName).id
            noTextFound(findViewById(R.id.editTextEPEmailAddress)) -> focusId = findViewById<EditText>(R.id.editTextEPEmailAddress).id
            // A filled email that passes isEmailValid after trimming and lower-casing is the only
            // path that returns true.
            isEmailValid(findViewById<EditText>(R.id.editTextEPEmailAddress).text.toString().trim().toLowerCase()) -> { return true }

            else -> {
                focusId = findViewById<EditText>(R.id.editTextEPEmailAddress).id
                findViewById<EditText>(R.id.editTextEPEmailAddress).setError(getString(R.string.enter_a_valid_email), customErrorDrawable)
            }
        }

        // Focus jumps to the field that failed so the user sees its error.
        findViewById<EditText>(focusId).requestFocus()
        return false
    }

    /**
     *  Sends the information to the server to make it edit and after getting response shows the appropriate toast
     *  If everything works fine and no errors occurs activity gets finish and goes back and previous activity
     */
    fun editProfile() {

        // Validates again because editProfile is also reached from checkPassword and from the
        // retry dialogs, after the user may have edited the fields.
        if(checkTextValidity()) {
            firstName = findViewById<EditText>(R.id.editTextEPFirstName).text.toString().trim()
            lastName = findViewById<EditText>(R.id.editTextEPLastName).text.toString().trim()
            // The server receives a country code derived from the selected display name.
            val countryCode = LocaleUtil().getCountryCode(this, spinner.selectedItem.toString().trim())

            // An empty job title is sent as null rather than as an empty string.
            if (jobTitle.isNullOrEmpty()) {
                jobTitle = null
            }

            // Sends the device's current language, not the value passed in the extras.
            language = Locale.getDefault().language
            showProgress(true, "")
            // The auth token from sharedPrefs is prefixed with "Token "; newEmail equals the old
            // email when it was not changed.
            val userEditProfileCallback = ApiHandler.getUserService().editUserProfile("Token ".plus(sharedPrefs.getAuthToken()), EditUserProfile(firstName, lastName, newEmail, countryCode, language, jobTitle))
            // The request runs on the io scheduler and both consumers run on the main thread, so
            // they can touch views and dialogs.
            userEditProfileCallback.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                    .subscribe(Consumer {

                        when (it.isSuccessful) {

                            true -> {
                                showProgress(false, "")
                                // The shared User names are updated only when the response has a
                                // body.
                                val editedUser = it.body()

                                if (editedUser != null) {
                                    User.userFirstName = editedUser.firstName
                                    User.userLastName = editedUser.lastName
                                }

                                when(emailChanged) {
                                    true -> emailVerificationDialogBox()
                                    false -> showTick()
                                }

                            }

                            false -> {
                                showProgress(false, "")
                                // The raw error body text is searched for
                                // ERROR_MSG_EMAIL_ALREADY_EXIST; any other error text is shown as
                                // a toast.
                                var errorString = it.errorBody()?.string().toString()
                                when {
                                    errorString.contains(ERROR_MSG_EMAIL_ALREADY_EXIST) -> {
                                        var dialogText = generalDialogBox.findViewById<TextView>(R.id.textViewDialogTitle)
                                        dialogText.text = getString(R.string.email_already_exist)
                                        dialogText = generalDialogBox.findViewById(R.id.textViewDialogDescription)
                                        dialogText.text = getString(R.string.an_account_already_exist_with_that_email_address)

                                        generalDialogBox.findViewById<Button>(R.id.btnDialogGeneralOK).setOnClickListener {
                                            generalDialogBox.dismiss()
                                        }
                                        generalDialogBox.show()
                                    }
                                    else -> showToast(errorString)
                                }


                            }

                        }

                    },

                    Consumer {

                        // Only timeouts and connection failures offer a retry that calls
                        // editProfile again; other errors are only logged.
                        showProgress(false, "")
                        var errorString = it.message.toString()
                        when {
                            errorString.contains("timeout") -> connectionTimeoutDialogBox { editProfile() }
                            errorString.contains("failed to connect to") -> connectionTimeoutDialogBox { editProfile() }
                        }
                        MyLog.d(TAG, Log.getStackTraceString(it))
                    }

                )
        }
    }

    fun emailVerificationDialogBox() {
        // Unlike the email-exists case, OK here also finishes the activity, so the screen closes
        // only after the user confirms.
        var dialogText = generalDialogBox.findViewById<TextView>(R.id.textViewDialogTitle)
        dialogText.text = getString(R.string.email_confirmation)
        dialogText = generalDialogBox.findViewById(R.id.textViewDialogDescription)
        dialogText.text = getString(R.string.an_email_have_been_sent_to_you)

        generalDialogBox.findViewById<Button>(R.id.btnDialogGeneralOK).setOnClickListener {
            generalDialogBox.dismiss()
            finish()
        }
        generalDialogBox.show()
    }


    /**
     * Check if there is anything inside of related EditText
     * @param editText : EditText from where you want to check if there is any text or not
     * @returns true if there is no text inside of EditText, false if there is text
     */
    private fun noTextFound (editText: EditText) : Boolean {
        // Text is trimmed first, so a field holding only spaces counts as empty.
        if (editText.text.toString().trim().isEmpty()) {
            // The field is compared with each of the three inputs to pick its message; any other
            // EditText gets the generic required text.
            val errorCaption =
                when (editText) {
                    findViewById<EditText>(R.id.editTextEPFirstName) -> getString(R.string.first_name_is_missing)
                    findViewById<EditText>(R.id.editTextEPLastName) -> getString(R.string.last_name_is_missing)
                    findViewById<EditText>(R.id.editTextEPEmailAddress) -> getString(R.string.email_is_missing)
                    else -> getString(R.string.required)
                }

            editText.setError(errorCaption, customErrorDrawable)
            return true
        }

        return false
    }

    fun showProgress(show: Boolean, info: String) {

        // Shows only when asked to and currently hidden; every other call hides the progress bar
        // and marks it hidden.
        if (show && isNotShowing) {
            customProgress.show(info, true, false)
            isNotShowing = false
        } else {
            customProgress.notShow()
            isNotShowing = true
        }

    }

    fun showTick() {
        customProgress.showTick()
        // A single 1000 ms countdown keeps the tick visible for about one second, then hides it
        // and finishes the activity.
        object : CountDownTimer(1000, 1000) {

            override fun onTick(millisUntilFinished: Long) {

            }

            override fun onFinish() {
                customProgress.notShow()
                finish()
            }
        }.start()
    }

    private fun userVerification() {
        if (checkTextValidity()) {
            newEmail = findViewById<EditText>(R.id.editTextEPEmailAddress).text.toString().trim().toLowerCase()

            // A changed email needs the password to be confirmed before the profile is saved.
            if (oldEmail != newEmail) {
                verificationDialogBox()

            } else {
                emailChanged = false
                editProfile()
            }

        }

    }

    /**
     * Asks for the user's password before an email change is saved
     * @param passwordIsWrong: if true, shows the wrong password error on the password field
     */
    private fun verificationDialogBox(passwordIsWrong: Boolean? = false) {
        // Builds a fresh dialog on each call; a wrong password calls this again with true, so the
        // error shows on the new dialog.
        val dialog = CustomDialogs().userVerificationDialog(this)

        if (passwordIsWrong!!) {
            dialog.findViewById<EditText>(R.id.editTextDialogUserVerificationPassword).setError(getString(R.string.wrong_password), customErrorDrawable)
        }

        dialog.findViewById<Button>(R.id.btnDialogUserVerificationRight1).setOnClickListener {
            // An empty password keeps the dialog open and marks the field.
            if (dialog.findViewById<EditText>(R.id.editTextDialogUserVerificationPassword).text.isNotEmpty()) {
                password = dialog.findViewById<EditText>(R.id.editTextDialogUserVerificationPassword).text.toString()
                // The dialog closes as soon as the asynchronous check starts; a rejected password
                // reopens it through the error path.
                checkPassword()
                dialog.dismiss()

            } else{
                dialog.findViewById<EditText>(R.id.editTextDialogUserVerificationPassword).setError(getString(R.string.password_is_missing), customErrorDrawable)
            }

        }

        // Cancelling closes the dialog without saving anything.
        dialog.findViewById<Button>(R.id.btnDialogUserVerificationLeft2).setOnClickListener {
            dialog.dismiss()
        }

        dialog.show()
    }

    /**
     * Verifies the entered password on the server and saves the profile when it is correct
     */
    fun checkPassword() {
        // The password is checked against the user name from the JWT, not against the email entered in
        // this screen.
        val userVerificationCallback = ApiHandler.getUserService().userVerification(UserVerification(User.username, password))
        // Same threading as editProfile: request on io, results on the main thread.
        userVerificationCallback.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer {

                    when (it.isSuccessful) {

                        true -> {
                            // emailChanged is set before editProfile so that a successful save
                            // ends with the email confirmation dialog.
                            emailChanged = true
                            editProfile()
                        }

                        false -> {
                            // A rejected password reopens the dialog with the wrong-password error
                            // and also toasts the server's error text.
                            verificationDialogBox(true)
                            val errorString = it.errorBody()?.string().toString()
                            showToast(errorString)
                        }

                    }

                },

                Consumer {
                    // On a timeout or connection failure the retry calls checkPassword again with
                    // the stored password; other errors are only logged.
                    val errorString = it.message.toString()
                    when {
                        errorString.contains("timeout") -> connectionTimeoutDialogBox { checkPassword() }
                        errorString.contains("failed to connect to") -> connectionTimeoutDialogBox { checkPassword() }
                    }
                    MyLog.d(TAG, Log.getStackTraceString(it))
                }
        )
    }

}
