// Small working replacement of the embedded analytics SDK's class of this name.
package com.evriza.capptain;

/** A message stanza with its type, subject, body, thread and extensions. */
public final class XmppMessage extends Packet {
    public enum MessageType {
        NORMAL, CHAT, GROUPCHAT, HEADLINE, ERROR;

        /** The type of that name; an unknown or null name throws. */
        public static MessageType fromString(String type) {
            return valueOf(type.toUpperCase(java.util.Locale.US));
        }

        public String toString() {
            return name().toLowerCase(java.util.Locale.US);
        }
    }

    private MessageType type = MessageType.NORMAL;
    private String subject;
    private String body;
    private String thread;

    public XmppMessage(String to) {
        setTo(to);
    }

    public MessageType getType() {
        return type;
    }

    public void setType(MessageType type) {
        this.type = type;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public String getThread() {
        return thread;
    }

    public void setThread(String thread) {
        this.thread = thread;
    }

    public String toStanza() {
        StringBuilder sb = new StringBuilder("<message");
        sb.append(attr("id", getId())).append(attr("to", getTo())).append(attr("type", type.toString())).append('>');
        if (subject != null)
            sb.append("<subject>").append(XmlEscaper.escape(subject)).append("</subject>");
        if (body != null)
            sb.append("<body>").append(XmlEscaper.escape(body)).append("</body>");
        if (thread != null)
            sb.append("<thread>").append(XmlEscaper.escape(thread)).append("</thread>");
        return sb.append(extensionsXml()).append("</message>").toString();
    }
}
