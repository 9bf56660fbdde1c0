/*
 * Binds RSS items to rows with a title, publication date, a rendered description preview and a
 * thumbnail. Even and odd positions use separate view types, so the alternating background is
 * painted only when a row is inflated. Text size, typeface and colours come from the app Config
 * and are reapplied on every bind. The thumbnail is either a bundled placeholder or an image
 * fetched on a background thread.
 */
package com.obvarel.usa_shopping_global_shipping.ui.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.text.Html;
import android.text.Spanned;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvarel.usa_shopping_global_shipping.R;
import com.obvarel.usa_shopping_global_shipping.SnappiiApplication;
import com.obvarel.usa_shopping_global_shipping.common.DrawableManager;
import com.obvarel.usa_shopping_global_shipping.config.Config;
import com.obvarel.usa_shopping_global_shipping.feeds.RssItem;
import com.obvarel.usa_shopping_global_shipping.utils.StylingUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * Provides an interface to the RSS-specific parts of a ListView Adapter.
 */
public class RSSArrayAdapter extends ArrayAdapter<RssItem>
{
    private final Context context;
    private Config config;

    public RSSArrayAdapter(Context context, RssItem[] values)
    {
        super(context, R.layout.rsslist_dialog, values);
        this.context = context;
        this.config = SnappiiApplication.getConfig();
    }

    public int getViewTypeCount()
    {
        return 2;
    }
	
    /**
     * Pairs with getViewTypeCount so that recycled rows return only to positions of the same
     * parity; this keeps the background set at inflation correct.
     */
    public int getItemViewType(int position)
    {
        return position % 2;
    }

    public View getView(int position, View convertView, ViewGroup parent)
    {
        View rowView = convertView;

        if (rowView == null)
        {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(R.layout.rsslist_dialog, parent, false);

            if (position % 2 == 0)
            {
                rowView.setBackgroundDrawable(new ColorDrawable(config.getListBackgroundColor().toColor()));
            } else
            {
                rowView.setBackgroundDrawable(new ColorDrawable(config.getListAltBackgroundColor().toColor()));
            }
        }

        // The base size multiplied by the horizontal scale factor gives a pixel size, e.g. 14 ×
        // 1.5 = 21 px. COMPLEX_UNIT_PX below applies it unchanged.
        float initTextSize = (float) (config.getInitTextSize() * config.getScaleX());

        Typeface appTypeFace = StylingUtils.getAppTypeFace();

        RssItem rssItem = getItem(position);

        TextView tv;
        tv = (TextView) rowView.findViewById(R.id.rss_dialog_header_name);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, initTextSize );
        tv.setTypeface(appTypeFace);
        tv.setText(rssItem.getTitle());
        tv.setTextColor(config.getListHeaderColor().toColor());

        tv = (TextView) rowView.findViewById(R.id.rss_dialog_header_date);
		tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, initTextSize );
        tv.setTypeface(appTypeFace);
        tv.setText(rssItem.getPubDate());
        // The date uses the header colour, the same as the title.
        tv.setTextColor(config.getListHeaderColor().toColor());

        tv = (TextView) rowView.findViewById(R.id.rss_body_text);
        String s = rssItem.getDescription();
        // Show at most the first 100 characters of the rendered description
	    if (StringUtils.isNotBlank(s))
	    {
		    // The 100-character limit counts the rendered text after tags are stripped, not the
		    // raw HTML.
		    Spanned preview = Html.fromHtml(s);
		    if (preview.length() < 100)
		    {
			    // Under 100 characters, the Spanned keeps its HTML formatting.
			    tv.setText(preview);
		    } else
		    {
			    // Exactly 100 characters or more goes here. Joining the substring with "..."
			    // yields a plain String, so formatting spans are dropped and the view shows 100
			    // characters plus the ellipsis.
			    tv.setText(Html.fromHtml(s).subSequence(0, 100) + "...");
		    }
	    } else
	    {
		    // A blank description is cleared so a recycled row does not keep the previous item's
		    // text.
		    tv.setText("");
	    }
        tv.setTypeface(appTypeFace);
	    tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, initTextSize );
        tv.setTextColor(config.getListTextColor().toColor());

        ImageView img = (ImageView) rowView.findViewById(R.id.rss_thumbnail);
        s = rssItem.getMediaContent();
        // A blank media URL shows the bundled rss_thumbnail image instead of fetching.
        if (StringUtils.isBlank(s))
        {
            img.setImageResource(R.drawable.rss_thumbnail);
        } else
        {
            DrawableManager dm = SnappiiApplication.getInstance().getDrawableManager();

            dm.fetchDrawableOnThread(s, img);
        }

        return rowView;
    }
}
