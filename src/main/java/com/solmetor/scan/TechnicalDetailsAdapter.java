/*
 * Shows ProductReceivedTechnicalInformation entries in a RecyclerView, one row per entry with its
 * key and value, and calls itemClick with the entry of a tapped row. onCreateViewHolder inflates a
 * row and gives it the adapter's itemClick. onBindViewHolder passes the entry at that position to
 * Holder.bindProduct, which fills the texts and sets the click listener. The list is the caller's
 * instance, held by reference, so its changes appear only after the caller notifies the adapter.
 */
package com.solmetor.scan;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.Unit;

import com.solmetor.R;

import java.util.List;

public final class TechnicalDetailsAdapter extends RecyclerView.Adapter<TechnicalDetailsAdapter.Holder> {
    private final Context context;
    private final Function1<ProductReceivedTechnicalInformation, Unit> itemClick;
    private final List<ProductReceivedTechnicalInformation> productList;

    /**
     * Being an inner class, each Holder keeps a reference to its adapter. Its itemClick is the
     * same function that the adapter passes in.
     */
    public final class Holder extends RecyclerView.ViewHolder {
        private final Function1<ProductReceivedTechnicalInformation, Unit> itemClick;
        private final TextView productKey;
        private final TextView productValue;

        public Holder(View view, Function1<? super ProductReceivedTechnicalInformation, Unit> itemClick) {
            super(view);
            Intrinsics.checkParameterIsNotNull(itemClick, "itemClick");
            // The cast narrows the "? super" type so the field can be stored with the exact type.
            // The function still accepts every ProductReceivedTechnicalInformation it is called
            // with.
            this.itemClick = (Function1<ProductReceivedTechnicalInformation, Unit>) itemClick;
            // With a null view both text fields stay null, and bindProduct then skips them.
            this.productKey = view == null ? null : (TextView) view.findViewById(R.id.text_item_technical_details_key);
            this.productValue = view == null ? null : (TextView) view.findViewById(R.id.text_item_technical_details_value);
        }

        /**
         * A text view that is absent from the layout is skipped rather than failing. context must
         * still be non-null, or the check throws.
         */
        public final void bindProduct(Context context, ProductReceivedTechnicalInformation productList, int position) {
            Intrinsics.checkParameterIsNotNull(context, "context");
            Intrinsics.checkParameterIsNotNull(productList, "productList");
            TextView textView = this.productKey;
            if (textView != null) {
                textView.setText(productList.getProductKey());
            }
            textView = this.productValue;
            if (textView != null) {
                textView.setText(productList.getProductValue());
            }
            // The listener is replaced on every bind and captures the entry bound now, so a
            // recycled row reports its newest entry.
            this.itemView.setOnClickListener(view -> getItemClick().invoke(productList));
        }

        public final Function1<ProductReceivedTechnicalInformation, Unit> getItemClick() {
            return this.itemClick;
        }
    }

    /**
     * Each check throws on null. "productList" is the name reported when list is null.
     */
    public TechnicalDetailsAdapter(Context context, List<ProductReceivedTechnicalInformation> list, Function1<? super ProductReceivedTechnicalInformation, Unit> itemClick) {
        super();
        Intrinsics.checkParameterIsNotNull(context, "context");
        Intrinsics.checkParameterIsNotNull(list, "productList");
        Intrinsics.checkParameterIsNotNull(itemClick, "itemClick");
        this.context = context;
        this.productList = list;
        this.itemClick = (Function1<ProductReceivedTechnicalInformation, Unit>) itemClick;
    }

    public final Context getContext() {
        return this.context;
    }

    public final Function1<ProductReceivedTechnicalInformation, Unit> getItemClick() {
        return this.itemClick;
    }

    public int getItemCount() {
        return this.productList.size();
    }

    public final List<ProductReceivedTechnicalInformation> getProductList() {
        return this.productList;
    }

    public void onBindViewHolder(Holder holder, int position) {
        Intrinsics.checkParameterIsNotNull(holder, "holder");
        // position must be within the list's size, or get throws IndexOutOfBoundsException.
        holder.bindProduct(this.context, this.productList.get(position), position);
    }

    public Holder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        Intrinsics.checkParameterIsNotNull(viewGroup, "parent");
        // attachToRoot is false because the RecyclerView adds the row to the parent itself.
        View view = LayoutInflater.from(this.context).inflate(R.layout.item_technical_details, viewGroup, false);
        return new Holder(view, this.itemClick);
    }
}
