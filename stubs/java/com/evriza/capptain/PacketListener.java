// Small working replacement of the embedded analytics SDK's class of this name.
package com.evriza.capptain;

/** Hears of each packet received. */
public interface PacketListener {
    void onPacket(Packet packet);
}
