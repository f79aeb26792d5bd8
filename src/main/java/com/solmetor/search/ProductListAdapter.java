/*
 * Shows search results in a RecyclerView. Each row has a product picture, name, number, vendor, an
 * owner line and a sync indicator, and tapping the indicator calls itemClick with the product when
 * the SYNC_TAG feature is supported. Pictures load off the main thread. Products whose type is
 * TOOLS_UNITED go through a LoadBase64Picture task on the thread pool, and all others go through
 * Picasso. Holder records in currentLoader which path it started, and onViewRecycled calls
 * cancelLoading so that a row's pending load is stopped before the row shows another product.
 */
package com.solmetor.search;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.Unit;

import com.solmetor.R;
import com.solmetor.brand.seco.model.OwnerData;
import com.solmetor.configuration.Features;
import com.solmetor.util.LoadBase64Picture;
import com.solmetor.util.User;
import com.squareup.picasso.Picasso;

import java.util.List;

import static com.solmetor.util.ConstantsKt.TOOLS_UNITED;
import static com.solmetor.util.ConstantsKt.TYPE_CUSTOMER_GROUP;
import static com.solmetor.util.ConstantsKt.TYPE_SINGLE_USER_GROUP;

public final class ProductListAdapter extends RecyclerView.Adapter<ProductListAdapter.Holder> {
    private final Context context;
    private final Function1<ReceivedProduct, Unit> itemClick;
    private final List<ReceivedProduct> productList;

    public final class Holder extends RecyclerView.ViewHolder {
        /**
         * Set to the task started for a TOOLS_UNITED product and to null when Picasso is used. An
         * empty image leaves it as the earlier bind set it. cancelLoading reads it to decide which
         * kind of load to cancel.
         */
        private LoadBase64Picture currentLoader;
        private final Function1<ReceivedProduct, Unit> itemClick;
        private final ImageView productImage;
        private final TextView productName;
        private final TextView productNumber;
        private final TextView productOwner;
        private final ImageView productOwnerImage;
        private final TextView productVendor;
        private final ImageView imageViewUnsynced;
        private final TextView textViewUnsynced;

        public Holder(View view, Function1<? super ReceivedProduct, Unit> itemClick) {
            super(view);
            Intrinsics.checkParameterIsNotNull(itemClick, "itemClick");
            this.itemClick = (Function1<ReceivedProduct, Unit>) itemClick;
            // With a null view every view field stays null, and each use below is guarded by a
            // null check.
            this.productImage = view == null ? null : (ImageView) view.findViewById(R.id.image_product_item);
            this.productName = view == null ? null : (TextView) view.findViewById(R.id.text_product_item_name);
            this.productNumber = view == null ? null : (TextView) view.findViewById(R.id.text_product_item_number);
            this.productVendor = view == null ? null : (TextView) view.findViewById(R.id.text_product_item_vendor);
            this.productOwner = view == null ? null : (TextView) view.findViewById(R.id.text_owner_name);
            this.productOwnerImage = view == null ? null : (ImageView) view.findViewById(R.id.image_owner_avatar);
            this.imageViewUnsynced = view == null ? null : (ImageView) view.findViewById(R.id.imageViewUnsynced);
            this.textViewUnsynced = view == null ? null : (TextView) view.findViewById(R.id.textViewUnsynced);
        }

