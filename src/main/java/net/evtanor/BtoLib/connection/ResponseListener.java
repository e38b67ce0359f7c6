package net.evtanor.BtoLib.connection;

/**
 * Interface to implement to become a request listener.
 * 
 *
 */
public interface ResponseListener
{
    /**
     * It will be call at the end of the request.
     * @param request The Url corresponding to the request.
     * @param response The String returned by the call (JSon, XML, Plain text).
     * @param statusCode The Http status code of the result.
     */
    void onResponseReceived(String request, String response, int statusCode);
    
    /**
     * Call when a request failed.
     * @param request The full request line.
     * @param statusCode The status of the header of the http response.
     */
    void onResponseFailed(String request, int statusCode);

    /**
     * Call when a request is in progress.
     * @param request The full request line.
     * @param size The number of bytes just received.
     * @param total The total length of the response.
     */
    void onResponseProgress(String request, int size, long total);
}
