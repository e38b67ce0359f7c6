package net.evtanor.BtoLib.connection.callbackwrapper;

import net.evtanor.BtoLib.connection.ResponseListener;

/**
 * A utility class used when the response callback is used and the response has
 * failed.
 */
public class CallbackWrapperFail implements Runnable {
	/**
	 * Defaults to 0 when setStatusCode is never called before run().
	 */
	private int m_statusCode;
	private ResponseListener m_callback;
	private String m_urlRequest;

	/**
	 * Creates an instance of this class.
	 * 
	 * @param callback
	 *            - the callback to call
	 */
	public CallbackWrapperFail(ResponseListener callback) {
		// Stored as given; a null callback throws only inside run().
		this.m_callback = callback;
	}

	@Override
	public void run() {
		// Passes the last status code and url set, not values captured at construction.
		m_callback.onResponseFailed(m_urlRequest, m_statusCode);
	}

	/**
	 * Sets the status code as a response from the connection.
	 * 
	 * @param statusCode
	 *            - the status code of the failed request
	 */
	public void setStatusCode(int statusCode) {
		this.m_statusCode = statusCode;
	}

	/**
	 * Sets the url on which the response was received.
	 * 
	 * @param urlRequest
	 *            - the url on which the request was sent
	 */
	public void setRequest(String urlRequest) {
		this.m_urlRequest = urlRequest;
	}
}
