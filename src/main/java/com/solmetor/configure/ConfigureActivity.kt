/*
 * Shows the configuration actions for one product and routes each one to a dialog, a child
 * activity or ActionFragment. getStartIntent packs the product as JSON plus an optional tag id,
 * and onCreate unpacks them. The product's permission strings decide which sections appear, and
 * buttons bound to a tag only work when a tag id was supplied. Delete and unsync go through
 * comment dialogs before an ActionFragment is shown. Results from child activities either update
 * the held product or close the screen, and the back press hands the product back as JSON.
 */
package com.solmetor.configure

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.support.design.widget.BottomNavigationView
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.google.gson.Gson
import com.solmetor.BleActivity
import com.solmetor.R
import com.solmetor.network.CreateNewExternalProductResponse
import com.solmetor.network.GetProductResponse
import com.solmetor.product.EditProductActivity
import com.solmetor.product.NickNameActivity
import com.solmetor.scan.ScanTagIdActivity
import com.solmetor.sync.ReSyncProductActivity
import com.solmetor.sync.ReSyncProductActivityKt.PRODUCT_NAME_EXTRA_KEY
import com.solmetor.sync.ReSyncProductActivityKt.RE_SYNC_PRODUCT_EXTRA_KEY
import com.solmetor.util.ConstantsKt.IDEM
import com.solmetor.util.CustomDialogs
import kotlinx.android.synthetic.main.activity_configure.*

class ConfigureActivity : BleActivity() {
    // Null when the screen was started without a tag; in that case the resync, unsync and
    // instance-delete buttons are disabled, and it is passed as-is to ActionFragment.
    private var tagId: String? = null
    // Parsed from the launch intent, replaced or patched by onActivityResult, and serialized back
    // to the caller in onBackPressed; click handlers read it at click time, so they see later
    // updates.
    private var product: GetProductResponse? = null


