/*
 * Fetches XMPP connection details for a device with one blocking HTTP GET to a discovery endpoint
 * and parses the text body into a result object. Request failures, a null body and parse errors
 * become XmppDiscoveryException.
 */
package com.evriza.capptain.android.service;

import com.evriza.capptain.ApiParseException;
import com.evriza.capptain.XmppDiscoveryResult;

import java.io.IOException;

import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;

public final class XmppDiscovery {

    /**
     * Exception raised whenever XMPP discovery goes wrong
     */
    public static final class XmppDiscoveryException extends Exception {
        /**
         * Sole constructor
         * @param message Error message explaining the exception
         * @param cause Underlying cause
         */
        public XmppDiscoveryException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    /**
     * Invoke the XMPP discovery API
     */
    public static XmppDiscoveryResult resolveXmppInfo(String deviceId) throws XmppDiscoveryException {
        try {
            final String DISCO_API_HOST = "api.prod.example";
            final String DISCO_API_PATH = "/xmpp-disco";
            // Build URL for synchronous discovery request
            HttpParams params = new BasicHttpParams();
            // A new client is made per call and shut down in the finally block whether the request
            // succeeds or fails.
            HttpClient client = new DefaultHttpClient(params);

            HttpGet get = new HttpGet("http://"+DISCO_API_HOST+DISCO_API_PATH+"?deviceID="+deviceId);

            String result;
            ResponseHandler<String> handler = new BasicResponseHandler();
            try {
                // BasicResponseHandler returns the body as a string and throws
                // HttpResponseException, an IOException, for status codes of 300 and above, so
                // those also land in the catch below.
                result = client.execute(get, handler);
            } catch (IOException e) {
                throw new XmppDiscoveryException("XMPP Disco failed", e);
            } finally {
                client.getConnectionManager().shutdown();
            }

            if (result == null) {
                throw new XmppDiscoveryException("HttpClient returned null", new NullPointerException());
            }
            try {
                return new XmppDiscoveryResult(result);
            } catch (ApiParseException e) {
                throw new XmppDiscoveryException("Failed to parse API response", e);
            }
        } catch (Throwable thrown) {
            // Every throwable, including the XmppDiscoveryException thrown above, leaves unchanged
            // through rethrowUnchecked; the throw keyword here only tells the compiler that this
            // path ends.
            throw rethrowUnchecked(thrown);
        }
    }

    // Rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so it never fails; the original throwable is thrown
        // as is, while the compiler treats it as unchecked.
        throw (T) thrown;
    }
}
