/*
 * Drives a password reset in three stages: asking for an email, entering the emailed passcode,
 * then choosing a new password. Progress is kept in SharedPrefs under the email, token and UID
 * keys, and the stage shown is chosen by updateUI from the stored UID plus two fields, passcode
 * and isDisplayingHelp. resetPassword stores the server's token and UID, which makes a reset count
 * as ongoing. resetPasswordConfirm sends the UID, the token joined with the passcode, and the new
 * password, then clears the keys on success. Back and Up navigation ask before discarding an
 * ongoing reset.
 */
package com.solmetor.account

import android.content.Context
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.Handler
import android.support.constraint.ConstraintLayout
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.solmetor.R
import com.solmetor.brand.seco.activity.SecoBaseActivity
import com.solmetor.network.ApiHandler
import com.solmetor.network.PasswordResetConfirmRequest
import com.solmetor.network.PasswordResetRequest
import com.solmetor.util.ConstantsKt.ERROR_MSG_USER_DOESNT_EXIST
import com.solmetor.util.ConstantsKt.ERROR_MSG_USER_NOT_ACTIVATED
import com.solmetor.util.CustomDialogs
import com.solmetor.util.CustomProgressBar
import com.solmetor.util.KeepHintEditText
import com.solmetor.util.SharedPrefs
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import java.util.regex.Pattern

class ForgotCredentialsActivity : SecoBaseActivity() {
    private val TAG = ForgotCredentialsActivity::class.java.getName()

    /**
     * Error icon shown by setError on every field; it is created with its bounds in onCreate,
     * which must run before any validation uses it.
     */
    private lateinit var customErrorDrawable: Drawable
    /**
     * Minimum passcode length, counted after spaces and hyphens are removed by regex.
     */
    private val PASSCODE_LENGTH = 6
    private lateinit var customProgress: CustomProgressBar
    /**
     * Matches one whitespace character or hyphen; stripping these turns an entry such as "123 456"
     * or "123-456" into "123456".
     */
    private val regex = "[\\s\\-]".toRegex()
    /**
     * Null until the send-passcode button stores the cleaned entry; while null and a reset is
     * ongoing, updateUI shows the passcode stage rather than the new-password stage.
     */
    private var passcode : String? = null
    /**
     * When true, updateUI shows the help view, and resetPassword reads the email from the help
     * view's field instead of the first screen's field.
     */
    private var isDisplayingHelp = false


    companion object {
        /**
         * A reset counts as ongoing only while a UID is stored, so clearing that key through
         * resetPrefs ends it.
         */
        fun isOngoingPasswordReset (context: Context): Boolean {
            val prefs = SharedPrefs(context)
            val ongoingKey = prefs.prefs.getString(SharedPrefs.CREDENTIALS_UID_KEY, null)
            return ongoingKey != null
        }
    }

    /**
     * Only an ongoing reset gets the discard prompt; otherwise Back behaves as usual.
     */
    override fun onBackPressed () {
        if (ForgotCredentialsActivity.isOngoingPasswordReset(applicationContext)) {
            displayQuitDialog()
        } else {
            super.onBackPressed()
        }
    }

    /**
     * Two-button dialog: the right button clears the stored reset and closes the activity, and the
     * left button only closes the dialog, so the current stage stays as it was.
     */
    private fun displayQuitDialog () {
        val closeDialogTwoButton = CustomDialogs().generalDialogTwoButton(this)
        closeDialogTwoButton.findViewById<TextView>(R.id.textViewDialogGeneralTwoButtonTitle).text = getString(R.string.credentials_sending_discard_title)
        closeDialogTwoButton.findViewById<TextView>(R.id.textViewDialogGeneralTwoButtonDescription).text = getString(R.string.credentials_sending_discard_description)
        closeDialogTwoButton.findViewById<Button>(R.id.btnDialogGeneralRight1).text = getString(R.string.credentials_sending_discard_discard)
        closeDialogTwoButton.findViewById<Button>(R.id.btnDialogGeneralLeft2).text = getString(R.string.credentials_sending_discard_stay)

        closeDialogTwoButton.findViewById<Button>(R.id.btnDialogGeneralRight1).setOnClickListener {
            resetPrefs()
            closeDialogTwoButton.dismiss()
            finish()
        }

        closeDialogTwoButton.findViewById<Button>(R.id.btnDialogGeneralLeft2).setOnClickListener {
            closeDialogTwoButton.dismiss()
        }

        closeDialogTwoButton.show()
    }

