/*
 * Collects a new user's details from a sign-up form, checks them on the device and sends a
 * create-user request, then reports the outcome in dialogs. Fields are checked in two ways:
 * onFocusChange runs an emptiness check through noTextFound when a field loses focus, and
 * checkTextValidity runs the full ordered set of checks when the create button is pressed. Only
 * when every check passes and the terms box is ticked does createNewAccount copy the fields into
 * properties, show the progress bar and subscribe to the request. The request runs on an I/O
 * thread and its reply is handled on the main thread. A single dialog built in onCreate is reset
 * for each outcome before it is shown.
 */
package com.solmetor.account

import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer

import android.app.Dialog
import android.content.Context
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.text.Html
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ListPopupWindow
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView

import com.solmetor.BleActivity
import com.solmetor.R
import com.solmetor.brand.seco.model.CreateUserResponse
import com.solmetor.network.ApiHandler
import com.solmetor.network.CreateUserRequest
import com.solmetor.network.NetworkConnectionStatusKt.TYPE_NOT_CONNECTED
import com.solmetor.util.CustomDialogs
import com.solmetor.util.CustomProgressBar
import com.solmetor.util.ConstantsKt.ERROR_MSG_EMAIL_ALREADY_EXIST
import com.solmetor.util.ConstantsKt.ERROR_MSG_USERNAME_ALREADY_EXIST
import com.solmetor.util.ConstantsKt.ERROR_MSG_USER_EXIST_IN_CAS
import com.solmetor.util.LocaleUtil

import retrofit2.Response

import java.lang.reflect.Field
import java.util.Locale
import java.util.regex.Pattern

/**
 * The activity is its own focus and item-selected listener, so field blur events and spinner
 * selections arrive in onFocusChange and onItemSelected.
 */
class CreateNewAccountActivity : BleActivity(), View.OnFocusChangeListener, AdapterView.OnItemSelectedListener {

    /**
     * These four lateinit properties are first assigned in onCreate, and every other method here
     * reads them, so none of those methods may run before onCreate.
     */
    private lateinit var generalDialogBox : Dialog
    private lateinit var customProgress : CustomProgressBar
    private lateinit var customErrorDrawable: Drawable
    private lateinit var spinner: Spinner
    /**
     * Each text field's value is copied here only at submit time, inside createNewAccount, just
     * before the request is built.
     */
    private var firstName : String = ""
    private var lastName : String = ""
    private var email : String = ""
    private var username : String = ""
    private var password : String = ""
    /**
     * Nothing in this class assigns companyName, companyAddress1, zipCode or jobTitle, so the
     * request carries their initial values: an empty string, or null for jobTitle.
     */
    private var companyName : String = ""
    private var companyAddress1 : String = ""
    private var zipCode : String = ""
    private var jobTitle: String? = null
    /**
     * When the spinner selection changes, this holds the spinner's display text. At submit time
     * createNewAccount replaces it with the value LocaleUtil returns for that text.
     */
    private var country: String = ""
    /**
     * Set in onCreate from the default locale's language code, for example "en", and sent
     * unchanged with the request.
     */
    private var language: String? = null
    val TAG : String = CreateNewAccountActivity::class.java.name
    /**
     * Tracks whether the progress bar is hidden, so showProgress(true) only calls show when
     * nothing is already showing.
     */
    private var isNotShowing : Boolean = true
    // The create-user request in flight, disposed when the screen is destroyed.
    private var createUser: Disposable? = null

