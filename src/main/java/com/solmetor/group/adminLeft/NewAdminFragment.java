/*
 * Lists group members so the user can pick a new admin, and passes each tap on to a static
 * callback. The activity-scoped ReportAdminLeftViewModel supplies the member list and the old
 * admin. The adapter is built in onCreateView, the ViewModel is fetched in onActivityCreated, and
 * the list is handed to the adapter in onResume; the fragment lifecycle runs these in that order,
 * so both fields are set before use. A function reference bridges the adapter's one-argument
 * Kotlin callback to the private click handler.
 */
package com.solmetor.group.adminLeft;

import android.arch.lifecycle.ViewModelProviders;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import kotlin.jvm.internal.FunctionReference;
import kotlin.jvm.internal.Reflection;
import kotlin.Unit;

import com.solmetor.R;
import com.solmetor.network.GroupDataResponse;
import com.solmetor.network.UserData;

import java.util.List;

public final class NewAdminFragment extends Fragment {
    private UsersAdapter userAdapter;
    private ReportAdminLeftViewModel viewModel;

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        FragmentActivity activity = getActivity();
        if (activity == null) {
            kotlin.jvm.internal.Intrinsics.throwNpe();
        }
        // Activity scope shares the member list and the old admin with the activity's other
        // fragments.
        this.viewModel = ViewModelProviders.of(activity).get(ReportAdminLeftViewModel.class);
    }

    public View onCreateView( LayoutInflater inflater,   ViewGroup container, Bundle savedInstanceState)  {
        kotlin.jvm.internal.Intrinsics.checkParameterIsNotNull(inflater, "inflater");

        View view = inflater.inflate(R.layout.new_admin_fragment, container, false);

        FragmentActivity activity = getActivity();
        if (activity == null) {
            kotlin.jvm.internal.Intrinsics.throwNpe();
        }
        Context applicationContext = activity.getApplicationContext();
        // The adapter is given the application context and a reference that routes taps back to
        // newAdminClicked on this fragment.
        this.userAdapter = new UsersAdapter(applicationContext, new NewAdminClickedReference(this));

        RecyclerView groupMembers = (RecyclerView) view.findViewById(R.id.groupMembers);
        UsersAdapter usersAdapter = this.userAdapter;
        if (usersAdapter == null) {
            kotlin.jvm.internal.Intrinsics.throwUninitializedPropertyAccessException("userAdapter");
        }
        groupMembers.setAdapter(usersAdapter);
        FragmentActivity activity2 = getActivity();
        if (activity2 == null) {
            kotlin.jvm.internal.Intrinsics.throwNpe();
        }
        Context applicationContext2 = activity2.getApplicationContext();
        // A vertical list, not reversed, with a divider drawn between items.
        groupMembers.setLayoutManager(new LinearLayoutManager(applicationContext2, LinearLayoutManager.VERTICAL, false));
        FragmentActivity activity3 = getActivity();
        if (activity3 == null) {
            kotlin.jvm.internal.Intrinsics.throwNpe();
        }
        DividerItemDecoration itemDecoration = new DividerItemDecoration(activity3, DividerItemDecoration.VERTICAL);
        groupMembers.addItemDecoration(itemDecoration);

        return view;
    }

    public void onResume() {
        super.onResume();
        UsersAdapter usersAdapter = this.userAdapter;
        if (usersAdapter == null) {
            kotlin.jvm.internal.Intrinsics.throwUninitializedPropertyAccessException("userAdapter");
        }

        ReportAdminLeftViewModel viewModel = this.viewModel;
        if (viewModel == null) {
            kotlin.jvm.internal.Intrinsics.throwUninitializedPropertyAccessException("viewModel");
        }

         // Members must already be loaded into the ViewModel; a null response or a null member
         // list throws NullPointerException here.
         GroupDataResponse members = viewModel.getUsers();
        if(members==null) kotlin.jvm.internal.Intrinsics.throwNpe();

         List<UserData> membersList = members.getMembers();
        if(membersList ==null) kotlin.jvm.internal.Intrinsics.throwNpe();

        ReportAdminLeftViewModel viewModel2 = this.viewModel;
        if (viewModel2 == null) {
            kotlin.jvm.internal.Intrinsics.throwUninitializedPropertyAccessException("viewModel");
        }
        // This runs on every resume, so returning to the screen shows the ViewModel's current
        // members; the old admin is passed to the adapter along with them.
        usersAdapter.setUsers(membersList, viewModel2.getOldAdmin());
    }

    /**
     * Forwards the tapped member to the static callback if one is set; with none set, the tap is
     * dropped.
     */
    private final void newAdminClicked(UserData admin) {
        CallBackNewAdminSelected callBackNewAdminSelected = NewAdminFragment.callBackNewAdminSelected;
        if (callBackNewAdminSelected != null) {
            callBackNewAdminSelected.newAdminSelected(admin);
        }
    }

    // Function reference to newAdminClicked handed to the users adapter
    private static final class NewAdminClickedReference extends FunctionReference implements kotlin.jvm.functions.Function1 {
        /**
         * Arity 1 with the fragment as receiver; invoke casts the receiver back to call the
         * private handler.
         */
        NewAdminClickedReference(NewAdminFragment fragment) {
            super(1, fragment);
        }

        @Override
        public final String getName() {
            return "newAdminClicked";
        }

        @Override
        public final kotlin.reflect.KDeclarationContainer getOwner() {
            return Reflection.getOrCreateKotlinClass(NewAdminFragment.class);
        }

        @Override
        public final String getSignature() {
            return "newAdminClicked(Lcom/solmetor/network/UserData;)V";
        }

        /**
         * The generic Function1 entry casts its argument to UserData, so any other type throws
         * ClassCastException, and it returns Unit as Kotlin functions without a value do.
         */
        @Override
        public Object invoke(Object data) {
            invoke((UserData) data);
            return Unit.INSTANCE;
        }

        public final void invoke(UserData data) {
            ((NewAdminFragment) receiver).newAdminClicked(data);
        }
    }

    /**
     * Static, shared by all instances, and set only through the Companion.
     */
    private static CallBackNewAdminSelected callBackNewAdminSelected = null;

    public static final NewAdminFragment.Companion Companion = new NewAdminFragment.Companion();

    /**
     * Implemented by the party that takes the selected member as the new admin.
     */
    public interface CallBackNewAdminSelected {
        void newAdminSelected(UserData userData);
    }

    public static final class Companion {
        private Companion() {}

        public final CallBackNewAdminSelected getCallBackNewAdminSelected() {
            return callBackNewAdminSelected;
        }

        /**
         * Replaces any earlier callback; null makes member taps do nothing.
         */
        public final void setCallBackNewAdminSelected(CallBackNewAdminSelected callBack) {
            callBackNewAdminSelected = callBack;
        }

        public final NewAdminFragment newInstance() {
            return new NewAdminFragment();
        }
    }
}
