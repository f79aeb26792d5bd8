/*
 * The user and group arrive as Gson JSON extras and are parsed into the view model on each
 * onCreate. The two fragments report back through callbacks stored on their companions, which this
 * activity sets in onCreate and clears in onDestroy. The view model's response LiveData then
 * chooses between a closing dialog and a toast.
 */
package com.solmetor.group.adminLeft

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import com.google.gson.Gson
import com.solmetor.BleActivity
import com.solmetor.R
import com.solmetor.network.GroupDataResponse
import com.solmetor.network.UserData
import com.solmetor.util.ConstantsKt.ERROR_MSG_ADMIN_ALREADY_REPORTED
import com.solmetor.util.CustomDialogs
import com.solmetor.util.Status
import java.text.SimpleDateFormat
import java.util.Locale
import com.solmetor.group.adminLeft.NewAdminConfirmationFragment.Companion as Confirmation
import com.solmetor.group.adminLeft.NewAdminFragment.Companion as NewAdmin

/**
 * Reports that a group's admin left: the user picks the new admin (NewAdminFragment), confirms
 * (NewAdminConfirmationFragment), and the report is sent through ReportAdminLeftViewModel.
 */
class ReportAdminLeftActivity : BleActivity() {

    companion object {
        private const val USER_DATA_KEY = "USER_DATA"
        private const val GROUP_DATA_KEY = "GROUP_DATA"
        /**
         * Spells the full English month name and a four-digit year, whatever the device locale.
         */
        val MONTH_AND_YEAR_DATE_FORMATTER = SimpleDateFormat("MMMM yyyy", Locale.US)

        /**
         * Gson turns both objects into strings so they fit in the intent; onCreate parses them
         * back with the same types.
         */
        fun getStartIntent(context: Context, userData: UserData, groupData: GroupDataResponse): Intent =
            Intent(context, ReportAdminLeftActivity::class.java)
                .putExtra(USER_DATA_KEY, Gson().toJson(userData))
                .putExtra(GROUP_DATA_KEY, Gson().toJson(groupData))
    }

    private lateinit var viewModel: ReportAdminLeftViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_report_admin_left)
        viewModel = ViewModelProviders.of(this).get(ReportAdminLeftViewModel::class.java)
        val group = Gson().fromJson(intent.getStringExtra(GROUP_DATA_KEY), GroupDataResponse::class.java)
        viewModel.users = group
        viewModel.oldAdmin = Gson().fromJson(intent.getStringExtra(USER_DATA_KEY), UserData::class.java)

        // Picking an admin stores it in the view model before the confirmation fragment opens, so
        // newAdmin is set by the time Send can be pressed; addToBackStack lets Back return to the
        // picker.
        NewAdmin.setCallBackNewAdminSelected(NewAdminFragment.CallBackNewAdminSelected { admin ->
            viewModel.newAdmin = admin
            supportFragmentManager.beginTransaction()
                .replace(R.id.fragmentContainer, Confirmation.newInstance())
                .addToBackStack(null)
                .commit()
        })
        Confirmation.setCallBackSendButtonPressed(NewAdminConfirmationFragment.sendButtonCallBack {
            // The old admin, the chosen new admin and the group are identified by their uuids.
            viewModel.sendNewAdmin(viewModel.oldAdmin!!.uuid, viewModel.newAdmin!!.uuid, group.uuid, "")
        })
        // Null and any other status fall to the empty branch and show nothing.
        viewModel.responseResult().observe(this, Observer { status ->
            when (status?.status) {
                Status.SUCCESS -> showDialog(R.string.report_admin_left_sent_title, R.string.report_admin_left_sent_description)
                // A refused report whose error text contains the already-reported marker gets its
                // own closing dialog; other refusals show the raw error text.
                Status.UNSUCCESSFUL ->
                    if (status.errorBody.contains(ERROR_MSG_ADMIN_ALREADY_REPORTED))
                        showDialog(R.string.report_admin_left_already_reported_title, R.string.report_admin_left_already_reported_description)
                    else showToast(status.errorBody)
                Status.ERROR -> showToast(getString(R.string.connection_problem))
                else -> {}
            }
        })
        // On recreation the fragment manager restores the shown fragment, so the picker is added
        // only on a fresh start.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .add(R.id.fragmentContainer, NewAdmin.newInstance())
                .commit()
        }
    }

    override fun onDestroy() {
        // The callbacks live on the fragment companions, so clearing them keeps those companions
        // from holding this destroyed activity.
        NewAdmin.setCallBackNewAdminSelected(null)
        Confirmation.setCallBackSendButtonPressed(null)
        super.onDestroy()
    }

    /**
     * Both dialogs end the flow: OK closes the dialog and then the activity.
     */
    private fun showDialog(title: Int, description: Int) {
        val dialog = CustomDialogs().generalDialogOk(this)
        dialog.findViewById<TextView>(R.id.textViewDialogTitle).text = getString(title)
        dialog.findViewById<TextView>(R.id.textViewDialogDescription).text = getString(description)
        dialog.findViewById<Button>(R.id.btnDialogGeneralOK).setOnClickListener {
            dialog.dismiss()
            finish()
        }
        dialog.show()
    }
}
