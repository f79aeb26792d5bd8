/*
 * Lets the user pick a new status for one support request in a dialog and sends it to the server.
 * newInstance stores the request as JSON in the fragment arguments. onCreate reads it back, and
 * onViewCreated marks the current status and wires the three status rows, each of whose taps goes
 * through onClicked. onClicked sets isClosing, which makes dismiss do nothing until a server
 * callback clears it and dismisses. dismiss then hands the latest request to the single static
 * listener shared by every instance.
 */
package com.solmetor.support;

import io.reactivex.functions.Consumer;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import kotlin.jvm.internal.DefaultConstructorMarker;

import com.google.gson.Gson;
import com.solmetor.BaseActivity;
import com.solmetor.R;
import com.solmetor.network.ApiHandler;
import com.solmetor.network.SupportRequestDetail;
import com.solmetor.network.SupportStatus;
import com.solmetor.util.ConstantsKt;

import retrofit2.Response;

/**
 * SupportRequestStatusChanger - dialog fragment where the user can change the status
 * of one support request
 */
public final class SupportRequestStatusChanger extends DialogFragment {

    /**
     * Static, so one listener serves every instance and stays set until replaced through
     * Companion.setListener; dismiss calls it with the latest request.
     */
    private static Companion.SupportRequestChangedListener listener;
    public static final Companion Companion = new Companion(null);

    /**
     * True from a status tap until the server answers; while set, onClicked ignores further taps
     * and dismiss returns at once.
     */
    private boolean isClosing;
    /**
     * Decoded from the arguments in onCreate and replaced by the server's reply after a successful
     * update; when null, onViewCreated wires no taps and onClicked returns at its guard.
     */
    private SupportRequestDetail request;

