/*
 * Shows one notification in detail: its text with clickable links, an optional logo, and an
 * optional button that opens the notification's URL. The constructor inflates the posting layout
 * into this scroll view, takes its frame from the fixed notification-item control, and styles the
 * text and button. setValue then fills those widgets from an SDealValue. The logo loads
 * asynchronously and its minimum height is set once the bitmap arrives. The URL button resolves
 * its address through tryToParseUrl only when tapped.
 */
package com.obvarel.usa_shopping_global_shipping.ui.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.util.Linkify;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.obvarel.usa_shopping_global_shipping.R;
import com.obvarel.usa_shopping_global_shipping.SnappiiApplication;
import com.obvarel.usa_shopping_global_shipping.config.Config;
import com.obvarel.usa_shopping_global_shipping.config.controls.SnappiiButton;
import com.obvarel.usa_shopping_global_shipping.config.controls.SnappiiFrame;
import com.obvarel.usa_shopping_global_shipping.interfaces.SViewListener;
import com.obvarel.usa_shopping_global_shipping.utils.StylingUtils;
import com.obvarel.usa_shopping_global_shipping.utils.Utils;

import org.apache.commons.lang3.StringUtils;

public class SNotificationItemView extends ScrollView implements SView<SDealValue> {
    public static final String TAG = SNotificationItemView.class.getSimpleName();

    // ------------------------------------------------------------------------
    // Fields
    // ------------------------------------------------------------------------

    private SnappiiFrame frame;
    private Config config;

    private ImageView imgLogo;
    private TextView txtText;
    private Button btnUrl;

    private SDealValue deal;

    // ------------------------------------------------------------------------
    // Construction
    // ------------------------------------------------------------------------

    public SNotificationItemView(Context context) {
        super(context);

        // The frame comes from a fixed control ID rather than a passed one, the same constant that
        // getControlId returns.
        final SnappiiButton buttonConfig = SnappiiApplication.getConfig().getControlById(Config.ADDITIONAL_CONTROL_NOTIFICATION_ITEM);
        frame = buttonConfig.getFrame();

        Typeface tf = StylingUtils.getAppTypeFace();

        // The context must be an Activity; the inflated layout is attached directly to this
        // ScrollView.
        LayoutInflater inflater = ((Activity)getContext()).getLayoutInflater();
        inflater.inflate(R.layout.posting_view, this, true);

        config = SnappiiApplication.getConfig();

        // Text view:
        txtText = (TextView) this.findViewById(R.id.post_details_txt_details);
        txtText.setTextColor(config.getForegroundColor().toColor());
        txtText.setLinksClickable(true);
        txtText.setTypeface(tf);

        // Notification logo
        imgLogo = (ImageView) this.findViewById(R.id.posting_image);
        imgLogo.setAdjustViewBounds(true);

        // URL button
        btnUrl = (Button) findViewById(R.id.post_details_btn_facebook);
        btnUrl.setTypeface(tf);
    }

    // ------------------------------------------------------------------------
    // Implementation
    // ------------------------------------------------------------------------

    private Uri tryToParseUrl(String url)
    {
        // Returns null for blank input or when parsing throws; the click handler treats null as an
        // invalid link.
        Uri uri = null;
        if (StringUtils.isNotBlank(url)) {
            try {
                // Parse the string:
                uri = Uri.parse(url);

                // Default to http when no scheme is given:
                if (uri.getScheme() == null) {
                    // Only the path is carried into the rebuilt URI with an http scheme, so any
                    // query or fragment of a scheme-less input is dropped.
                    uri = (new Uri.Builder()).path(uri.getPath()).scheme("http").build();
                }
            } catch (Exception e) {
                Log.e(TAG, "Invalid URL: " + url);
            }
        } else {
            Log.w(TAG, "Blank URL!");
        }
        return uri;
    }

    // ------------------------------------------------------------------------
    // Properties
    // ------------------------------------------------------------------------

    @Override
    public SnappiiFrame getFrame() {
        return frame;
    }

    @Override
    public void setFrame(SnappiiFrame frame) {
        this.frame = frame;
    }

    @Override
    public SDealValue getValue() {
        return deal;
    }

    @Override
    public void setValue(SDealValue value) {
        // A null value throws on the next line when its text is read; each call overwrites text,
        // logo and button state from the new deal.
        this.deal = value;

        // Text:
        txtText.setText(this.deal.getNotificationText());
        // Linkify.ALL turns web addresses, emails, phone numbers and map addresses in the text
        // into tappable links.
        Linkify.addLinks(txtText, Linkify.ALL);

        // Logo
        String logoLink = this.deal.getNotificationImage();
        if (StringUtils.isNotBlank(logoLink)) {
            // Create display options (scale image by X)
            DisplayImageOptions opts = new DisplayImageOptions.Builder().imageScaleType(ImageScaleType.EXACTLY_STRETCHED).build();

            // Load image
            ImageLoader imageLoader = ImageLoader.getInstance();
            imageLoader.displayImage(logoLink, imgLogo, opts, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    // Fix aspect ratio of the image and fit to the width of the view
                    double viewWidth = imgLogo.getWidth();
                    double realWidth = loadedImage.getWidth();
                    double realHeight = loadedImage.getHeight();
                    // Height follows the view-to-bitmap width ratio: a 300-pixel-wide view and a
                    // 600x400 bitmap give scale 0.5 and a minimum height of 200; if the view is
                    // not yet laid out, width 0 yields height 0.
                    double scale = viewWidth / realWidth;
                    int desiredHeight = (int) Math.round(realHeight * scale);
                    imgLogo.setMinimumHeight(desiredHeight);
                }
            });
        } else {
            // Without a logo link the image view is removed from the layout entirely.
            imgLogo.setVisibility(View.GONE);
        }

        // URL
        if (StringUtils.isNotBlank(this.deal.getNotificationURL())) {
            // Label:
            String label = Utils.getLocalString("offersLinkText") + " " + this.deal.getNotificationURL();
            // Labels over 40 characters are cut to 37 plus "...", exactly 40 in all; a
            // 55-character label becomes its first 37 characters and the ellipsis.
            if (label.length() > 40) {
                label = label.substring(0, 37) + "...";
            }
            // The button is made visible only in this branch; with a blank URL its visibility is
            // left as the layout defines it.
            btnUrl.setText(label);

            // OnClick event handler:
            btnUrl.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The URL is read from the current deal at tap time, so a later setValue
                    // changes where the button leads.
                    Uri uri = tryToParseUrl(deal.getNotificationURL());
                    if (uri != null) {
                        // Hands the URI to whatever app handles ACTION_VIEW; an unparseable URL
                        // shows a localized error toast instead.
                        Intent myIntent = new Intent(Intent.ACTION_VIEW).setData(uri);
                        getContext().startActivity(myIntent);
                    } else {
                        Toast.makeText(v.getContext(), Utils.getLocalString("Error", "Error"), Toast.LENGTH_LONG).show();
                    }
                }
            });

            // show
            btnUrl.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Always reports the fixed notification-item ID; setControlId and setSViewListener ignore
     * their input.
     */
    @Override
    public String getControlId() {
        return Config.ADDITIONAL_CONTROL_NOTIFICATION_ITEM;
    }

    @Override
    public void setControlId(String controlId) {
        // empty...
    }

    @Override
    public void setSViewListener(SViewListener listener) {
        // empty...
    }
}
