/*
 * Shows the user's sent support requests in a list, fetching them from the network on every resume
 * and ordering them through SupportRequestSorter. onCreate builds the adapter and its selection
 * callbacks. onCreateView wires that adapter into the list and starts in the loading state, while
 * onResume registers for sort changes and starts the fetch; onPause undoes both. Every fetch
 * result flows through setSupportRequests, which sorts into the adapter; refreshViews then shows
 * one of three panels: progress while the list is null, an empty panel for an empty list, and the
 * list otherwise. A sort change re-sorts the list already held without fetching again.
 */
package com.solmetor.support;

import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import android.content.Context;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import kotlin.jvm.internal.DefaultConstructorMarker;

import com.solmetor.BaseActivity;
import com.solmetor.R;
import com.solmetor.network.ApiHandler;
import com.solmetor.network.SupportGetSupportHistory;
import com.solmetor.network.SupportRequestDetail;

import java.io.IOException;
import java.util.List;

import okhttp3.ResponseBody;

import retrofit2.Response;

public final class SentSupportRequestsFragment extends Fragment implements SupportRequestSorter.SortChangedListener {
    public static final Companion Companion = new Companion(null);
    /**
     * Log tag used when a fetch throws.
     */
    private final String TAG = SentSupportRequestsFragment.class.getName();
    /**
     * Null until the first result arrives, which refreshViews shows as loading; a failed fetch
     * sets it to empty, not null. Holds the list as received, while only the adapter gets the
     * sorted result.
     */
    private List<SupportRequestDetail> supportRequests;
    /**
     * Built in onCreate; onCreateView and setSupportRequests throw an uninitialized-property error
     * if they read it before that.
     */
    private SupportRequestsAdapter supportRequestsAdapter;
    /**
     * The history request in flight, dropped at pause; the next resume fetches again.
     */
    private Disposable historyRequest;

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        /**
         * Attaches an empty arguments bundle; nothing in this class reads it.
         */
        public final SentSupportRequestsFragment newInstance() {
            SentSupportRequestsFragment sentSupportRequestsFragment = new SentSupportRequestsFragment();
            sentSupportRequestsFragment.setArguments(new Bundle());
            return sentSupportRequestsFragment;
        }
    }

    /**
     * Fetches the request history with the stored token. Every outcome of a request not dropped at
     * pause ends in setSupportRequests, so the views are refreshed: a successful response, an error
     * response, or a thrown error.
     */
    private final void getSupportRequests() {
        // The call runs on the io scheduler and both callbacks run on the main thread, so they may
        // touch views. The token is whatever the shared preferences hold when the call is made.
        this.historyRequest = ApiHandler.service.getProductSupportRequests(BaseActivity.Companion.getSharedPrefs().getToken()).subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new Consumer<Response<SupportGetSupportHistory>>() {
            @Override
            public final void accept(Response<SupportGetSupportHistory> response) throws IOException {
                SupportGetSupportHistory history = response.body();
                // A successful status with no body falls into the error branch and is shown as an
                // empty list.
                if (response.isSuccessful() && history != null) {
                    SentSupportRequestsFragment.this.setSupportRequests(history.getResults());
                } else {
                    ResponseBody errorBody = response.errorBody();
                    // With no error body, this logs the text "null", because String.valueOf turns
                    // a null reference into that word.
                    String message = String.valueOf(errorBody != null ? errorBody.string() : null);
                    // An error response shows the empty panel instead of leaving the spinner up.
                    SentSupportRequestsFragment.this.setSupportRequests(kotlin.collections.CollectionsKt.emptyList());
                    Log.d("Tag", message);
                }
            }
        }, new Consumer<Throwable>() {
            @Override
            public final void accept(Throwable throwable) {
                // Network or parsing failures also end in the empty panel, and the stack trace
                // goes to the debug log.
                SentSupportRequestsFragment.this.setSupportRequests(kotlin.collections.CollectionsKt.emptyList());
                Log.d(SentSupportRequestsFragment.this.TAG, Log.getStackTraceString(throwable));
            }
        });
    }

    /**
     * Hides all three panels first, then shows exactly one: progress for null, the empty panel for
     * an empty list, or the list otherwise. A null view, as before onCreateView, makes this do
     * nothing.
     */
    private final void refreshViews(View view) {
        if (view != null) {
            ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.progress);
            kotlin.jvm.internal.Intrinsics.checkExpressionValueIsNotNull(progressBar, "view.progress");
            progressBar.setVisibility(View.GONE);
            ConstraintLayout constraintLayout = (ConstraintLayout) view.findViewById(R.id.noSupportRequests);
            kotlin.jvm.internal.Intrinsics.checkExpressionValueIsNotNull(constraintLayout, "view.noSupportRequests");
            constraintLayout.setVisibility(View.GONE);
            RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.supportRequests);
            kotlin.jvm.internal.Intrinsics.checkExpressionValueIsNotNull(recyclerView, "view.supportRequests");
            recyclerView.setVisibility(View.GONE);
            List list = this.supportRequests;
            if (list == null) {
                progressBar = (ProgressBar) view.findViewById(R.id.progress);
                kotlin.jvm.internal.Intrinsics.checkExpressionValueIsNotNull(progressBar, "view.progress");
                progressBar.setVisibility(View.VISIBLE);
                return;
            }
            if (list.isEmpty()) {
                constraintLayout = (ConstraintLayout) view.findViewById(R.id.noSupportRequests);
                kotlin.jvm.internal.Intrinsics.checkExpressionValueIsNotNull(constraintLayout, "view.noSupportRequests");
                constraintLayout.setVisibility(View.VISIBLE);
                return;
            }
            recyclerView = (RecyclerView) view.findViewById(R.id.supportRequests);
            kotlin.jvm.internal.Intrinsics.checkExpressionValueIsNotNull(recyclerView, "view.supportRequests");
            recyclerView.setVisibility(View.VISIBLE);
        }
    }

    private final void setSupportRequests(List<SupportRequestDetail> list) {
        this.supportRequests = list;
        // Sorting needs the activity as its context, so a result that arrives while detached only
        // updates the field, and the adapter is filled on a later call.
        if (this.supportRequests != null && getActivity() != null) {
            SupportRequestsAdapter supportRequestsAdapter = this.supportRequestsAdapter;
            if (supportRequestsAdapter == null) {
                kotlin.jvm.internal.Intrinsics.throwUninitializedPropertyAccessException("supportRequestsAdapter");
            }
            FragmentActivity activity = getActivity();
            if (activity == null) {
                kotlin.jvm.internal.Intrinsics.throwNpe();
            }
            List<SupportRequestDetail> list2 = this.supportRequests;
            if (list2 == null) {
                kotlin.jvm.internal.Intrinsics.throwNpe();
            }
            // The adapter gets the sorted result while the field keeps the list as passed, so
            // onSortChanged can sort it again under new settings.
            supportRequestsAdapter.setSupportRequests(SupportRequestSorter.Companion.sort(activity, list2));
        }
        // Runs even when the adapter update was skipped, so the visible panel always matches the
        // field.
        refreshViews(getView());
    }

    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Needs an attached activity; onCreate throws otherwise.
        FragmentActivity activity = getActivity();
        if (activity == null) {
            kotlin.jvm.internal.Intrinsics.throwNpe();
        }
        Context applicationContext = activity.getApplicationContext();
        kotlin.jvm.internal.Intrinsics.checkExpressionValueIsNotNull(applicationContext, "activity!!.applicationContext");
        // Created here, before onCreateView, which reads this field to attach the adapter to the
        // list.
        this.supportRequestsAdapter = new SupportRequestsAdapter(applicationContext);
        SupportRequestsAdapter supportRequestsAdapter = this.supportRequestsAdapter;
        if (supportRequestsAdapter == null) {
            kotlin.jvm.internal.Intrinsics.throwUninitializedPropertyAccessException("supportRequestsAdapter");
        }
        supportRequestsAdapter.setSupportRequestSelectedListener(new SupportRequestsAdapter.SupportRequestSelectedListener() {
            @Override
            public void onSortOrderSelected() {
                // Shows the sort chooser dialog through the activity's fragment manager, but only
                // while attached.
                if (SentSupportRequestsFragment.this.getActivity() != null) {
                    SentSupportRequestSortChooser chooser = SentSupportRequestSortChooser.Companion.newInstance();
                    FragmentActivity activity = SentSupportRequestsFragment.this.getActivity();
                    chooser.show(activity != null ? activity.getSupportFragmentManager() : null, "dialogFragment");
                }
            }

            @Override
            public void onSupportRequestSelected(SupportRequestDetail supportRequest) {
                kotlin.jvm.internal.Intrinsics.checkParameterIsNotNull(supportRequest, "supportRequest");
                if (SentSupportRequestsFragment.this.getActivity() != null) {
                    FragmentActivity activity = SentSupportRequestsFragment.this.getActivity();
                    if (activity == null) {
                        kotlin.jvm.internal.Intrinsics.throwNpe();
                    }
                    Context applicationContext = activity.getApplicationContext();
                    kotlin.jvm.internal.Intrinsics.checkExpressionValueIsNotNull(applicationContext, "activity!!.applicationContext");
                    // Opens the detail screen with an intent built from the tapped request.
                    SentSupportRequestsFragment.this.startActivity(SentSupportRequestActivity.Companion.createLaunchIntent(applicationContext, supportRequest));
                }
            }
        });
    }

    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        kotlin.jvm.internal.Intrinsics.checkParameterIsNotNull(layoutInflater, "inflater");
        View inflate = layoutInflater.inflate(R.layout.fragment_sent_support_requests, viewGroup, false);
        RecyclerView recyclerView = (RecyclerView) inflate.findViewById(R.id.supportRequests);
        SupportRequestsAdapter supportRequestsAdapter = this.supportRequestsAdapter;
        if (supportRequestsAdapter == null) {
            kotlin.jvm.internal.Intrinsics.throwUninitializedPropertyAccessException("supportRequestsAdapter");
        }
        recyclerView.setAdapter(supportRequestsAdapter);
        FragmentActivity activity = getActivity();
        if (activity == null) {
            kotlin.jvm.internal.Intrinsics.throwNpe();
        }
        // Vertical list that is not reversed.
        recyclerView.setLayoutManager(new LinearLayoutManager(activity.getApplicationContext(), LinearLayoutManager.VERTICAL, false));
        ConstraintLayout constraintLayout = (ConstraintLayout) inflate.findViewById(R.id.noSupportRequests);
        kotlin.jvm.internal.Intrinsics.checkExpressionValueIsNotNull(constraintLayout, "view.noSupportRequests");
        // Starts in the loading state, matching what refreshViews shows for a null list, until a
        // fetch result arrives.
        constraintLayout.setVisibility(View.GONE);
        ProgressBar progressBar = (ProgressBar) inflate.findViewById(R.id.progress);
        kotlin.jvm.internal.Intrinsics.checkExpressionValueIsNotNull(progressBar, "view.progress");
        progressBar.setVisibility(View.VISIBLE);
        recyclerView = (RecyclerView) inflate.findViewById(R.id.supportRequests);
        kotlin.jvm.internal.Intrinsics.checkExpressionValueIsNotNull(recyclerView, "view.supportRequests");
        recyclerView.setVisibility(View.GONE);
        return inflate;
    }

    public void onPause() {
        super.onPause();
        // Unregistering and disposing together stop both sort changes and fetch results from
        // reaching this fragment while paused; onResume fetches again.
        SupportRequestSorter.Companion.setSortChangedListener(null);
        if (this.historyRequest != null) {
            this.historyRequest.dispose();
        }
    }

    public void onResume() {
        super.onResume();
        // Registers before fetching, so a sort change during the fetch re-sorts any list already
        // held.
        SupportRequestSorter.Companion.setSortChangedListener(this);
        getSupportRequests();
    }

    public void onSortChanged() {
        // Does nothing while no list has loaded; otherwise it reruns the sort and the panel
        // refresh on the held list.
        List<SupportRequestDetail> list = this.supportRequests;
        if (list != null) {
            setSupportRequests(list);
        }
    }
}