    /**
     * Sends newStatus for the current request and drives the tapped row: checkView is that row's
     * check mark and progressView its spinner, which takes the check's place until a reply or
     * error arrives.
     */
    private final void onClicked(final View checkView, final View progressView, int newStatus) {
        if (this.isClosing || this.request == null) {
            return;
        }

        // Set before any view or network work, so a second tap during the request stops at the
        // guard above instead of sending another update.
        this.isClosing = true;
        // Blocks closing by an outside tap until the server replies; the callbacks below turn it
        // back on. They keep this dialog, as the fragment drops its own when back closes it or
        // the screen turns before the reply.
        final Dialog dialog = getDialog();
        dialog.setCanceledOnTouchOutside(false);
        ImageView closedChecked = (ImageView) getView().findViewById(R.id.closedChecked);
        kotlin.jvm.internal.Intrinsics.checkExpressionValueIsNotNull(closedChecked, "closedChecked");
        closedChecked.setVisibility(View.GONE);
        ImageView inProgressChecked = (ImageView) getView().findViewById(R.id.inProgressChecked);
        kotlin.jvm.internal.Intrinsics.checkExpressionValueIsNotNull(inProgressChecked, "inProgressChecked");
        inProgressChecked.setVisibility(View.GONE);
        ImageView newChecked = (ImageView) getView().findViewById(R.id.newChecked);
        kotlin.jvm.internal.Intrinsics.checkExpressionValueIsNotNull(newChecked, "newChecked");
        newChecked.setVisibility(View.GONE);
        // INVISIBLE, unlike the GONE used for the other marks, keeps this check mark's space in
        // the layout while the spinner shows.
        checkView.setVisibility(View.INVISIBLE);
        progressView.setVisibility(View.VISIBLE);

        SupportStatus newStatusObj = new SupportStatus(newStatus);

        // The saved token goes with the request's uuid and the new status in one update call.
        String token = BaseActivity.Companion.getSharedPrefs().getToken();
        SupportRequestDetail request = this.request;
        if (request == null) {
            kotlin.jvm.internal.Intrinsics.throwNpe();
        }
        // The call runs on the io scheduler and both callbacks run on the main thread, so they may
        // touch views; every path through them ends in dismiss.
        ApiHandler.service.updateProductSupportRequest(token, request.getUuid(), newStatusObj).subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new Consumer<Response<SupportRequestDetail>>() {
            public final void accept(Response<SupportRequestDetail> response) {
                SupportRequestDetail reqBody = response.body();
                progressView.setVisibility(View.GONE);
                kotlin.jvm.internal.Intrinsics.checkExpressionValueIsNotNull(response, "response");
                // Only a 2xx reply counts as success; any other closes the dialog at once and the
                // listener gets the request as it was before the tap.
                if (response.isSuccessful()) {
                    checkView.setVisibility(View.VISIBLE);
                    // The reply body becomes the request passed to the listener; a successful
                    // reply with no body sets it to null, and dismiss then skips the listener.
                    setRequest(reqBody);
                    // Leaves the new check mark on screen for 500 ms before closing;
                    // setClosing(false) must run before dismiss, because dismiss returns
                    // immediately while isClosing is set.
                    new Handler().postDelayed(new Runnable() {
                        public final void run() {
                            setClosing(false);
                            dialog.setCanceledOnTouchOutside(true);
                            dismiss();
                        }
                    }, 500L);
                } else {
                    dialog.setCanceledOnTouchOutside(true);
                    setClosing(false);
                    dismiss();
                }
            }
        }, new Consumer<Throwable>() {
            // Network or parsing failures land here: the tapped row's check mark reappears, the
            // request stays unchanged and the dialog closes, still notifying the listener.
            public final void accept(Throwable e) {
                setClosing(false);
                checkView.setVisibility(View.VISIBLE);
                progressView.setVisibility(View.GONE);
                dialog.setCanceledOnTouchOutside(true);
                dismiss();
            }
        });
    }

    /**
     * Does nothing while an update is in flight, so during a request only the server callbacks,
     * after clearing isClosing, close the dialog through this method; once past that guard it
     * notifies the listener whenever both it and the request are non-null.
     */
    public void dismiss() {
        if (this.isClosing) {
            return;
        }

        // A fragment whose screen turned meanwhile has no fragment manager left to leave.
        if (isAdded()) {
            super.dismiss();
        }

        if (this.request != null && listener != null) {
            Companion.SupportRequestChangedListener listener = SupportRequestStatusChanger.listener;
            if (listener != null) {
                SupportRequestDetail supportRequestDetail = this.request;
                if (supportRequestDetail == null) {
                    kotlin.jvm.internal.Intrinsics.throwNpe();
                }
                listener.onRequestChanged(supportRequestDetail);
            }
        }
    }


    public final SupportRequestDetail getRequest() {
        return this.request;
    }

    public final boolean isClosing() {
        return this.isClosing;
    }

    /**
     * Rebuilds the request from the JSON that newInstance put into the arguments; the arguments
     * are restored with the fragment after recreation, so the request comes back too.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args == null) {
            return;
        }

        String reqStr = args.getString(KEY_SUPPORT_REQUEST);
        if (reqStr != null) {
            this.request = new Gson().fromJson(reqStr, SupportRequestDetail.class);
        }
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        kotlin.jvm.internal.Intrinsics.checkParameterIsNotNull(inflater, "inflater");
        return inflater.inflate(R.layout.dialog_support_request_status_changer, container, false);
    }

    /**
     * Hides all three check marks, then shows the one for the current status: closed and in
     * progress show their own mark, and any other status, including null, shows the new mark.
     */
    public void onViewCreated(View view, Bundle savedInstanceState) {
        kotlin.jvm.internal.Intrinsics.checkParameterIsNotNull(view, "view");
        super.onViewCreated(view, savedInstanceState);

        ImageView closedChecked = (ImageView) getView().findViewById(R.id.closedChecked);
        kotlin.jvm.internal.Intrinsics.checkExpressionValueIsNotNull(closedChecked, "closedChecked");
        closedChecked.setVisibility(View.GONE);
        ImageView inProgressChecked = (ImageView) getView().findViewById(R.id.inProgressChecked);
        kotlin.jvm.internal.Intrinsics.checkExpressionValueIsNotNull(inProgressChecked, "inProgressChecked");
        inProgressChecked.setVisibility(View.GONE);
        ImageView newChecked = (ImageView) getView().findViewById(R.id.newChecked);
        kotlin.jvm.internal.Intrinsics.checkExpressionValueIsNotNull(newChecked, "newChecked");
        newChecked.setVisibility(View.GONE);
        if (this.request != null) {
            boolean isActive = false;
            SupportRequestDetail supportRequestDetail = this.request;
            Integer status = supportRequestDetail != null ? supportRequestDetail.getStatus() : null;
            if (status != null && ConstantsKt.STATUS_CLOSED == status.intValue()) {
                ImageView closedChecked2 = (ImageView) getView().findViewById(R.id.closedChecked);
                kotlin.jvm.internal.Intrinsics.checkExpressionValueIsNotNull(closedChecked2, "closedChecked");
                closedChecked2.setVisibility(View.VISIBLE);
                isActive = true;
            } else if (status != null && ConstantsKt.STATUS_IN_PROGRESS == status.intValue()) {
                ImageView inProgressChecked2 = (ImageView) getView().findViewById(R.id.inProgressChecked);
                kotlin.jvm.internal.Intrinsics.checkExpressionValueIsNotNull(inProgressChecked2, "inProgressChecked");
                inProgressChecked2.setVisibility(View.VISIBLE);
                isActive = true;
            }

            if (isActive) {
                SupportRequestDetail supportRequestDetail2 = this.request;
                if (supportRequestDetail2 != null) {
                    status = supportRequestDetail2.getStatus();
                }
                if (status != null && ConstantsKt.STATUS_NEW == status.intValue()) {
                    ImageView newChecked2 = (ImageView) getView().findViewById(R.id.newChecked);
                    kotlin.jvm.internal.Intrinsics.checkExpressionValueIsNotNull(newChecked2, "newChecked");
                    newChecked2.setVisibility(View.VISIBLE);
                }
            } else {
                ImageView newChecked3 = (ImageView) getView().findViewById(R.id.newChecked);
                kotlin.jvm.internal.Intrinsics.checkExpressionValueIsNotNull(newChecked3, "newChecked");
                newChecked3.setVisibility(View.VISIBLE);
            }

            ((ConstraintLayout) getView().findViewById(R.id.statusNew)).setOnClickListener(new View.OnClickListener() {
                public final void onClick(View it) {
                    ImageView imageView = (ImageView) getView().findViewById(R.id.newChecked);
                    kotlin.jvm.internal.Intrinsics.checkExpressionValueIsNotNull(imageView, "newChecked");
                    ProgressBar progressBar = (ProgressBar) getView().findViewById(R.id.newProgress);
                    kotlin.jvm.internal.Intrinsics.checkExpressionValueIsNotNull(progressBar, "newProgress");
                    onClicked(imageView, progressBar, ConstantsKt.STATUS_NEW);
                }
            });

            ((ConstraintLayout) getView().findViewById(R.id.statusClosed)).setOnClickListener(new View.OnClickListener() {
                public final void onClick(View it) {
                    ImageView imageView = (ImageView) getView().findViewById(R.id.closedChecked);
                    kotlin.jvm.internal.Intrinsics.checkExpressionValueIsNotNull(imageView, "closedChecked");
                    ProgressBar progressBar = (ProgressBar) getView().findViewById(R.id.closedProgress);
                    kotlin.jvm.internal.Intrinsics.checkExpressionValueIsNotNull(progressBar, "closedProgress");
                    onClicked(imageView, progressBar, ConstantsKt.STATUS_CLOSED);
                }
            });

            ((ConstraintLayout) getView().findViewById(R.id.statusInProgress)).setOnClickListener(new View.OnClickListener() {
                public final void onClick(View it) {
                    ImageView imageView = (ImageView) getView().findViewById(R.id.inProgressChecked);
                    kotlin.jvm.internal.Intrinsics.checkExpressionValueIsNotNull(imageView, "inProgressChecked");
                    ProgressBar progressBar = (ProgressBar) getView().findViewById(R.id.inProgressProgress);
                    kotlin.jvm.internal.Intrinsics.checkExpressionValueIsNotNull(progressBar, "inProgressProgress");
                    onClicked(imageView, progressBar, ConstantsKt.STATUS_IN_PROGRESS);
                }
            });
        }
    }

    /**
     * Called by the callbacks in onClicked; clearing the flag is what lets dismiss go ahead.
     */
    public final void setClosing(boolean closing) {
        this.isClosing = closing;
    }

    public final void setRequest(SupportRequestDetail supportRequestDetail) {
        this.request = supportRequestDetail;
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        public final SupportRequestChangedListener getListener() {
            return listener;
        }

        /**
         * Builds an instance whose request travels as Gson JSON under KEY_SUPPORT_REQUEST for
         * onCreate to decode; the request must be non-null.
         */
        public final SupportRequestStatusChanger newInstance(SupportRequestDetail support) {
            kotlin.jvm.internal.Intrinsics.checkParameterIsNotNull(support, "support");

            String supportJson = new Gson().toJson(support);
            Bundle args = new Bundle();
            args.putString(KEY_SUPPORT_REQUEST, supportJson);
            SupportRequestStatusChanger dialog = new SupportRequestStatusChanger();
            dialog.setArguments(args);
            return dialog;
        }

        /**
         * Replaces the one listener used by all instances; passing null turns notifications off,
         * since dismiss checks for null.
         */
        public final void setListener(SupportRequestChangedListener listener) {
            SupportRequestStatusChanger.listener = listener;
        }


        /**
         * Receives the request as it stands when the dialog closes: the server's version after a
         * successful update, otherwise the one the dialog opened with.
         */
        public interface SupportRequestChangedListener {
            void onRequestChanged(SupportRequestDetail supportRequestDetail);
        }
    }

    /**
     * Argument key written by newInstance and read by onCreate; both sides must use the same
     * value.
     */
    public static final String KEY_SUPPORT_REQUEST = "KEY_SUPPORT_REQ";
}
