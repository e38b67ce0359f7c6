package net.evtanor.BtoLib.connection;

import java.util.HashMap;
import java.util.Map;

public class Request
{
    /**Url of request.*/
    private String                 m_urlRequest;
    /**Update value if user want to use POST refer to HTTP.*/
    private boolean                m_usePost;
    /**Key which identifies a parameter of the request as attribute name (like GET).*/
    private Map<String, String>    m_requestParams = new HashMap<String, String>();
    /**Key which identifies a header attribute value of the request.*/
    private Map<String, String>    m_requestHeaders= new HashMap<String, String>();
    
    /**
     * Add a parameter to the request, refer to HTTP GET protocol.
     * @param key The name you look up.
     * @param value The value of the parameter.
     */
    public void addRequestParam(String key, String value)
    {
        m_requestParams.put(key, value);
    }
    
    /**
     * Add a value to a HTTP header field defines the glob properties of the request.
     * @param key The name you look up.
     * @param value The header field.
     */
    public void addRequestHeader(String key, String value)
    {
        m_requestHeaders.put(key, value);
    }
    
    /**   
     * Set the attribute use post that permit to differentiation of Get and Post request.
     * @param usePost if equal to true, the request will be sent by POST method otherwise 
     * GET is used as default.
     */
    public void setUsePost(boolean usePost)
    {
        m_usePost = usePost;
    }
    
    /**
     * Set the url of the request.
     * @param url The new url.
     */
    public void setUrl(String url)
    {
        m_urlRequest = url;
    }
    
    /**
     * Getter for the current url.
     * @return The current urlRequest;
     */
    public String getUrl()
    {
        return m_urlRequest;
    }
    
    /**
     * Getter for use post.
     * @return A boolean. If true, POST method is used for this request.
     */
    public boolean getUsePost()
    {
        return m_usePost;
    }
    
    /**
     * Getter for the current requestParams list.
     * @return The current requestParams.
     */
    public Map<String, String> getRequestParams()
    {
        // Returns the live map, so changes by the caller affect the request.
        return m_requestParams;
    }
    
    /**
     * Getter for the current requestHeaders list.
     * @return The current requestHeaders.
     */
    public Map<String, String> getRequestHeaders()
    {
        return m_requestHeaders;
    }
}
