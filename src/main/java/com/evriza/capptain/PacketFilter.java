/*
 * Predicate that decides whether a packet is accepted, for example by matching its id.
 */
package com.evriza.capptain;

public interface PacketFilter {
    boolean accept(final Packet packet);
}
