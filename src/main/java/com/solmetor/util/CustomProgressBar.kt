/*
 * Progress dialog that shows a centered spinner and can switch to a tick with an optional message.
 * The instance a caller holds only controls another one. show builds a second CustomProgressBar
 * with the progress_bar layout and stores it in dialog, and the other methods act on that stored
 * dialog, so show must run first.
 */
package com.solmetor.util

import android.app.Dialog
import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import com.solmetor.R

        class CustomProgressBar: Dialog {
        constructor(context : Context) : super(context)
        constructor(context : Context, themeId : Int) : super(context, themeId)

        /**
         * Only set by show(); calling setMessage, showProgressBar or showTick before show() throws
         * because it is still uninitialized. notShow has nothing to hide then.
         */
        private lateinit var dialog: CustomProgressBar
        /**
         * Looked up at construction, before show sets a layout; onWindowFocusChanged repeats the
         * lookup on the shown dialog.
         */
        private  var progressBar: ProgressBar? = findViewById(R.id.custom_progress_bar)
        private var imageView: ImageView? = findViewById(R.id.image_view_progress_bar_tick)

        fun notShow() {
            if (::dialog.isInitialized && dialog.isShowing)
                dialog.dismiss()
        }
        override fun onWindowFocusChanged(hasFocus: Boolean) {
        progressBar = findViewById(R.id.custom_progress_bar)
        imageView = findViewById(R.id.image_view_progress_bar_tick)
        }

        fun setMessage(strMessage: CharSequence) {
        // An empty message, or a dialog that is not showing, leaves the message view unchanged.
        if (strMessage.isNotEmpty()) {
            if (dialog.isShowing) {

                val messageTextView = dialog.findViewById<TextView>(R.id.message)
                messageTextView?.visibility = View.VISIBLE
                val message =  dialog.findViewById<TextView>(R.id.message)
                message.text = strMessage
            }
        }
    }


    /**
     * Each call builds a new dialog and replaces the stored one, so notShow only dismisses the
     * latest.
     */
    fun show(message: CharSequence?, indeterminate: Boolean,
             cancelable: Boolean) {

        dialog = CustomProgressBar(this.context, R.style.CustomProgressBar)

        dialog.setTitle("")
        dialog.setContentView(R.layout.progress_bar)


        if (message == null || message.isEmpty()) {
            val message = dialog.findViewById<TextView>(R.id.message)
            message?.visibility = View.GONE
        } else {
            val dialogMessage =  dialog.findViewById<TextView>(R.id.message)
            dialogMessage.text = message

        }

        dialog.setCancelable(cancelable)
        dialog.window!!.attributes.gravity = Gravity.CENTER
        val lp1 = dialog.window!!.attributes
        // Dims the screen behind the dialog to 20 percent; writing the attributes back makes the
        // window apply them.
        lp1.dimAmount = 0.2f
        dialog.window!!.attributes = lp1
        dialog.show()
    }

    fun showProgressBar(){

        dialog.progressBar?.visibility = View.VISIBLE
        dialog.imageView?.visibility = View.GONE
    }

    fun showTick(text: String? = null){

        dialog.show()
        // Null or empty text hides the message line; otherwise the line is shown with the new
        // text.
        if(text.isNullOrEmpty()){
            val message = dialog.findViewById<TextView>(R.id.message)
            message?.visibility = View.GONE
        }else{
            val message = dialog.findViewById<TextView>(R.id.message)
            message?.visibility = View.VISIBLE
            message?.text = text
        }



        dialog.progressBar?.visibility = View.GONE
        dialog.imageView?.visibility = View.VISIBLE



    }


}
