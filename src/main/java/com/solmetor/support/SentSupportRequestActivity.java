/*
 * Shows one support request that has already been sent, read from JSON rather than fetched.
 * onCreate decodes the request with Gson and fills in the product, contact, date and status views,
 * adds one numbered thumbnail per image and sets up a full-screen pager for those images. The edit
 * button opens the SupportRequestStatusChanger dialog, which reports back through
 * onRequestChanged; that callback replaces the held request and refreshStatus redraws only the
 * status views. The activity is the dialog's listener only between onResume and onPause.
 * onSaveInstanceState writes the current request back as JSON under the same key that the
 * Companion's launch intent uses.
 */
package com.solmetor.support;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.design.widget.TabLayout;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.AppCompatTextView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import com.google.gson.Gson;
import com.solmetor.BleActivity;
import com.solmetor.R;
import com.solmetor.network.SupportRequestDetail;
import com.solmetor.scan.SlidingImageAdapter;
import com.solmetor.support.SupportRequestStatusChanger.Companion.SupportRequestChangedListener;
import com.solmetor.support.supportInProductDetails.SupportInProductDetailsActivity;
import com.solmetor.util.ConstantsKt;
import com.solmetor.util.LoadBase64Picture;
import com.solmetor.util.LocaleUtil;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * Implements the status-changer listener so that a status chosen in the dialog can be shown here
 * without reloading the screen.
 */
public final class SentSupportRequestActivity extends BleActivity implements SupportRequestChangedListener {
    /**
     * The request being shown. It stays null until onCreate decodes one, is replaced by
     * onRequestChanged, and is what onSaveInstanceState stores and the edit dialog receives.
     */
    private SupportRequestDetail supportRequest;

    public static final Companion Companion = new Companion(null);

