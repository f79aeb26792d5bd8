/*
 * Shows a dialog with five sort options for deleted products: date deleted, deleted by, product
 * name, product number and vendor. onCreateView inflates the layout. onViewCreated attaches a
 * click handler to each option and then calls refreshView. A click reads the stored sort type and
 * direction from DeletedProductsSorter.sortCompanion, works out the new pair, saves it and
 * redraws. The dialog keeps no sort state of its own, so every redraw reflects whatever
 * sortCompanion returns for the current Context. Callers get instances through
 * Companion.newInstance.
 */
package com.solmetor.product;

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

/**
 * A dialog that lets the user choose how the deleted products should be sorted
 * when they are represented in a list.
 */

public final class DeletedProductsSortChooser extends DialogFragment {
    /**
     * Shared static holder for newInstance, built through the public constructor with a null
     * marker.
     */
    public static final Companion Companion = new Companion(null);

    /**
     * Reads the stored sort type and direction and updates the arrow on every option to match. It
     * uses getView(), so it may only run once the view exists: at the end of onViewCreated and
     * after each click has saved its choice.
     */
    private final void refreshView() {
        Context context = getContext();
        // Intrinsics.throwNpe() runs only when the context is null. It does the same work as Kotlin's
        // context!! assertion.
        if (context == null) {
            Intrinsics.throwNpe();
        }
        // The current sort type decides which option's arrow is shown.
        DeletedProductsSorter.SortType sortType = DeletedProductsSorter.sortCompanion.getSortType(context);
        Context context2 = getContext();
        if (context2 == null) {
            Intrinsics.throwNpe();
        }
        // The direction is read once and applied to all five arrows, so hidden arrows are rotated
        // too and are already correct if they become visible later.
        boolean sortingAscending = DeletedProductsSorter.sortCompanion.isSortingAscending(context2);
        // The last child of each option is the arrow showing the current sort direction
        ConstraintLayout dateDeleted = (ConstraintLayout) getView().findViewById(R.id.dateDeleted);
        View childAt = dateDeleted.getChildAt(dateDeleted.getChildCount() - 1);
        // Ascending turns the arrow by 180 degrees and descending leaves it at 0. For example, a
        // stored ascending = true draws every arrow flipped.
        childAt.setRotation(sortingAscending ? 180.0f : 0.0f);
        // Each option compares the type against a different constant, so at most one arrow is
        // visible. A stored type matching none of the five hides them all.
        childAt.setVisibility(sortType == DeletedProductsSorter.SortType.DATE ? View.VISIBLE : View.GONE);
        ConstraintLayout deletedBy = (ConstraintLayout) getView().findViewById(R.id.deletedBy);
        View childAt2 = deletedBy.getChildAt(deletedBy.getChildCount() - 1);
        childAt2.setRotation(sortingAscending ? 180.0f : 0.0f);
        childAt2.setVisibility(sortType == DeletedProductsSorter.SortType.DELETED_BY ? View.VISIBLE : View.GONE);
        ConstraintLayout productName = (ConstraintLayout) getView().findViewById(R.id.productName);
        View childAt3 = productName.getChildAt(productName.getChildCount() - 1);
        childAt3.setRotation(sortingAscending ? 180.0f : 0.0f);
        childAt3.setVisibility(sortType == DeletedProductsSorter.SortType.PRODUCT_NAME ? View.VISIBLE : View.GONE);
        ConstraintLayout productNumber = (ConstraintLayout) getView().findViewById(R.id.productNumber);
        View childAt4 = productNumber.getChildAt(productNumber.getChildCount() - 1);
        childAt4.setRotation(sortingAscending ? 180.0f : 0.0f);
        childAt4.setVisibility(sortType == DeletedProductsSorter.SortType.PRODUCT_NUMBER ? View.VISIBLE : View.GONE);
        ConstraintLayout vendor = (ConstraintLayout) getView().findViewById(R.id.vendor);
        View childAt5 = vendor.getChildAt(vendor.getChildCount() - 1);
        childAt5.setRotation(sortingAscending ? 180.0f : 0.0f);
        childAt5.setVisibility(sortType == DeletedProductsSorter.SortType.VENDOR ? View.VISIBLE : View.GONE);
    }

