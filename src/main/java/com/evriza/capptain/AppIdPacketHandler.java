package com.evriza.capptain;

final class AppIdPacketHandler implements PacketListener {
    AppIdPacketHandler(CapptainClient owner) {
        this.owner = owner;
    }

    @Override
    public void onPacket(final Packet packet) {
        if (packet instanceof XmppMessage && packet.getExtension("appID", "urn:evriza:ermin:0") != null) {
            // Posted so that the sender lookup and response handling run on the shared handler's
            // thread, not the caller's.
            CapptainClient.handler.post(new Runnable() {
                @Override
                public void run() {
                    // The packet id must look like "<appId>:<number>". An app id with no sender
                    // here, a missing part or a non-numeric suffix answers nothing and is ignored.
                    String[] idParts = packet.getId().split(":");
                    MessageSender messageSender = (MessageSender) owner.sendersByAppId.get(idParts[0]);
                    if (messageSender != null && idParts.length > 1)
                        try {
                            messageSender.handleResponse(Integer.parseInt(idParts[1]));
                        } catch (NumberFormatException e) {
                            // not a packet number
                        }
                }
            });
        }
    }

    final CapptainClient owner;
}
