/*
 * Sender state that waits for the registration ID answering this sender's own request. A matching
 * reply stores and applies the ID, sends any pending payload with it, resends a cached ID not yet
 * acknowledged, and moves to the registered state. Other events fall back or go idle.
 */
package com.evriza.capptain;

/** Connected state that waits for the C2DM registration ID */
final class C2dmRegistrationState extends MessageSender.SenderState {
    C2dmRegistrationState(MessageSender messageSender) {
        messageSender.super();
        owner = messageSender;
    }

    @Override
    public String toString() {
        return "Connected";
    }

    @Override
    public EventBuilder nextState() {
        return fallbackState();
    }

    @Override
    public EventBuilder onRegistrationIdReceived(String registrationId, int requestId) {
        // If this registration ID has been received for this MessageSender
        if (requestId == owner.registrationRequestId) {
            owner.registrationId = registrationId;
            owner.applyRegistrationId();
            owner.processRegistrationId();
            // The pending payload is sent only after the new ID is stored, because that ID goes
            // out with it.
            if (owner.pendingPayload != null) owner.transport.send(owner.pendingPayload, owner.registrationId);
            // With no preferences this step is skipped. A cached ID whose acknowledgement flag is
            // unset, or was never written, is sent again.
            if (owner.preferences != null && !owner.preferences.getBoolean("c2dmRegistrationIdAcked", false)) {
                String cachedRegistrationId = owner.preferences.getString("c2dmRegistrationId", null);
                if (cachedRegistrationId != null)
                    owner.sendRegistrationId(cachedRegistrationId);
            }
            return owner.registered;
        } else {
            // A reply to a different request number leaves this state unchanged, so a stale answer
            // cannot register the sender.
            return this;
        }
    }

    @Override
    public EventBuilder idleState() {
        return owner.idle;
    }

    final private MessageSender owner;
}
