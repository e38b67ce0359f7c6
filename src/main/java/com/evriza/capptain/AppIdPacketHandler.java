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
                    // The packet id must look like "<appId>:<number>". A missing part or a
                    // non-numeric suffix throws inside the task.
                    String[] msgId = packet.getId().split(":");
                    MessageSender messageSender = (MessageSender) owner.sendersByAppId.get(msgId[0]);
                    messageSender.handleResponse(Integer.parseInt(msgId[1]));
                }
            });
        }
    }

    final CapptainClient owner;
}
