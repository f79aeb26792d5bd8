/*
 * Builds preconfigured Android Dialog instances, with one factory method per layout resource. Each
 * method checks its arguments for null, sets the content view, chooses whether back presses and
 * outside touches may close the dialog, sizes the window, and attaches show and dismiss listeners
 * that test isShowing first. The dialog comes back unshown, so the caller finds the views it
 * needs, wires their listeners and calls show(). Only generalDialogProgress fills in text and a
 * click handler itself. The class keeps no state, so each call yields a new, independent dialog.
 */
package com.solmetor.util;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.Unit;

import com.solmetor.R;

/**
 * Has no fields, so one instance can serve any number of screens, and calls never affect one
 * another.
 */
public final class CustomDialogs {

    /**
     * Returns a dialog that fills the window's width and cannot be cancelled. Since back presses
     * and outside touches are ignored, it stays open until code calls dismiss(), for example from
     * a button the caller wires in the layout.
     */
    public final Dialog updateAppDialog(Context context) {
        // A null context fails here with an exception naming the parameter, before any Dialog is
        // created.
        Intrinsics.checkParameterIsNotNull(context, "context");
        final Dialog dialog = new Dialog(context);
        dialog.setContentView(R.layout.dialog_new_update_optional);
        // With this false, the user cannot close the dialog without going through the layout's own
        // controls.
        dialog.setCancelable(false);
        Window dialogWindow = dialog.getWindow();
        // Width MATCH_PARENT stretches the window across the screen, while WRAP_CONTENT lets its
        // height follow the layout.
        dialogWindow.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The listeners close over the final local dialog rather than the DialogInterface
        // argument. A Dialog keeps one listener of each kind, so a caller that sets its own show
        // or dismiss listener replaces these.
        dialog.setOnShowListener(new Dialog.OnShowListener() {
            @Override
            public final void onShow(DialogInterface dialogInterface) {
                if (dialog != null && !dialog.isShowing()) {
                    dialog.show();
                }
            }
        });

        dialog.setOnDismissListener(new Dialog.OnDismissListener() {
            @Override
            public final void onDismiss(DialogInterface dialogInterface) {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        });

        // Returned without show(), so the caller can find views and set texts before it appears.
        return dialog;
    }

    /**
     * Same setup as updateAppDialog but with the resync confirmation layout. The window wraps its
     * content in both directions, so its width follows the layout instead of the screen.
     */
    public final Dialog syncDialogConfirmation(Context context) {
        Intrinsics.checkParameterIsNotNull(context, "context");
        final Dialog dialog = new Dialog(context);
        dialog.setContentView(R.layout.dialog_confirm_resync);
        dialog.setCancelable(false);
        Window dialogWindow = dialog.getWindow();
        dialogWindow.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The dismiss listener is registered before the show listener here. Each setter replaces a
        // single slot, so the order has no effect.
        dialog.setOnDismissListener(new Dialog.OnDismissListener() {
            @Override
            public final void onDismiss(DialogInterface dialogInterface) {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        });
        dialog.setOnShowListener(new Dialog.OnShowListener() {
            @Override
            public final void onShow(DialogInterface dialogInterface) {
                if (dialog != null && !dialog.isShowing()) {
                    dialog.show();
                }
            }
        });

        return dialog;
    }



    /**
     * Non-cancelable, content-sized dialog for the two-button layout. The caller looks up both
     * buttons and attaches handlers, and each handler must call dismiss() because the dialog
     * cannot be cancelled.
     */
    public final Dialog generalDialogTwoButton(Context context) {
        Intrinsics.checkParameterIsNotNull(context, "context");
        final Dialog dialog = new Dialog(context);
        dialog.setContentView(R.layout.dialog_general_two_button);
        dialog.setCancelable(false);
        Window dialogWindow = dialog.getWindow();
        dialogWindow.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.setOnDismissListener(new Dialog.OnDismissListener() {
            @Override
            public final void onDismiss(DialogInterface dialogInterface) {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        });
        dialog.setOnShowListener(new Dialog.OnShowListener() {
            @Override
            public final void onShow(DialogInterface dialogInterface) {
                if (dialog != null && !dialog.isShowing()) {
                    dialog.show();
                }
            }
        });

        return dialog;
    }

    /**
     * Same as generalDialogTwoButton except for the layout, which adds a comment area that the
     * caller reads or fills through findViewById.
     */
    public final Dialog generalDialogTwoButtonWithComment(Context context) {
        Intrinsics.checkParameterIsNotNull(context, "context");
        final Dialog dialog = new Dialog(context);
        dialog.setContentView(R.layout.dialog_general_two_button_with_comment);
        dialog.setCancelable(false);
        Window dialogWindow = dialog.getWindow();
        dialogWindow.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.setOnDismissListener(new Dialog.OnDismissListener() {
            @Override
            public final void onDismiss(DialogInterface dialogInterface) {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        });
        dialog.setOnShowListener(new Dialog.OnShowListener() {
            @Override
            public final void onShow(DialogInterface dialogInterface) {
                if (dialog != null && !dialog.isShowing()) {
                    dialog.show();
                }
            }
        });

        return dialog;
    }

    /**
     * Single-button variant. It is non-cancelable, so the caller's handler on that button is the
     * way to close it.
     */
    public final Dialog generalDialogOk(Context context) {
        Intrinsics.checkParameterIsNotNull(context, "context");
        final Dialog dialog = new Dialog(context);
        dialog.setContentView(R.layout.dialog_general_ok);
        dialog.setCancelable(false);
        Window dialogWindow = dialog.getWindow();
        dialogWindow.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.setOnDismissListener(new Dialog.OnDismissListener() {
            @Override
            public final void onDismiss(DialogInterface dialogInterface) {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        });
        dialog.setOnShowListener(new Dialog.OnShowListener() {
            @Override
            public final void onShow(DialogInterface dialogInterface) {
                if (dialog != null && !dialog.isShowing()) {
                    dialog.show();
                }
            }
        });

        return dialog;
    }

    /**
     * The only factory here that fills its own views. It shows titleText as the title, labels the
     * button with buttonText and runs onClick when the button is pressed. Example:
     * generalDialogProgress(ctx, "Syncing", "Cancel", cb) returns an unshown dialog titled Syncing
     * whose Cancel button calls cb and then closes the dialog.
     */
    public final Dialog generalDialogProgress(Context context, String titleText, String buttonText, final Function0<Unit> onClick) {
        Intrinsics.checkParameterIsNotNull(context, "context");
        Intrinsics.checkParameterIsNotNull(titleText, "titleText");
        Intrinsics.checkParameterIsNotNull(buttonText, "buttonText");
        // All four arguments are checked in order, and the first null one throws. A null onClick
        // is rejected here rather than failing later at click time.
        Intrinsics.checkParameterIsNotNull(onClick, "onClick");
        final Dialog dialog = new Dialog(context);
        dialog.setContentView(R.layout.dialog_progress);
        dialog.setCancelable(false);
        Window dialogWindow = dialog.getWindow();
        dialogWindow.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // findViewById works only after setContentView has inflated the layout. The casts assume
        // progressTitle and progressBtn are a TextView and a Button in that layout.
        TextView progressTitle = (TextView) dialog.findViewById(R.id.progressTitle);
        progressTitle.setText(titleText);
        Button progressBtn = (Button) dialog.findViewById(R.id.progressBtn);
        progressBtn.setText(buttonText);
        // The click listener holds onClick and dialog, so both live as long as the button does.
        progressBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                // The callback runs before dismiss(). If it throws, dismiss() is skipped and the
                // dialog stays on screen.
                onClick.invoke();
                dialog.dismiss();
            }
        });
        // Registered after the button listener, so every view is configured before the dialog can
        // be shown.
        dialog.setOnShowListener(new Dialog.OnShowListener() {
            @Override
            public final void onShow(DialogInterface dialogInterface) {
                if (dialog != null && !dialog.isShowing()) {
                    dialog.show();
                }
            }
        });
        dialog.setOnDismissListener(new Dialog.OnDismissListener() {
            @Override
            public final void onDismiss(DialogInterface dialogInterface) {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        });

        return dialog;
    }

    /**
     * The only factories here built with setCancelable(true) are this one and addImageDialog. The
     * user can close this blank dialog with back or an outside touch, and that path still runs the
     * dismiss listener below.
     */
    public final Dialog generalDialogBlank(Context context) {
        Intrinsics.checkParameterIsNotNull(context, "context");
        final Dialog dialog = new Dialog(context);
        dialog.setContentView(R.layout.dialog_general_blank);
        // A cancel caused by back or an outside touch also dismisses the dialog, so the caller
        // learns of it only by adding its own cancel or dismiss listener.
        dialog.setCancelable(true);
        Window dialogWindow = dialog.getWindow();
        dialogWindow.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.setOnDismissListener(new Dialog.OnDismissListener() {
            @Override
            public final void onDismiss(DialogInterface dialogInterface) {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        });
        dialog.setOnShowListener(new Dialog.OnShowListener() {
            @Override
            public final void onShow(DialogInterface dialogInterface) {
                if (dialog != null && !dialog.isShowing()) {
                    dialog.show();
                }
            }
        });

        return dialog;
    }

    /**
     * Full-width, non-cancelable dialog for the deleted-tag layout, set up like updateAppDialog
     * with the show listener attached before the dismiss listener.
     */
    public final Dialog deletedTagDialog(Context context) {
        Intrinsics.checkParameterIsNotNull(context, "context");
        final Dialog dialog = new Dialog(context);
        dialog.setContentView(R.layout.dialog_deleted_tag);
        dialog.setCancelable(false);
        Window dialogWindow = dialog.getWindow();
        // MATCH_PARENT width is shared with updateAppDialog and
        // restoreProductInstanceConfirmation. The rest wrap their content.
        dialogWindow.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.setOnShowListener(new Dialog.OnShowListener() {
            @Override
            public final void onShow(DialogInterface dialogInterface) {
                if (dialog != null && !dialog.isShowing()) {
                    dialog.show();
                }
            }
        });

        dialog.setOnDismissListener(new Dialog.OnDismissListener() {
            @Override
            public final void onDismiss(DialogInterface dialogInterface) {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        });
        // The caller attaches the layout's button handlers and must dismiss explicitly.
        return dialog;
    }

    /**
     * Cancelable, content-sized dialog for the add-image layout. The user may close it with back
     * or an outside touch without choosing anything, so the caller should not assume a selection
     * follows every show().
     */
    public final Dialog addImageDialog(Context context) {
        Intrinsics.checkParameterIsNotNull(context, "context");
        final Dialog dialog = new Dialog(context);
        dialog.setContentView(R.layout.dialog_add_image);
        // True here, unlike most factories, so leaving without a choice is allowed.
        dialog.setCancelable(true);
        Window dialogWindow = dialog.getWindow();
        dialogWindow.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.setOnDismissListener(new Dialog.OnDismissListener() {
            @Override
            public final void onDismiss(DialogInterface dialogInterface) {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        });
        dialog.setOnShowListener(new Dialog.OnShowListener() {
            @Override
            public final void onShow(DialogInterface dialogInterface) {
                if (dialog != null && !dialog.isShowing()) {
                    dialog.show();
                }
            }
        });

        return dialog;
    }

    /**
     * Full-width, non-cancelable confirmation dialog for restoring a product instance. The caller
     * wires the confirm and reject controls and closes the dialog from them.
     */
    public final Dialog restoreProductInstanceConfirmation(Context context) {
        Intrinsics.checkParameterIsNotNull(context, "context");
        final Dialog dialog = new Dialog(context);
        dialog.setContentView(R.layout.dialog_restore_product_confirm);
        dialog.setCancelable(false);
        Window dialogWindow = dialog.getWindow();
        // Spans the screen width, like updateAppDialog, so longer confirmation text has room
        // without the dialog growing to the content's natural width.
        dialogWindow.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.setOnDismissListener(new Dialog.OnDismissListener() {
            @Override
            public final void onDismiss(DialogInterface dialogInterface) {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        });
        dialog.setOnShowListener(new Dialog.OnShowListener() {
            @Override
            public final void onShow(DialogInterface dialogInterface) {
                if (dialog != null && !dialog.isShowing()) {
                    dialog.show();
                }
            }
        });

        return dialog;
    }

    /**
     * Non-cancelable, content-sized dialog for the user verification layout. The caller must
     * supply every input handler and close it through its own controls.
     */
    public final Dialog userVerificationDialog(Context context) {
        Intrinsics.checkParameterIsNotNull(context, "context");
        final Dialog dialog = new Dialog(context);
        dialog.setContentView(R.layout.dialog_user_verification);
        // Back presses and outside touches are ignored, so the dialog stays up until the caller's
        // code calls dismiss().
        dialog.setCancelable(false);
        Window dialogWindow = dialog.getWindow();
        dialogWindow.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.setOnDismissListener(new Dialog.OnDismissListener() {
            @Override
            public final void onDismiss(DialogInterface dialogInterface) {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        });
        dialog.setOnShowListener(new Dialog.OnShowListener() {
            @Override
            public final void onShow(DialogInterface dialogInterface) {
                if (dialog != null && !dialog.isShowing()) {
                    dialog.show();
                }
            }
        });

        // Like the others, the dialog is returned unshown. It is displayed only when the caller
        // invokes show() on it.
        return dialog;
    }

}
