// Small working replacement of the embedded analytics SDK's class of this name.
package com.evriza.capptain;

/** What the client tells the service: connection changes and the messages received. */
public interface XmppCallbacks {
    void onConnected();

    void onDisconnected();

    void onPushMessage(String packageName, PushMessage pushMessage);

    void onDeviceMessage(String packageName, String from, String payload, String id);

    void onXmppMessage(XmppMessage message);
}
