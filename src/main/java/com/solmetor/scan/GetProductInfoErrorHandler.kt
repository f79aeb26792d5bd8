/*
 * RxJava error consumer for a product-info request on ScanTagIdActivity: it hides the progress
 * indicator, and offers a retry dialog that calls getProductInfo again for timeout or connect
 * failures. It then logs the stack trace and toasts the message.
 */
package com.solmetor.scan

import android.util.Log
import com.solmetor.util.MyLog.Companion as MyLog
import io.reactivex.functions.Consumer

internal class GetProductInfoErrorHandler<in T>(private val activity: ScanTagIdActivity) : Consumer<Throwable> {

    override fun accept(throwable: Throwable) {
        activity.showProgress(false, "")
        // A null message becomes the text "null", so the substring checks still run and simply
        // match nothing.
        val errorMessage = throwable.message.toString()
        when {
            errorMessage.contains("timeout") -> activity.connectionTimeoutDialogBox({ activity.getProductInfo() })
            errorMessage.contains("failed to connect to") -> activity.connectionTimeoutDialogBox({ activity.getProductInfo() })
        }
        val stackTraceString = Log.getStackTraceString(throwable)
        MyLog.d(activity.TAG, stackTraceString)
        activity.showToast(errorMessage)
    }
}
