package com.evriza.capptain;

/**
 * Factory that creates SaslAuthenticatorImpl instances.
 */
public final class SaslAuthenticatorFactory implements ISaslAuthenticatorFactory {
    /**
     * Creates a SaslAuthenticator instance for the specified connection.
     * 
     * @param conn connection instance.
     * @return the authenticator instance.
     */
    @Override
    public SaslAuthenticator createAuthenticator(Connection conn) {
        // Each call builds a new authenticator bound to the given connection. Nothing is cached or
        // shared.
        return new SaslAuthenticatorImpl(conn);
    }
}
