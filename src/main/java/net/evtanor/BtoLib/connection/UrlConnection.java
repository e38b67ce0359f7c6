package net.evtanor.BtoLib.connection;

import android.os.Handler;

/**
 * Bridges a native object to a RequestSender; the listener calls are forwarded to native code
 * unless the request was cancelled.
 */
public class UrlConnection implements ResponseListener 
{
    /**Sender that runs the request.*/
	private RequestSender m_requestSender;
	/**The request interface.*/
	private Request       m_request;
	/**pointer to the equivalent native object*/
	private long m_nativePtr;
	/**to stop send event if has been canceled by user*/
	private volatile boolean m_isCanceled;
	
	public UrlConnection()
	{
		m_request = new Request();
		m_isCanceled = false;
	}

	protected UrlConnection getInstance() 
	{
    	return this;
	}
	
	/**
	 * Starts the request.
	 */	
	public void start(long nativePtr, String urlRequest, boolean usePost, float timeout)
    {
        m_nativePtr = nativePtr;

        m_request.setUrl(urlRequest);
        m_request.setUsePost(usePost);
        // The handler is null unless HandlerManager has been started; the request then runs on
        // that handler's thread.
        Handler handler=HandlerManager.getInstance().getHandler();
        m_requestSender=new RequestSender( m_request, getInstance(), m_nativePtr, handler, timeout );
        handler.post(m_requestSender);
    }
    
    public void cancel() 
    {
    	m_isCanceled = true;
        // Throws if start() was never called, since m_requestSender is still null.
        m_requestSender.cancel();
    }

	@Override
	public void onResponseReceived(String request, String response, int statusCode) 
	{
		// Cancellation suppresses callbacks already posted but not yet run.
		if (m_isCanceled)
		{
			return;
		}
		else
		{		
			fireOnDone( m_nativePtr, request, response, statusCode);
		}		
	}

	@Override
	public void onResponseFailed(String request, int statusCode) 
	{
		if (m_isCanceled)
		{
			return;
		}
		else
		{		
			fireOnFailed( m_nativePtr, request, statusCode);
		}		
	}
	
	public void addRequestParam(String key, String value) {
		m_request.addRequestParam(key, value);		
	}

	public void addRequestHeader(String key, String value) {
		m_request.addRequestHeader(key, value);		
	}

	@Override
	public void onResponseProgress(String request, int size, long total) 
	{
		if (m_isCanceled)
		{
			return;
		}
		else
		{		
			// Reports this connection's URL rather than the given request argument.
			fireOnProgress( m_nativePtr, m_request.getUrl(), size, total);
		}		
	}
	
    /**
     * Send platform dependent event when the response is received.
     * @param nativePtr Pointer to the native object.
     * @param request The url of the request.
     * @param response The response body.
     * @param statusCode The http status code.
     */
    private native void fireOnDone(long nativePtr, String request, String response, int statusCode);

    /**
     * Send platform dependent event when the request failed.
     * @param nativePtr Pointer to the native object.
     * @param request The url of the request.
     * @param statusCode The http status code.
     */
    private native void fireOnFailed(long nativePtr, String request, int statusCode);
    
    /**
     * Send platform dependent event about the progress.
     * @param nativePtr Pointer to the native object.
     * @param request The url of the request.
     * @param size The amount of data already downloaded.
     * @param total The total length.
     */
    private native void fireOnProgress(long nativePtr, String request, long size, long total);

}
