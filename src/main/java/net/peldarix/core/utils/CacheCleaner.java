/*
 * Clears the app's cache directory when the installed version code differs from the one stored in
 * private shared preferences. clearCacheIfVersionCodeChanged asks isVersionCodeUpdated, which
 * reads the stored code (-1 when none is stored) and compares it with the code from the package
 * manager. On a difference it stores the new code before returning true, and clearCache then
 * deletes the cache tree. A first run counts as a change, so the cache is also cleared once then.
 */
package net.peldarix.core.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.io.File;

import net.peldarix.core.R;

public class CacheCleaner 
{
	private Context m_context;
	
	// Shared preferences variable
	private SharedPreferences m_sharedPreferences;
	private String m_appPackage;
	private String m_sharedPreferenceName;
	private String m_versionCodeKey = "PeldaRixVersionCode"; 

	public CacheCleaner(Context context)
	{
		// Retrieve tools
		m_context = context;
		m_appPackage = context.getString(R.string.AppPackage);
		m_sharedPreferenceName = context.getString(R.string.SharedPreferenceName);
		m_sharedPreferences = m_context.getSharedPreferences(m_sharedPreferenceName, Context.MODE_PRIVATE);
	}
	
	public void clearCacheIfVersionCodeChanged()
	{
		if(isVersionCodeUpdated())
			clearCache();
	}

	/**
	 * Returns true on a first run and on a changed code. It also returns true when the package
	 * name is not found, because updated starts true and the catch leaves it unchanged.
	 */
	private boolean isVersionCodeUpdated()
	{
		boolean updated = true;
		// Retrieve version code currently stored for this package
		int lastVersionCode = m_sharedPreferences.getInt(m_versionCodeKey, -1);
		
		try
		{
			// Get current version code
			PackageInfo packageInfo = m_context.getPackageManager().getPackageInfo(m_appPackage, PackageManager.GET_SIGNATURES);
			int versionCode = packageInfo.versionCode;

			// Check if version is different
			if(lastVersionCode == -1 || lastVersionCode != versionCode)
			{
				// The new code is written before the cache is deleted, so a later call in the same
				// version finds a match and returns false.
				storeCurrentVersionCode();
			}
			else
				updated = false;
		}
		// Manage exception
 		catch (PackageManager.NameNotFoundException e) 
		{
			e.printStackTrace();
		}
 
 		return updated;
	}
	
	private void storeCurrentVersionCode()
	{
		// Access preferences to modify them
		SharedPreferences.Editor editor = m_sharedPreferences.edit();
		
		int versionCode;
		try
		{
			// Get current version code
			PackageInfo packageInfo = m_context.getPackageManager().getPackageInfo(m_appPackage, 
					PackageManager.GET_SIGNATURES);
			versionCode = packageInfo.versionCode;
			// Store it
			editor.putInt(m_versionCodeKey, versionCode);		
			// Validate modification
			editor.commit();
		}
		// Manage exception
 		catch (PackageManager.NameNotFoundException e) 
		{
			e.printStackTrace();
		}
	}
	
	private void clearCache()
	{
		File cacheDir = m_context.getCacheDir();
		if(cacheDir != null && cacheDir.isDirectory())
	    {
	        deleteDir(cacheDir);
	    }
	}
	
	/**
	 * Deletes depth-first and stops at the first child that fails to delete, returning false and
	 * leaving the remaining siblings in place. The directory passed in is deleted too, not just
	 * emptied.
	 */
	private static boolean deleteDir(File dir)
	{
	    if (dir != null && dir.isDirectory())
	    {
	        String[] children = dir.list();
	        for (int i = 0; i < children.length; i++)
	        {
	            boolean success = deleteDir(new File(dir, children[i]));
	            if (!success)
	            {
	                return false;
	            }
	        }
	    }

	    // The directory is now empty so delete it
	    return dir.delete();
	}
}
