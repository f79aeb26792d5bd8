/*
 * Reports to the server that a group's admin has left and names the replacement, publishing the
 * request's progress as LiveData. A caller observes responseResult() and then calls sendNewAdmin,
 * which emits loading and then success, unsuccess or error once the network call finishes. The
 * users, oldAdmin and newAdmin fields are plain holders that the methods here neither read nor
 * write.
 */
package com.solmetor.group.adminLeft

import android.arch.lifecycle.LiveData
import android.arch.lifecycle.MutableLiveData
import android.arch.lifecycle.ViewModel
import android.util.Log

import com.solmetor.BaseActivity
import com.solmetor.network.ApiHandler
import com.solmetor.network.GroupDataResponse
import com.solmetor.network.ReportAdminLeftRequest
import com.solmetor.network.UserData
import com.solmetor.util.MyLog.Companion as MyLog
import com.solmetor.util.ResponseStatus.Companion as ResponseStatus
import com.solmetor.util.User
import com.solmetor.util.User.INSTANCE as User

class ReportAdminLeftViewModel : ViewModel(){

    var users: GroupDataResponse? = null
    var oldAdmin: UserData? = null
    var newAdmin: UserData? = null
    /**
     * Kept private and mutable here; observers reach it only as read-only LiveData through
     * responseResult().
     */
    private val responseStatus = MutableLiveData<com.solmetor.util.ResponseStatus>()

    fun responseResult(): LiveData<com.solmetor.util.ResponseStatus> {
        return responseStatus
    }

    fun sendNewAdmin(oldAdmin: String, newAdmin: String, group: String, comment: String = "BLABLABLA....BLABLABLA...."){
        // With no current group UUID the call does nothing and emits no status at all, not even
        // loading.
        if(User.userCurrentGroupUuid.isNotEmpty()) {
            responseStatus.setValue(ResponseStatus.loading())
            // The request runs on the IO scheduler, but results are delivered on the main thread,
            // which setValue requires.
            ApiHandler.service.reportAdminLeft(BaseActivity.sharedPrefs.token,
                    ReportAdminLeftRequest(comment, group, newAdmin, oldAdmin))
                    .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe({
                        val responseBody = it.body()
                        if (it.isSuccessful) {
                            responseStatus.setValue(ResponseStatus.success(null))

                        } else {
                            // The error body can only be read once
                            val errorText = it.errorBody()?.string().toString()
                            // errorText is the string "null" when the response carried no error
                            // body.
                            responseStatus.setValue(ResponseStatus.unsuccess(errorText))
                            MyLog.d("Tag", errorText)
                        }
                    }, {
                        // Failures that never produced an HTTP response arrive here rather than in
                        // the unsuccessful branch above.
                        responseStatus.setValue(ResponseStatus.error(it))
                        MyLog.d("Tag", Log.getStackTraceString(it))
                    })
        }
    }

}
