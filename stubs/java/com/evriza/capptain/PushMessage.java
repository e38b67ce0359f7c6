// Small working replacement of the embedded analytics SDK's class of this name.
package com.evriza.capptain;

/** A push from the server: the push element's id, signature and replyto attributes and its text. */
public final class PushMessage {
    private final String id;
    private final String payload;
    private final String signature;
    private final String replyTo;

    public PushMessage(String id, String payload, String signature, String replyTo) {
        this.id = id;
        this.payload = payload;
        this.signature = signature;
        this.replyTo = replyTo;
    }

    public String getId() {
        return id;
    }

    public String getPayload() {
        return payload;
    }

    public String getSignature() {
        return signature;
    }

    public String getReplyTo() {
        return replyTo;
    }
}
