// Small working replacement of the embedded analytics SDK's class of this name.
package com.evriza.capptain;

import android.content.Context;
import android.content.SharedPreferences;

import com.evriza.capptain.android.service.AppContext;
import com.evriza.capptain.android.service.DeviceJidResolver;

import java.util.LinkedList;

/**
 * Sends one package's packets through the client: in order, kept while the client is not
 * connected and sent once it is (after the connection delay), in bursts when a burst threshold is
 * set. Each analytics packet goes out as a message with id "appId:number" and the package's
 * packageName element; the server answers with an appID message of that id (handleResponse).
 * Its states carry the C2DM registration id to the server.
 */
public final class MessageSender {
    /** A state of the registration: each event gives the next state. */
    abstract class SenderState extends BaseChainableBuilder {
        /** The sender goes on (reconnected). */
        public EventBuilder nextState() {
            return fallbackState();
        }

        /** A registration id given for the request of that number. */
        public EventBuilder onRegistrationIdReceived(String registrationId, int requestId) {
            return this;
        }

        /** The sender stops (killed). */
        public EventBuilder idleState() {
            return idle;
        }

        /** Registered once an id is known, else waiting for one. */
        EventBuilder fallbackState() {
            return registrationId == null ? waiting : registered;
        }
    }

    /** Sends a payload that waited for the registration id. */
    final class Transport {
        void send(Payload payload, String registrationId) {
            MessageSender.this.send(payload.withRegistrationId(registrationId));
            if (pendingPayload == payload)
                pendingPayload = null;
        }
    }

    private final CapptainClient client;
    private final String packageName;
    private String appKey;
    private final BinderBackend backend;
    private final LinkedList queue = new LinkedList();
    private int packetCount;
    private boolean killed;
    private boolean unbound;
    private long burstThreshold;
    private long connectionDelay;
    private boolean flushPending;
    private final Runnable flushTask = new Runnable() {
        public void run() {
            flush();
        }
    };

    /** The package's registration preferences (null without a context). */
    final SharedPreferences preferences;
    /** The number of the registration request in effect. */
    int registrationRequestId;
    String registrationId;
    /** Number of the last packet carrying the registration id. */
    private int registrationPacket = -1;
    Payload pendingPayload;
    final Transport transport = new Transport();

    /** Killed: ignores everything. */
    final EventBuilder idle = new SenderState() {
        public EventBuilder nextState() {
            return this;
        }

        public String toString() {
            return "Idle";
        }
    };
    /** The id is known: a new one is cached and sent. */
    final EventBuilder registered = new SenderState() {
        public EventBuilder onRegistrationIdReceived(String id, int requestId) {
            registrationId = id;
            applyRegistrationId();
            sendRegistrationPacket();
            return this;
        }

        public String toString() {
            return "Registered";
        }
    };
    private final EventBuilder waiting = new C2dmRegistrationState(this);
    EventBuilder state = waiting;

    MessageSender(CapptainClient client, String packageName, String appKey, BinderBackend backend) {
        this.client = client;
        this.packageName = packageName;
        this.appKey = appKey;
        this.backend = backend;
        Context context = AppContext.getContext();
        preferences = context == null ? null
                : context.getSharedPreferences("capptain.c2dm." + packageName, Context.MODE_PRIVATE);
    }

    /** The key of this sender's packet ids: its app key, else its package. */
    String getAppId() {
        return appKey != null ? appKey : packageName;
    }

    public void setAppKey(String appKey) {
        client.sendersByAppId.remove(getAppId());
        this.appKey = appKey;
        client.sendersByAppId.put(getAppId(), this);
    }

    /** Connected packets are sent in bursts at most this often (0: at once). */
    public void setBurstThreshold(long burstThreshold) {
        this.burstThreshold = burstThreshold;
    }

    /** Once the client connects, queued packets wait this long (0: none). */
    public void setConnectionDelay(long connectionDelay) {
        this.connectionDelay = connectionDelay;
    }

    /** Sends an analytics element in a message to the server; gives its number (-1 once killed). */
    public int send(PackageNameExtension extension) {
        XmppMessage message = new XmppMessage(null);
        message.addExtension(extension);
        return send(message);
    }

