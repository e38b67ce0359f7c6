package net.evtanor.BtoLib;

import android.content.Context;
import android.content.res.Resources;
import android.webkit.MimeTypeMap;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import org.apache.commons.io.IOUtils;

/**
 * 
 * <b> FileManager </b>
 * 
 * This class provide some method to manage files.
 *
 */
public class FileManager {
    
	/**Internal instance of FileManager singleton.*/
    private static FileManager 	s_instance;
    /**application context.*/
    Context                     m_context;
    
    
    /**
     * FileManager constructor for singleton implementation
     */
    private FileManager()
    {
        
    }
    
    /**
     * Implementation of singleton.
     * @return The current instance of FileManager.
     */
    public static FileManager getInstance()
    {
        // Not synchronized: two threads calling this at the same time the first time can each
        // create an instance.
        if (s_instance == null)
        {
            s_instance = new FileManager();
        }
        return s_instance;
    }
    
    /**
     * Sets the context of the application.
     * @param context The context.
     */
    public void setContext(Object context)
    {
	    this.m_context = (Context) context;
    }
    
    /**
     * This method gives the path to access a file in the document file system. 
     * This file does not need to exist.
     * @param file Filename to further precise the path.
     * @return String corresponding to the path to access a file in the document file system.
     */
    public String getDocumentsFilePath(String file)
    {
		// getExternalFilesDir may return null when external storage is unavailable, and the
		// concatenation then starts with the text "null".
		String path = m_context.getExternalFilesDir(null) + "/Volvo/";
		File f = new File(path);
		// The result of mkdirs is ignored, so a missing directory only shows up later when the
		// file is written.
		f.mkdirs();	
		
        return path + file;
    }
    
    /**
     * This method gives the path to access a file in the bundle.
     * @param file Filename to further precise the path
     * @return String corresponding to the path to access a file in the bundle.
     */
    public String getFilePathFromBundle(String file)
    {
    	String filename;

    	// Everything from the first dot on is dropped, so "a.b.txt" becomes "a" and names that
    	// differ only after the first dot resolve to the same resource.
    	int posPoint = file.indexOf(".");

        if ( posPoint == -1 )
            filename = file;
        else
            filename = file.substring(0, posPoint);

    	String packageName = m_context.getPackageName();

        // Builds "package:raw/name", which openFile recognises by this exact prefix and resolves
        // through Resources.getIdentifier.
        String filePath = packageName + ":" + "raw/" + filename;

        return filePath;
    }
    
    /**
     * This method gives the path to access a file in caches file system.
     * @param pathData Filename to further precise the path
     * @return String corresponding to the path to access a file in caches file system.
     * */
    public String getCachesFilePath(String pathData)
    {
    	return m_context.getCacheDir() + "/" + pathData;
    }
    
    /**
     * This method gives the path to access a file in the temporary file system. 
     * This file does not need to exist.
     * @param tmpDir Filename to further precise the path.
     * @return String corresponding to the path to access a file in the temporary file system.
     * */
    public String getTemporaryFilePath(String tmpDir)
    {
    	return m_context.getCacheDir() + "/" + tmpDir;
    }
    
    /**
     * This method will list all the direct content (files and directories) of the specified path.
     * @param dir The directory where is located the files to list.
     * @return Array of string with names of files located in a dir.
     */
    public String[] contentsOfDirectoryAtPath(String dir)
    {
    	File 	f = new File(dir);
		// Creates the directory first so an empty array is returned rather than a null listing for
		// a missing path.
		f.mkdirs();
		
        // listFiles returns null if the path is a plain file or cannot be read, and the length
        // access below then throws.
        File[] fileTab = f.listFiles();
        
        // Order of names follows listFiles, which does not guarantee any order.
        String[] pathList = new String[fileTab.length];
        
        for(int i=0; i < fileTab.length; i++)
        {
        	pathList[i]= fileTab[i].getName();
        }
        
        return pathList;
    }
  
