// Small working replacement of the embedded analytics SDK's class of this name.
package com.evriza.capptain;

/** A packet that waits for the registration id before it is sent; the id goes into its attribute. */
public final class Payload {
    private final PackageNameExtension extension;

    public Payload(PackageNameExtension extension) {
        this.extension = extension;
    }

    /** The packet to send, carrying the given registration id. */
    PackageNameExtension withRegistrationId(String registrationId) {
        extension.setAttribute("registrationId", registrationId);
        return extension;
    }
}
