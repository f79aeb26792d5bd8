/*
 * RxJava error consumer for viewing a product. It hides the progress indicator and, for a timeout,
 * a connect failure or a dropped stream, offers a retry that calls viewProduct with the same uuid.
 * Any other error only hides the progress, with no log or toast.
 */
package com.solmetor.scan

import io.reactivex.functions.Consumer

internal class ViewProductErrorHandler<in T>(val activity: ScanTagIdActivity,
                                             val productUuid: String) : Consumer<Throwable> {

    override fun accept(throwable: Throwable) {
        activity.showProgress(false, "")
        // A null message becomes the text "null", which matches no branch.
        val errorMessage = throwable.message.toString()
        when {
            errorMessage.contains("timeout") -> activity.connectionTimeoutDialogBox({ activity.viewProduct(productUuid) })
            errorMessage.contains("failed to connect to") -> activity.connectionTimeoutDialogBox({ activity.viewProduct(productUuid) })
            errorMessage.contains("unexpected end of stream on Connection") -> activity.connectionTimeoutDialogBox({ activity.viewProduct(productUuid) })
            else -> return
        }
    }
}