    /**
     * This method will list all the sub contents (every file in every subdir of the specified path)
     * of the specified path.
     * @param dir directory where is located the files to list.
     * @return array of string with names of files located in the sub directories of a directory.
     */
    public String[] subpaths(String dir)
    {
    	ArrayList<String> browsedList = new ArrayList<String>();
    	
    	// Only file names are collected, not relative paths, so equal names in different
    	// subdirectories look alike.
    	browsedList = this.subpathsRecursive(dir, browsedList);

    	// convert ArrayList to simple String[] tab
    	String[] filesTab = new String[browsedList.size()];
    	for(int i=0; i<browsedList.size();i++)
    		filesTab[i]=browsedList.get(i);
    	
    	return filesTab;
    }
    
    /**
     * This methods compare content of two Dir.
     * @param path1 the directory to compare.
     * @param path2 the directory to compare.
     * @return true if file are the same in two directories.
     */
    public boolean areContentsEqualForPaths(String path1, String path2)
    {
        // kind of diff recursive
    	String[] dirlist1 = subpaths(path1);
    	String[] dirlist2 = subpaths(path2);
    	
    	// Compares file names position by position, not file contents; a different listing order
    	// makes equal directories compare unequal.
    	if(dirlist1.length != dirlist2.length)
    		return false;
    	
    	for(int i=0; i<dirlist1.length; i++)
    	{
    		if(dirlist1[i].compareTo(dirlist2[i])!=0)
    			return false;
    	}    	
    	return true;
    }
    
    /**
     * This method gives the extension of a file.
     * @param file path of file to get the extension.
     * @return string that represent the extension of a file.
     */
    public String getFileExtension(String file)
    {
    	return MimeTypeMap.getFileExtensionFromUrl(file);
    }
        
    /**
     * This will import the file located in the application bundle to the application file system.
     * @param file The file to import.
     * @return true if successful otherwise false.
     */
    public boolean importFromApplicationToFileSystem(String file)
    {
        boolean isWritten = false;
        // The destination gets the full name with its extension, while the bundle lookup drops
        // everything from the first dot.
        isWritten = copy(this.getFilePathFromBundle(file),this.getDocumentsFilePath(file));

        return isWritten;
    }
    
