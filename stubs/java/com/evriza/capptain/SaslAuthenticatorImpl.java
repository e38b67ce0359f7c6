// Small working replacement of the embedded analytics SDK's class of this name.
package com.evriza.capptain;

/** SASL PLAIN: the credentials as "\0user\0password"; a challenge gets them again. */
public final class SaslAuthenticatorImpl extends SaslAuthenticator {
    private String credentials;

    public SaslAuthenticatorImpl(Connection conn) {
        super(conn);
    }

    protected String mechanismName() {
        return "PLAIN";
    }

    protected String buildInitialResponse(String username, String password, String host) {
        credentials = "\0" + username + "\0" + password;
        return credentials;
    }

    protected String buildResponse(byte[] challenge) {
        return credentials;
    }
}
