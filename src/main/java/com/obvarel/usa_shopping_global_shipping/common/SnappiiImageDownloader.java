/*
 * Serves web image URLs from images bundled under the ContentImages assets folder when a matching
 * file exists, and otherwise falls back to the library's normal download. Bundled files are found
 * by a prefix match against the URL's hash. Matches are remembered in a synchronized map, so a
 * later request for the same URL skips the scan. Absolute file paths are read straight from the
 * filesystem.
 */
package com.obvarel.usa_shopping_global_shipping.common;

import android.content.Context;
import android.util.Log;

import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.obvarel.usa_shopping_global_shipping.utils.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class SnappiiImageDownloader extends BaseImageDownloader
{
    public static final String TAG = SnappiiImageDownloader.class.getSimpleName();

    /**
     * Stays empty if listing the assets fails, so every lookup then misses and falls through to
     * the normal download.
     */
    private String[] assetsImages = new String[0];
    private Map<String, String> assetsImagesHash = Collections.synchronizedMap(new HashMap<String,String>());

    public SnappiiImageDownloader(Context context)
    {
        super(context);
        init();
    }

    private void init()
    {
        try
        {
            assetsImages = context.getAssets().list("ContentImages");
        }
        catch (IOException e)
        {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    @Override
    public InputStream getStream(String imageUri, Object extra) throws IOException
    {
        InputStream imageStream = null;

        // Only URIs starting with "http" are checked against bundled assets; other schemes go
        // straight to the base class.
        if(StringUtils.isNotBlank(imageUri) && imageUri.startsWith("http"))
        {
            try
            {
                // Bundled asset images are named by the upper-case MD5 of their URL
                String uriHash = Utils.md5(imageUri).toUpperCase();

                String imageName = assetsImagesHash.get(uriHash);

                if (imageName == null)
                {
                    for (String img : assetsImages)
                    {
                        // A prefix match lets the asset file carry an extension after the hash,
                        // such as the hash followed by ".png".
                        if (img.startsWith(uriHash))
                        {
                            assetsImagesHash.put(uriHash, img);
                            imageName = img;
                            break;
                        }
                    }
                }
                if (imageName != null)
                    imageStream = getStreamFromAssets("assets://ContentImages/" + imageName, extra);
            }
            catch (Exception e)
            {
                Log.e(TAG, e.getMessage(), e);
            }
        }

        // Reached when the URI is not a web URL, no asset matched, or the asset lookup threw.
        if(imageStream == null)
            imageStream = super.getStream(imageUri, extra);

        return imageStream;
    }

    @Override
    protected InputStream getStreamFromOtherSource(String imageUri, Object extra) throws IOException
    {
        // Paths starting with "/" are opened as local files; any other unknown scheme goes to the
        // base class.
        return imageUri.startsWith("/") ? new FileInputStream(new File(imageUri)) : super.getStreamFromOtherSource(imageUri, extra);
    }
}
