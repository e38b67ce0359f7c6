package net.evtanor.BtoLib.connection;

import android.os.Handler;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.Iterator;
import java.util.Set;

import net.evtanor.BtoLib.connection.callbackwrapper.CallbackWrapperDone;
import net.evtanor.BtoLib.connection.callbackwrapper.CallbackWrapperFail;
import net.evtanor.BtoLib.connection.callbackwrapper.CallbackWrapperProgress;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * This class sends a Request over an HttpURLConnection and posts the
 * progress, the response or the failure to the listener through the handler.
 *
 */

public class RequestSender implements Runnable
{
    /**Number of created instances of RequestSender.*/
	private static int                   m_nbInstance = 0;
    /**Shared http client.*/
    private static final DefaultHttpClient httpClient=new DefaultHttpClient();
    /**The request interface.*/
    private Request                          m_request;
    /**Listener the callback wrappers call.*/
    private ResponseListener                 m_callback;
    /**Listener will be called led by Handler finisher.*/
    private CallbackWrapperDone             m_wrapperDone;
    /**Listener will be called in error case.*/
    private CallbackWrapperFail             m_wrapperFailed;
    /**Listener will be called in progress case.*/
    private CallbackWrapperProgress         m_wrapperProgress;
    /**Sender handler.*/
    private Handler                        m_handler;
    /**The Connection that will make request.*/
    private HttpURLConnection              m_connexion;
    /**Request timeout for this connection, in milliseconds*/
    private float                        m_timeout;
    /**pointer to the equivalent native object*/
    private long                          m_nativePtr;
    /**Set when the request has been canceled.*/
    private volatile boolean               m_canceled;
    /**Use to transfer data from connection to CallbackWrapper by a stream.*/
    private InputStream             	 m_input = null;
    /**Use to transfer data from connection to CallbackWrapper by a stream.*/
    private ByteArrayOutputStream   	 m_output = null;
    
    /**
     * RequestSender constructor, use the Request and the Handler for initialize attributes.
     * @param request The request to send.
     * @param callback The listener to call as callback for the host response.
     * @param nativePtr Pointer to the equivalent native object.
     * @param handler The handler the callbacks are posted to.
     * @param timeout The connect timeout in seconds.
     */
    protected RequestSender(Request request, ResponseListener callback, long nativePtr, Handler handler, float timeout)
    {
        m_request   = request;
        m_callback  = callback;

        ++m_nbInstance;
        
        m_wrapperDone   = new CallbackWrapperDone(callback);
        m_wrapperFailed = new CallbackWrapperFail(callback);
        m_handler = handler;
        m_nativePtr = nativePtr;
        // Converts seconds to milliseconds, e.g. 2.5 gives 2500; it is cast to int when applied.
        m_timeout = timeout*1000;
        m_canceled = false;
    }
       
    public void cancel()
    {
    	m_canceled = true;
    }
    
