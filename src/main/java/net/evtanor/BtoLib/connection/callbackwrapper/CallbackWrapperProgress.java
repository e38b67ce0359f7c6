package net.evtanor.BtoLib.connection.callbackwrapper;

import net.evtanor.BtoLib.connection.ResponseListener;

/**
 * A utility class used when the response callback is used and the response is
 * being loaded.
 */
public class CallbackWrapperProgress implements Runnable {
	/**
	 * Count is an int while the length is a long, so a byte count past Integer.MAX_VALUE does not
	 * fit here.
	 */
	private int m_count;
	private long m_lengthOfFile;
	private ResponseListener m_callback;
	private String m_urlRequest;

	/**
	 * Creates an instance of this class.
	 * 
	 * @param callback
	 *            - the callback to call
	 */
	public CallbackWrapperProgress(ResponseListener callback) {
		this.m_callback = callback;
	}

	@Override
	public void run() {
		// Reports the values last passed to setData; calling setData again before this runs
		// replaces the earlier progress.
		m_callback.onResponseProgress(m_urlRequest, m_count, m_lengthOfFile);
	}

	/**
	 * Sets the progress of a request.
	 * 
	 * @param count
	 *            - the amount of data already downloaded
	 * @param lengthOfFile
	 *            - the full size of the body of the response
	 */
	public void setData(int count, long lengthOfFile) {
		// Count and length are replaced together so run() never mixes an old count with a new
		// length.
		this.m_count = count;
		this.m_lengthOfFile = lengthOfFile;
	}

	/**
	 * Sets the url on which the response was received.
	 * 
	 * @param urlRequest
	 *            - the url on which the request was made.
	 */
	public void setRequest(String urlRequest) {
		this.m_urlRequest = urlRequest;
	}
}
