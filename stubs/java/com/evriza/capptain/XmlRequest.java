// Small working replacement of the embedded analytics SDK's class of this name.
package com.evriza.capptain;

/** An iq stanza; toXml gives its child element (none by default, or the one received). */
public class XmlRequest extends Packet {
    public enum Type {
        GET, SET, RESULT, ERROR;

        public static Type fromString(String type) {
            return valueOf(type.toUpperCase(java.util.Locale.US));
        }

        public String toString() {
            return name().toLowerCase(java.util.Locale.US);
        }
    }

    private Type type = Type.GET;
    private XmlNode child;

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    /** The child element received with this iq. */
    void setChild(XmlNode child) {
        this.child = child;
    }

    public String toXml() {
        return child == null ? null : child.getXml();
    }

    public String toStanza() {
        String xml = toXml();
        String head = "<iq" + attr("type", type.toString()) + attr("id", getId()) + attr("to", getTo());
        return xml == null ? head + "/>" : head + ">" + xml + "</iq>";
    }
}
