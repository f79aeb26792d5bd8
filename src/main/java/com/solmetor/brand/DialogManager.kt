/*
 * Shows a popup dialog whose layout and icon depend on a type code, and which can close itself
 * after a delay. The init block inflates R.layout.dialog_popup, sets a system icon for types 1 to
 * 3, or hides the icon and adds a spinning ProgressBar for type 4. When auto-dismiss is on, each
 * attach to a window starts a thread that sleeps for the delay and then dismisses. A counter of
 * attaches means only the latest showing's timer acts. Both show() and the timer skip an Activity
 * that is finishing.
 */
package com.solmetor.brand

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.res.Resources
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import com.solmetor.R

/**
 * The delay is in milliseconds, because it goes to Thread.sleep; the default is 2500. The text may
 * be null, which keeps the layout's own label.
 */
class DialogManager(private val mContext: Context?, private val mType: Int, text: CharSequence?, dismissListener: DialogInterface.OnDismissListener?, private val mAutoDismiss: Boolean = true, private var mAutoDismissTime: Int = AUTO_DISMISS_TIME_DEFAULT) : Dialog(mContext, R.style.Dialog_popup) {

    private val warningDrawableID = Resources.getSystem().getIdentifier("ic_dialog_alert", "drawable", "android")
    private val TAG = DialogManager::class.java.name

    /**
     * Set only for TYPE_WAITING; for every other type it stays null.
     */
    var progress: ProgressBar? = null
        private set

    // Counts attaches, so a timer left from an earlier showing does not dismiss a later one.
    @Volatile private var attaches = 0


    /**
     * These overloads turn a string resource id into text and then call the primary constructor.
     */
    @JvmOverloads
    constructor(context: Context, type: Int, textId: Int, dismissListener: DialogInterface.OnDismissListener, autoDismiss: Boolean = true) : this(context, type, context.resources.getString(textId), dismissListener, autoDismiss)

    constructor(context: Context, type: Int, textId: Int, dismissListener: DialogInterface.OnDismissListener, autoDismiss: Boolean, autoDismissTime: Int) : this(context, type, context.resources.getString(textId), dismissListener, autoDismiss, autoDismissTime)

    override fun dismiss() {
        try {
            super.dismiss()
        } catch (e: Throwable) {
            // Errors while dismissing are ignored
        }

    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (mAutoDismiss) {
            // A new sleeping thread starts on every attach; only the one of the latest attach
            // dismisses.
            val attach = ++attaches
            object : Thread() {
                override fun run() {
                    try {
                        Thread.sleep(mAutoDismissTime.toLong())
                    } catch (e: InterruptedException) {
                        Log.d(TAG, Log.getStackTraceString(e))
                    } finally {
                        val context = mContext
                        // The dialog closes only when three things hold: this is still the latest
                        // attach, the dialog is showing, and any Activity context is not
                        // finishing.
                        if (attach == attaches && isShowing && !(context is Activity && context.isFinishing)) {
                            dismiss()
                        }
                    }
                }
            }.start()
        }
    }

    /**
     * The running thread reads the delay when it starts sleeping, so a change made during a sleep
     * waits for the next attach.
     */
    fun setAutoDismissTime(dismissTime: Int) {
        mAutoDismissTime = dismissTime
    }

    fun setText(textId: Int) {
        // Ids below zero are ignored. A null context throws here.
        if (textId > -1) setText(mContext!!.resources.getString(textId))
    }

    fun setText(text: String?) {
        if (text != null) {
            findViewById<TextView>(R.id.label).text = text
        }
    }

    override fun show() {
        if (mContext is Activity && mContext.isFinishing)
            return
        super.show()
    }

    /**
     * These values pick the branch in init. Any other value leaves the layout's image as it is.
     */
    companion object {
        val TYPE_VALIDE = 1
        val TYPE_ERROR = 2
        val TYPE_WARNING = 3
        val TYPE_WAITING = 4
        val AUTO_DISMISS_TIME_DEFAULT = 2500
    }

    /**
     * Only setPopup is called here, on a context that implements this interface, before the layout
     * is set.
     */
    interface DialogUI {
        fun setPopup(dialog: Dialog)
        fun setContent(content: View)
        fun setContent(contentResId: Int)
        fun enableMenu(enable: Boolean)
    }

    init {

        if (mContext is DialogUI)
            mContext.setPopup(this)

        setContentView(R.layout.dialog_popup)

        // With a listener and auto-dismiss, the dialog cannot be cancelled, so it only closes on
        // its timer. With a listener and no auto-dismiss, the Dialog default stays.
        if (dismissListener != null) {
            setOnDismissListener(dismissListener)
            if (mAutoDismiss)
                setCancelable(false)
        } else
            setCancelable(true)

        when (mType) {
            TYPE_VALIDE -> {
                findViewById<ImageView>(android.support.design.R.id.image).setImageResource(Resources.getSystem().getIdentifier("ic_dialog_alert", "drawable", "android"))
            }
            TYPE_ERROR -> {
                findViewById<ImageView>(android.support.design.R.id.image).setImageResource(Resources.getSystem().getIdentifier("ic_dialog_alert", "drawable", "android"))
            }
            TYPE_WARNING -> {
                findViewById<ImageView>(android.support.design.R.id.image).setImageResource(warningDrawableID)
            }
            TYPE_WAITING -> {
                findViewById<ImageView>(android.support.design.R.id.image).visibility = View.GONE
                val lp = ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                progress = ProgressBar(mContext)
                progress!!.isIndeterminate = true
                // The spinner is appended to the popup container at its natural size.
                findViewById<ViewGroup>(R.id.popup).addView(progress, lp)
            }
        }

        if (text != null)
            findViewById<TextView>(R.id.label).text = text
    }
}
