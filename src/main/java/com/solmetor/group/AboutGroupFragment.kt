/*
 * Shows the details of the user's current group. Each resume hides the content and shows a
 * spinner, then sends a group request on an IO thread; the response fills the name, description,
 * country, creator line and address on the main thread. The request is sent again whenever a local
 * UPDATE_USER_GROUP_INFO broadcast arrives while the fragment is resumed. Each fetch first tells
 * the host activity whether the user is admin of the current group. It also cancels the previous
 * request, so only the latest response reaches the view.
 */
package com.solmetor.group

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.support.constraint.ConstraintLayout
import android.support.v4.app.Fragment
import android.support.v4.content.LocalBroadcastManager
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import com.solmetor.BaseActivity
import com.solmetor.R
import com.solmetor.network.ApiHandler
import com.solmetor.util.ConstantsKt.UPDATE_USER_GROUP_INFO
import com.solmetor.util.LocaleUtil
import com.solmetor.util.MyLog.Companion as MyLog
import com.solmetor.util.User
import com.solmetor.util.User.INSTANCE as User
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import java.util.Calendar

/**
 * A simple [Fragment] subclass.
 * Use the [AboutGroupFragment.newInstance] factory method to
 * create an instance of this fragment.
 */
class AboutGroupFragment : Fragment() {

    /**
     * Host activity, set in onAttach and cleared in onDetach; while it is null, toolbar updates
     * are skipped.
     */
    private var mListenerAboutGroup: OnAboutGroupFragmentListener? = null
    /**
     * The pending group request, disposed before a new one starts and in onDestroyView, so at most
     * one response is outstanding.
     */
    private var groupRequest: Disposable? = null

    /**
     * Refetches the group when the update broadcast arrives; it is registered only between
     * onResume and onPause.
     */
    private val updateGroupInfo = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            getGroupInformation()
        }
    }

    companion object {
        private val TAG = AboutGroupFragment::class.java.name

        /**
         * Formats a date as the full month name and a four-digit year, always with US month names
         * whatever the device language.
         */
        val MONTH_AND_YEAR_DATE_FORMATTER = java.text.SimpleDateFormat("MMMM yyyy", java.util.Locale.US)

        fun newInstance() = AboutGroupFragment().apply {
            arguments = Bundle()
        }
    }

    /**
     * On failure or error only the spinner is hidden, so the content stays hidden as onResume left
     * it.
     */
    private fun getGroupInformation() {
        updateToolBarIcon()
        groupRequest?.dispose()
        groupRequest = ApiHandler.service.getGroupInformation(BaseActivity.sharedPrefs.getToken(), User.getUserCurrentGroupUuid())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        Consumer { response ->
                            val group = response.body()
                            // The response arrives on the main thread after the request returns;
                            // a request is disposed of when the next starts, and the last one with
                            // the view, so the view still exists.
                            val progressBar = view!!.findViewById<ProgressBar>(R.id.progress)
                            progressBar.visibility = View.GONE
                            // A success status and a non-null body are both required before any
                            // group field is read.
                            if (response.isSuccessful && group != null) {
                                val mainResponseLayout = view!!.findViewById<ConstraintLayout>(R.id.groupContent)
                                mainResponseLayout.visibility = View.VISIBLE

                                val createdByTV = view!!.findViewById<TextView>(R.id.groupCreatedBy)
                                createdByTV.text = ""

                                val groupName = view!!.findViewById<TextView>(R.id.groupName)
                                groupName.text = group.name

                                val groupDescription = view!!.findViewById<TextView>(R.id.groupDescription)
                                groupDescription.text = group.description

                                val locale = LocaleUtil()
                                val groupCountry = view!!.findViewById<TextView>(R.id.country)
                                groupCountry.text = locale.getCountryName(group.country)

                                val date = Calendar.getInstance()
                                // created_at holds seconds, so it is multiplied by 1000 for
                                // milliseconds; for example, 1500 becomes 1500000 ms.
                                date.setTimeInMillis(group.created_at.toLong() * 1000)
                                val dateCreatedText = MONTH_AND_YEAR_DATE_FORMATTER.format(date.time)
                                val groupCreatedBy = view!!.findViewById<TextView>(R.id.groupCreatedBy)
                                // With no owner, the string resource receives null for both name
                                // arguments.
                                groupCreatedBy.text = getString(R.string.group_created_by, group.owner?.first_name, group.owner?.last_name, dateCreatedText)

                                // Lines are company name, first address entry, an optional second
                                // entry, then postcode and city; index 0 is read unconditionally,
                                // so at least one address entry is expected.
                                val addressLines = StringBuilder()
                                addressLines.appendln(group.company_name)
                                addressLines.appendln(group.customer_addresses[0])
                                if (group.customer_addresses.getOrNull(1) != null) {
                                    addressLines.appendln(group.customer_addresses[1])
                                }
                                val cityString = group.post_code + " " + group.city
                                addressLines.append(cityString)

                                val address = view!!.findViewById<TextView>(R.id.address)
                                address.text = addressLines.toString()

                            } else {
                                println("failed")
                            }
                        },
                        Consumer { t ->
                            MyLog.d(TAG, Log.getStackTraceString(t))
                            // On a network or parsing error the stack trace is logged and the
                            // spinner hidden, leaving the content hidden.
                            val progressBar = view!!.findViewById<ProgressBar>(R.id.progress)
                            progressBar.visibility = View.GONE
                        })
    }

    private fun updateToolBarIcon() {
        // Lets the host adjust its toolbar to whether the current user administers the current
        // group.
        mListenerAboutGroup?.let {
            it.onAboutGroupFragment(User.isAdminOfCurrentGroup())
        }
    }

    override fun onAttach(context: Context?) {
        super.onAttach(context)
        try {
            // The host activity must implement the listener; otherwise attachment fails with a
            // ClassCastException naming the activity.
            mListenerAboutGroup = activity as OnAboutGroupFragmentListener
        } catch (e: ClassCastException) {
            throw ClassCastException(activity.toString() + " must implement OnAboutGroupFragmentListener")
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_group_about, container, false)
        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Cancels the pending request so that its callbacks, which dereference view with !!, do
        // not run after the view is gone.
        groupRequest?.dispose()
    }

    override fun onDetach() {
        super.onDetach()
        mListenerAboutGroup = null
    }


    interface OnAboutGroupFragmentListener {
        fun onAboutGroupFragment(isAdmin: Boolean)
    }

    override fun onPause() {
        super.onPause()
        // Pairs with the registration in onResume, so broadcasts are ignored while the fragment is
        // paused.
        LocalBroadcastManager.getInstance(activity!!.applicationContext).unregisterReceiver(updateGroupInfo)
    }

    override fun onResume() {
        super.onResume()
        val filter = IntentFilter(UPDATE_USER_GROUP_INFO)
        LocalBroadcastManager.getInstance(activity!!.applicationContext).registerReceiver((updateGroupInfo), filter)

        // Resets to the loading state on each resume until a response arrives.
        val mainResponseLayout = view!!.findViewById<ConstraintLayout>(R.id.groupContent)
        mainResponseLayout.visibility = View.GONE
        val progressBar = view!!.findViewById<ProgressBar>(R.id.progress)
        progressBar.visibility = View.VISIBLE
        // A request is sent only when a current group id is set.
        if (User.getUserCurrentGroupUuid().isNotEmpty()) {
            getGroupInformation()
        }
    }
}
