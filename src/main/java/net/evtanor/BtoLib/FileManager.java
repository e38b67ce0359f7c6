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
import java.util.Arrays;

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
        return packageName + ":" + "raw/" + filename;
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
		
        // listFiles returns null if the path is a plain file or cannot be read: nothing is listed.
        File[] fileTab = f.listFiles();
        if (fileTab == null)
            fileTab = new File[0];
        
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
     * @return array of string with the paths, relative to dir, of files located in the sub
     * directories of a directory.
     */
    public String[] subpaths(String dir)
    {
    	ArrayList<String> browsedList = new ArrayList<String>();
    	
    	browsedList = this.subpathsRecursive(dir, browsedList);

    	// convert ArrayList to simple String[] tab, each path made relative to dir
    	String[] filesTab = new String[browsedList.size()];
    	for(int i=0; i<browsedList.size();i++)
    		filesTab[i]=browsedList.get(i).substring(new File(dir).getAbsolutePath().length() + 1);
    	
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
    	
    	// Compares the sorted relative paths, then the contents of each pair of files.
    	Arrays.sort(dirlist1);
    	Arrays.sort(dirlist2);
    	if(dirlist1.length != dirlist2.length)
    		return false;
    	
    	for(int i=0; i<dirlist1.length; i++)
    	{
    		if(dirlist1[i].compareTo(dirlist2[i])!=0
    				|| !Arrays.equals(readByte(path1 + "/" + dirlist1[i]), readByte(path2 + "/" + dirlist2[i])))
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
        // The destination gets the full name with its extension, while the bundle lookup drops
        // everything from the first dot.
        return copy(this.getFilePathFromBundle(file),this.getDocumentsFilePath(file));
    }
    
    /**
     * This will create a file if needed and write content on it.
     * @param data The data to write.
     * @param filename name of the file to write or create.
     * @param mode append if true or overwrite if false.
     * @return true if successful otherwise false.
     */
    public boolean writeData( byte[] data, String filename, boolean mode)
    {
        boolean    done = false;
        OutputStream    myOutput = null;
        try
        {
            // With mode true, bytes are appended, so copying twice onto the same file doubles its
            // content.
            myOutput= new BufferedOutputStream(new FileOutputStream(filename,mode));
            write( myOutput, data);            
            myOutput.flush();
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
        finally
        {
            // Closes the file also when write or flush threw.
            IOUtils.closeQuietly(myOutput);
        }
        
        return done;
    }
    
    /**
     * This method will read the content of a file.
     * @param filename name of file to read.
     * @return content of file.
     */
    public String readData(String filename)
    {
        // Decodes with the platform default charset; a missing or unreadable file gives null.
        byte[] bytes = readByte(filename);
        return bytes == null ? null : new String(bytes);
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
        byte[] bytes = readByte(filePath);
        if(bytes != null && bytes.length != 0)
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
		
		return f.delete();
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
    	
        // Appends to an existing destination. A missing or unreadable source writes nothing and
        // fails.
        return data != null && this.writeData(data,dstFilePath,true);
    }
    
    /**
     * Moves a file to a new location.
     * @param srcFilePath The full path of source. 
     * @param dstFilePath The full path of destination file.
     * @return true if success otherwise false.
     */
    public boolean move(String srcFilePath, String dstFilePath)
    {
    	// The source is deleted only once the copy succeeded.
    	return this.copy(srcFilePath, dstFilePath) && this.remove(srcFilePath);
    }
  
    /**
     * Writes bytes in the OutputStream.
     * @param outputStream The OutputStream to use.
     * @param bytes The array of byte to write.
     */
    private void write( OutputStream outputStream, byte[] bytes) throws IOException
    {
    	for(int i=0; i< bytes.length;i++)
		{
			try
			{
				// Writes one byte per call; an IOException is passed on, so writeData reports the
				// write as failed.
				outputStream.write(bytes[i]);				
			}
			catch (IOException e)
			{
				throw e;
			}			
		}
    }
    
    /**
     * Permit to explore all directory and subdirectory in order to list all files.
     * @param dir String corresponding to the path to explore.
     * @param browsedList List of the absolute paths of all files explore in dir and subdir.
     * @return ArrayList<String> all files explored recursively by subpaths methods.
     */
    private ArrayList<String> subpathsRecursive(String dir, ArrayList<String> browsedList)
    {
        File f = new File(dir);
        File[] fileTab = f.listFiles();
        // A missing or unreadable directory gives a null listing and adds nothing.
        if (fileTab == null)
            return browsedList;
        
        for(int i=0; i < fileTab.length; i++)
        {
            if(fileTab[i].isDirectory())
            {
                subpathsRecursive(fileTab[i].getAbsolutePath(), browsedList);
            }
            else
            {
                browsedList.add(fileTab[i].getAbsolutePath());
            }
        }
        
        return browsedList;
    }
    
    /**
     * This method will read the content of a file and put at a byte[].
     * Note: the file may also be in the bundle file system.
     * @param filePath The path of the file to read.
     * @return byte array corresponding to the content of the file, or null if it cannot be read.
     */
    public byte[] readByte(String filePath)
    {
    	byte[] bytesData;
    	
    	InputStream fileIs = null;
		try
		{
			 fileIs = openFile(filePath);
			 
			 if (fileIs != null)
			 {
				// toByteArray reads the stream to its end; finally closes it if it throws.
				bytesData = IOUtils.toByteArray(fileIs);
				
		    	fileIs.close();
			 }
			 else 
				 bytesData = null;
		}
		catch (IOException e)
		{
			// Any read failure, including a missing file, is returned as null.
			bytesData = null;
		}
		finally
		{
			IOUtils.closeQuietly(fileIs);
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
