/*
 * Sets up the process-wide Universal Image Loader singleton and loads images into views through
 * it. The constructor takes the cache directory and MD5 name generator from the FileManager,
 * builds a one-day disk cache and the custom downloader, and initialises the loader. Construction
 * must happen before any fetch call, because the fetch methods call ImageLoader.getInstance()
 * directly. Two option sets exist: the default, memory-light one used by plain fetches, and one
 * for the more tab that recolours icons to the theme foreground colour.
 */
package com.obvarel.usa_shopping_global_shipping.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.widget.ImageView;

import com.nostra13.universalimageloader.cache.disc.DiskCache;
import com.nostra13.universalimageloader.cache.disc.impl.LimitedAgeDiscCache;
import com.nostra13.universalimageloader.cache.disc.naming.FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.decode.BaseImageDecoder;
import com.nostra13.universalimageloader.core.process.BitmapProcessor;
import com.obvarel.usa_shopping_global_shipping.SnappiiApplication;
import com.obvarel.usa_shopping_global_shipping.config.controls.SnappiiFrame;

import java.io.File;

public class DrawableManager
{
    private static final String TAG = DrawableManager.class.getSimpleName();

    private FileManager fileManager;

    private final FileNameGenerator nameGenerator;
    private final DisplayImageOptions defaultImageDisplayOptions;
    private final ImageLoaderConfiguration imageLoaderConfig;
    private final DisplayImageOptions forMoreTabImageDisplayOptions;

    public DrawableManager(Context context, final FileManager fileManager)
    {
        this.fileManager = fileManager;
        this.nameGenerator = fileManager.getFileNameGenerator();
        File imagesCacheDirectory = this.fileManager.getCacheDir();

        // RGB_565 halves memory per pixel compared with ARGB_8888 but drops alpha; views are
        // cleared before loading so a reused view shows no stale image, and EXIF orientation is
        // honoured.
        defaultImageDisplayOptions = new DisplayImageOptions.Builder()
            .bitmapConfig(Bitmap.Config.RGB_565)
            .imageScaleType(ImageScaleType.EXACTLY)
            .delayBeforeLoading(100)
            .cacheInMemory(true)
            .cacheOnDisc(true)
            .considerExifParams(true)
            .resetViewBeforeLoading(true)
            .build();

        // Own downloader for custom assets loading and for local filesystem image loading
        DiskCache diskCache = new LimitedAgeDiscCache(imagesCacheDirectory, null, nameGenerator, 86400L);
        // The disk cache treats files older than 86400 seconds (one day) as expired; three threads
        // bound concurrent downloads, and the default options apply to any displayImage call made
        // without its own options.
        imageLoaderConfig = new ImageLoaderConfiguration.Builder(context)
            .threadPoolSize(3)
            .diskCache(diskCache)
            .imageDownloader(new SnappiiImageDownloader(context))
            .imageDecoder(new BaseImageDecoder(false))
            .defaultDisplayImageOptions(defaultImageDisplayOptions)
            .build();

        // Every ImageLoader.getInstance() call in the fetch methods depends on this init having
        // run.
        ImageLoader.getInstance().init(imageLoaderConfig);

        // ARGB_8888 is needed here because the post-processor keeps each pixel's alpha while
        // replacing its colour.
        forMoreTabImageDisplayOptions = new DisplayImageOptions.Builder()
            .bitmapConfig(Bitmap.Config.ARGB_8888)
            .imageScaleType(ImageScaleType.EXACTLY)
            .postProcessor(new BitmapProcessor()
            {
                @Override
                public Bitmap process(Bitmap bmp)
                {
                    return prepareMoreIcon(bmp);
                }
            })
            .delayBeforeLoading(50)
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .build();
    }

    public void fetchDrawableOnThread(final String urlString, final ImageView imageView)
    {
        fetchDrawableOnThread(urlString, imageView, null);
    }

    public void fetchDrawableOnThread(final String urlString, final ImageView imageView, SnappiiFrame frame)
    {
        // Loads asynchronously with the default options from the loader configuration.
        ImageLoader.getInstance().displayImage(urlString, imageView);
    }

    /**
     * Returns a recoloured copy in which every pixel with non-zero alpha takes the foreground
     * colour's red, green and blue but keeps its own alpha, so the icon's shape and soft edges
     * survive and fully transparent pixels stay as they are. For example, a grey pixel at alpha
     * 128 with a red foreground becomes red at alpha 128.
     */
    private Bitmap prepareMoreIcon(Bitmap bmp)
    {
        int foregroundColor = SnappiiApplication.getConfig().getForegroundColor().toColor();

        // copy() with the mutable flag gives a bitmap that setPixel can write to, whatever the
        // decoded input allows.
        Bitmap bmpCopy = bmp.copy(Bitmap.Config.ARGB_8888, true); // make bmp copy to mutable
        for(int x = 0; x < bmpCopy.getWidth(); x++)
        {
            for(int y = 0; y < bmpCopy.getHeight(); y++)
            {
                int currentColor = bmpCopy.getPixel(x, y);
                if(Color.alpha(currentColor) > 0)
                {
                    bmpCopy.setPixel(x, y, Color.argb(Color.alpha(currentColor), Color.red(foregroundColor), Color.green(foregroundColor), Color.blue(foregroundColor)));
                }
            }
        }
        return bmpCopy;
    }

    public void clear()
    {
    }

    /**
     * Uses the more-tab options, so each displayed bitmap is passed through prepareMoreIcon first.
     */
    public void fetchDrawableOnThreadForMoteTab(final String urlString, final ImageView imageView)
    {
        ImageLoader.getInstance().displayImage(urlString, imageView, forMoreTabImageDisplayOptions);
    }

}
