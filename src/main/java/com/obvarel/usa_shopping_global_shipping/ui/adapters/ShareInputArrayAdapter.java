/*
 * Lists SValue items, text or image, each with a checkbox, and shares the checked ones through a
 * send intent. Each item is wrapped once in a CheckableValue that holds its checked flag. A click
 * on a row or its checkbox flips that flag and redraws the list, and selectAll and
 * isAllItemsSelected work on the same flags. share turns checked images into file URIs, copying
 * non-file paths into the cache directory first. It then joins the checked text values into one
 * message, adds email details from a ShareButton control and opens a chooser.
 */
package com.obvarel.usa_shopping_global_shipping.ui.adapters;

import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvarel.usa_shopping_global_shipping.R;
import com.obvarel.usa_shopping_global_shipping.SnappiiApplication;
import com.obvarel.usa_shopping_global_shipping.common.FileManager;
import com.obvarel.usa_shopping_global_shipping.config.Config;
import com.obvarel.usa_shopping_global_shipping.config.controls.ShareButton;
import com.obvarel.usa_shopping_global_shipping.config.controls.SnappiiButton;
import com.obvarel.usa_shopping_global_shipping.ui.view.SImageValue;
import com.obvarel.usa_shopping_global_shipping.ui.view.SValue;
import com.obvarel.usa_shopping_global_shipping.utils.StylingUtils;
import com.obvarel.usa_shopping_global_shipping.utils.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import lombok.SneakyThrows;

import org.apache.commons.lang3.StringUtils;

public class ShareInputArrayAdapter extends ArrayAdapter<SValue> {

    public final static String TAG = ShareInputArrayAdapter.class.getSimpleName();

    private Context context = null;
    private Config config = null;

    /**
     * Inflater taken from the application context when the adapter is created, not from the
     * context passed to the constructor.
     */
    private LayoutInflater inflater = (LayoutInflater) SnappiiApplication.getContext()
            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    /**
     * Wrappers built once from the constructor's list in the same order; getCount comes from the
     * list given to the superclass, so the two lists must keep the same length for getView's
     * position lookup.
     */
    private List<CheckableValue> shareItemsList;

    public ShareInputArrayAdapter(Context context, List<SValue> shareItemsList) {
        super(context, R.layout.shareinput_itemview, shareItemsList);
        this.shareItemsList = initList(shareItemsList);
        config = SnappiiApplication.getConfig();
        this.context = context;
    }