    /**
     * Checks run in a fixed order and stop at the first failure, so only one error shows at a
     * time: empty password, empty repeat, password rules, then mismatch.
     */
    private fun validatePasswords():Boolean{
        val cnaPassword = findViewById<EditText>(R.id.editTextCNAPassword).text.toString()
        val cnaRepeatPassword = findViewById<EditText>(R.id.editTextCNARepeatPassword).text.toString()
        if (cnaPassword.isEmpty()){
            findViewById<EditText>(R.id.editTextCNAPassword).setError(getString(R.string.password_is_missing), this.customErrorDrawable)
            findViewById<EditText>(R.id.editTextCNAPassword).requestFocus()
            return false
        }else if (cnaRepeatPassword.isEmpty()){
            findViewById<EditText>(R.id.editTextCNARepeatPassword).setError(getString(R.string.password_is_missing), this.customErrorDrawable)
            findViewById<EditText>(R.id.editTextCNARepeatPassword).requestFocus()
            return false
        }else if(!isPasswordValid(cnaPassword)){
            findViewById<EditText>(R.id.editTextCNAPassword).setError(getString(R.string.password_rules), this.customErrorDrawable)
            findViewById<EditText>(R.id.editTextCNAPassword).requestFocus()
            return false
        }else if(!cnaPassword.equals(cnaRepeatPassword)){
            findViewById<EditText>(R.id.editTextCNARepeatPassword).setError(getString(R.string.the_password_does_not_match), this.customErrorDrawable)
            findViewById<EditText>(R.id.editTextCNARepeatPassword).requestFocus()
            return false
        }
        return true
    }

    /**
     * Up is handled here only during an ongoing reset; returning false otherwise leaves the
     * default handling in charge.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                if (isOngoingPasswordReset(applicationContext)) {
                    displayQuitDialog()
                    true
                } else {
                    false
                }
            }
            else -> false

        }
    }

    /**
     * Trims before checking, so an entry of only spaces counts as missing, and trailing spaces do
     * not fail the pattern.
     */
    private fun validateEmail(email: EditText): Boolean {
        val emailInput = email.text.toString()
        val inputText = emailInput.trim()

        if (inputText.isEmpty()) {
            email.setError(getString(R.string.email_is_missing), this.customErrorDrawable)
            email.requestFocus()
            return false
        } else if (!android.util.Patterns.EMAIL_ADDRESS.matcher(inputText).matches()) {
            email.setError(getString(R.string.enter_a_valid_email), this.customErrorDrawable)
            email.requestFocus()
            return false
        } else {
            return true
        }
    }

    /**
     * Requires at least one digit, one lowercase letter and one uppercase letter, no whitespace,
     * and eight or more characters. For example, "Abcdefg1" passes, while "abcdefg1" (no
     * uppercase) and "Abc 1234" (a space) fail.
     */
    private fun isPasswordValid(password: String): Boolean {
        val PASSWORD_PATTERN = "^(?=.*[0-9])(?=.*[a-z])(?=.*[A-Z])(?=\\S+$).{8,}\$"
        return Pattern.compile(PASSWORD_PATTERN).matcher(password).matches()
    }

    /**
     * Storing null for a key removes it from SharedPreferences, so afterwards
     * isOngoingPasswordReset returns false and updateUI goes back to the email stage.
     */
    fun resetPrefs() {
        var prefs = SharedPrefs(applicationContext)
        var editor = prefs.prefs.edit()

        editor.putString(SharedPrefs.CREDENTIALS_EMAIL_KEY, null)
        editor.putString(SharedPrefs.CREDENTIALS_TOKEN_KEY, null)
        editor.putString(SharedPrefs.CREDENTIALS_UID_KEY, null)
        editor.apply()
    }

