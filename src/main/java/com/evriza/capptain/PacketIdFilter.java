package com.evriza.capptain;

/**
 * Filters for packets with a specific ID.
 */
public final class PacketIdFilter implements PacketFilter {
    private String packetId;

    /**
     * Creates a new packet ID filter. The packet ID must not be null.
     * 
     * @param packetId the packet ID.
     */
    public PacketIdFilter(String packetId) {
        // A null id is rejected here so that accept can call equals on it safely. Packets with a
        // null id then never match.
        if (packetId == null) {
            throw new IllegalArgumentException("Packet ID cannot be null.");
        }
        this.packetId = packetId;
    }

    @Override
    public boolean accept(Packet p) {
        return packetId.equals(p.getId());
    }

    @Override
    public String toString() {
        return "PacketIDFilter by id: " + packetId;
    }
}
