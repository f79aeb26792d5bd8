/*
 * Presents a dialog of five sort rows (date, status, product name, product number, vendor) that
 * reads and writes the sort choice kept by SupportRequestSorter.Companion. onViewCreated attaches
 * a click handler to each row and then draws the arrows once. Each handler reads the stored type
 * and direction, saves the clicked type with a new direction, and calls refreshView so the arrows
 * match what was saved. The stored settings are the only state; the dialog keeps no fields of its
 * own, so reopening it shows whatever was saved last. Both paths need a Context, so they throw if
 * the fragment is no longer attached.
 */
package com.solmetor.support;

import android.content.Context;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import com.solmetor.R;

public final class SentSupportRequestSortChooser extends DialogFragment {
    /**
     * Shared factory holder, created with a null marker because the marker constructor never reads
     * its argument.
     */
    public static final Companion Companion = new Companion(null);

    public static final class Companion {
        private Companion() {
        }

        /**
         * Delegates to the private constructor; the marker is ignored, which lets the static field
         * above pass null.
         */
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        /**
         * Returns a fresh dialog with no arguments, because everything it shows is read from the
         * stored settings once its view exists.
         */
        public final SentSupportRequestSortChooser newInstance() {
            return new SentSupportRequestSortChooser();
        }
    }

