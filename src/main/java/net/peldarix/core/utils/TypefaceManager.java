package net.peldarix.core.utils;

import android.app.Activity;
import android.graphics.Typeface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;

/**
 * Gives the Typeface of a font shipped as a raw resource (res/raw), loading each font once.
 */
public class TypefaceManager
{
	/** Fonts already loaded, by file name. */
	private static final Map<String, Typeface> s_typefaces = new HashMap<String, Typeface>();

	/**
	 * @param activity Activity whose resources hold the font.
	 * @param fontName File name of the font, e.g. "arial.ttf" for res/raw/arial.ttf.
	 * @return The Typeface of that font, or null if there is no such resource or it cannot be copied.
	 */
	public static synchronized Typeface getTypeface(Activity activity, String fontName)
	{
		// A failed load is never cached, so a missing or uncopyable font is tried again on every
		// call.
		Typeface typeface = s_typefaces.get(fontName);
		if (typeface == null)
		{
			typeface = load(activity, fontName);
			if (typeface != null)
				s_typefaces.put(fontName, typeface);
		}
		return typeface;
	}

	/**
	 * A raw resource is read as a stream, while a Typeface is built from a file: the font is copied
	 * to the cache directory first.
	 */
	private static Typeface load(Activity activity, String fontName)
	{
		int dot = fontName.lastIndexOf('.');
		// Raw resource names carry no extension: "arial.ttf" is looked up as "arial", and a name
		// without a dot is used as is.
		String resourceName = dot == -1 ? fontName : fontName.substring(0, dot);
		int id = activity.getResources().getIdentifier(resourceName, "raw", activity.getPackageName());
		// getIdentifier answers 0 when the package has no such raw resource.
		if (id == 0)
			return null;

		// The copy keeps the font's file name, and FileOutputStream truncates any earlier copy.
		File file = new File(activity.getCacheDir(), fontName);
		try
		{
			InputStream in = activity.getResources().openRawResource(id);
			try
			{
				OutputStream out = new FileOutputStream(file);
				try
				{
					IOUtils.copy(in, out);
				}
				finally
				{
					out.close();
				}
			}
			finally
			{
				in.close();
			}
			// Both streams are closed first, so the file is complete before it is read.
			return Typeface.createFromFile(file);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			return null;
		}
	}
}
