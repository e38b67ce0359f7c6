package net.evtanor.BtoLib.connection.callbackwrapper;

import net.evtanor.BtoLib.connection.ResponseListener;

/**
 * A utility class used when the response callback is used and the response is
 * ready.
 */
public class CallbackWrapperDone implements Runnable {
	/**
	 * Fields stay null or zero until the setters run, so run() passes those defaults if it runs
	 * first.
	 */
	private String m_response;
	private int m_statusCode;
	private ResponseListener m_callback;
	private String m_urlRequest;

	/**
	 * Creates an instance of this class.
	 * 
	 * @param callback
	 *            - the callback to call
	 */
	public CallbackWrapperDone(ResponseListener callback) {
		// The callback is not checked here; a null one fails only when run() is invoked.
		this.m_callback = callback;
	}

	@Override
	public void run() {
		// Uses whatever response and url were last set, so setResponse and setRequest must come
		// before this runs.
		m_callback.onResponseReceived(m_urlRequest, m_response, m_statusCode);
	}

	/**
	 * Sets the response and the status code received from the connection.
	 * 
	 * @param response
	 *            - the response of the request
	 * @param statusCode
	 *            - the status code of the response
	 */
	public void setResponse(String response, int statusCode) {
		this.m_response = response;
		this.m_statusCode = statusCode;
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