    /**
     * Pattern gives 24-hour time, then day, full month name and four-digit year. Locale.US keeps
     * month names in English whatever the device language is. The time zone is the formatter's
     * default, which is the device's.
     */
    private static final SimpleDateFormat OLDER_THAN_A_YEAR_DATE_FORMATTER = new SimpleDateFormat("HH:mm dd MMMM yyyy", Locale.US);

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.support_request_view);
        // The shared toolbar back button is shown with a close icon on this screen; the icon
        // changes only if the view is found.
        ImageButton toolbarBackButton = (ImageButton) this.findViewById(R.id.toolbarBackButton);

        if (toolbarBackButton != null) {
            toolbarBackButton.setImageResource(R.drawable.ic_close_white);
        }

        // A recreated screen (turned, for example) takes the request from its saved state, which
        // holds a status changed here; a new one takes it from the launch extra.
        String supportReqString = savedInstanceState != null ? savedInstanceState.getString(KEY_SUPPORT_REQUEST) : this.getIntent() != null ? this.getIntent().getStringExtra(KEY_SUPPORT_REQUEST) : null;
        // getBooleanExtra is boxed, and a missing intent gives null, so areEqual with true hides
        // the edit view only for an explicit true extra. Only createLaunchIntent sets that extra.
        if (Intrinsics.areEqual(this.getIntent() != null ? this.getIntent().getBooleanExtra(HIDE_EDIT_BUTTON, false) : null, true)) {
            TextView editView = (TextView) this.findViewById(R.id.editView);
            Intrinsics.checkExpressionValueIsNotNull(editView, "editView");
            editView.setVisibility(View.GONE);
        }

        // Without the request nothing is bound and the edit button gets no click listener.
        if (supportReqString != null) {
            // Decodes with the same Gson mapping that createLaunchIntent and onSaveInstanceState
            // use to encode, so all three sources give the same object shape.
            SupportRequestDetail supportRequest = (SupportRequestDetail)(new Gson()).fromJson(supportReqString, SupportRequestDetail.class);
            this.supportRequest = supportRequest;
            TextView emailAddress = (TextView) this.findViewById(R.id.theEmailAddress);
            Intrinsics.checkExpressionValueIsNotNull(emailAddress, "theEmailAddress");
            emailAddress.setText(supportRequest.getTarget_email());
            View productDetailView = this.findViewById(R.id.productDetailView);
            if (productDetailView != null) {
                productDetailView.setBackground(this.getDrawable(R.drawable.border_thin_complimentary));
            }

            CharSequence imageUrl = supportRequest.getProduct_data().getImage_url();
            // A null or empty image URL skips loading, and the product image view keeps whatever
            // the layout gives it.
            if (imageUrl != null && imageUrl.length() != 0) {
                // Images from ToolsUnited come as Base64 data instead of a loadable URL
                if (StringsKt.contains(supportRequest.getProduct_data().getImage_url(), "ToolsUnited", true)) {
                    (new LoadBase64Picture((ImageView)this.findViewById(R.id.imageViewProductList))).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{supportRequest.getProduct_data().getImage_url()});
                } else {
                    // Picasso loads the image off the main thread and sets it on the view when it
                    // is ready.
                    Picasso.get().load(supportRequest.getProduct_data().getImage_url()).into((ImageView)this.findViewById(R.id.imageViewProductList));
                }
            }

            // When a nickname exists, the two text views swap roles. The upper nickname view,
            // resized with 10, shows the product name. The name view, resized with 12, shows the
            // nickname, so the nickname becomes the main line.
            if (supportRequest.getProduct_data().getNickname() != null) {
                AppCompatTextView nickNameView = (AppCompatTextView)this.findViewById(R.id.textProductNickName);
                if (nickNameView != null) {
                    nickNameView.setVisibility(View.VISIBLE);
                }

                AppCompatTextView nickNameSizeView = (AppCompatTextView)this.findViewById(R.id.textProductNickName);
                if (nickNameSizeView != null) {
                    this.resetAutoReSizing(nickNameSizeView, 10);
                }

                AppCompatTextView nickNameTextView = (AppCompatTextView)this.findViewById(R.id.textProductNickName);
                if (nickNameTextView != null) {
                    nickNameTextView.setText(supportRequest.getProduct_data().getName());
                }

                AppCompatTextView nameSizeView = (AppCompatTextView)this.findViewById(R.id.textProductName);
                if (nameSizeView != null) {
                    this.resetAutoReSizing(nameSizeView, 12);
                }

                AppCompatTextView nameTextView = (AppCompatTextView)this.findViewById(R.id.textProductName);
                if (nameTextView != null) {
                    nameTextView.setText(supportRequest.getProduct_data().getNickname());
                }
            } else {
                // With no nickname, the upper view is hidden and emptied. The name view then shows
                // the product name, so its text does not stay from an earlier binding.
                AppCompatTextView nickNameView = (AppCompatTextView)this.findViewById(R.id.textProductNickName);
                if (nickNameView != null) {
                    nickNameView.setVisibility(View.GONE);
                }

                nickNameView = (AppCompatTextView)this.findViewById(R.id.textProductNickName);
                if (nickNameView != null) {
                    nickNameView.setText("");
                }

                AppCompatTextView nameSizeView = (AppCompatTextView)this.findViewById(R.id.textProductName);
                if (nameSizeView != null) {
                    this.resetAutoReSizing(nameSizeView, 12);
                }

                AppCompatTextView nameTextView = (AppCompatTextView)this.findViewById(R.id.textProductName);
                if (nameTextView != null) {
                    nameTextView.setText(supportRequest.getProduct_data().getName());
                }
            }

            TextView detailView = (TextView)this.findViewById(R.id.textProductVendor);
            Intrinsics.checkExpressionValueIsNotNull(detailView, "textProductVendor");
            detailView.setText(supportRequest.getProduct_data().getVendor_name());
            detailView = (TextView)this.findViewById(R.id.textProductNumber);
            Intrinsics.checkExpressionValueIsNotNull(detailView, "textProductNumber");
            detailView.setText(supportRequest.getProduct_data().getNumber());
            detailView = (TextView)this.findViewById(R.id.country);
            Intrinsics.checkExpressionValueIsNotNull(detailView, "country");
            CharSequence value = supportRequest.getCountry();
            // The stored country value is turned into a display name through LocaleUtil; a null or
            // empty value shows "-" instead, as do city, phone and company below.
            detailView.setText(value == null || value.length() == 0 ? "-" : new LocaleUtil().getCountryName(supportRequest.getCountry()));
            detailView = (TextView)this.findViewById(R.id.city);
            Intrinsics.checkExpressionValueIsNotNull(detailView, "city");
            value = supportRequest.getCity();
            detailView.setText(value == null || value.length() == 0 ? "-" : supportRequest.getCity());
            detailView = (TextView)this.findViewById(R.id.query);
            Intrinsics.checkExpressionValueIsNotNull(detailView, "query");
            detailView.setText(supportRequest.getDescription());
            detailView = (TextView)this.findViewById(R.id.phoneNumber);
            Intrinsics.checkExpressionValueIsNotNull(detailView, "phoneNumber");
            value = supportRequest.getPhone();
            detailView.setText(value == null || value.length() == 0 ? "-" : supportRequest.getPhone());
            detailView = (TextView)this.findViewById(R.id.company);
            Intrinsics.checkExpressionValueIsNotNull(detailView, "company");
            value = supportRequest.getCompany_name();
            detailView.setText(value == null || value.length() == 0 ? "-" : supportRequest.getCompany_name());
            // Calendar starts at the current time and is then set to the request's moment. For
            // example, "1600000000" seconds becomes 1600000000000 milliseconds.
            Calendar c = Calendar.getInstance();
            // The timestamp is given in seconds
            c.setTimeInMillis(Long.parseLong(supportRequest.getTimestamp()) * 1000L);
            TextView timeStamp = (TextView)this.findViewById(R.id.timeStamp);
            Intrinsics.checkExpressionValueIsNotNull(timeStamp, "timeStamp");
            timeStamp.setText(OLDER_THAN_A_YEAR_DATE_FORMATTER.format(c.getTime()));
            Integer status = supportRequest.getStatus();
            int statusTextRes;
            TextView statusText;
            // Status mapping: STATUS_IN_PROGRESS shows in progress, STATUS_CLOSED shows closed,
            // and null or any other value shows new. refreshStatus repeats the same mapping, so a
            // change to one must be made in both.
            if (status == null || status != ConstantsKt.STATUS_IN_PROGRESS) {
                if (status == null || status != ConstantsKt.STATUS_CLOSED) {
                    statusTextRes = R.string.support_sent_status_new;
                    ImageView statusIcon = (ImageView)this.findViewById(R.id.statusIcon);
                    if (statusIcon != null) {
                        statusIcon.setImageResource(R.drawable.support_status_new);
                    }

                    statusText = (TextView)this.findViewById(R.id.statusText);
                    Intrinsics.checkExpressionValueIsNotNull(statusText, "statusText");
                    statusText.setText(this.getString(statusTextRes));
                } else {
                    statusTextRes = R.string.support_sent_status_closed;
                    ImageView statusIcon = (ImageView)this.findViewById(R.id.statusIcon);
                    if (statusIcon != null) {
                        statusIcon.setImageResource(R.drawable.support_status_closed);
                    }

                    statusText = (TextView)this.findViewById(R.id.statusText);
                    Intrinsics.checkExpressionValueIsNotNull(statusText, "statusText");
                    statusText.setText(this.getString(statusTextRes));
                }
            } else {
                statusTextRes = R.string.support_sent_status_in_progress;
                ImageView statusIcon = (ImageView)this.findViewById(R.id.statusIcon);
                if (statusIcon != null) {
                    statusIcon.setImageResource(R.drawable.support_status_in_progress);
                }

                statusText = (TextView)this.findViewById(R.id.statusText);
                Intrinsics.checkExpressionValueIsNotNull(statusText, "statusText");
                statusText.setText(this.getString(statusTextRes));
            }

            // With no images, only the divider is hidden. loadImageViewer below still runs with
            // the empty list, so the pager gets an adapter with no pages.
            if (supportRequest.getImages().isEmpty()) {
                View dividerFour = this.findViewById(R.id.dividerFour);
                Intrinsics.checkExpressionValueIsNotNull(dividerFour, "dividerFour");
                dividerFour.setVisibility(View.GONE);
            } else {
                // Display numbers start at 1, so the thumbnails read 1, 2, 3 in list order.
                int loopIndex = 1;

                for (String url : supportRequest.getImages()) {
                    LayoutInflater inflater = LayoutInflater.from(this.getApplicationContext());
                    // Inflating with attachToRoot true returns the parent, not the new item. That
                    // is why the item is fetched afterwards as the last child of the images
                    // container.
                    inflater.inflate(R.layout.item_sent_support_image_info, (LinearLayout)this.findViewById(R.id.images), true);
                    LinearLayout images = (LinearLayout)this.findViewById(R.id.images);
                    View view = images.getChildAt(images.getChildCount() - 1);
                    RequestCreator requestCreator = Picasso.get().load(url);
                    Intrinsics.checkExpressionValueIsNotNull(view, "view");
                    requestCreator.into((ImageView)view.findViewById(R.id.image));
                    TextView imageNameView = (TextView)view.findViewById(R.id.imageName);
                    Intrinsics.checkExpressionValueIsNotNull(imageNameView, "view.imageName");
                    // loopIndex is post-incremented here. The text uses the current number, and
                    // the tag set below already holds the next one.
                    imageNameView.setText(this.getString(R.string.support_sent_image_nbr, loopIndex++));
                    imageNameView = (TextView)view.findViewById(R.id.imageName);
                    Intrinsics.checkExpressionValueIsNotNull(imageNameView, "view.imageName");
                    // The tag is one past the displayed number, hence the "- 2" when selecting the page
                    imageNameView.setTag(loopIndex);
                    // Opens the full-screen viewer at the page matching the tapped thumbnail. The
                    // position is read back from the tag, not captured from the loop.
                    view.setOnClickListener(new View.OnClickListener() {
                        public final void onClick(View it) {
                            ViewPager imageViewPager = (ViewPager) SentSupportRequestActivity.this.findViewById(R.id.imageViewpager);
                            Intrinsics.checkExpressionValueIsNotNull(imageViewPager, "imageViewpager");
                            Intrinsics.checkExpressionValueIsNotNull(it, "it");
                            TextView imageName = (TextView)it.findViewById(R.id.imageName);
                            Intrinsics.checkExpressionValueIsNotNull(imageName, "it.imageName");
                            // The tag is stored as an Object, so it goes through toString and
                            // parseInt. Trace: the first thumbnail shows 1 and has tag 2, so 2 - 2
                            // selects page 0.
                            imageViewPager.setCurrentItem(Integer.parseInt(imageName.getTag().toString()) - 2);
                            // The pager container is hidden until a thumbnail is tapped and is
                            // hidden again by the close button in loadImageViewer.
                            ConstraintLayout imageViewPagerContainer = (ConstraintLayout) SentSupportRequestActivity.this.findViewById(R.id.container_image_view_pager);
                            Intrinsics.checkExpressionValueIsNotNull(imageViewPagerContainer, "container_image_view_pager");
                            imageViewPagerContainer.setVisibility(View.VISIBLE);
                        }
                    });
                }
            }

            // The pager is built from the same list in the same order, so page i is the image on
            // thumbnail i + 1.
            this.loadImageViewer(supportRequest.getImages());
            TextView editView = (TextView)this.findViewById(R.id.editView);
            // Reads the field, not the local variable, when clicked. That way the dialog gets the
            // request as last changed by onRequestChanged. The listener is also set here, although
            // onResume already sets it.
            editView.setOnClickListener(new View.OnClickListener() {
                public final void onClick(View it) {
                    SupportRequestStatusChanger.Companion.newInstance(SentSupportRequestActivity.this.supportRequest).show(SentSupportRequestActivity.this.getSupportFragmentManager(), "dialogFragment");
                    SupportRequestStatusChanger.Companion.setListener(SentSupportRequestActivity.this);
                }
            });
        }
    }

    /**
     * Turns each image string into a Uri and gives the list to SlidingImageAdapter, one page per
     * entry. The close button hides the viewer. The tab layout is linked to the same pager id, so
     * it gets one tab per page and follows swipes and thumbnail selections.
     */
    private final void loadImageViewer(List<String> list) {
        ArrayList<Uri> uris = new ArrayList<>();

        for (String item : list) {
            uris.add(Uri.parse(item));
        }

        ViewPager imageViewPager = (ViewPager)this.findViewById(R.id.imageViewpager);
        Intrinsics.checkExpressionValueIsNotNull(imageViewPager, "imageViewpager");
        PagerAdapter adapter = new SlidingImageAdapter(this, uris, true);
        imageViewPager.setAdapter(adapter);
        ImageView closeImage = (ImageView)this.findViewById(R.id.imageViewCloseImage);
        closeImage.setOnClickListener(new View.OnClickListener() {
            public final void onClick(View it) {
                ConstraintLayout imageViewPagerContainer = (ConstraintLayout)SentSupportRequestActivity.this.findViewById(R.id.container_image_view_pager);
                Intrinsics.checkExpressionValueIsNotNull(imageViewPagerContainer, "container_image_view_pager");
                imageViewPagerContainer.setVisibility(View.GONE);
            }
        });
        TabLayout tabLayout = (TabLayout)this.findViewById(R.id.imageTabLayout);
        ViewPager tabViewPager = (ViewPager)this.findViewById(R.id.imageViewpager);
        tabLayout.setupWithViewPager(tabViewPager);
    }

    /**
     * Redraws only the status icon and text from the held request, using the same mapping as
     * onCreate; with no request held it shows new. The other fields keep their earlier values.
     */
    private final void refreshStatus() {
        SupportRequestDetail request = this.supportRequest;
        Integer status = request != null ? request.getStatus() : null;
        TextView statusText;
        int statusTextRes;
        if (status == null || status != ConstantsKt.STATUS_IN_PROGRESS) {
            if (status == null || status != ConstantsKt.STATUS_CLOSED) {
                statusTextRes = R.string.support_sent_status_new;
                ImageView statusIcon = (ImageView)this.findViewById(R.id.statusIcon);
                if (statusIcon != null) {
                    statusIcon.setImageResource(R.drawable.support_status_new);
                }

                statusText = (TextView)this.findViewById(R.id.statusText);
                Intrinsics.checkExpressionValueIsNotNull(statusText, "statusText");
                statusText.setText(this.getString(statusTextRes));
            } else {
                statusTextRes = R.string.support_sent_status_closed;
                ImageView statusIcon = (ImageView)this.findViewById(R.id.statusIcon);
                if (statusIcon != null) {
                    statusIcon.setImageResource(R.drawable.support_status_closed);
                }

                statusText = (TextView)this.findViewById(R.id.statusText);
                Intrinsics.checkExpressionValueIsNotNull(statusText, "statusText");
                statusText.setText(this.getString(statusTextRes));
            }
        } else {
            statusTextRes = R.string.support_sent_status_in_progress;
            ImageView statusIcon = (ImageView)this.findViewById(R.id.statusIcon);
            if (statusIcon != null) {
                statusIcon.setImageResource(R.drawable.support_status_in_progress);
            }

            statusText = (TextView)this.findViewById(R.id.statusText);
            Intrinsics.checkExpressionValueIsNotNull(statusText, "statusText");
            statusText.setText(this.getString(statusTextRes));
        }

    }

    /**
     * The listener slot lives on SupportRequestStatusChanger.Companion and is shared, so the
     * activity takes it whenever it comes to the front.
     */
    protected void onResume() {
        super.onResume();
        SupportRequestStatusChanger.Companion.setListener(this);
    }

    /**
     * Clearing the slot on pause means status results are not delivered to this activity while it
     * is paused.
     */
    protected void onPause() {
        super.onPause();
        SupportRequestStatusChanger.Companion.setListener(null);
    }

    /**
     * Saves the current request, including a status changed through the dialog, so onCreate shows
     * it after recreation. If no request is held, nothing is written. onCreate prefers saved state
     * over the intent, so a recreated screen would then bind nothing.
     */
    public void onSaveInstanceState(Bundle outState) {
        Intrinsics.checkParameterIsNotNull(outState, "outState");
        super.onSaveInstanceState(outState);
        if (this.supportRequest != null) {
            outState.putString(KEY_SUPPORT_REQUEST, (new Gson()).toJson(this.supportRequest));
        }

    }

    /**
     * Called by the status changer with the updated request. The field is replaced first because
     * refreshStatus reads from it.
     */
    public void onRequestChanged(SupportRequestDetail request) {
        Intrinsics.checkParameterIsNotNull(request, "request");
        this.supportRequest = request;
        this.refreshStatus();
    }

    public static final class Companion {
        /**
         * Builds the launch intent with the request as a JSON extra under KEY_SUPPORT_REQUEST. The
         * edit button is hidden only when the context is a SupportInProductDetailsActivity or a
         * subclass of it, since the check uses instanceof.
         */
        public final Intent createLaunchIntent(Context context, SupportRequestDetail support) {
            Intrinsics.checkParameterIsNotNull(context, "context");
            Intrinsics.checkParameterIsNotNull(support, "support");
            Intent intent = new Intent(context, SentSupportRequestActivity.class);
            String requestString = (new Gson()).toJson(support);
            intent.putExtra(KEY_SUPPORT_REQUEST, requestString);
            if (context instanceof SupportInProductDetailsActivity) {
                intent.putExtra(HIDE_EDIT_BUTTON, true);
            }

            return intent;
        }

        /**
         * Gives outside code the same shared formatter instance, so dates elsewhere can match the
         * format shown here.
         */
        public final SimpleDateFormat getOLDER_THAN_A_YEAR_DATE_FORMATTER() {
            return SentSupportRequestActivity.OLDER_THAN_A_YEAR_DATE_FORMATTER;
        }

        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }

    /**
     * Boolean intent extra read in onCreate. When it is true, the edit view is removed from the
     * layout with GONE.
     */
    public static final String HIDE_EDIT_BUTTON = "HIDE_EDIT_BUTTON";
    /**
     * The same key is used for the launch intent extra and for the saved-state entry, and onCreate
     * reads it from whichever of the two it uses.
     */
    public static final String KEY_SUPPORT_REQUEST = "KEY_SUPPORT_REQ";
}
