/*
 * Turns client callbacks into Android broadcasts for the apps using the service. Connection
 * changes go to every matching receiver. Push, device and XMPP messages are addressed to one
 * package by finding its receivers and sending each an explicit intent. The connected flag, set in
 * onConnected and cleared in onDisconnected, lets notifyConnected replay the connected state to a
 * package that binds later.
 */
package com.evriza.capptain.android.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Bundle;

import com.evriza.capptain.PackageNameExtension;
import com.evriza.capptain.PushMessage;
import com.evriza.capptain.XmppCallbacks;
import com.evriza.capptain.XmppExtension;
import com.evriza.capptain.XmppMessage;

import java.util.Collection;
import java.util.List;

public final class IntentBroadcaster implements XmppCallbacks {
    /**
     * Mirrors the last connection callback; false until onConnected runs.
     */
    private boolean connected;

    private static Intent buildConnectedIntent() {
        Context context = AppContext.get();
        Intent intent = new Intent("com.evriza.capptain.intent.action.CONNECTED");
        intent.putExtra("com.evriza.capptain.intent.extra.SERVICE_PACKAGE", context.getPackageName());
        return intent;
    }

    void notifyConnected(String packageName) {
        // Sends nothing while disconnected; a package that binds then learns of the connection
        // from the broadcast in onConnected.
        if (connected)
            sendToPackage(buildConnectedIntent(), packageName);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onConnected() {
        // Sent to every matching receiver before the flag is set.
        AppContext.get().sendBroadcast(buildConnectedIntent());
        connected = true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onDisconnected() {
        Context context = AppContext.get();
        Intent intent = new Intent("com.evriza.capptain.intent.action.DISCONNECTED");
        intent.putExtra("com.evriza.capptain.intent.extra.SERVICE_PACKAGE", context.getPackageName());
        context.sendBroadcast(intent);
        connected = false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onPushMessage(String packageName, PushMessage pushMessage) {
        // The push fields are nested in a single Bundle extra instead of being set as separate
        // extras.
        Bundle bundle = new Bundle();
        bundle.putString("id", pushMessage.getId());
        bundle.putString("payload", pushMessage.getPayload());
        bundle.putString("signature", pushMessage.getSignature());
        bundle.putString("replyto", pushMessage.getReplyTo());
        Intent intent = new Intent("com.evriza.capptain.intent.action.MESSAGE");
        intent.putExtra("com.evriza.capptain.intent.extra.MESSAGE", bundle);
        sendToPackage(intent, packageName);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onDeviceMessage(String packageName, String from, String payload, String id) {
        Intent intent = new Intent("com.evriza.capptain.intent.action.DEVICE_MESSAGE");
        intent.putExtra("payload", payload);
        intent.putExtra("from", from);
        intent.putExtra("id", id);
        sendToPackage(intent, packageName);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onXmppMessage(XmppMessage message) {
        // The package name travels as an extension and is removed from the message, so it does not
        // appear in the extensions bundle built below.
        PackageNameExtension packageNameExtension = (PackageNameExtension) message.getExtension("packageName", "urn:evriza:ermin:0");
        String packageName;
        if (packageNameExtension == null) {
            packageName = null;
        } else {
            packageName = packageNameExtension.getPackageName();
            message.removeExtension(packageNameExtension);
        }

        Intent intent = new Intent("com.evriza.capptain.intent.action.XMPP_MESSAGE");
        intent.putExtra("body", message.getBody());
        intent.putExtra("from", message.getFrom());
        intent.putExtra("id", message.getId());
        intent.putExtra("subject", message.getSubject());
        intent.putExtra("thread", message.getThread());
        intent.putExtra("type", message.getType().toString());
        Bundle extensions = new Bundle();
        // Extensions are keyed by name, so a later extension with the same name overwrites an
        // earlier one.
        for (XmppExtension ext : (Collection<XmppExtension>) message.getExtensions()) {
            extensions.putString(ext.getName(), ext.getValue());
        }
        intent.putExtra("extensions", extensions);
        if (packageName == null) {
            // Kept within this app's package, so other installed apps cannot read the message
            AppContext.get().sendBroadcast(intent.setPackage(AppContext.get().getPackageName()));
        } else {
            sendToPackage(intent, packageName);
        }
    }

    /**
     * Sends intent to specified package
     * @param intent Intent to send
     * @param packageName Package name of the app that receives the intent
     */
    public static void sendToPackage(Intent intent, String packageName) {
        Context context = AppContext.get();
        // Only matching receivers in the target package are used. Each one gets the same intent
        // with its component set explicitly, so two receivers mean two broadcasts and none means
        // nothing is sent. The intent keeps the component of the last receiver.
        List<ResolveInfo> receivers = context.getPackageManager().queryBroadcastReceivers(intent, 0);
        for (ResolveInfo ri : receivers) {
            ActivityInfo ai = ri.activityInfo;
            if (ai.packageName.equals(packageName)) {
                intent.setComponent(new ComponentName(packageName, ai.name));
                context.sendBroadcast(intent);
            }
        }
    }
}
