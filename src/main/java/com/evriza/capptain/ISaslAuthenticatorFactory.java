package com.evriza.capptain;

/** An interface for a specific factory of SaslAuthenticator objects */
public interface ISaslAuthenticatorFactory {
    /**
     * Returns a newly created SaslAuthenticator instance.
     * 
     * @param conn connection instance.
     * @return the newly created SaslAuthenticator instance.
     */
    SaslAuthenticator createAuthenticator(Connection conn);
}