    private List<CheckableValue> initList(List<SValue> values) {
        ArrayList<CheckableValue> list = new ArrayList<CheckableValue>(values.size());
        for (SValue item : values) {
            list.add(new CheckableValue(item));
        }
        return list;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        // Recycled rows are reused, so the background, checkbox state, visibility, content and
        // listeners are all set again below for the new position.
        View rowView = convertView;

        float initTextSize = config.getInitTextSize();

        final Typeface appTypeFace = StylingUtils.getAppTypeFace();

        if (rowView == null)
            rowView = inflater.inflate(R.layout.shareinput_itemview, parent, false);

        // Background alternates by position parity, for example position 3 uses the alternate list
        // color.
        if (position % 2 == 0) {
            rowView.setBackgroundColor(config.getListBackgroundColor().toColor());
        } else {
            rowView.setBackgroundColor(config.getListAltBackgroundColor().toColor());
        }

        // The holder is stored as the row's tag on first use, so recycled rows skip the
        // findViewById lookups.
        ShareItemViewHolder viewHolder = (ShareItemViewHolder) rowView.getTag();

        if (viewHolder == null) {

            viewHolder = new ShareItemViewHolder();
            viewHolder.shareItemPhoto = (ImageView) rowView.findViewById(R.id.shareItemPhoto);
            viewHolder.shareItemValue = (TextView) rowView.findViewById(R.id.shareItemValue);
            viewHolder.selectedItemCheckBox = (CheckBox) rowView.findViewById(R.id.selectedItemCheckBox);
            rowView.setTag(viewHolder);

        }

        final CheckableValue listValue = shareItemsList.get(position);
        final SValue shareItem = listValue.value;

        // One listener serves both the row and the checkbox; it flips the item's flag and redraws,
        // and the checkbox is then reset from the flag rather than keeping its own state.
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listValue.isChecked = !listValue.isChecked;
                ShareInputArrayAdapter.this.notifyDataSetChanged();
            }
        };

        rowView.setOnClickListener(onClickListener);

        viewHolder.selectedItemCheckBox.setOnClickListener(onClickListener);

        viewHolder.selectedItemCheckBox.setChecked(listValue.isChecked);

        // Images show only the photo, fetched on a background thread by the drawable manager;
        // other values show only their text, sized initTextSize times scaleY in pixels with the
        // list header color.
        if (shareItem instanceof SImageValue) {
            viewHolder.shareItemPhoto.setVisibility(View.VISIBLE);
            viewHolder.shareItemValue.setVisibility(View.GONE);

            SnappiiApplication.getInstance().getDrawableManager().fetchDrawableOnThread(((SImageValue) shareItem).getPath(),
                    viewHolder.shareItemPhoto);

        } else {

            viewHolder.shareItemPhoto.setVisibility(View.GONE);
            viewHolder.shareItemValue.setVisibility(View.VISIBLE);

            viewHolder.shareItemValue.setText(shareItem.toString());
            viewHolder.shareItemValue.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    (float) (initTextSize * config.getScaleY()));
            viewHolder.shareItemValue.setTextColor(config.getListHeaderColor().toColor());
            viewHolder.shareItemValue.setTypeface(appTypeFace);
        }

        return rowView;
    }

    /**
     * Sets every item to the given state, true to check all and false to clear all, then redraws
     * the list.
     */
    public void selectAll(boolean isSelectAllMode) {
        for (CheckableValue listItem : shareItemsList) {
            listItem.isChecked = isSelectAllMode;
        }
        this.notifyDataSetChanged();
    }

    class ShareItemViewHolder {
        public ImageView shareItemPhoto;
        public TextView shareItemValue;
        public CheckBox selectedItemCheckBox;
    }

    /**
     * Checked state is held per item here rather than in the recycled checkbox views, and every
     * item starts unchecked.
     */
    class CheckableValue {
        public CheckableValue(SValue value) {
            this.value = value;
        }

        public boolean isChecked = false;
        public SValue value;
    }

    /**
     * Lombok's SneakyThrows lets checked exceptions from the body escape without a throws clause.
     */
    @SneakyThrows
    public void share(String idSnappiiButton) {

        SnappiiButton btn = config.getControlById(
                idSnappiiButton);

        Intent intent = new Intent(Intent.ACTION_SEND);
        // Starts as a plain-text send; with one attachment the type becomes that stream's MIME
        // type, and with two or more the action becomes a multiple send.
        intent.setType("text/plain");

        ArrayList<Uri> shareUris = new ArrayList<Uri>();
        StringBuilder shareText = new StringBuilder();

        for (CheckableValue listItem : shareItemsList) {
            if (listItem.isChecked) {
                SValue shareItem = listItem.value;
                if (shareItem instanceof SImageValue) {
                    SImageValue sImageValue = (SImageValue) shareItem;

                    Uri shareItemUri;

                    if (sImageValue != null
                            && StringUtils.isNotEmpty(sImageValue.getPath()) && sImageValue.getPath().startsWith("file://")) {
                        shareItemUri = Uri.parse(sImageValue.getPath());
                    } else {
                        FileManager fileManager = SnappiiApplication.getInstance().getFileManager();

                        File image = fileManager.getFile(sImageValue.getPath());
                        File imageShare = new File(fileManager.getCacheDir(), Utils.Guid() + ".jpg");

                        FileOutputStream out = null;
                        FileInputStream in = null;

                        try {
                            out = new FileOutputStream(imageShare);
                            in = new FileInputStream(image);
                            Utils.copyStream(in, out);
                        } catch (FileNotFoundException e) {
                            Log.e(TAG, e.toString());
                        } finally {
                            // Each stream is closed in its own try, so a failure closing the
                            // output does not stop the input from being closed.
                            try {
                                if (out != null)
                                    out.close();
                            } catch (IOException e) {
                                Log.e(TAG, e.toString());
                            }

                            try {
                                if (in != null)
                                    in.close();
                            } catch (IOException e) {
                                Log.e(TAG, e.toString());
                            }
                        }

                        shareItemUri = Uri.fromFile(imageShare);
                    }

                    if (shareItemUri != null) {
                        shareUris.add(shareItemUri);
                    }
                } else {
                    // Each checked non-image value becomes one line of the message text, ending in
                    // the platform line separator.
                    shareText.append(shareItem.toString() + System.getProperty("line.separator"));
                }
            }
        }

        // Only a ShareButton control adds a recipient, a subject and its message; the message goes
        // after the item lines, so two checked text values plus the message give three lines.
        if (btn instanceof ShareButton) {
            ShareButton shareButton = (ShareButton) btn;
            intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{shareButton.getEmailAddress()});
            intent.putExtra(android.content.Intent.EXTRA_SUBJECT, shareButton.getSubject());
            shareText.append(shareButton.getMessage() + System.getProperty("line.separator"));
        }

        // The text extra is set only when something was appended, so sharing only images through a
        // non-ShareButton control sends no text.
        if (shareText.length() > 0) {
            intent.putExtra(Intent.EXTRA_TEXT, shareText.toString());
        }

        if (shareUris.size() == 1) {
            intent.putExtra(Intent.EXTRA_STREAM, shareUris.get(0));
            ContentResolver cR = context.getContentResolver();
            String mime = cR.getType(shareUris.get(0));
            if (mime == null)
                mime = "image/*";
            intent.setType(mime);
        } else if (shareUris.size() > 1) {
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, shareUris);
            intent.setAction(Intent.ACTION_SEND_MULTIPLE);
        }

        // A chooser with the localized title lets the user pick the target app; when no activity
        // can handle the intent the error is only logged.
        try {
            context.startActivity(Intent.createChooser(intent,
                    Utils.getLocalString("shareOptionsTitle", "Share")));
        } catch (ActivityNotFoundException activityNotFoundException) {
            Log.e(TAG, "On the device does not have an application opens a message");
        }
    }

    /**
     * True only when every item is checked; an empty list also gives true because no item clears
     * the flag.
     */
    public boolean isAllItemsSelected() {
        boolean result = true;
        for (CheckableValue item : shareItemsList) {
            if (!item.isChecked) {
                result = false;
                break;
            }
        }
        return result;
    }

}