    /**
     * Serves both the first screen and the help view's resend button. On either success path it
     * records the reset, shows a tick and then the email-sent dialog. Other error responses and
     * network failures hide the progress and show a toast, and nothing is stored.
     */
    private fun resetPassword() {
        val text = findViewById<EditText>(if (isDisplayingHelp) R.id.emailResendInputEditText else R.id.edit_text_forgot_password_email_address)

        if (validateEmail(text)) {
            // The untrimmed text is sent, even though validateEmail checked the trimmed value.
            val email = text.text.toString()
            this.customProgress.show(getString(R.string.credentials_sending_email), true, false)
            // The request runs on the io scheduler and the results arrive on the main thread, so
            // the callbacks can update views and dialogs.
            ApiHandler.getUserService().passwordReset(PasswordResetRequest(email))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer { response ->
                if (response.isSuccessful) {
                    val prefsResponse = response.body()
                    var prefs = SharedPrefs(applicationContext)
                    var editor = prefs.prefs.edit()

                    // The email is stored so the help view can fill in its resend field later. The
                    // token and UID are read back by resetPasswordConfirm.
                    editor.putString(SharedPrefs.CREDENTIALS_EMAIL_KEY, email)
                    editor.putString(SharedPrefs.CREDENTIALS_TOKEN_KEY, prefsResponse?.token)
                    editor.putString(SharedPrefs.CREDENTIALS_UID_KEY, prefsResponse?.uid)
                    editor.apply()
                } else {
                    // The error body text, or the string "null" if there is none, is both matched
                    // against the known messages and shown in the toast.
                    val message: String = response.errorBody()?.string().toString()

                    // Either of these two error messages is treated like a success. Fixed literal
                    // values are written for all three keys, so the reset counts as ongoing and
                    // the same email-sent dialog appears.
                    if (message.contains(ERROR_MSG_USER_DOESNT_EXIST, true) or
                        message.contains(ERROR_MSG_USER_NOT_ACTIVATED, true)){
                        var prefs = SharedPrefs(applicationContext)
                        var editor = prefs.prefs.edit()

                        editor.putString(SharedPrefs.CREDENTIALS_EMAIL_KEY, "email")
                        editor.putString(SharedPrefs.CREDENTIALS_TOKEN_KEY, "token")
                        editor.putString(SharedPrefs.CREDENTIALS_UID_KEY, "uid")
                        editor.apply()
                    } else {
                        // The return skips the tick and the email-sent dialog below, so for this
                        // error only the toast is shown.
                        this.customProgress.notShow()
                        showToast(message)
                        return@Consumer
                    }
                }

                this.customProgress.showTick()
                showEmailSentDialog()

            }, Consumer { throwable ->
                this.customProgress.notShow()
                Log.d(TAG, Log.getStackTraceString(throwable))
                showToast("Error" + throwable.message)
            })
        }
    }

    /**
     * Pressing OK closes the activity, so updateUI never shows the passcode stage right after
     * sending. That stage appears the next time the activity opens, because the UID is still
     * stored.
     */
    private fun showEmailSentDialog() {
        val emailSentDialog = CustomDialogs().generalDialogOk(this)
        emailSentDialog.findViewById<TextView>(R.id.textViewDialogTitle).text = getString(R.string.credentials_sending_email_sent_title)
        emailSentDialog.findViewById<TextView>(R.id.textViewDialogDescription).text = getString(R.string.credentials_sending_email_sent_description)
        emailSentDialog.findViewById<Button>(R.id.btnDialogGeneralOK).setOnClickListener {
            emailSentDialog.dismiss()
            customProgress.notShow()
            customProgress.dismiss()
            finish()
        }
        emailSentDialog.show()
    }

    /**
     * Reads the stored token and UID with "" as the default. The token is joined with the passcode
     * in the request, so a token "abc" and a passcode "123456" are sent as "abc123456".
     */
    private fun resetPasswordConfirm() {
        if (validatePasswords()){
            val newPassword = findViewById<EditText>(R.id.editTextCNAPassword).text.toString()
            val prefs = SharedPrefs(applicationContext)
            val token = prefs.prefs.getString(SharedPrefs.CREDENTIALS_TOKEN_KEY, "")
            val uid = prefs.prefs.getString(SharedPrefs.CREDENTIALS_UID_KEY, "")

            this.customProgress.show(getString(R.string.credentials_saving_password), true, false)
            ApiHandler.getUserService().passwordResetConfirm(PasswordResetConfirmRequest(uid, token + passcode, newPassword))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer { response ->
                    if (response.isSuccessful) {
                        // The tick stays visible for 1000 ms before the delayed task clears the
                        // stored reset and closes the activity.
                        this.customProgress.showTick()
                        var handler = Handler()
                        handler.postDelayed(object : Runnable {
                            override fun run() {
                                resetPrefs()
                                customProgress.notShow()
                                customProgress.dismiss()
                                finish()
                            }
                        }, 1000)
                    } else {
                        // Any unsuccessful response is reported as an invalid passcode, and the
                        // server's error text is also shown as a toast.
                        val message: String = response.errorBody()?.string().toString()
                        val errorDialog = CustomDialogs().generalDialogOk(this)

                        errorDialog.findViewById<TextView>(R.id.textViewDialogTitle).text = getString(R.string.credentials_invalid_passcode_title)
                        errorDialog.findViewById<TextView>(R.id.textViewDialogDescription).text = getString(R.string.credentials_invalid_passcode_description)
                        // Clearing the passcode before updateUI runs in the OK handler sends the
                        // user back to the passcode stage instead of the new-password stage.
                        this.passcode = null
                        errorDialog.findViewById<Button>(R.id.btnDialogGeneralOK).setOnClickListener {
                            errorDialog.dismiss()
                            customProgress.notShow()

                            updateUI()
                        }
                        errorDialog.show()

                        showToast(message)

                    }
                }, Consumer { throwable ->
                    // report an error
                    this.customProgress.notShow()
                    Log.d(TAG, Log.getStackTraceString(throwable))
                })
        }
    }

    /**
     * Hides all four views, then shows exactly one. The checks run in priority order: no stored
     * UID shows the email stage, then help, then a null passcode shows the passcode stage, and
     * anything else shows the new-password stage.
     */
    fun updateUI () {
        // Hide all
        findViewById<ConstraintLayout>(R.id.sendCredentialsView).visibility = View.GONE
        findViewById<ConstraintLayout>(R.id.enterPasscodeView).visibility = View.GONE
        findViewById<ConstraintLayout>(R.id.newPasswordView).visibility = View.GONE
        findViewById<ConstraintLayout>(R.id.helpView).visibility = View.GONE

        if (!isOngoingPasswordReset(applicationContext)) {
            // Show prompt email
            findViewById<ConstraintLayout>(R.id.sendCredentialsView).visibility = View.VISIBLE
        } else if (isDisplayingHelp) {
            findViewById<ConstraintLayout>(R.id.helpView).visibility = View.VISIBLE
        } else if (passcode == null) {
            // Show enter code
            findViewById<ConstraintLayout>(R.id.enterPasscodeView).visibility = View.VISIBLE

            val buttonSendPasscode = findViewById<Button>(R.id.sendPasscodeButton)
            // Repeats the length check from the TextWatcher, so the send button's visibility is
            // correct when the view reappears with text already entered.
            val isLengthValid = findViewById<KeepHintEditText>(R.id.passcodeEditText).text.toString()
                .replace(regex, "")
                .length >= PASSCODE_LENGTH

            buttonSendPasscode.visibility = when (isLengthValid) {
                true -> View.VISIBLE
                else -> View.INVISIBLE
            }
        } else {
            // Show new password
            findViewById<ConstraintLayout>(R.id.newPasswordView).visibility = View.VISIBLE
        }
    }

    /**
     * Wires every button to the stage methods, then calls updateUI last so the first view shown
     * matches whatever reset state is already stored.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_forgot_password)
        this.customProgress = CustomProgressBar(this)

        val buttonSendCredentials = findViewById<Button>(R.id.sendCredentialsButton)
        buttonSendCredentials?.setOnClickListener {
            resetPassword()
        }

        val buttonSavePassword = findViewById<Button>(R.id.savePasswordButton)
        buttonSavePassword?.setOnClickListener {
            resetPasswordConfirm()
        }

        // Indicator error
        customErrorDrawable = getDrawable(R.drawable.error_icon)!!
        // setError with a drawable needs explicit bounds, and here they are the icon's intrinsic
        // size.
        customErrorDrawable.setBounds(0, 0, customErrorDrawable.intrinsicWidth, customErrorDrawable.intrinsicHeight)

        findViewById<KeepHintEditText>(R.id.passcodeEditText).addTextChangedListener(object: TextWatcher {
            override fun afterTextChanged(editable: Editable?) {
                // The local passcode here hides the field; it is used only to decide the button's
                // visibility and does not set this.passcode.
                val passcode = editable.toString().replace(regex, "")
                val buttonSendPasscode = findViewById<Button>(R.id.sendPasscodeButton)

                val isLengthValid = passcode.length >= PASSCODE_LENGTH
                buttonSendPasscode.visibility = when (isLengthValid) {
                    true -> View.VISIBLE
                    else -> View.INVISIBLE
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                // Nothing
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Nothing
            }
        })

        findViewById<Button>(R.id.sendPasscodeButton)
            .setOnClickListener {
                // The stored passcode has spaces and hyphens removed, so what is sent matches what
                // was counted toward PASSCODE_LENGTH.
                this.passcode = findViewById<KeepHintEditText>(R.id.passcodeEditText).text.toString()
                    .replace(regex, "")

                updateUI()
            }

        findViewById<TextView>(R.id.textViewNeedHelp)
            .setOnClickListener {
                // The help view is shown only while a reset is ongoing, because updateUI checks
                // the stored UID before this flag.
                this.isDisplayingHelp = true

                val prefs = SharedPrefs(applicationContext)
                // The stored email fills the resend field. If none is stored, "" is used and the
                // field is left empty.
                val email = prefs.prefs.getString(SharedPrefs.CREDENTIALS_EMAIL_KEY, "")

                findViewById<EditText>(R.id.emailResendInputEditText).setText(email)

                updateUI()
            }

        // Resending goes through resetPassword, which reads the help view's email field because
        // isDisplayingHelp is true at this point.
        findViewById<Button>(R.id.resendPasscodeButton).setOnClickListener {
            resetPassword()
        }

        findViewById<TextView>(R.id.helpGoBack).setOnClickListener {
            // Clearing the flag returns to the passcode stage, or to the new-password stage if a
            // passcode was already entered.
            this.isDisplayingHelp = false
            updateUI()
        }

        updateUI()
    }
}
