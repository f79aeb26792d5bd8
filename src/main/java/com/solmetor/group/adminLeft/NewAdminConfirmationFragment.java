/*
 * Shows a confirmation screen that pairs the chosen new admin with the departing old admin,
 * reading both from a ReportAdminLeftViewModel scoped to the host activity. Each admin that is
 * present fills its own included row with a full name, a joined date, a role label and a status
 * icon; a row whose admin is null is left as inflated. Pressing the send button forwards to a
 * static callback set through the Companion, and the fragment holds no result itself. The
 * Companion also builds new instances.
 */
package com.solmetor.group.adminLeft;

import android.arch.lifecycle.ViewModelProviders;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.Fragment;
import android.support.v7.widget.AppCompatImageView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.solmetor.R;
import com.solmetor.network.UserData;

import java.util.Calendar;

public final class NewAdminConfirmationFragment extends Fragment {
    /**
     * Static, so it is shared by every instance and outlives any one fragment; clicks do nothing
     * while it is null.
     */
    private static sendButtonCallBack callBackSendButtonPressed = null;
    private ReportAdminLeftViewModel viewModel;

    @Override
    public View onCreateView( LayoutInflater inflater,  ViewGroup container, Bundle savedInstanceState) {
        // The inflater must be non-null; a null argument throws before anything is inflated.
        kotlin.jvm.internal.Intrinsics.checkParameterIsNotNull(inflater, "inflater");
        FragmentActivity activity = getActivity();
        // The fragment must be attached to an activity here because the shared ViewModel is looked
        // up through it; a detached fragment throws NullPointerException.
        if (activity == null) {
            kotlin.jvm.internal.Intrinsics.throwNpe();
        }
        // Scoping to the activity rather than the fragment returns the same ViewModel instance
        // that the activity's other fragments write into.
        this.viewModel = ViewModelProviders.of(activity).get(ReportAdminLeftViewModel.class);
        View view = inflater.inflate(R.layout.new_admin_confirmation_fragment, container, false);


        // The new admin's row is filled only when one has been chosen; otherwise it keeps its
        // inflated layout content.
        if (this.viewModel.getNewAdmin() != null) {
            View includeNewAdmin = view.findViewById(R.id.includeItemNewAdmin);
            TextView newAdminName = (TextView) includeNewAdmin.findViewById(R.id.name);
            StringBuilder sb = new StringBuilder();
            ReportAdminLeftViewModel viewModel1 = this.viewModel;
            if (viewModel1 == null) {
                kotlin.jvm.internal.Intrinsics.throwUninitializedPropertyAccessException("viewModel");
            }
            UserData user = viewModel1.getNewAdmin();
            // The name is the first name, a space, then the last name, so "A" and "B" show as "A
            // B".
            StringBuilder appended = sb.append(user != null ? user.getFirst_name() : null).append(' ');
            ReportAdminLeftViewModel viewModel2 = this.viewModel;
            if (viewModel2 == null) {
                kotlin.jvm.internal.Intrinsics.throwUninitializedPropertyAccessException("viewModel");
            }
            UserData user1 = viewModel2.getNewAdmin();
            newAdminName.setText(appended.append(user1 != null ? user1.getLast_name() : null).toString());
            Calendar requestDate = Calendar.getInstance();
            try {
                ReportAdminLeftViewModel viewModel3 = this.viewModel;
                if (viewModel3 == null) {
                    kotlin.jvm.internal.Intrinsics.throwUninitializedPropertyAccessException("viewModel");
                }
                UserData userData = viewModel3.getNewAdmin();
                if (userData == null) {
                    kotlin.jvm.internal.Intrinsics.throwNpe();
                }
                // The joined value is read as a count of seconds and scaled to the milliseconds
                // Calendar expects, e.g. "90" becomes 90000 ms; a null or non-numeric value makes
                // parseLong throw and lands in the catch below.
                requestDate.setTimeInMillis(Long.parseLong(userData.getDate_joined_group()) * 1000);
                View includeNewAdmin2 = view.findViewById(R.id.includeItemNewAdmin);
                TextView textView = (TextView) includeNewAdmin2.findViewById(R.id.joinedTime);
                if (textView != null) {
                    // The date is rendered with the activity's month-and-year formatter and
                    // inserted into the localized joined-in string.
                    textView.setText(getString(R.string.groups_members_joined_in, ReportAdminLeftActivity.Companion.getMONTH_AND_YEAR_DATE_FORMATTER().format(requestDate.getTime())));
                }
            } catch ( Throwable th) {
                View includeNewAdmin3 = view.findViewById(R.id.includeItemNewAdmin);
                TextView textView2 = (TextView) includeNewAdmin3.findViewById(R.id.joinedTime);
                if (textView2 != null) {
                    textView2.setText("");
                }
            }

            View includeNewAdmin4 = view.findViewById(R.id.includeItemNewAdmin);
            TextView role = (TextView) includeNewAdmin4.findViewById(R.id.role);
            if (role != null) {

                ReportAdminLeftViewModel viewModel4 = this.viewModel;
                if (viewModel4 == null) {
                    kotlin.jvm.internal.Intrinsics.throwUninitializedPropertyAccessException("viewModel");
                }

                 UserData userData2 = viewModel4.getNewAdmin();
                if(userData2 ==null) kotlin.jvm.internal.Intrinsics.throwNpe();

                String roleLabel;
                // Only the first role is shown; the roles list must hold at least one entry, since
                // get(0) on an empty list throws.
                String roleString = userData2.getRoles().get(0).getName();

                // The switch branches on the string's hash and each case re-checks with equals, so
                // only exactly "admin" or "default" get a label; any other role, including one
                // that shares a hash, shows an empty label.
                switch (roleString.hashCode()) {
                    case 92668751:
                        if (roleString.equals("admin")) {
                            roleLabel = getString(R.string.groups_members_admin);
                            break;
                        }
                        roleLabel = "";
                        break;
                    case 1544803905:
                        if (roleString.equals("default")) {
                            roleLabel = getString(R.string.groups_members_member);
                            break;
                        }
                        roleLabel = "";
                        break;
                    default:
                        roleLabel = "";
                        break;
                }
                role.setText(roleLabel);
            }

            View includeNewAdmin5 = view.findViewById(R.id.includeItemNewAdmin);
            AppCompatImageView adminImage = (AppCompatImageView) includeNewAdmin5.findViewById(R.id.adminImage);
            // Shows the icon slot and sets a check drawable; the old admin's row gets a grey
            // delete drawable instead, so the two rows differ in icon as well as data.
            adminImage.setVisibility(View.VISIBLE);
            View includeNewAdmin6 = view.findViewById(R.id.includeItemNewAdmin);
            ((AppCompatImageView) includeNewAdmin6.findViewById(R.id.adminImage)).setImageResource(R.drawable.ic_check);
        }
        // Same steps as the new admin's block, applied to the old admin's included row with its
        // own ids.
        if (this.viewModel.getOldAdmin() != null) {
            View includeOldAdmin = view.findViewById(R.id.includeItemOldAdmin);
            TextView oldAdminName = (TextView) includeOldAdmin.findViewById(R.id.name);
            StringBuilder sb2 = new StringBuilder();
            ReportAdminLeftViewModel viewModel5 = this.viewModel;
            if (viewModel5 == null) {
                kotlin.jvm.internal.Intrinsics.throwUninitializedPropertyAccessException("viewModel");
            }
            UserData user2 = viewModel5.getOldAdmin();
            StringBuilder appended2 = sb2.append(user2 != null ? user2.getFirst_name() : null).append(' ');
            ReportAdminLeftViewModel viewModel6 = this.viewModel;
            if (viewModel6 == null) {
                kotlin.jvm.internal.Intrinsics.throwUninitializedPropertyAccessException("viewModel");
            }
            UserData user3 = viewModel6.getOldAdmin();
            oldAdminName.setText(appended2.append(user3 != null ? user3.getLast_name() : null).toString());
            Calendar requestDate2 = Calendar.getInstance();
            try {

                ReportAdminLeftViewModel viewModel7 = this.viewModel;
                if (viewModel7 == null) {
                    kotlin.jvm.internal.Intrinsics.throwUninitializedPropertyAccessException("viewModel");
                }

                 UserData oldadminData = viewModel7.getOldAdmin();
                if(oldadminData==null) kotlin.jvm.internal.Intrinsics.throwNpe();

                // As above, seconds are scaled to milliseconds, and any parse failure is caught
                // below and the joined text is blanked.
                requestDate2.setTimeInMillis(Long.parseLong(oldadminData.getDate_joined_group()) * 1000);
                View includeOldAdmin2 = view.findViewById(R.id.includeItemOldAdmin);
                TextView textView3 = (TextView) includeOldAdmin2.findViewById(R.id.joinedTime);
                if (textView3 != null) {
                    textView3.setText(getString(R.string.groups_members_joined_in, ReportAdminLeftActivity.Companion.getMONTH_AND_YEAR_DATE_FORMATTER().format(requestDate2.getTime())));
                }
            } catch ( Throwable th2) {
                View includeOldAdmin3 = view.findViewById(R.id.includeItemOldAdmin);
                TextView textView4 = (TextView) includeOldAdmin3.findViewById(R.id.joinedTime);
                if (textView4 != null) {
                    textView4.setText("");
                }
            }
            View includeOldAdmin4 = view.findViewById(R.id.includeItemOldAdmin);
            TextView oldAdminRole = (TextView) includeOldAdmin4.findViewById(R.id.role);
            if (oldAdminRole != null) {

                    ReportAdminLeftViewModel viewModel8 = this.viewModel;
                    if (viewModel8 == null) {
                        kotlin.jvm.internal.Intrinsics.throwUninitializedPropertyAccessException("viewModel");
                    }

                     UserData oldadminData2 = viewModel8.getOldAdmin();
                    if(oldadminData2==null) kotlin.jvm.internal.Intrinsics.throwNpe();
                    String oldAdminRoleLabel;
                    // First role only, with the same exact-match mapping to an admin label, a
                    // member label or an empty label as the new admin's row.
                    String role2 = oldadminData2.getRoles().get(0).getName();


                    switch (role2.hashCode()) {
                        case 92668751:
                            if (role2.equals("admin")) {
                                oldAdminRoleLabel = getString(R.string.groups_members_admin);
                                break;
                            }
                            oldAdminRoleLabel = "";
                            break;
                        case 1544803905:
                            if (role2.equals("default")) {
                                oldAdminRoleLabel = getString(R.string.groups_members_member);
                                break;
                            }
                            oldAdminRoleLabel = "";
                            break;
                        default:
                            oldAdminRoleLabel = "";
                            break;
                    }

                    oldAdminRole.setText(oldAdminRoleLabel);
            }
            View includeOldAdmin5 = view.findViewById(R.id.includeItemOldAdmin);
            AppCompatImageView adminImage2 = (AppCompatImageView) includeOldAdmin5.findViewById(R.id.adminImage);
            adminImage2.setVisibility(View.VISIBLE);
            View includeOldAdmin6 = view.findViewById(R.id.includeItemOldAdmin);
            ((AppCompatImageView) includeOldAdmin6.findViewById(R.id.adminImage)).setImageResource(R.drawable.ic_delete_grey);
        }
        // The send button lives in the fragment's layout, outside both admin rows.
        Button sendButton = (Button) view.findViewById(R.id.buttonRALSend);
        // The callback is read at click time, not when the listener is made, so a callback set
        // after the view is built still receives the press.
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
                sendButtonCallBack callBackSendButtonPressed = NewAdminConfirmationFragment.Companion.getCallBackSendButtonPressed();
                if (callBackSendButtonPressed != null) {
                    callBackSendButtonPressed.sendButtonPressed();
                }
            }
        });
        return view;
    }

    /**
     * Static holder for the callback accessors and the factory, reached as
     * NewAdminConfirmationFragment.Companion.
     */
    public static final NewAdminConfirmationFragment.Companion Companion = new NewAdminConfirmationFragment.Companion();

    public static final class Companion {
        private Companion() {}

        public final sendButtonCallBack getCallBackSendButtonPressed() {
            return callBackSendButtonPressed;
        }

        /**
         * Replaces any earlier callback; passing null turns the send button into a no-op.
         */
        public final void setCallBackSendButtonPressed(sendButtonCallBack callBack) {
            callBackSendButtonPressed = callBack;
        }

        /**
         * Takes no arguments; all data reaches the fragment through the shared ViewModel.
         */
        public final NewAdminConfirmationFragment newInstance() {
            return new NewAdminConfirmationFragment();
        }
    }

    /**
     * Implemented by whoever must act when the user confirms by pressing send.
     */
    public interface sendButtonCallBack {
        void sendButtonPressed();
    }
}
