package net.peldarix.core.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Loads a drawable resource and keeps its pixels as ints with red and blue swapped. A missing
 * resource gives a 0x0 image with an empty pixel array.
 */
public class AndroidImage 
{
	/**
	 * Image format
	 */
	// The data is stored in RGB format, 1 byte per color component
	private static final int IMAGE_FORMAT_RGB = 0;
	// The data is stored in ARGB format, it's the defaut format of Android
	private static final int IMAGE_FORMAT_ARGB = 1;
	
	/**
	 * Image properties
	 */
	private int m_format;
	private int m_dataLength;
	private int m_width;
	private int m_height;
	private int[] m_pixels;
	
	public AndroidImage(String filePath)
	{
		Context context = ContextManager.getInstance().getContext();
		
		// Load bitmap from resources
		Resources res = context.getResources();
		// The name is looked up with no type or package, so filePath must be a fully qualified
		// resource name; id 0 makes decodeResource return null.
		int id = res.getIdentifier(filePath, null, null);
		Bitmap bmp = BitmapFactory.decodeResource(res, id);
		// Begin decoding
		m_width = 0;
		m_height = 0;
		m_format = IMAGE_FORMAT_ARGB;
		// Retrieve image properties
		if(bmp != null)
		{
			m_width = bmp.getWidth();
			m_height = bmp.getHeight();
		}
		
		// Allocate memory
		m_dataLength = m_width * m_height;
		// Byte count, not int count: a 10x20 ARGB image gives 200 pixels and 800 bytes.
		m_dataLength *= m_format == IMAGE_FORMAT_RGB ? 3 : 4;
		// One int per pixel whatever m_format says, so this length differs from m_dataLength.
		m_pixels = new int[m_width * m_height];

		if(bmp != null)
		{
			// Get pixels
			bmp.getPixels(m_pixels, 0, m_width, 0, 0, m_width, m_height);
			// Convert ARGB8888 to ABGR
			convertARGB8888toABGR();

			// Release bitmap
			bmp.recycle();
		}
	}
	
	public int getWidth()
	{
		return m_width;
	}
	
	public int getHeight()
	{
		return m_height;
	}
	
	public int getFormat()
	{
		return m_format;
	}
	
	public int[] getData()
	{
		return m_pixels;
	}
	public int getDataLength()
	{
		return m_dataLength;
	}
	
	/**
	 * Runs over the whole buffer in place; calling it twice restores the original order.
	 */
	public void convertARGB8888toABGR()
	{
		int size = m_width * m_height;
		int alpha = 0xFF;
		int red = 0xFF;
		int green = 0xFF;
		int blue = 0xFF;
		
		for(int i = 0; i < size; ++i)
		{
			// Get color
			int pix = m_pixels[i];
			alpha = (pix >> 24) & 0xFF;
			red = (pix >> 16) & 0xFF;
			green = (pix >> 8) & 0xFF;
			blue = pix & 0xFF;
			
			// Swap red and blue components
			m_pixels[i] = (alpha << 24) + (blue << 16) + (green << 8) + red;
		}
	}
	
	/**
	 * Runs on the finalizer thread, so the sleep delays every other pending finalizer too.
	 */
	protected void finalize() throws Throwable
	{
		// Finalize parent
		super.finalize();
		
		// Ask for garbage collection
		System.gc();
		try 
		{
			Thread.sleep(50);
		} 
		catch (InterruptedException e) 
		{
			e.printStackTrace();
		}
	}
}
