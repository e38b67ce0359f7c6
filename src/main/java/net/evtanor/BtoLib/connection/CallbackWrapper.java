package net.evtanor.BtoLib.connection;

/**
 * Runnable posted to a Handler, so the listener call happens on that Handler's thread with the
 * values set beforehand.
 */
public class CallbackWrapper implements Runnable
{
    
    /**Listener where callback method will be really launch.*/
    private ResponseListener    m_callback;
    /**Response to send to the listener.*/
    private String              m_response;
    /**Http status code.*/
    private int                 m_statusCode;
    /**Scope of the response.*/
    private String 		        m_urlRequest;
    
    /**
     * Constructor initialize the listener to call.
     * @param callback The listener to call.
     */
    public CallbackWrapper(ResponseListener callback)
    {
        this.m_callback = callback; 
    }
    
    /**
     * This method call onResponseReceived method with all necessary data (m_urlRequest,
     * m_response and m_statusCode) attributes to do the callback
     */
    public void run()
    {
        // Sends whatever values are present when run executes; setting them after posting and
        // before running changes what the listener gets.
        m_callback.onResponseReceived(m_urlRequest, m_response, m_statusCode);
    }
    
    /**
     * Set the response and status code attributes
     * @param response The new response.
     * @param statusCode The new status code.
     */
    public void setResponse(String response, int statusCode)
    {
        this.m_response   = response;
        this.m_statusCode = statusCode;
    }
    
	/**
	 * Set the url attribute to urlRequest
	 * @param urlRequest The new url.
	 */
    public void setRequest(String urlRequest)
    {
        m_urlRequest = urlRequest; 
    }   

}
