// Small working replacement of the embedded analytics SDK's class of this name.
package com.evriza.capptain;

/** Asks the server for its time (the epoch), sent once connected. */
public final class EpochRequest extends XmlRequest {
    public String toXml() {
        return "<epoch xmlns='" + NS + "'/>";
    }
}