        @SuppressLint({"SetTextI18n"})
        public final void bindProduct(Context context, ReceivedProduct receivedProduct, int position) {
            Intrinsics.checkParameterIsNotNull(context, "context");
            Intrinsics.checkParameterIsNotNull(receivedProduct, "productList");
            // Both sync indicator views are made visible on every bind. Their opacity, color and
            // listeners are set at the end of this method.
            ImageView imageView = this.imageViewUnsynced;
            if (imageView != null) {
                imageView.setVisibility(View.VISIBLE);
            }
            TextView textView = this.textViewUnsynced;
            if (textView != null) {
                textView.setVisibility(View.VISIBLE);
            }
            imageView = this.productImage;
            if (imageView != null) {
                // The white background is set before any load starts, so it sits behind whatever
                // picture arrives.
                imageView.setBackgroundResource(R.color.white);
            }
            // An empty image string means no load starts, and the image is cleared so that a
            // recycled view doesn't keep its old one.
            if (receivedProduct.getProductImage().length() > 0) {
                // The TOOLS_UNITED image string goes to a LoadBase64Picture task on
                // THREAD_POOL_EXECUTOR. This lets loads for several rows run in parallel instead
                // of queuing on AsyncTask's serial default executor.
                if (Intrinsics.areEqual(receivedProduct.getProductType(), TOOLS_UNITED)) {
                    // A new task is created on every bind because an AsyncTask can be executed
                    // only once.
                    this.currentLoader = new LoadBase64Picture(this.productImage);
                    LoadBase64Picture currentLoader = this.currentLoader;
                    if (currentLoader != null) {
                        currentLoader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, receivedProduct.getProductImage());
                    }
                } else {
                    // Clearing the task makes cancelLoading cancel the Picasso request rather than
                    // an older task.
                    this.currentLoader = null;
                    // Picasso.into on the same ImageView takes over that view's target, so a
                    // recycled row shows the picture of its newest product.
                    Picasso.get().load(receivedProduct.getProductImage()).into(this.productImage);
                }
            } else if (imageView != null) {
                imageView.setImageDrawable(null);
            }
            TextView textView2;
            // A null owner shows the public icon and the vendor-product string.
            // TYPE_SINGLE_USER_GROUP shows the user icon and the current user's name from User.
            // TYPE_CUSTOMER_GROUP shows the group icon and the owner's name. Any other type
            // changes neither owner view.
            if (receivedProduct.getOwnerData() != null) {
                OwnerData ownerData = receivedProduct.getOwnerData();
                if (Intrinsics.areEqual(ownerData.getType(), TYPE_SINGLE_USER_GROUP)) {
                    imageView = this.productOwnerImage;
                    if (imageView != null) {
                        imageView.setImageResource(R.drawable.ic_user_small);
                    }
                    textView = this.productOwner;
                    if (textView != null) {
                        StringBuilder stringBuilder = new StringBuilder();
                        // The name is the first name, a space, then the last name. For example,
                        // "A" and "B" give "A B".
                        stringBuilder.append(User.INSTANCE.getUserFirstName()).append(" ");
                        stringBuilder.append(User.INSTANCE.getUserLastName());
                        textView.setText(stringBuilder.toString());
                    }
                } else {
                    if (Intrinsics.areEqual(ownerData.getType(), TYPE_CUSTOMER_GROUP)) {
                        imageView = this.productOwnerImage;
                        if (imageView != null) {
                            imageView.setImageResource(R.drawable.ic_group_dark);
                        }
                        textView = this.productOwner;
                        if (textView != null) {
                            textView.setText(ownerData.getName());
                        }
                    }
                }
            } else {
                imageView = this.productOwnerImage;
                if (imageView != null) {
                    imageView.setImageResource(R.drawable.ic_public_group);
                }
                textView = this.productOwner;
                if (textView != null) {
                    textView.setText(context.getString(R.string.vendor_product));
                }
            }
            textView2 = this.productName;
            if (textView2 != null) {
                textView2.setText(receivedProduct.getProductName());
            }
            textView2 = this.productNumber;
            if (textView2 != null) {
                textView2.setText(receivedProduct.getProductNumber());
            }
            textView2 = this.productVendor;
            if (textView2 != null) {
                textView2.setText(receivedProduct.getProductVendor());
            }
            // With SYNC_TAG supported, the indicator is fully opaque, uses the full brand color
            // and calls itemClick when tapped. Otherwise it is drawn at 0.6 alpha with the 40
            // color, and no listener is set here.
            if (Features.INSTANCE.support(Features.Feature.SYNC_TAG)) {
                imageView = this.imageViewUnsynced;
                if (imageView != null) {
                    imageView.setAlpha(1.0f);
                }
                // Context.getColor exists from API 23 (M) on. Older versions read the color
                // through Resources.getColor.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    textView = this.textViewUnsynced;
                    if (textView != null) {
                        textView.setTextColor(context.getColor(R.color.complimentary_brandable));
                    }
                } else {
                    textView = this.textViewUnsynced;
                    if (textView != null) {
                        textView.setTextColor(context.getResources().getColor(R.color.complimentary_brandable));
                    }
                }
                textView = this.textViewUnsynced;
                if (textView != null) {
                    textView.setOnClickListener(view -> getItemClick().invoke(receivedProduct));
                }
                // imageView still holds imageViewUnsynced from the alpha step above, so the icon
                // gets the same listener as the text.
                if (imageView != null) {
                    imageView.setOnClickListener(view -> getItemClick().invoke(receivedProduct));
                    // Returning here skips the dimmed styling below.
                    return;
                }
                return;
            }
            // From here on, only the case where SYNC_TAG is not supported is handled.
            imageView = this.imageViewUnsynced;
            if (imageView != null) {
                imageView.setAlpha(0.6f);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                textView = this.textViewUnsynced;
                if (textView != null) {
                    textView.setTextColor(context.getColor(R.color.complimentary_brandable_40));
                    return;
                }
                return;
            }
            textView = this.textViewUnsynced;
            if (textView != null) {
                textView.setTextColor(context.getResources().getColor(R.color.complimentary_brandable_40));
            }
        }

        /**
         * If the last binding started a Base64 loader, it is cancelled without interrupting it.
         * Otherwise the Picasso request for the image view is cancelled.
         */
        public final void cancelLoading() {
            if (this.currentLoader != null) {
                // The inner null check repeats the outer one. Under AsyncTask rules, a cancelled
                // task gets onCancelled instead of onPostExecute.
                LoadBase64Picture loadBase64Picture = this.currentLoader;
                if (loadBase64Picture != null) {
                    loadBase64Picture.cancel(false);
                    return;
                }
                return;
            }
            // This runs for the Picasso path and also when currentLoader is null after an
            // empty-image bind.
            ImageView imageView = this.productImage;
            if (imageView != null) {
                Picasso.get().cancelRequest(imageView);
            }
        }

        public final Function1<ReceivedProduct, Unit> getItemClick() {
            return this.itemClick;
        }
    }

    /**
     * Each check throws on null, and the list is held by reference, not copied.
     */
    public ProductListAdapter(Context context, List<ReceivedProduct> list, Function1<? super ReceivedProduct, Unit> itemClick) {
        super();
        Intrinsics.checkParameterIsNotNull(context, "context");
        Intrinsics.checkParameterIsNotNull(list, "productList");
        Intrinsics.checkParameterIsNotNull(itemClick, "itemClick");
        this.context = context;
        this.productList = list;
        this.itemClick = (Function1<ReceivedProduct, Unit>) itemClick;
    }

    public final Context getContext() {
        return this.context;
    }

    public final Function1<ReceivedProduct, Unit> getItemClick() {
        return this.itemClick;
    }

    public int getItemCount() {
        return this.productList.size();
    }

    public final List<ReceivedProduct> getProductList() {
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
        View view = LayoutInflater.from(this.context).inflate(R.layout.item_search_product, viewGroup, false);
        return new Holder(view, this.itemClick);
    }

    public void onViewRecycled(Holder holder) {
        Intrinsics.checkParameterIsNotNull(holder, "holder");
        // The load is cancelled before the superclass handles the holder, so no pending load
        // outlives the row's current product.
        holder.cancelLoading();
        super.onViewRecycled(holder);
    }
}