    /** Sends a message (to the server when it has no address); gives its number (-1 once killed). */
    public int send(XmppMessage message) {
        if (killed)
            return -1;
        int number = ++packetCount;
        if (message.getId() == null)
            message.setId(getAppId() + ":" + number);
        PackageNameExtension target = new PackageNameExtension("packageName");
        target.setAttribute("packageName", packageName);
        message.addExtension(target);
        queue.add(message);
        if (client.isConnected())
            scheduleFlush(burstThreshold);
        return number;
    }

    /** Resolves the device's JID, then sends it the message (title as subject). */
    public void sendToDevice(String deviceId, final String title, final String text) {
        DeviceJidResolver.resolve(deviceId, new DeviceJidResolver.ResolveCallback() {
            public void onResolved(String jid) {
                XmppMessage message = new XmppMessage(jid);
                message.setSubject(title);
                PackageNameExtension payload = new PackageNameExtension("deviceMessage");
                payload.setText(text);
                message.addExtension(payload);
                send(message);
            }
        });
    }

    /** The app's C2DM registration id, handed to the current state. */
    public void sendRegistrationId(String id) {
        state = ((SenderState) state).onRegistrationIdReceived(id, registrationRequestId);
    }

    /** Caches the registration id; a new one is not acknowledged yet. */
    void applyRegistrationId() {
        if (preferences != null && !registrationId.equals(preferences.getString("c2dmRegistrationId", null)))
            preferences.edit().putString("c2dmRegistrationId", registrationId)
                    .putBoolean("c2dmRegistrationIdAcked", false).commit();
    }

    /** From now on ids go through the registered state. */
    void processRegistrationId() {
        state = registered;
    }

    private void sendRegistrationPacket() {
        PackageNameExtension packet = new PackageNameExtension("c2dm");
        packet.setText(registrationId);
        registrationPacket = send(packet);
    }

    /** The server answered the packet of that number; the registration id's answer acknowledges it. */
    public void handleResponse(int number) {
        if (number == registrationPacket && preferences != null
                && registrationId.equals(preferences.getString("c2dmRegistrationId", null)))
            preferences.edit().putBoolean("c2dmRegistrationIdAcked", true).commit();
    }

    /** The binder's intents are gone: tell it once every queued packet is sent. */
    public void unbind() {
        unbound = true;
        if (queue.isEmpty())
            notifyFlushed();
    }

    /** An intent came back: no flushed notice any more. */
    public void bind() {
        unbound = false;
    }

    /** Stops this sender for good: nothing more is sent and the binder hears its channel is invalid. */
    public void kill() {
        killed = true;
        queue.clear();
        CapptainClient.handler.removeCallbacks(flushTask);
        state = ((SenderState) state).idleState();
        backend.onChannelInvalid();
    }

    /** Serves the package again through the client (after the channel was detached). */
    public void reconnect() {
        if (killed)
            return;
        client.activeSenders.add(this);
        client.sendersByAppId.put(getAppId(), this);
        state = ((SenderState) state).nextState();
        if (client.isConnected())
            scheduleFlush(connectionDelay);
    }

    /** The client connected. */
    void onConnected() {
        if (!killed)
            scheduleFlush(connectionDelay);
    }

    private void scheduleFlush(long delay) {
        if (delay <= 0) {
            flush();
        } else if (!flushPending) {
            flushPending = true;
            CapptainClient.handler.postDelayed(flushTask, delay);
        }
    }

    private void flush() {
        CapptainClient.handler.removeCallbacks(flushTask);
        flushPending = false;
        if (killed || !client.isConnected())
            return;
        while (!queue.isEmpty()) {
            Packet packet = (Packet) queue.removeFirst();
            if (packet.getTo() == null)
                packet.setTo(client.jid);
            client.sendPacket(packet);
        }
        if (unbound)
            notifyFlushed();
    }

    private void notifyFlushed() {
        CapptainClient.handler.post(new Runnable() {
            public void run() {
                if (unbound && !killed)
                    backend.onChannelUnboundAndFlushed();
            }
        });
    }
}