    public void disconnect()
    {
        try
        {
            if (m_connexion != null)
            {
                m_connexion.disconnect();
            }

            if (m_output != null)
            {
                m_output.flush();
                m_output.close();
            }

            if (m_input != null)
            {
                m_input.close();
            }

            m_input = null;
            m_output = null;
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

    }
    
    @Override
    protected void finalize() 
        throws Throwable
    {
        super.finalize();
    }
    
    @Override
    public void run()
    {
    	if(!m_canceled)
    	{	
	        try
	        {     		
	            // Parameters go in the query of a GET and in the form-encoded body of a POST.
	            String params = getRequestParams();
	            URL url = new URL( m_request.getUsePost() || params.isEmpty() ? m_request.getUrl()
	                    : m_request.getUrl() + (m_request.getUrl().indexOf('?') < 0 ? "?" : "&") + params );
	            // openConnection does not connect; properties must be set before connect() below.
	            m_connexion = (HttpURLConnection) url.openConnection();
	
	            m_connexion.setConnectTimeout((int) m_timeout);
	            
	            this.setRequestHeaders();
	            
	            if (m_request.getUsePost())
	            {
	                m_connexion.setDoOutput(true);
	                // The body is written after the headers, as writing it connects.
	                OutputStream body = m_connexion.getOutputStream();
	                body.write(params.getBytes("UTF-8"));
	                body.close();
	            }
	
	            // might be -1: server did not report the length
	            int lengthOfFile = m_connexion.getContentLength();
	
	            //connect
	            m_connexion.connect();
	
	            // download the file
	            m_input = new BufferedInputStream(m_connexion.getInputStream());
	            m_output = new ByteArrayOutputStream();
	
	            byte data[] = new byte[1024];
	            
	    		int count;

		        this.fireOnStarted( m_nativePtr, m_request.getUrl()  );
	            
	            // Cancellation is only checked after a chunk arrives, so a blocked read is not
	            // interrupted.
	            while ((count = m_input.read(data)) != -1)
	            {
	            	if( m_canceled)
	            	{	
	                    disconnect();
	                    return;
	            	}
	            	
	                // publishing the progress: a new wrapper each time, as the one posted before may
	                // not have run yet.
	                m_wrapperProgress = new CallbackWrapperProgress(m_callback);
	                m_wrapperProgress.setData(m_output.size() + count, lengthOfFile);
	                m_wrapperProgress.setRequest(m_request.getUrl());
	                
	                
	                m_handler.post(m_wrapperProgress);
	                
	                m_output.write(data, 0, count);	                             
	            }
	            
	            // Decodes the body with the platform default charset.
	            m_wrapperDone.setResponse(m_output.toString(), m_connexion.getResponseCode());
	            m_wrapperDone.setRequest(m_request.getUrl());
	            
                
	            m_handler.post(m_wrapperDone);
                
                // Also called again in finally; disconnect clears the streams, so the second call
                // only disconnects again.
                disconnect();
	        }
	        catch (MalformedURLException e)
	        {
                m_wrapperFailed.setRequest(m_request.getUrl());
	            
                if (m_connexion != null)
                {
                    try
                    {
                        m_wrapperFailed.setStatusCode(m_connexion.getResponseCode());
                    }
                    catch (IOException e1)
                    {
                        e1.printStackTrace();
                    }
                }
	            
	            m_handler.post(m_wrapperFailed);
	        }
	        catch (java.net.ConnectException e)
	        {
                m_wrapperFailed.setRequest(m_request.getUrl());
                
	            try
                {
	            	// m_connexion can be null if the failure happened before openConnection
	            	// returned.
	            	m_wrapperFailed.setStatusCode(m_connexion.getResponseCode());
                }
                catch (IOException e1)
                {
                    e1.printStackTrace();
                }
	            
	        	m_handler.post(m_wrapperFailed);
	        }
            catch (java.net.UnknownHostException e)
            {
                m_wrapperFailed.setRequest(m_request.getUrl());
                // An unknown host has no HTTP status, so 408 is reported in its place.
                m_wrapperFailed.setStatusCode(HttpURLConnection.HTTP_CLIENT_TIMEOUT);
                
                m_handler.post(m_wrapperFailed);
            }
	        catch (java.io.IOException e)
	        {
                m_wrapperFailed.setRequest(m_request.getUrl());
                
                try
                {
	            	// Asking for the status can itself throw; the status then stays at whatever
	            	// the wrapper held before.
	            	m_wrapperFailed.setStatusCode(m_connexion.getResponseCode());
                }
                catch (IOException e1)
                {
                    e1.printStackTrace();
                }
                
	        	m_handler.post(m_wrapperFailed);
	        }
            finally
            {
                disconnect();
            }
    	}
    }
    
    private int getStatusCode()
    {
        int statusCode = 0;

        try
        {
            statusCode = m_connexion.getResponseCode();
        }
        catch (IOException e1)
        {
            e1.printStackTrace();
        }
        
        return statusCode;
    }
    
    /**
     * Encode the request parameters as "key=value" pairs joined by "&", for a query or a form body.
     * @return The encoded parameters, empty if there are none.
     */
    private String getRequestParams() throws IOException
    {
        StringBuilder params = new StringBuilder();
        Set<String> keys = m_request.getRequestParams().keySet();
        Iterator<String> it = keys.iterator();

        while (it.hasNext())
        {
            String key = it.next();
            String value = m_request.getRequestParams().get(key);
            params.append(params.length() == 0 ? "" : "&").append(URLEncoder.encode(key, "UTF-8"))
                  .append("=").append(URLEncoder.encode(value, "UTF-8"));
        }
        return params.toString();
    }
    
    /**
     * Fill the header of Http connection by collecting values from the Request object.
     */
    private void setRequestHeaders()
    {
        Set<String> keys = m_request.getRequestHeaders().keySet();
        Iterator<String> it = keys.iterator();

        while (it.hasNext())
        {
            String key   = it.next();
            String value = m_request.getRequestHeaders().get(key);
            m_connexion.setRequestProperty(key, value);
        }
    }
    
    /**
     * Get the shared http client.
     * @return The shared HttpClient object.
     */
    private HttpClient getClient()
    {
        return httpClient;
    }
    
    /**
     * Send platform dependent event when the download starts.
     * @param nativePtr Pointer to the native object.
     * @param url The url of the request.
     */
    native void fireOnStarted(long nativePtr, String url);

    /**
     * Send platform dependent event about the download progress.
     * @param nativePtr Pointer to the native object.
     * @param url The url of the request.
     * @param size The amount of data already downloaded.
     * @param total The total length.
     */
    native void fireOnProgress(long nativePtr, String url, long size, long total);

}