    // Replaces the receiver declared by BleActivity; any broadcast it gets calls showNotification,
    // and the intent contents are not read.
    override val tagIdReceived = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            showNotification()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_configure)

        val bottomNavigationView = findViewById<BottomNavigationView>(R.id.navigation)
        disableShiftMode(bottomNavigationView)
        hideNavigationBar(findViewById(R.id.navigation))

        navigation.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener)

        // If the extra is absent or the intent is null, product stays null and none of the button
        // wiring below runs.
        intent?.let {
            val stringExtra = it.getStringExtra(KEY_PRODUCT)
            stringExtra?.let {
                product = Gson().fromJson(it, GetProductResponse::class.java)
            }
        }

        tagId = intent?.getStringExtra(KEY_TAG_ID)


        // Both branches set the same brand colour as the action bar background; the pre-M branch
        // goes through the Resources call instead of the Context one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            supportActionBar?.setBackgroundDrawable(
                getDrawable(R.color.primary_brandable)
            )
        } else {
            supportActionBar?.setBackgroundDrawable(
                resources.getDrawable(R.color.primary_brandable)
            )
        }

        supportActionBar?.elevation = 0f
        // setupNotification is given the grandparent of the action bar's custom view, so an action
        // bar with a custom view must already exist at this point.
        val parent = supportActionBar!!.customView.parent.parent as ViewGroup

        setupNotification(parent)

        // Every optional section starts hidden and is only revealed by the permission checks
        // below, so a product with no permissions shows none of them.
        resync.visibility = GONE
        unsync.visibility = GONE
        nickName.visibility = GONE
        deleteProductInstance.visibility = GONE
        deleteProductTemplate.visibility = GONE

        if(product != null) {
            nickNameBtn.setOnClickListener {
                startActivityForResult(
                    NickNameActivity.getStartIntent(
                        applicationContext,
                        product!!
                    ), REQUEST_CODE_NICK_NAME)
            }

            // Each known permission string reveals its section and unknown strings are ignored;
            // for example ["can_sync_tag", "can_unsync_tag", "delete_product"] reveals unsync,
            // resync and both delete sections, while ["can_sync_tag"] alone reveals nothing.
            if (product?.permissions != null) {
                var can_unsync_tag = false
                var can_sync_tag = false
                for (item in product?.permissions!!) {
                    when (item) {
                        "can_sync_tag" -> can_sync_tag = true
                        "can_unsync_tag" -> {
                            can_unsync_tag = true
                            unsync.visibility = VISIBLE
                        }
                        "edit_product" ->{
                            nickName.visibility = VISIBLE
                        }
                        "delete_product" ->{
                            deleteProductInstance.visibility = VISIBLE
                            deleteProductTemplate.visibility = VISIBLE
                        }
                    }
                }
                // Resync needs both permissions, unlike unsync, which needs only can_unsync_tag.
                if (can_sync_tag && can_unsync_tag) {
                    resync.visibility = VISIBLE
                }
            }

            // Wired whether or not the section is visible, and independent of tagId, because the
            // template delete passes no tag to ActionFragment.
            deleteProductTemplateBtn.setOnClickListener{
                preDeleteProductTemplateDialogBox()
            }

            // Without a tag id the tag-bound buttons are disabled rather than hidden, so their
            // sections can still appear per permissions but do nothing.
            if (tagId != null) {
                resyncBtn.setOnClickListener {
                    val intent = Intent(this@ConfigureActivity, ReSyncProductActivity::class.java)
                    intent.putExtra(RE_SYNC_PRODUCT_EXTRA_KEY, tagId)
                    intent.putExtra(PRODUCT_NAME_EXTRA_KEY, product!!.name)
                    startActivityForResult(intent, REQUEST_CODE_RESYNC)
                }

                unsyncBtn.setOnClickListener {
                    unSyncCommentDialogBox()
                }

                deleteProductInstanceBtn.setOnClickListener{
                    deleteInstanceCommentDialogBox()
                }
            } else {
                resyncBtn.isEnabled = false
                unsyncBtn.isEnabled = false
                deleteProductInstanceBtn.isEnabled = false
            }

            // For IDEM products the edit section replaces the nickname section, even if the
            // permission loop above made the nickname section visible; other product types never
            // show edit.
            edit.visibility = GONE
            if (product!!.product_type == IDEM) {
                nickName.visibility = GONE
                if ((product?.permissions != null) && product?.permissions!!.contains("edit_product")) {
                    edit.visibility = VISIBLE
                }

                // Each entry of optional_information is a map, and only its first key and first
                // value are kept. For example [{a=1},{b=2},{c=3},{d=4}] yields
                // (a,1),(b,2),(c,3),(d,4), of which only the first three pairs reach
                // EditProductActivity.
                editBtn.setOnClickListener {
                    val sizeOfArray = product?.optional_information?.size!!
                    val listOptionalInfo = ArrayList<Pair<String, String>>()
                    if (sizeOfArray > 0) {
                        for (i in 0 until product!!.optional_information!!.size) {
                            val key = product!!.optional_information!![i].keys.first()
                            val value = product!!.optional_information!![i].values.first()
                            listOptionalInfo.add(Pair(key, value))
                        }
                    }

                    // Slots with no matching pair are passed as empty strings, so a product with
                    // one optional entry sends keyTwo, valueTwo, keyThree and valueThree as "".
                    var keyOne = ""
                    var valueOne = ""
                    var keyTwo = ""
                    var valueTwo = ""
                    var keyThree = ""
                    var valueThree = ""

                    if (listOptionalInfo.size > 0) {
                        keyOne = listOptionalInfo[0].first
                        valueOne = listOptionalInfo[0].second
                    }
                    if (listOptionalInfo.size > 1) {
                        keyTwo = listOptionalInfo[1].first
                        valueTwo = listOptionalInfo[1].second
                    }
                    if (listOptionalInfo.size > 2) {
                        keyThree = listOptionalInfo[2].first
                        valueThree = listOptionalInfo[2].second
                    }

                    startActivityForResult(
                        EditProductActivity.getStartIntent(
                            applicationContext,
                            product?.uuid,
                            product?.name,
                            product?.number,
                            keyOne,
                            valueOne,
                            keyTwo,
                            valueTwo,
                            keyThree,
                            valueThree,
                            product?.details,
                            product?.image_url,
                            product?.image
                        ), REQUEST_CODE_EDIT
                    )
                }
            } else {
                edit.visibility = GONE
            }
        }
    }

    // Dispatches on the request codes from the companion object; a result code not listed in a
    // branch, such as RESULT_CANCELED, leaves the screen and product unchanged.
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            // A successful resync closes this screen, and because finish() skips onBackPressed, no
            // product result is set here.
            REQUEST_CODE_RESYNC -> {
                when (resultCode) {
                    Activity.RESULT_OK -> {
                        finish()
                    }
                }
            }
            // On success the returned JSON replaces product entirely; visibility and listeners set
            // in onCreate are not recomputed, but the click handlers read the new object.
            REQUEST_CODE_EDIT -> {
                when (resultCode) {
                    Activity.RESULT_OK -> {
                        val productStr = data?.getStringExtra(EditProductActivity.PRODUCT_EXTRA)
                        productStr?.let {
                            val productObj =
                                Gson().fromJson(it, GetProductResponse::class.java)
                            // The vendor field is forced to "Idem" on the freshly parsed object
                            // before it becomes the held product.
                            productObj.vendor = "Idem"
                            product = productObj

                        }
                    }
                    // EditProductActivity.RESULT_CODE_FAILED closes this screen instead of keeping
                    // the old product on view.
                    EditProductActivity.RESULT_CODE_FAILED -> {
                        finish()
                    }
                }
            }
            REQUEST_CODE_NICK_NAME -> {
                when (resultCode) {
                    Activity.RESULT_OK -> {
                        val productStr = data?.getStringExtra(NickNameActivity.NICK_NAME_PRODUCT_EXTRA)
                        productStr?.let {
                            val productObj =
                                Gson().fromJson(it, CreateNewExternalProductResponse::class.java)
                            // Only the nickname is copied from the response onto the existing
                            // product; when product is null, nothing changes.
                            product?.nickname = productObj.nickname
                        }
                    }
                    // Result code 1000 from NickNameActivity closes this screen.
                    1000 -> {
                        finish()
                    }
                }
            }
        }
    }


    // Asks for an optional comment before deleting the product instance bound to tagId; only
    // reachable when tagId was non-null in onCreate.
    private fun deleteInstanceCommentDialogBox() {

        val commentDialogBox = CustomDialogs().generalDialogTwoButtonWithComment(this@ConfigureActivity)

        commentDialogBox.findViewById<TextView>(R.id.textViewDialogGeneralTwoButtonWithCommentTitle).text = getString(R.string.h_configure_comment_delete)
        commentDialogBox.findViewById<TextView>(R.id.textViewDialogGeneralTwoButtonWithCommentDescription).text = getString(R.string.resync_description)
        commentDialogBox.findViewById<Button>(R.id.btnDialogWithCommentGeneralRight1).text = getString(R.string.b_configure_comment_delete_do_delete)
        commentDialogBox.findViewById<Button>(R.id.btnDialogWithCommentGeneralLeft2).text = getString(R.string.b_configure_comment_delete_dont_delete)

        commentDialogBox.findViewById<Button>(R.id.btnDialogWithCommentGeneralRight1).setOnClickListener {
            var comment = ""
            // The comment is the raw field text with no trimming, so a whitespace-only entry is
            // passed through, and an empty field gives "".
            if(commentDialogBox.findViewById<EditText>(R.id.editTextDialogGeneralTwoButtonComment).text.isNotEmpty())
                comment = commentDialogBox.findViewById<EditText>(R.id.editTextDialogGeneralTwoButtonComment).text.toString()
            // The comment dialog is dismissed before the fragment is shown, so the two never
            // appear stacked.
            commentDialogBox.dismiss()
            // ACTION_DELETE_PRODUCT_INSTANCE deletes the instance linked to this tag.
            // ACTION_DELETE_PRODUCT_TEMPLATE below deletes the template and passes no tag. Unsync
            // uses the default mode.
            ActionFragment.newInstance(tagId, comment, product!!, ActionFragment.ACTION_DELETE_PRODUCT_INSTANCE)
                .show(supportFragmentManager,"dialogFragment")
        }

        commentDialogBox.findViewById<Button>(R.id.btnDialogWithCommentGeneralLeft2).setOnClickListener{
            commentDialogBox.dismiss()
        }

        commentDialogBox.show()
    }

    // Second step of template deletion, reached only after the warning in
    // preDeleteProductTemplateDialogBox is confirmed; it uses the same layout and texts as the
    // instance delete.
    private fun deleteProductCommentDialogBox() {

        val commentDialogBox = CustomDialogs().generalDialogTwoButtonWithComment(this@ConfigureActivity)

        commentDialogBox.findViewById<TextView>(R.id.textViewDialogGeneralTwoButtonWithCommentTitle).text = getString(R.string.h_configure_comment_delete)
        commentDialogBox.findViewById<TextView>(R.id.textViewDialogGeneralTwoButtonWithCommentDescription).text = getString(R.string.resync_description)
        commentDialogBox.findViewById<Button>(R.id.btnDialogWithCommentGeneralRight1).text = getString(R.string.b_configure_comment_delete_do_delete)
        commentDialogBox.findViewById<Button>(R.id.btnDialogWithCommentGeneralLeft2).text = getString(R.string.b_configure_comment_delete_dont_delete)

        commentDialogBox.findViewById<Button>(R.id.btnDialogWithCommentGeneralRight1).setOnClickListener {
            var comment = ""
            if(commentDialogBox.findViewById<EditText>(R.id.editTextDialogGeneralTwoButtonComment).text.isNotEmpty())
                comment = commentDialogBox.findViewById<EditText>(R.id.editTextDialogGeneralTwoButtonComment).text.toString()
            commentDialogBox.dismiss()
            // The tag argument is null here, which is why template deletion works even when the
            // screen was opened without a tag.
            ActionFragment.newInstance(null,comment,product!!, ActionFragment.ACTION_DELETE_PRODUCT_TEMPLATE)
                .show(supportFragmentManager,"dialogFragment")
        }

        commentDialogBox.findViewById<Button>(R.id.btnDialogWithCommentGeneralLeft2).setOnClickListener{
            commentDialogBox.dismiss()
        }

        commentDialogBox.show()
    }

    // First step of template deletion: the title and description show product.synced_tags, and
    // confirming opens the comment dialog, so deleting a template takes two confirmations.
    private fun preDeleteProductTemplateDialogBox() {
        val alertDialog = CustomDialogs().generalDialogTwoButton(this@ConfigureActivity)
        // When product is null, Kotlin's nullable toString renders the text "null" into the title.
        alertDialog.findViewById<TextView>(R.id.textViewDialogGeneralTwoButtonTitle).text = getString(R.string.h_configure_delete_product_warning_popup,product?.synced_tags.toString() + "")
        alertDialog.findViewById<TextView>(R.id.textViewDialogGeneralTwoButtonDescription).text = getString(R.string.t_configure_delete_product_warning_popup, product?.synced_tags)

        alertDialog.findViewById<Button>(R.id.btnDialogGeneralRight1).text = getString(R.string.b_configure_comment_delete_do_delete)
        alertDialog.findViewById<Button>(R.id.btnDialogGeneralLeft2).text = getString(R.string.cancel)

        alertDialog.findViewById<Button>(R.id.btnDialogGeneralRight1).setOnClickListener {
            alertDialog.dismiss()
            deleteProductCommentDialogBox()
        }

        alertDialog.findViewById<Button>(R.id.btnDialogGeneralLeft2).setOnClickListener {
            alertDialog.dismiss()
        }
        alertDialog.show()
    }

    // Confirming passes tagId and the comment to ActionFragment without an action argument.
    private fun unSyncCommentDialogBox(){

        val commentDialogBox = CustomDialogs().generalDialogTwoButtonWithComment(this@ConfigureActivity)

        commentDialogBox.findViewById<TextView>(R.id.textViewDialogGeneralTwoButtonWithCommentTitle).text = getString(R.string.configure_unsync_comment_title)
        commentDialogBox.findViewById<TextView>(R.id.textViewDialogGeneralTwoButtonWithCommentDescription).text = getString(R.string.resync_description)
        commentDialogBox.findViewById<Button>(R.id.btnDialogWithCommentGeneralRight1).text = getString(R.string.configure_unsync_yes)
        commentDialogBox.findViewById<Button>(R.id.btnDialogWithCommentGeneralLeft2).text = getString(R.string.configure_unsync_no)


        commentDialogBox.findViewById<Button>(R.id.btnDialogWithCommentGeneralRight1).setOnClickListener {
            var comment = ""
            if(commentDialogBox.findViewById<EditText>(R.id.editTextDialogGeneralTwoButtonComment).text.isNotEmpty())
                comment = commentDialogBox.findViewById<EditText>(R.id.editTextDialogGeneralTwoButtonComment).text.toString()
            commentDialogBox.dismiss()
            ActionFragment.newInstance(tagId,comment,product!!)
                .show(supportFragmentManager,"dialogFragment")
        }

        commentDialogBox.findViewById<Button>(R.id.btnDialogWithCommentGeneralLeft2).setOnClickListener{
            commentDialogBox.dismiss()
        }

        commentDialogBox.show()
    }


    // The product JSON, including any edit or nickname changes, goes back under VIEW_PRODUCT_KEY;
    // setResult has to come before super.onBackPressed, which finishes the activity.
    override fun onBackPressed() {
        val data = Intent()
        data.putExtra(ScanTagIdActivity.VIEW_PRODUCT_KEY, Gson().toJson(product))
        setResult(RESULT_OK, data)
        super.onBackPressed()
    }


    // whenFinished lives in ActionFragment's companion and is shared, so it is cleared while this
    // screen is paused and does not hold a callback into an activity that is no longer in front.
    override fun onPause() {
        super.onPause()
        ActionFragment.whenFinished = null
    }

    override fun onResume(){
        super.onResume()
        // Set on every resume, so only the activity in front has its finish() registered.
        ActionFragment.whenFinished = { finish() }
    }

    companion object {
        /**
         * getStartIntent and onCreate both use these keys, so the intent written by one matches
         * what the other reads.
         */
        const val KEY_PRODUCT = "KEY_SUPPORT_REQ"
        const val KEY_TAG_ID = "KEY_TAG_ID"
        /**
         * These three request codes select the branch taken in onActivityResult.
         */
        private const val REQUEST_CODE_RESYNC = 1
        private const val REQUEST_CODE_EDIT = 2
        private const val REQUEST_CODE_NICK_NAME = 3
        /**
         * The product is serialized to JSON because the intent carries it as a string, and tagId
         * may be null, which later disables the tag-bound actions.
         */
        fun getStartIntent(
            applicationContext: Context,
            tagId: String?,
            product: GetProductResponse
        ): Intent {
            val intent = Intent(applicationContext, ConfigureActivity::class.java)
            intent.putExtra(KEY_PRODUCT,Gson().toJson(product))
            intent.putExtra(KEY_TAG_ID,tagId)
            return intent
        }
    }
}
