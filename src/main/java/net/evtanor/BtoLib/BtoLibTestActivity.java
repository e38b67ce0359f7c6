package net.evtanor.BtoLib;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

public class BtoLibTestActivity extends Activity 
{
	static Context m_context;
	FileManager m_fileManager;
	
    @Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// file manager test
		m_fileManager = FileManager.getInstance();
		m_fileManager.setContext(getApplicationContext());
		
		String filePath = m_fileManager.getCachesFilePath("Wind/");
		
		// Creates the directory if it is missing before listing it; listing a missing directory
		// would leave listFiles returning null.
		m_fileManager.contentsOfDirectoryAtPath(filePath);
	}
	
    /**
     * Get the application context stored by getFileManager().
     * @return The stored context
     */
    public static Context getContext()
    {
    	return m_context;
    }
    
    /**
     * Get the file manager
     * @return File Manager
     */
    public Object getFileManager()
    {
    	// m_context is only set here, so getContext() returns null until getFileManager() has been
    	// called once.
    	m_context = this.getApplicationContext();    	
    	return m_fileManager;
    }
    
	/* A native method that is implemented by the
	 * 'bto' native library.
	 */
	private native void invokeNativeFunction();
	
	
	/* this is used to load the 'bto' library on class load.
	 */
	static
    {
        // Runs once when the class loads, before any native method of this class can be called.
        System.loadLibrary("bto");
    }
}
