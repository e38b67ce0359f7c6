package com.evriza.capptain;

import java.io.IOException;

/**
 * An base class for all SaslAuthenticator implementations.
 */
public abstract class SaslAuthenticator {
    private Connection connection;

    /**
     * Builds the base class and sets the connection in the subclass.
     * 
     * @param conn the connection.
     */
    public SaslAuthenticator(Connection conn) {
        // Subclasses supply only mechanism text. Stanza framing and Base64 coding stay in the
        // final send methods.
        this.connection = conn;
    }

    /**
     * Returns the name of the authentication mechanism.
     * 
     * @return the name of the authentication mechanism.
     */
    protected abstract String mechanismName();

    /**
     * Build the first authentication element to send to the server. This element depends on the chosen authentication
     * mechanism.
     * 
     * @param username the username.
     * @param password the password.
     * @param host the host name where the user account resides.
     * @return the initial authentication element to be sent to the server, or null to send none.
     */
    protected abstract String buildInitialResponse(String username, String password, String host);

    /**
     * Generates an authentication element based on the challenge sent by the server.
     * 
     * @param challenge the decoded challenge sent by the server.
     * @return the authentication element to be sent to the server, or null to send none.
     */
    protected abstract String buildResponse(byte[] challenge);

    /**
     * Sends the auth element with the initial authentication text.
     * 
     * @param username the username.
     * @param password the password.
     * @param host the host name where the user account resides.
     * @throws java.io.IOException If a network error occurs while authenticating.
     */
    public final void sendAuth(String username, String password, String host) throws IOException {
        // Use SASL
        StringBuilder stanza = new StringBuilder();
        // mechanismName() goes into the attribute unescaped, so it must not contain quotes or
        // markup.
        stanza.append("<auth mechanism=\"").append(mechanismName());
        stanza.append("\" xmlns=\"urn:ietf:params:xml:ns:xmpp-sasl\">");
        // The initial response is Base64 encoded, so it needs no XML escaping. Null gives an empty
        // auth element.
        String authenticationText = buildInitialResponse(username, password, host);
        if (authenticationText != null)
            stanza.append(XmlEscaper.encodeBase64(authenticationText));
        stanza.append("</auth>");
        // Send the authentication to the server
        connection.send(stanza.toString());
    }

    /** Send SASL challenge-response */
    public final void sendResponse(String challenge) throws IOException {
        StringBuilder stanza = new StringBuilder();
        stanza.append("<response xmlns=\"urn:ietf:params:xml:ns:xmpp-sasl\">");
        // The server's challenge is Base64 decoded before buildResponse sees it, and the reply is
        // encoded again. A null reply sends an empty response element.
        String authenticationText = buildResponse(XmlEscaper.decodeBase64(challenge));

        if (authenticationText != null) {
            stanza.append(XmlEscaper.encodeBase64(authenticationText));
        }
        stanza.append("</response>");

        // Send the challenge response to the server
        connection.send(stanza.toString());
    }
}