    /**
     * This will create a file if needed and write content on it.
     * @param data The data to write.
     * @param filenames name of the file to write or create.
     * @param mode append if true or overwrite if false.
     * @return true if successful otherwise false.
     */
    public boolean writeData( byte[] data, String filenames, boolean mode)
    {
        boolean    done = false;
        OutputStream    myOutput;
        try
        {
            // With mode true, bytes are appended, so copying twice onto the same file doubles its
            // content.
            myOutput= new BufferedOutputStream(new FileOutputStream(filenames,mode));
            write( myOutput, data);            
            myOutput.flush();
            // If write or flush throws, close is skipped and the stream stays open.
            myOutput.close();  
            done = true;
        }
        catch (FileNotFoundException e)
        {
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        
        return done;
    }
    
    /**
     * This method will read the content of a file.
     * @param filenames name of file to read.
     * @return content of file.
     */
    public String readData(String filenames)
    {
        // Decodes with the platform default charset; a missing or unreadable file gives an empty
        // string.
        String s = new String(readByte(filenames));
        return s; 
    }
    
    /**
     * Check if the file is not empty.
     * @param filePath path of a file.
     * @return true if success otherwise false.
     */
    public boolean fileNotEmpty(String filePath)
    {
        // Reads the whole file just to test its length; a missing or unreadable file counts as
        // empty.
        if(readByte(filePath).length != 0)
        	return true;
        else
        	return false;
    }
    
    /**
     * Check if a file exist.
     * @param filePath path of a file.
     * @return true if success otherwise false.
     */
    public boolean fileExists(String filePath)
    {
    	File f = new File(filePath);
		
		return f.exists();
    }
    
    /**
     * Remove a file.
     * @param filePath path of a file.
     * @return true if success otherwise false.
     */
    public boolean remove(String filePath)
    {
    	File f = new File(filePath);
		
		boolean done = f.delete();
		
		return done;
    }

    /**
     * Copies a file to a new location (with append mode).
     * @param srcFilePath The full path of source. 
     * @param dstFilePath The full path of destination file.
     * @return true if success otherwise false.
     */
    public boolean copy(String srcFilePath, String dstFilePath)
    {
    	byte[] data = this.readByte(srcFilePath);
    	
        // Appends to an existing destination. A missing source gives zero bytes, so the copy still
        // reports success.
        return this.writeData(data,dstFilePath,true);
    }
    
    /**
     * Moves a file to a new location.
     * @param srcFilePath The full path of source. 
     * @param dstFilePath The full path of destination file.
     * @return true if success otherwise false.
     */
    public boolean move(String srcFilePath, String dstFilePath)
    {
    	// The copy result is ignored, so the source is deleted even when the copy failed.
    	this.copy(srcFilePath, dstFilePath);
    	
    	return this.remove(srcFilePath);
    }
  
    /**
     * Writes bytes in the OutputStream.
     * @param outputStream The OutputStream to use.
     * @param bytes The array of byte to write.
     */
    private void write( OutputStream outputStream, byte[] bytes)
    {
    	for(int i=0; i< bytes.length;i++)
		{
			try
			{
				// Writes one byte per call; an IOException is printed and the loop goes on, so a
				// failed write is not reported.
				outputStream.write(bytes[i]);				
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}			
		}
    }
    
    /**
     * Permit to explore all directory and subdirectory in order to list all files.
     * @param dir String corresponding to the path to explore.
     * @param browsedList List of all files explore in dir and subdir.
     * @return ArrayList<String> all files explored recursively by subpaths methods.
     */
    private ArrayList<String> subpathsRecursive(String dir, ArrayList<String> browsedList)
    {
        File f = new File(dir);
        // A null listing from an unreadable subdirectory makes the loop below throw.
        File[] fileTab = f.listFiles();
        
        for(int i=0; i < fileTab.length; i++)
        {
            if(fileTab[i].isDirectory())
            {
                subpathsRecursive(fileTab[i].getAbsolutePath(), browsedList);
            }
            else
            {
                browsedList.add(fileTab[i].getName());
            }
        }
        
        return browsedList;
    }
    
    /**
     * This method will read the content of a file and put at a byte[].
     * Note: the file may also be in the bundle file system.
     * @param filePath The path of the file to read.
     * @return byte array corresponding to the content of the file.
     */
    public byte[] readByte(String filePath)
    {
    	byte[] bytesData;
    	
    	InputStream fileIs;
		try
		{
			 fileIs = openFile(filePath);
			 
			 if (fileIs != null)
			 {
				// toByteArray reads the stream to its end; the stream is not closed if it throws.
				bytesData = IOUtils.toByteArray(fileIs);
				
		    	fileIs.close();
			 }
			 else 
				 bytesData = new byte[0];
		}
		catch (IOException e)
		{
			// Any read failure, including a missing file, is returned as an empty array rather
			// than an error.
			bytesData = new byte[0];
		}
    	
        return bytesData;
    }
    
    /**
     * This method will open a file <b>only</b> in reading mode.
     * Note: the file may also be in the bundle file system. 
     * @param filePath
     * @return the InputStream of a file
     */
    private InputStream openFile( String filePath) throws IOException
    {
    	InputStream stream = null;
    	  
    	String prefix = m_context.getPackageName() + ":" + "raw/";  
    	
    	if ( filePath.startsWith(prefix) )
    	{
    		// open a file inside the bundle
    	
    		Resources resources = m_context.getResources();     	 
    		// Accepts the full "package:raw/name" form; 0 means no such resource and a null stream
    		// is returned.
    		int idResource = resources.getIdentifier(filePath, null, null);
    	 
    		if( idResource != 0 )
    			stream = resources.openRawResource(idResource);
    	}
    	else
    	{
    		// open a file in the application file system
    		
    		stream = new FileInputStream( filePath );
    	}
    	
    	return stream;
    }
}
