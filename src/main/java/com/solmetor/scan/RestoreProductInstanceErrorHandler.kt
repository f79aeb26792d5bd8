/*
 * RxJava error consumer for restoring a product instance from a tag. It hides the progress
 * indicator and, for a timeout, a connect failure or a dropped stream, offers a retry dialog that
 * restores the same tag again. Every error is then logged and toasted.
 */
package com.solmetor.scan

import android.util.Log
import io.reactivex.functions.Consumer

/**
 * tagId is captured so the retry lambda repeats the restore for the same tag.
 */
internal class RestoreProductInstanceErrorHandler<in T>(val activity: ScanTagIdActivity,
                                                        val tagId: String) : Consumer<Throwable> {

    override fun accept(throwable: Throwable) {
        activity.showProgress(false, "")
        val errorMessage = throwable.message.toString()
        when {
            errorMessage.contains("timeout") -> activity.connectionTimeoutDialogBox({ activity.restoreProductInstance(tagId) })
            errorMessage.contains("failed to connect to") -> activity.connectionTimeoutDialogBox({ activity.restoreProductInstance(tagId) })
            errorMessage.contains("unexpected end of stream on Connection") -> activity.connectionTimeoutDialogBox({ activity.restoreProductInstance(tagId) })
        }
        val stackTraceString = Log.getStackTraceString(throwable)
        Log.d(activity.TAG, stackTraceString)
        // The toast appears for every error, including those that also open the retry dialog.
        activity.showToast(errorMessage)
    }
}