    /**
     * Builds a new OK dialog on each call instead of reusing generalDialogBox, so the shared
     * dialog's title, text and OK listener are left untouched.
     */
    private fun checkTermAndConditionsDialogBox()
    {
        val termsAndConditionsDialogBox = CustomDialogs().generalDialogOk(this)
        termsAndConditionsDialogBox.findViewById<TextView>(R.id.textViewDialogTitle).text = this.getString(R.string.terms_and_conditions)
        termsAndConditionsDialogBox.findViewById<TextView>(R.id.textViewDialogDescription).text = this.getString(R.string.terms_and_conditions_error)
        termsAndConditionsDialogBox.findViewById<Button>(R.id.btnDialogGeneralOK).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                termsAndConditionsDialogBox.dismiss()
            }
        })
        termsAndConditionsDialogBox.show()
    }

    /**
     * The checks run in a fixed order and the first one that fails wins, so the user sees one
     * error at a time. For example, an empty first name is reported even when the password is also
     * invalid.
     */
    private fun checkTextValidity(): Boolean
    {
        var editTextView: Int
        // Each failing branch records the view id it blames. The error text comes either from
        // noTextFound or from the branch itself, and the code after the when moves focus to that
        // view.
        when {
            noTextFound(findViewById(R.id.editTextCNAFirstName)) -> editTextView = R.id.editTextCNAFirstName
            noTextFound(findViewById(R.id.editTextCNALastName)) -> editTextView = R.id.editTextCNALastName
            noTextFound(findViewById(R.id.editTextCNAEmailAddress)) -> editTextView = R.id.editTextCNAEmailAddress
            // The email is trimmed and lowercased before it is checked, which is the same form
            // createNewAccount later sends.
            !isEmailValid(findViewById<EditText>(R.id.editTextCNAEmailAddress).text.toString().trim().toLowerCase()) -> {
                editTextView = R.id.editTextCNAEmailAddress
                findViewById<EditText>(editTextView).setError(this.getString(R.string.enter_a_valid_email), customErrorDrawable)
            }
            noTextFound(findViewById(R.id.editTextCNAUserName)) -> editTextView = R.id.editTextCNAUserName
            noTextFound(findViewById(R.id.editTextCNAPassword)) -> editTextView = R.id.editTextCNAPassword
            // The password is checked untrimmed, so a leading or trailing space makes it fail the
            // whitespace rule in isPasswordValid.
            !isPasswordValid(findViewById<EditText>(R.id.editTextCNAPassword).text.toString()) -> {
                editTextView = R.id.editTextCNAPassword
                findViewById<EditText>(editTextView).setError(this.getString(R.string.password_rules), customErrorDrawable)
            }
            noTextFound(findViewById(R.id.editTextCNARepeatPassword)) -> editTextView = R.id.editTextCNARepeatPassword
            // Both fields are compared as typed, without trimming, so "Abcdefg1" and "Abcdefg1 "
            // do not match.
            findViewById<EditText>(R.id.editTextCNAPassword).text.toString() != findViewById<EditText>(R.id.editTextCNARepeatPassword).text.toString() -> {
                editTextView = R.id.editTextCNARepeatPassword
                findViewById<EditText>(editTextView).setError(this.getString(R.string.the_password_does_not_match), customErrorDrawable)
            }
            else ->
            {
                // The terms box is checked only after every text field passes. A failure here
                // shows its own dialog and does not move focus.
                if (!findViewById<CheckBox>(R.id.checkBoxTermsConditions).isChecked)
                {
                    checkTermAndConditionsDialogBox()
                    return false
                }
                return true
            }
        }
        // This line is reached only from a failing text check; the else branch has already
        // returned.
        findViewById<EditText>(editTextView).requestFocus()
        return false
    }

    /**
     * Runs from the create button, and again from the retry action of the timeout dialog, so a
     * retry checks the form again before it resends.
     */
    fun createNewAccount()
    {
        if (checkTextValidity())
        {
            firstName = findViewById<EditText>(R.id.editTextCNAFirstName).text.toString().trim()
            lastName = findViewById<EditText>(R.id.editTextCNALastName).text.toString().trim()
            email = findViewById<EditText>(R.id.editTextCNAEmailAddress).text.toString().trim().toLowerCase()
            // This uses the spinner's current text, not the country property set by
            // onItemSelected, and overwrites that property with LocaleUtil's result.
            country = LocaleUtil().getCountryCode(this, spinner.selectedItem.toString().trim())
            username = findViewById<EditText>(R.id.editTextCNAUserName).text.toString().trim()
            password = findViewById<EditText>(R.id.editTextCNAPassword).text.toString()

            // The progress bar is hidden again as the first step of both the success consumer and
            // the error consumer.
            showProgress(true)
            // The Disposable is kept in createUser so onDestroy can cancel the request. The
            // request runs on an I/O thread and its callbacks run on the main thread, which allows
            // the dialog and toast calls in them.
            createUser = ApiHandler.userService.createUser(CreateUserRequest(username, email, password, firstName, lastName, companyName, companyAddress1,
                zipCode, jobTitle, country, language))
                    .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe(Consumer<Response<CreateUserResponse>> { response ->

                        showProgress(false)
                        // Only a 2xx reply reaches this branch. Its OK button is the only one that
                        // also calls finish, which closes the screen after the confirmation.
                        if (response.isSuccessful)
                        {
                            generalDialogBox.findViewById<TextView>(R.id.textViewDialogTitle).text = this.getString(R.string.email_confirmation)
                            generalDialogBox.findViewById<TextView>(R.id.textViewDialogDescription).text   = this.getString(R.string.an_email_have_been_sent_to_you)
                            generalDialogBox.findViewById<Button>(R.id.btnDialogGeneralOK).setOnClickListener(object :
                                View.OnClickListener {
                                override fun onClick(v: View) {
                                    generalDialogBox.dismiss()
                                    finish()
                                }
                            })
                        }
                        else
                        {
                            // When errorBody() is null, the safe call gives null and toString
                            // turns it into the text "null", which is then matched against the
                            // constants below.
                            val errorResponse = response.errorBody()?.string().toString()
                            // The error body is matched as plain text against each constant in
                            // turn, and the first match decides the dialog's title and message.
                            if (errorResponse.contains(ERROR_MSG_EMAIL_ALREADY_EXIST)) {
                                generalDialogBox.findViewById<TextView>(R.id.textViewDialogTitle).text =
                                    this.getString(R.string.email_already_exist)
                                generalDialogBox.findViewById<TextView>(R.id.textViewDialogDescription).text =
                                    this.getString(R.string.an_account_already_exist_with_that_email_address)
                                generalDialogBox.findViewById<Button>(R.id.btnDialogGeneralOK)
                                    .setOnClickListener(object :
                                        View.OnClickListener {
                                        override fun onClick(v: View) {
                                            generalDialogBox.dismiss()
                                        }
                                    })
                            }
                            else if (errorResponse.contains(ERROR_MSG_USERNAME_ALREADY_EXIST))
                            {
                                generalDialogBox.findViewById<TextView>(R.id.textViewDialogTitle).text = this.getString(R.string.username_already_exist)
                                generalDialogBox.findViewById<TextView>(R.id.textViewDialogDescription).text =this.getString(R.string.an_account_already_exist_with_that_username)
                                generalDialogBox.findViewById<Button>(R.id.btnDialogGeneralOK).setOnClickListener(object : View.OnClickListener {
                                    override fun onClick(v: View) {
                                        generalDialogBox.dismiss()
                                    }
                                })
                            }
                            else if (errorResponse.contains(ERROR_MSG_USER_EXIST_IN_CAS)) {
                                generalDialogBox.findViewById<TextView>(R.id.textViewDialogTitle).text =
                                    this.getString(R.string.active_CAS_user)
                                generalDialogBox.findViewById<TextView>(R.id.textViewDialogDescription).text =
                                    this.getString(R.string.a_cas_user_already_exist_that_username)
                                generalDialogBox.findViewById<Button>(R.id.btnDialogGeneralOK)
                                    .setOnClickListener(object :
                                        View.OnClickListener {
                                        override fun onClick(v: View) {
                                            generalDialogBox.dismiss()
                                        }
                                    })
                            }
                            else
                            {
                                // Any other error text is shown raw as a toast. The labelled
                                // return leaves the consumer early, so the shared dialog is not
                                // shown for this case.
                                showToast(errorResponse)
                                return@Consumer
                            }
                        }
                        // Each branch that reaches this line has first reset the title,
                        // description and OK listener, so settings from an earlier reply do not
                        // carry over.
                        generalDialogBox.show()
                    }
                    , Consumer<Throwable> { e ->
                        showProgress(false)
                        // Both message checks open the same timeout dialog with createNewAccount
                        // as its retry action. The log and toast below still run for every error,
                        // including these two.
                        if (e.message.toString().contains("timeout"))
                        {
                            connectionTimeoutDialogBox {
                                createNewAccount()
                            }
                        }
                        else if (e.message.toString().contains("failed to connect to"))
                        {
                            connectionTimeoutDialogBox {
                                createNewAccount()
                            }
                        }
                        // The full stack trace is logged under TAG, and the toast shows only the
                        // exception message.
                        Log.d(TAG, Log.getStackTraceString(e))
                        showToast("Error" + e.message)
                    }
                    )
        }
    }

    private fun isPasswordValid(password: String): Boolean
    {
        // Requires at least one digit, one lowercase letter, one uppercase letter, no whitespace
        // and at least eight characters. "Abcdefg1" passes, "abcdefg1" fails for lack of an
        // uppercase letter, and "Abc def1" fails on the space.
        val PASSWORD_PATTERN = Pattern.compile("^(?=.*[0-9])(?=.*[a-z])(?=.*[A-Z])(?=\\S+$).{8,}$")
        return PASSWORD_PATTERN.matcher(password).matches()
    }

    /**
     * Returns true when the field counts as empty, and sets that field's specific error message as
     * a side effect. It is shared by the focus-loss check and checkTextValidity.
     */
    private fun noTextFound(editText : EditText): Boolean {
        var text = ""
        // The password is checked as typed, every other field trimmed
        if (editText == findViewById<EditText>(R.id.editTextCNAPassword)) text = editText.text.toString()
        else text = editText.text.toString().trim()
        // Because every field except the password is trimmed, a first name of three spaces counts
        // as empty here, but a password of three spaces does not.
        if (text.isEmpty()) {
            // Fields are matched by view identity against findViewById results. Any other EditText
            // gets the generic "required" message.
            when (editText)
            {
                findViewById<EditText>(R.id.editTextCNAFirstName) -> editText.setError(this.getString(R.string.first_name_is_missing), customErrorDrawable)
                findViewById<EditText>(R.id.editTextCNALastName) -> editText.setError(this.getString(R.string.last_name_is_missing), customErrorDrawable)
                findViewById<EditText>(R.id.editTextCNAEmailAddress) -> editText.setError(this.getString(R.string.email_is_missing), customErrorDrawable)
                findViewById<EditText>(R.id.editTextCNAUserName) -> editText.setError(this.getString(R.string.username_is_missing), customErrorDrawable)
                findViewById<EditText>(R.id.editTextCNAPassword) -> editText.setError(this.getString(R.string.password_is_missing), customErrorDrawable)
                findViewById<EditText>(R.id.editTextCNARepeatPassword) -> editText.setError(this.getString(R.string.repeat_the_password), customErrorDrawable)
                else -> { editText.setError(this.getString(R.string.required), customErrorDrawable) }
            }
            return true
        }
        return false
    }

    /**
     * Shows the progress bar only if it is hidden and show is true. Every other call, including
     * showProgress(true) while it is already showing, goes to the hide branch and marks it hidden.
     */
    fun showProgress(show: Boolean) {
        if (show && isNotShowing) {
            customProgress.show("", true,false)
            isNotShowing = false
        }
        else {
            customProgress.notShow()
            isNotShowing = true
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_create_new_account)

        // The ?. call skips this step when the layout has no toolbar button.
        findViewById<ImageButton>(R.id.toolbarBackButton)?.setImageResource(R.drawable.ic_close_white)

        spinner = findViewById(R.id.spinnerCNACountry)

        // This reads the spinner's private popup through reflection to set its height. Each listed
        // failure is caught and ignored, so the dropdown then keeps its default height.
        try {
            val popup: Field = Spinner::class.java.getDeclaredField("mPopup")
            popup.isAccessible = true

            // Get private mPopup member variable and try cast to ListPopupWindow
            val popupWindow: ListPopupWindow = popup.get(spinner) as ListPopupWindow

            // Set popupWindow height to 600px
            popupWindow.height = 600
        }
        catch (e: NoClassDefFoundError) { }
        catch (e: ClassCastException) { }
        catch (e: NoSuchFieldException) { }
        catch (e: IllegalAccessException) { }

        // The adapter holds country display names, and these are what the spinner shows and what
        // selectedItem returns.
        val listCountry = LocaleUtil().getCountries(applicationContext)
        val adapter = ArrayAdapter(this, R.layout.spinner_item, listCountry)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spinner.adapter = adapter
        spinner.onItemSelectedListener = this

        val currentLocale = resources.configuration.locale
        // The default selection is the configuration locale's country name, for example "Germany"
        // for a German-region locale. If that name is not in the list, getPosition returns -1.
        val positionDefault = adapter.getPosition(currentLocale.displayCountry)
        spinner.setSelection(positionDefault)

        // Registering these listeners makes onFocusChange run the emptiness check each time one of
        // these fields loses focus.
        findViewById<EditText>(R.id.editTextCNAFirstName).onFocusChangeListener = this
        findViewById<EditText>(R.id.editTextCNALastName).onFocusChangeListener = this
        findViewById<EditText>(R.id.editTextCNAEmailAddress).onFocusChangeListener = this
        findViewById<EditText>(R.id.editTextCNAUserName).onFocusChangeListener = this
        findViewById<EditText>(R.id.editTextCNAPassword).onFocusChangeListener = this
        findViewById<EditText>(R.id.editTextCNARepeatPassword).onFocusChangeListener = this
        // The checkbox is registered too, but onFocusChange has no branch for it, so its focus
        // changes do nothing.
        findViewById<CheckBox>(R.id.checkBoxTermsConditions).onFocusChangeListener = this


        language =  Locale.getDefault().language
        generalDialogBox = CustomDialogs().generalDialogOk(this)
        customProgress = CustomProgressBar(this)

        // setError with a custom icon draws the drawable at its bounds, so the bounds are set here
        // to the drawable's intrinsic size once, before any error is shown.
        customErrorDrawable = this.getDrawable(R.drawable.error_icon)
        customErrorDrawable.setBounds(0, 0, customErrorDrawable.intrinsicWidth, customErrorDrawable.intrinsicHeight)

        var term : Spanned
        // On API 24 and later, fromHtml takes a mode flag. Older versions use the single-argument
        // form, and both forms produce the same link text.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
        {
            term = Html.fromHtml(this.getString(R.string.i_accept_the) +
                    "<a href='http://www.tools-vendor.example/privacy-android/'>" +
                    this.getString(R.string.terms_and_conditions) + "</a>", Html.FROM_HTML_MODE_COMPACT)
        }
        else
           term = Html.fromHtml(this.getString(R.string.i_accept_the) +
                        "<a href='http://www.tools-vendor.example/privacy-android/'>" +
                        this.getString(R.string.terms_and_conditions) + "</a>")

        // LinkMovementMethod makes the anchor in the spanned text respond to taps; without it the
        // link is shown but cannot be tapped.
        findViewById<TextView>(R.id.textViewTermsAndConditions).text = term
        findViewById<TextView>(R.id.textViewTermsAndConditions).isClickable = true
        findViewById<TextView>(R.id.textViewTermsAndConditions).movementMethod = LinkMovementMethod.getInstance()

        findViewById<Button>(R.id.buttonCNACreateAccount).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // With no connection a connection dialog is shown instead of submitting.
                if (connectionStatus.getConnectivityStatus(this@CreateNewAccountActivity) != TYPE_NOT_CONNECTED)
                {
                    createNewAccount()
                }
                else
                    connectionStatusDialogBox()
            }
        })
        // Touching the spinner scrolls the form to the bottom and hides the keyboard before the
        // dropdown opens.
        findViewById<View>(R.id.spinnerCNACountry).setOnTouchListener(object : View.OnTouchListener {

            override fun onTouch(p0: View?, p1: MotionEvent?): Boolean {
                findViewById<ScrollView>(R.id.scrollViewCNA).smoothScrollTo(0, findViewById<ScrollView>(R.id.scrollViewCNA).bottom)
                var view : View? = currentFocus
                if (view != null) {
                    val imm : InputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0)
                }
                // The dropdown is opened with performClick after a single 100 ms countdown,
                // letting the scroll and keyboard hiding happen first.
                object : CountDownTimer(100, 100) {
                    override fun onFinish() { spinner.performClick() }
                    override fun onTick(p0: Long) { }
                }.start()
                // Returning true consumes the touch, so the spinner does not open on its own as
                // well; the timer above opens it.
                return true
            }
        })
    }

    /**
     * Runs only on focus loss with a non-null view, and then only the emptiness check runs. The
     * format and match checks wait for checkTextValidity.
     */
    override fun onFocusChange(view: View?, hasFocus: Boolean) {
        if (!hasFocus && view != null)
        {
            val focus = view.id
            when {
                focus == findViewById<EditText>(R.id.editTextCNAFirstName).id -> noTextFound(findViewById<EditText>(R.id.editTextCNAFirstName))
                focus == findViewById<EditText>(R.id.editTextCNALastName).id -> noTextFound(findViewById<EditText>(R.id.editTextCNALastName))
                focus == findViewById<EditText>(R.id.editTextCNAEmailAddress).id -> noTextFound(findViewById<EditText>(R.id.editTextCNAEmailAddress))
                focus == findViewById<EditText>(R.id.editTextCNAUserName).id -> noTextFound(findViewById<EditText>(R.id.editTextCNAUserName))
                focus == findViewById<EditText>(R.id.editTextCNAPassword).id -> noTextFound(findViewById<EditText>(R.id.editTextCNAPassword))
                focus == findViewById<EditText>(R.id.editTextCNARepeatPassword).id -> noTextFound(findViewById<EditText>(R.id.editTextCNARepeatPassword))
            }
        }
    }

    /**
     * Stores the display text of the chosen country; createNewAccount converts it at submit time.
     */
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        country = spinner.selectedItem.toString()
    }

    override fun onNothingSelected(parent: AdapterView<*>?) { }

    /**
     * Cancels any request still in flight before the activity is torn down, so its callbacks never
     * run against a destroyed screen.
     */
    override fun onDestroy() {
        createUser?.dispose()
        super.onDestroy()
    }

}
