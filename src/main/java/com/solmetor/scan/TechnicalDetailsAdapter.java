package com.solmetor.scan;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import b.e.a.b_2;
import b.e.b.i;
import b.j;

import com.solmetor.R;

import java.util.List;

/**
 * Shows technical key and value pairs in a list. A tap on a row passes that row's item to
 * itemClick.
 */
public final class TechnicalDetailsAdapter extends RecyclerView.Adapter<TechnicalDetailsAdapter.Holder> {
    private final Context context;
    private final b_2<ProductReceivedTechnicalInformation, j> itemClick;
    private final List<ProductReceivedTechnicalInformation> productList;

    /**
     * Inner class, so each holder keeps a reference to its adapter.
     */
    public final class Holder extends RecyclerView.ViewHolder {
        private final b_2<ProductReceivedTechnicalInformation, j> itemClick;
        private final TextView productKey;
        private final TextView productValue;

        public Holder(View view, b_2<? super ProductReceivedTechnicalInformation, j> itemClick) {
            super(view);
            i.b(itemClick, "itemClick");
            this.itemClick = (b_2<ProductReceivedTechnicalInformation, j>) itemClick;
            // The view may be null, in which case both text fields stay null. bindProduct then
            // skips them.
            this.productKey = view == null ? null : (TextView) view.findViewById(R.id.text_item_technical_details_key);
            this.productValue = view == null ? null : (TextView) view.findViewById(R.id.text_item_technical_details_value);
        }

        public final void bindProduct(Context context, ProductReceivedTechnicalInformation productList, int position) {
            i.b(context, "context");
            i.b(productList, "productList");
            TextView textView = this.productKey;
            if (textView != null) {
                textView.setText((CharSequence) productList.getProductKey());
            }
            textView = this.productValue;
            if (textView != null) {
                textView.setText((CharSequence) productList.getProductValue());
            }
            // The listener is set again on every bind, so a recycled row passes its current item.
            this.itemView.setOnClickListener(view -> getItemClick().invoke(productList));
        }

        public final b_2<ProductReceivedTechnicalInformation, j> getItemClick() {
            return this.itemClick;
        }
    }

    public TechnicalDetailsAdapter(Context context, List<ProductReceivedTechnicalInformation> list, b_2<? super ProductReceivedTechnicalInformation, j> itemClick) {
        super();
        i.b(context, "context");
        i.b(list, "productList");
        i.b(itemClick, "itemClick");
        this.context = context;
        this.productList = list;
        this.itemClick = (b_2<ProductReceivedTechnicalInformation, j>) itemClick;
    }

    public final Context getContext() {
        return this.context;
    }

    public final b_2<ProductReceivedTechnicalInformation, j> getItemClick() {
        return this.itemClick;
    }

    public int getItemCount() {
        return this.productList.size();
    }

    public final List<ProductReceivedTechnicalInformation> getProductList() {
        return this.productList;
    }

    /**
     * The position is only passed through to bindProduct, which does not read it.
     */
    public void onBindViewHolder(Holder holder, int position) {
        i.b(holder, "holder");
        holder.bindProduct(this.context, (ProductReceivedTechnicalInformation) this.productList.get(position), position);
    }

    public Holder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        i.b(viewGroup, "parent");
        View view = LayoutInflater.from(this.context).inflate(R.layout.item_technical_details, viewGroup, false);
        return new Holder(view, this.itemClick);
    }
}
