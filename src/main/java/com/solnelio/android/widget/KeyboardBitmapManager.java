package com.solnelio.android.widget;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * KeyboardBitmapManager is the central manager for getting Drawables for the keyboard.  
 * It maintains a cache of all Drawables that have been loaded in the past.  Cache entries 
 * can be cleared with {@link #clearCache()}.
 */
public class KeyboardBitmapManager
{
	private static final String LOG_TAG = "KeyboardBitmapManager";
	private static final String PNG_EXTENSION = ".png";
	private static final String NINEPATCH_EXTENSION = "_9patch.png";
	private static final String KEYBOARD_ASSET_DIR = "keyboards";
	
	public static final String WING_TYPE_STANDARD = "Standard";
	public static final String WING_TYPE_HANDLE = "Move";
	public static final String WING_TYPE_HANDLE_HIGHLIGHT = "MoveHL";
	public static final String WING_LEFT = "Left";
	public static final String WING_RIGHT = "Right";
	
	/**
	 * Order matters. Every nine-patch name also ends in ".png", so "_9patch.png" must be tried
	 * first, or "key_9patch.png" would map to "key_9patch" instead of "key".
	 */
	private static final String[] FILE_EXTS = {
		NINEPATCH_EXTENSION,
		PNG_EXTENSION};	
	
	/**
	 * Values may be null for names whose load failed. containsKey tells such a recorded failure
	 * apart from a name never requested, and all access goes through synchronized methods.
	 */
	private static final Map<String, Drawable> drawableCache =
		new HashMap<String, Drawable>();
	
	/**
	 * Mapping between the short names of the assets and the qualified 
	 * path names.  Contains all known assets.
	 */
	private static final Map<String, String> fileNames =
		new HashMap<String, String>();
	
	/** The cached keyboard. */
	private static Drawable keyboard;
	
	/** The name of the cached keyboard. */
	private static String keyboardName;
	
	/**
	 * Returns the Drawable that was created from the asset with the specified 
	 * name.  This is a convenience wrapper for 
	 * {@link #getDrawableByName(Context, String, boolean, boolean)} that always
	 * uses caching and logs errors.  If any errors occur, null is returned
	 * instead of throwing an exception.
	 * 
	 * @param context The context used to gain access to the asset cache.
	 * @param name The simple name of the requested asset.
	 * 
	 * @return The Drawable object or null if the file was not found.
	 */
	public static Drawable getDrawableByName(
		Context context,
		String name)
	{
		return getDrawableByName(context, name,
			/*silent*/ false,
			/*cacheResults*/ true);
	}
	
	/**
	 * Returns the Drawable that was created from the asset with the specified 
	 * name.  This is a convenience wrapper for 
	 * {@link #getDrawableByName(Context, String, boolean, boolean)} that 
	 * always uses caching.  If an error occurs reading an asset, null is 
	 * returned instead of throwing an exception.
	 * 
	 * @param context The context used to gain access to the asset manager.
	 * @param name The qualified name of the asset.
	 * @param silent True if errors should not be logged when attempting to
	 * load an asset.  False to log errors.
	 * 
	 * @return The Drawable object or null if the file was not found.
	 */
	public static Drawable getDrawableByName(
		Context context,
		String name, boolean silent)
	{
		return getDrawableByName(
			context, name, silent,
			/*cacheResults*/ true);
	}
	
	/**
	 * Retrieves the Drawable that was created from the asset with the specified
	 * name.
	 * 
	 * @param context The context used to gain access to the asset manager.
	 * @param name The qualified name of the asset.
	 * @param silent True if errors should not be logged when attempting to
	 * load an asset.  False to log errors.
	 * @param cacheResults True to use and fill the cache, false to always
	 * load the asset without storing it.
	 * 
	 * @return The Drawable object or null if the file was not found.
	 */
	public static synchronized Drawable getDrawableByName(
		Context context,
		String name,	
		boolean silent, boolean cacheResults)
	{
		//	try to load the requested drawable
		Drawable retVal = drawableCache.get(name);
		
		//	if the specified drawable is a recycled bitmap, release from the 
		//	cache and load a new copy
		if (retVal != null && (retVal instanceof BitmapDrawable))
		{
			Bitmap bitmap = ((BitmapDrawable) retVal).getBitmap();
			// A recycled bitmap can no longer be drawn, so the stale entry is dropped and the
			// asset is read again below.
			if (bitmap.isRecycled())
			{
				drawableCache.remove(name);
				retVal = null;
			}
		}
		
		//	load the asset unless it was already loaded into the cache
		if (!cacheResults || (retVal == null && !drawableCache.containsKey(name)))
		{
			// Reached when caching is off or the name has no entry at all. A cached null from an
			// earlier failed load is returned without retrying.
			AssetManager am = context.getAssets();
			try
			{
				String fileName = getFileName(name, am);
				if (fileName != null)
				{
					BitmapFactory.Options options = new BitmapFactory.Options();
					// Plain PNGs get equal source and target density, so they decode at their
					// stored pixel size. Nine-patch files get DENSITY_NONE as their source
					// density.
					options.inTargetDensity = DisplayMetrics.DENSITY_DEFAULT;
					if (fileName.endsWith(NINEPATCH_EXTENSION))
					{
						options.inDensity = Bitmap.DENSITY_NONE;
					}
					else
					{
						options.inDensity = DisplayMetrics.DENSITY_DEFAULT;
					}
					
					InputStream in = am.open(fileName);
					try
					{
						retVal = Drawable.createFromResourceStream(null, null,
							in, name, options);
					}
					finally
					{
						// Closed in finally so the stream is released even when decoding throws.
						in.close();
					}
				}
			}
			catch (IOException ignored)
			{
				if (!silent)
				{
					Log.e(LOG_TAG, "Failed loading drawable by name: " + name, 
						ignored);
				}
			}
			
			// Null is stored too when the name is unknown or reading failed. Later cached calls
			// then return null without touching the assets.
			if (cacheResults)
			{
				drawableCache.put(name, retVal);
			}
		}
		
		return retVal;
	}
	
	public static String getPrefixForDisplay(int display_no)
	{
		return "display" + display_no + "_";
	}
	
	/**
	 * For example, custom images on display 2, landscape, "Move", "Left" gives
	 * "display2_Wing_LS_Move_Left". Standard portrait "Right" without custom images gives
	 * "Wing_PT_Right".
	 */
	public static String getWingName(boolean use_custom_images, int current_display_no, int orientation, String side, String wingType) {
		String wingName = "";

		if (use_custom_images) {
			wingName += getPrefixForDisplay(current_display_no);
		}
		
		wingName += "Wing_";
		
		wingName += (orientation == Configuration.ORIENTATION_PORTRAIT ? "PT" : "LS");
		
		if(wingType != WING_TYPE_STANDARD) {
				wingName += "_" + wingType;
		}
		
		wingName += "_" + side;

		return wingName;
	}
	
	/**
	 * Clears the cache and recycles the bitmaps of all cached Drawables,
	 * including the cached keyboard.
	 */
	public static synchronized void clearCache()
	{	
		// The keyboard is loaded with caching off and never sits in drawableCache, so it has to be
		// recycled separately.
		recycleKeyboard();
		
		for (Drawable cur : drawableCache.values())
		{
			if (cur != null)
			{
				recycleDrawable(cur);
			}
		}
		// The fileNames map survives this. Only decoded drawables are dropped and reloaded on the
		// next request.
		drawableCache.clear();
	}
	
	/** Recycles the current cached keyboard (if any). */
	private static void recycleKeyboard()
	{
		if (keyboard != null)
		{
			recycleDrawable(keyboard);
			keyboard = null;
		}
		
		// Reset keyboard name indicator.
		keyboardName = null;
	}
	
	/** Recycles the bitmap instance contained within a Drawable. */
	private static void recycleDrawable(Drawable drawable)
	{
		if (drawable instanceof BitmapDrawable)
		{
			Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
			bitmap.recycle();
		}
	}
	
	/** Returns the qualified name of the asset. */
	private static String getFileName(String name, AssetManager am)
	throws IOException
	{
		//	the first time a drawable is fetched we cache all of the file 
		//	names
		if (fileNames.isEmpty())
		{
			//	get the complete list of keyboards from the keyboard assets folder
			String[] listNames = am.list(KEYBOARD_ASSET_DIR);
			// If no listed file ends with a known extension, the map stays empty and the directory
			// is listed again on the next call.
			for (String cur : listNames)
			{
				for (String fileExt : FILE_EXTS)
				{
					if (cur.endsWith(fileExt))
					{
						// "key_9patch.png" is 14 characters and "_9patch.png" is 11, which leaves
						// 3 characters: "key".
						int numCharsToRemove = cur.length() - fileExt.length();
						String origName = cur.substring(0, numCharsToRemove);
						// When two files share a short name, such as "a.png" and "a_9patch.png",
						// whichever is listed last wins.
						fileNames.put(origName, cur);
						break;
					}
				}
			}
		}
		
		String retVal = null;
		String fileName = fileNames.get(name);
		if (fileName != null)
		{
			// Path relative to the asset root, for example "keyboards/key.png". Null means the
			// name is not among the listed assets.
			retVal = new File(KEYBOARD_ASSET_DIR, fileName).getPath();
		}
		
		return retVal;
	}
	
	/**
	 * Returns a Drawable of a keyboard image asset. The Keyboard image will
	 * remain in cache until a different keyboard is requested, or clearCache() 
	 * is called.
	 *  
	 * @param context  Context used to gain access to the asset manager.
	 * @param name     Qualified name of the keyboard image asset.
	 * @return Keyboard drawable, or null if the asset could not be retrieved.
	 */
	public static synchronized Drawable getKeyboard(Context context, String name)
	{
		// name must not be null. A null keyboard forces a reload even when the name is unchanged.
		if (!name.equals(keyboardName) || keyboard == null)
		{
			recycleKeyboard();
			
			try
			{
				// Loaded without caching so that this field is the only holder, and the bitmap is
				// recycled once a different name is requested.
				keyboard = getDrawableByName(context, name, false, false);
			}
			catch (OutOfMemoryError e)
			{
				// clear and retry
				clearCache();
				// A second OutOfMemoryError here is not caught and reaches the caller.
				keyboard = getDrawableByName(context, name, false, false);
			}
			
			keyboardName = name;
		}
		
		return keyboard;
	}
}
