/*
 * Resolves font family names to Typefaces and caches them. Families are registered into two static
 * maps: localFonts maps a name to a bundled asset path and netFonts maps it to a download URL, and
 * registerFont chooses between them by preview mode. getTypeFaceByName checks the application's
 * font map, then the asset, then the URL with an on-disk .ttf cache, and falls back to
 * Typeface.DEFAULT. FontsLoadingTask registers every configured font off the main thread and, in
 * preview, downloads all network fonts ahead of time.
 */
package com.obvarel.usa_shopping_global_shipping.utils;

import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.util.Log;

import com.nostra13.universalimageloader.utils.IoUtils;
import com.obvarel.usa_shopping_global_shipping.SnappiiApplication;
import com.obvarel.usa_shopping_global_shipping.common.FileManager;
import com.obvarel.usa_shopping_global_shipping.config.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class StylingUtils {

	public static final String TAG = StylingUtils.class.getSimpleName();
	public static Map<String, String> localFonts = new HashMap<String, String>();

	public static Map<String, String> netFonts = new HashMap<String, String>();

	/**
	 * Lookup and cache fill run under the class lock, so only one thread loads a family at a time.
	 * The default typeface is returned but never stored, so a missing family is looked up again on
	 * each call. An exception is logged and the method returns whatever tf held when it was
	 * thrown, often null.
	 */
	public static Typeface getTypeFaceByName(String family) {
		Typeface tf = null;

		try {
			synchronized (StylingUtils.class) {

				HashMap<String, Typeface> fonts = SnappiiApplication.getInstance().getFontsMap();

				tf = fonts.get(family);

				if (tf == null) {
					AssetManager assets = SnappiiApplication.getContext().getAssets();

					String localFont = localFonts.get(family);

					if (localFont != null) {
						tf = Typeface.createFromAsset(assets, localFont);
					}

					if (tf != null) {
						fonts.put(family, tf);

					} else {
						// Reached only when no asset is registered or it produced nothing; a
						// download here runs while the class lock is held.
						String url = netFonts.get(family);

						if(url != null) {
							tf = loadFromUrl(url, true);
						}

						if(tf != null) {
							fonts.put(family, tf);
						}
						else {
							tf = getDefaultTypeFace();
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			Log.e(TAG, "Font: \"" + family + "\". " + e.getMessage());
		}

		return tf;
	}

	public static Typeface getDefaultTypeFace() {
		return  Typeface.DEFAULT;
	}

	/**
	 * Exceptions from each lookup, such as a null Config, are swallowed so the next fallback is
	 * tried.
	 */
	public static Typeface getAppTypeFace() {
		Typeface tf = null;
		try {
			tf = getTypeFaceByName(SnappiiApplication.getConfig().getGlobalFont());
		}
		catch (Exception ex) {}

		// Tahoma is looked up only when the global font gave nothing. The default applies only if
		// both end up null.
		if (tf == null) {
			try {
				tf = getTypeFaceByName("Tahoma");
			} catch (Exception ex) {}
		}

		if (tf == null) {
			tf = getDefaultTypeFace();
		}

		return tf;
	}

	public static class FontsLoadingTask extends AsyncTask<Void, Void, Void> {

        @Override
		protected Void doInBackground(Void... params) {

			Set<String> fonts = SnappiiApplication.getConfig().getFonts();

			for (String font:fonts) {
				registerFont(font);
			}

			// In preview, every net font is fetched now, which writes its .ttf into the file cache
			// so later lookups can read it from disk; a failing font is logged and the loop moves
			// on.
			if (SnappiiApplication.getInstance().isPreview()) {
				for(String font : netFonts.keySet()) {
					try {
						loadFromUrl(netFonts.get(font), true);
					} catch (Exception ex) {
						Log.e(TAG, ex.getMessage(), ex);
					}
				}
			}
			return null;
		}
	}

	/**
	 * When useCache is set and a cached file exists, it is used; otherwise the URL is downloaded
	 * into the FileManager file for that URL and the Typeface is built from it. Any failure is
	 * logged and yields null.
	 */
	private static Typeface loadFromUrl(String fileUrl, Boolean useCache) {
		FileManager mFileManager = SnappiiApplication.getInstance().getFileManager();
		Typeface tf = null;

		try {
			if (useCache) {
				tf = getFromLocalCache(fileUrl);
			}

			if (tf == null) {

				URL url = new URL(fileUrl);

				File f = mFileManager.getFile(fileUrl, ".ttf");

				IoUtils.copyStream(url.openStream(), new FileOutputStream(f), null);

				tf = Typeface.createFromFile(f);

				Log.i(TAG, "Font loading complete: " + url);
			}
		} catch (Exception e) {
			Log.e(TAG, "Can't write URL to cache", e);
		}

		return tf;
	}

	/**
	 * Returns null when either the cache dir or the font file is missing.
	 */
	private static Typeface getFromLocalCache(String file) {
		FileManager mFileManager = SnappiiApplication.getInstance().getFileManager();
		File cache = mFileManager.getCacheDir();

		if (cache.exists()) {
			File fontFile = mFileManager.getFile(file, ".ttf");
			if (fontFile.exists()) {
				return Typeface.createFromFile(fontFile);
			}
		}

		return null;
	}

	public static Map<String, String> addNetFont(String family, String url) {
		netFonts.put(family, url);
		return  netFonts;
	}

	/**
	 * Only the first listed family that is registered locally or on the network is tried, and
	 * "Default" is skipped. For example, ("Default", "Arial", "Roboto") with only Roboto
	 * registered yields Roboto. If nothing matches, getAppTypeFace decides.
	 */
	public static Typeface getTypeFaceOneOf(String... families) {
		Typeface tf = null;

		Map<String, String> fonts = new LinkedHashMap<String, String>();
		fonts.putAll(localFonts);
		fonts.putAll(netFonts);

		for (String family : families) {
			if (!"Default".equals(family) && fonts.containsKey(family)) {
				tf = getTypeFaceByName(family);
				break;
			}
		}

		if (tf == null) {
			tf = getAppTypeFace();
		}

		return tf;
	}

	/**
	 * Matching is case-sensitive; any other value, including null, gives NORMAL.
	 */
	public static int getStyleByName(String styleName) {
		int style = Typeface.NORMAL;

		if ("bold".equals(styleName)) {
			style = Typeface.BOLD;
		} else if ("italic".equals(styleName)) {
			style = Typeface.ITALIC;
		} else if ("bolditalic".equals(styleName)) {
			style = Typeface.BOLD_ITALIC;
		}

		return style;
	}

	public static boolean isLocalFont(String font) {
		return localFonts.containsKey(font);
	}

	public static String getNetworkFontUrl (String font) {
		String url = null;

		Config config = SnappiiApplication.getConfig();

		if (config != null) {
			String baseUrl = config.getFontsUrl();

			if (StringUtils.isNotBlank(baseUrl)) {
				// Spaces are escaped, so "Open Sans" becomes the base URL followed by
				// "Open%20Sans.ttf". The result stays null without a Config or a base URL.
				url = baseUrl + font.replace(" ", "%20") + ".ttf";
			}
		}

		return url;
	}

	/**
	 * "Default" is never registered. Outside preview the name maps to an asset path, so "Open
	 * Sans" becomes fonts/open_sans.ttf. In preview, a name that is not already local gets a
	 * network URL, which is null when no base URL is set.
	 */
	public static void registerFont ( String font ) {
		if (!"Default".equals(font)) {
			if (SnappiiApplication.getInstance().isPreview()) {
				if (!isLocalFont(font))
					StylingUtils.addNetFont(font, getNetworkFontUrl(font));
			} else {
				StylingUtils.localFonts.put(font, "fonts/" + font.toLowerCase().replace(" ", "_") + ".ttf");
			}
		}
	}
}