    /**
     * Redraws the arrow at the end of each of the five rows from the stored sort settings. Every
     * arrow gets the same rotation: 180 degrees for ascending, 0 for descending. Only the arrow in
     * the row matching the current sort type is visible; the others are gone. For example,
     * STATUS ascending shows only the status arrow, turned 180 degrees. This uses getView(), so it
     * must run only after the view has been created.
     */
    private final void refreshView() {
        Context context = getContext();
        if (context == null) {
            // A detached fragment has no context, so the refresh fails here instead of reading
            // settings with null.
            Intrinsics.throwNpe();
        }
        // Type and direction are read once and applied to all five rows, so every row reflects the
        // same stored snapshot.
        SupportRequestSorter.SortType sortType = SupportRequestSorter.Companion.getSortType(context);
        boolean isSortingAscending = SupportRequestSorter.Companion.isSortingAscending(context);
        // The arrow is taken to be the last child of each row, so the layout must keep it there. A
        // row with no children yields null at index -1, which the next check rejects.
        ConstraintLayout constraintLayout = (ConstraintLayout) getView().findViewById(R.id.date);
        View childAt = constraintLayout.getChildAt(constraintLayout.getChildCount() - 1);
        Intrinsics.checkExpressionValueIsNotNull(childAt, "v");
        // Starts as VISIBLE and is used only for the vendor row at the end, where it becomes GONE
        // unless VENDOR is the sort type.
        int visibility = View.VISIBLE;
        childAt.setRotation(isSortingAscending ? 180.0f : 0.0f);
        childAt.setVisibility(sortType == SupportRequestSorter.SortType.DATE ? View.VISIBLE : View.GONE);
        constraintLayout = (ConstraintLayout) getView().findViewById(R.id.status);
        childAt = constraintLayout.getChildAt(constraintLayout.getChildCount() - 1);
        Intrinsics.checkExpressionValueIsNotNull(childAt, "v");
        childAt.setRotation(isSortingAscending ? 180.0f : 0.0f);
        childAt.setVisibility(sortType == SupportRequestSorter.SortType.STATUS ? View.VISIBLE : View.GONE);
        constraintLayout = (ConstraintLayout) getView().findViewById(R.id.productName);
        childAt = constraintLayout.getChildAt(constraintLayout.getChildCount() - 1);
        Intrinsics.checkExpressionValueIsNotNull(childAt, "v");
        childAt.setRotation(isSortingAscending ? 180.0f : 0.0f);
        childAt.setVisibility(sortType == SupportRequestSorter.SortType.PRODUCT_NAME ? View.VISIBLE : View.GONE);
        constraintLayout = (ConstraintLayout) getView().findViewById(R.id.productNumber);
        childAt = constraintLayout.getChildAt(constraintLayout.getChildCount() - 1);
        Intrinsics.checkExpressionValueIsNotNull(childAt, "v");
        childAt.setRotation(isSortingAscending ? 180.0f : 0.0f);
        childAt.setVisibility(sortType == SupportRequestSorter.SortType.PRODUCT_NUMBER ? View.VISIBLE : View.GONE);
        constraintLayout = (ConstraintLayout) getView().findViewById(R.id.vendor);
        childAt = constraintLayout.getChildAt(constraintLayout.getChildCount() - 1);
        Intrinsics.checkExpressionValueIsNotNull(childAt, "v");
        childAt.setRotation(isSortingAscending ? 180.0f : 0.0f);
        if (sortType != SupportRequestSorter.SortType.VENDOR) {
            visibility = View.GONE;
        }
        childAt.setVisibility(visibility);
    }

    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        Intrinsics.checkParameterIsNotNull(layoutInflater, "inflater");
        // Inflates without attaching to the container, so the returned view is the dialog's
        // content root that onViewCreated and refreshView search by id.
        return layoutInflater.inflate(R.layout.dialog_sent_support_request_sort_chooser, viewGroup, false);
    }

    public void onViewCreated(View view, Bundle bundle) {
        Intrinsics.checkParameterIsNotNull(view, "view");
        // After the base call, getView() returns the view passed in, so each row lookup below
        // finds its layout and gets a click handler built the same way.
        super.onViewCreated(view, bundle);
        ((ConstraintLayout) getView().findViewById(R.id.date)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                Context context = SentSupportRequestSortChooser.this.getContext();
                if (context == null) {
                    Intrinsics.throwNpe();
                }
                // The current state is read before saving because the new direction depends on
                // both stored values.
                boolean isSortingAscending = SupportRequestSorter.Companion.isSortingAscending(context);
                SupportRequestSorter.SortType sortType = SupportRequestSorter.Companion.getSortType(context);
                // Clicking the current sort type again flips the direction
                boolean ascending = sortType == SupportRequestSorter.SortType.DATE && !isSortingAscending;
                // Worked example: with STATUS ascending stored, a tap on date gives ascending
                // false, so DATE descending is saved and its arrow sits at 0 degrees. A second tap
                // matches DATE while descending, so DATE ascending is saved and the arrow turns to
                // 180.
                SupportRequestSorter.Companion.saveHowToSort(SupportRequestSorter.SortType.DATE, ascending, context);
                // Redraws from the values just written, so the arrows show what was saved rather
                // than a local copy.
                SentSupportRequestSortChooser.this.refreshView();
            }
        });
        ((ConstraintLayout) getView().findViewById(R.id.status)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                Context context = SentSupportRequestSortChooser.this.getContext();
                if (context == null) {
                    Intrinsics.throwNpe();
                }
                boolean isSortingAscending = SupportRequestSorter.Companion.isSortingAscending(context);
                SupportRequestSorter.SortType sortType = SupportRequestSorter.Companion.getSortType(context);
                // Same rule as the date row: a first tap on status saves descending, and each
                // later tap flips the direction.
                boolean ascending = sortType == SupportRequestSorter.SortType.STATUS && !isSortingAscending;
                SupportRequestSorter.Companion.saveHowToSort(SupportRequestSorter.SortType.STATUS, ascending, context);
                SentSupportRequestSortChooser.this.refreshView();
            }
        });
        ((ConstraintLayout) getView().findViewById(R.id.productName)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                Context context = SentSupportRequestSortChooser.this.getContext();
                if (context == null) {
                    Intrinsics.throwNpe();
                }
                boolean isSortingAscending = SupportRequestSorter.Companion.isSortingAscending(context);
                SupportRequestSorter.SortType sortType = SupportRequestSorter.Companion.getSortType(context);
                // A first tap on product name saves descending; repeated taps alternate.
                boolean ascending = sortType == SupportRequestSorter.SortType.PRODUCT_NAME && !isSortingAscending;
                SupportRequestSorter.Companion.saveHowToSort(SupportRequestSorter.SortType.PRODUCT_NAME, ascending, context);
                SentSupportRequestSortChooser.this.refreshView();
            }
        });
        ((ConstraintLayout) getView().findViewById(R.id.productNumber)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                Context context = SentSupportRequestSortChooser.this.getContext();
                if (context == null) {
                    Intrinsics.throwNpe();
                }
                boolean isSortingAscending = SupportRequestSorter.Companion.isSortingAscending(context);
                SupportRequestSorter.SortType sortType = SupportRequestSorter.Companion.getSortType(context);
                // A first tap on product number saves descending; repeated taps alternate.
                boolean ascending = sortType == SupportRequestSorter.SortType.PRODUCT_NUMBER && !isSortingAscending;
                SupportRequestSorter.Companion.saveHowToSort(SupportRequestSorter.SortType.PRODUCT_NUMBER, ascending, context);
                SentSupportRequestSortChooser.this.refreshView();
            }
        });
        ((ConstraintLayout) getView().findViewById(R.id.vendor)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                Context context = SentSupportRequestSortChooser.this.getContext();
                if (context == null) {
                    Intrinsics.throwNpe();
                }
                boolean isSortingAscending = SupportRequestSorter.Companion.isSortingAscending(context);
                SupportRequestSorter.SortType sortType = SupportRequestSorter.Companion.getSortType(context);
                // A first tap on vendor saves descending; repeated taps alternate.
                boolean ascending = sortType == SupportRequestSorter.SortType.VENDOR && !isSortingAscending;
                SupportRequestSorter.Companion.saveHowToSort(SupportRequestSorter.SortType.VENDOR, ascending, context);
                SentSupportRequestSortChooser.this.refreshView();
            }
        });
        // Draws the arrows once so the dialog opens showing the stored sort before any tap.
        refreshView();
    }
}