    /**
     * Inflates with attachToRoot = false because the fragment machinery adds the returned view
     * itself. Passing the container still gives the root its layout params.
     */
    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        // Throws at once, naming "inflater", if a null inflater arrives.
        Intrinsics.checkParameterIsNotNull(layoutInflater, "inflater");
        return layoutInflater.inflate(R.layout.dialog_deleted_products_sort_chooser, viewGroup, false);
    }

    /**
     * Wires the five options before the first refreshView, so the arrows show the stored state
     * when the dialog opens.
     */
    @Override
    public void onViewCreated(View view, Bundle bundle) {
        Intrinsics.checkParameterIsNotNull(view, "view");
        super.onViewCreated(view, bundle);
        ((ConstraintLayout) getView().findViewById(R.id.deletedBy)).setOnClickListener(new View.OnClickListener() {
            // Handles a tap on "deleted by". Each of the five handlers follows the same pattern
            // with only the sort type changed.
            @Override
            public final void onClick(View view) {
                // Every getContext() result is checked separately, so a tap that lands after the
                // fragment has detached throws a NullPointerException instead of saving.
                Context context = DeletedProductsSortChooser.this.getContext();
                if (context == null) {
                    Intrinsics.throwNpe();
                }
                // Starts from the opposite of the stored direction. This is the value kept when
                // the option tapped is already the active one.
                boolean ascending = !DeletedProductsSorter.sortCompanion.isSortingAscending(context);
                Context context2 = DeletedProductsSortChooser.this.getContext();
                if (context2 == null) {
                    Intrinsics.throwNpe();
                }
                // Tapping an option other than the active one always starts it at ascending = false, so
                // the previous direction is not carried over to a different sort type.
                if (DeletedProductsSorter.sortCompanion.getSortType(context2) != DeletedProductsSorter.SortType.DELETED_BY) {
                    ascending = false;
                }
                Context context3 = DeletedProductsSortChooser.this.getContext();
                if (context3 == null) {
                    Intrinsics.throwNpe();
                }
                // The save must come before refreshView, because refreshView redraws from the
                // stored values. Example: stored DELETED_BY with ascending = false, then a tap
                // here saves ascending = true and the arrow turns to 180.
                DeletedProductsSorter.sortCompanion.saveHowToSort(DeletedProductsSorter.SortType.DELETED_BY, ascending, context3);
                DeletedProductsSortChooser.this.refreshView();
            }
        });
        ((ConstraintLayout) getView().findViewById(R.id.dateDeleted)).setOnClickListener(new View.OnClickListener() {
            // Handles a tap on "date deleted".
            @Override
            public final void onClick(View view) {
                Context context = DeletedProductsSortChooser.this.getContext();
                if (context == null) {
                    Intrinsics.throwNpe();
                }
                // The flipped direction is kept only if DATE is already the active type.
                boolean ascending = !DeletedProductsSorter.sortCompanion.isSortingAscending(context);
                Context context2 = DeletedProductsSortChooser.this.getContext();
                if (context2 == null) {
                    Intrinsics.throwNpe();
                }
                // This is the same rule as the other options. A fresh choice of DATE starts with ascending
                // = false, and tapping it again reverses the direction.
                if (DeletedProductsSorter.sortCompanion.getSortType(context2) != DeletedProductsSorter.SortType.DATE) {
                    ascending = false;
                }
                Context context3 = DeletedProductsSortChooser.this.getContext();
                if (context3 == null) {
                    Intrinsics.throwNpe();
                }
                // Saves DATE with the computed direction. For example, while VENDOR is active this
                // stores DATE with ascending = false.
                DeletedProductsSorter.sortCompanion.saveHowToSort(DeletedProductsSorter.SortType.DATE, ascending, context3);
                DeletedProductsSortChooser.this.refreshView();
            }
        });
        ((ConstraintLayout) getView().findViewById(R.id.productName)).setOnClickListener(new View.OnClickListener() {
            // Handles a tap on "product name".
            @Override
            public final void onClick(View view) {
                Context context = DeletedProductsSortChooser.this.getContext();
                if (context == null) {
                    Intrinsics.throwNpe();
                }
                // Flipped direction, replaced by false below unless PRODUCT_NAME is already
                // active.
                boolean ascending = !DeletedProductsSorter.sortCompanion.isSortingAscending(context);
                Context context2 = DeletedProductsSortChooser.this.getContext();
                if (context2 == null) {
                    Intrinsics.throwNpe();
                }
                if (DeletedProductsSorter.sortCompanion.getSortType(context2) != DeletedProductsSorter.SortType.PRODUCT_NAME) {
                    ascending = false;
                }
                Context context3 = DeletedProductsSortChooser.this.getContext();
                if (context3 == null) {
                    Intrinsics.throwNpe();
                }
                // Persists the choice. The refresh on the next line then moves the single visible
                // arrow to this option.
                DeletedProductsSorter.sortCompanion.saveHowToSort(DeletedProductsSorter.SortType.PRODUCT_NAME, ascending, context3);
                DeletedProductsSortChooser.this.refreshView();
            }
        });
        ((ConstraintLayout) getView().findViewById(R.id.productNumber)).setOnClickListener(new View.OnClickListener() {
            // Handles a tap on "product number".
            @Override
            public final void onClick(View view) {
                Context context = DeletedProductsSortChooser.this.getContext();
                if (context == null) {
                    Intrinsics.throwNpe();
                }
                // Flipped direction, kept only on a repeat tap of PRODUCT_NUMBER.
                boolean ascending = !DeletedProductsSorter.sortCompanion.isSortingAscending(context);
                Context context2 = DeletedProductsSortChooser.this.getContext();
                if (context2 == null) {
                    Intrinsics.throwNpe();
                }
                if (DeletedProductsSorter.sortCompanion.getSortType(context2) != DeletedProductsSorter.SortType.PRODUCT_NUMBER) {
                    ascending = false;
                }
                Context context3 = DeletedProductsSortChooser.this.getContext();
                if (context3 == null) {
                    Intrinsics.throwNpe();
                }
                // Persists PRODUCT_NUMBER before redrawing, for the same ordering reason as the
                // other handlers.
                DeletedProductsSorter.sortCompanion.saveHowToSort(DeletedProductsSorter.SortType.PRODUCT_NUMBER, ascending, context3);
                DeletedProductsSortChooser.this.refreshView();
            }
        });
        ((ConstraintLayout) getView().findViewById(R.id.vendor)).setOnClickListener(new View.OnClickListener() {
            // Handles a tap on "vendor".
            @Override
            public final void onClick(View view) {
                Context context = DeletedProductsSortChooser.this.getContext();
                if (context == null) {
                    Intrinsics.throwNpe();
                }
                // Flipped direction. Two taps in a row on vendor give false and then true.
                boolean ascending = !DeletedProductsSorter.sortCompanion.isSortingAscending(context);
                Context context2 = DeletedProductsSortChooser.this.getContext();
                if (context2 == null) {
                    Intrinsics.throwNpe();
                }
                if (DeletedProductsSorter.sortCompanion.getSortType(context2) != DeletedProductsSorter.SortType.VENDOR) {
                    ascending = false;
                }
                Context context3 = DeletedProductsSortChooser.this.getContext();
                if (context3 == null) {
                    Intrinsics.throwNpe();
                }
                // Persists VENDOR together with the direction chosen above.
                DeletedProductsSorter.sortCompanion.saveHowToSort(DeletedProductsSorter.SortType.VENDOR, ascending, context3);
                DeletedProductsSortChooser.this.refreshView();
            }
        });
        // First draw, so the arrow reflects settings saved before the dialog opened.
        refreshView();
    }

    /**
     * Holds the factory method, reached through the static Companion field.
     */
    public static final class Companion {
        /**
         * Private, so the only outside route in is the constructor that takes a marker.
         */
        private Companion() {
        }

        /**
         * The DefaultConstructorMarker parameter is never read. It only tells this constructor apart from the private
         * one, so the Companion field can be built from outside the class body.
         */
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        /**
         * Returns a new dialog with no arguments. No arguments are needed because everything the
         * dialog shows is read back from sortCompanion.
         */
        public final DeletedProductsSortChooser newInstance() {
            return new DeletedProductsSortChooser();
        }
    }
}
