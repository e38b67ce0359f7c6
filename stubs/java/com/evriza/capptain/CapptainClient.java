// Small working replacement of the embedded analytics SDK's class of this name.
package com.evriza.capptain;

import android.os.Bundle;
import android.os.Handler;

import com.evriza.capptain.android.service.AppContext;
import com.evriza.capptain.android.service.XmppDiscovery;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.logging.Logger;

import org.xmlpull.v1.XmlPullParser;

/**
 * The service's connection to the analytics server. It runs the connection states (each event goes
 * to the current state, which returns the next one), all on the shared handler: discovery and the
 * stanza connection are opened off that thread, the runner thread reads the incoming stanzas, and
 * each outcome comes back to the state on the handler. Packets received go to the AppIdPacketHandler
 * and to the service's XmppCallbacks; the senders (one per package) send through it.
 */
public final class CapptainClient implements PacketListener {
    /** The shared handler every state event runs on. */
    static Handler handler = AppContext.getHandler();

    /** A ping after this long without any packet from the server... */
    static final long PING_INTERVAL = 5 * 60 * 1000L;
    /** ...and a server timeout when nothing came this long after it. */
    static final long PING_TIMEOUT = 60 * 1000L;

    final Logger events = Logger.getLogger("capptain.client");

    private final String deviceId;
    private final int instance;
    private final Bundle deviceInfo;
    private final XmppCallbacks callbacks;

    ClientState state;
    final ClientState uninitState = new UninitState(this);
    final ClientState disconnectedState = new DisconnectedState(this);
    final ClientState connectingState = new ConnectingState(this);
    final ClientState connectedState = new ConnectedState(this);
    final ClientState invalidState = new InvalidClientState(this);
    final ClientState killedState = new KilledState(this);

    boolean networkAvailable;
    Bundle networkInfo;
    private boolean initialized;
    /** Delay of the next connection retry (null after a success). */
    Long retryDelay;
    long connectStartTime;
    /** The server's address (its domain), known once connected. */
    String jid;

    ParseRequest parseRequest;
    Thread runner;
    /** The connection being opened. */
    Future pendingRetry;
    final XmlCodec inputHandler = new StanzaCodec();
    /** Messages, and answers to this client's requests, reach the listener. */
    final PacketFilter packetFilter = new PacketFilter() {
        public boolean accept(Packet packet) {
            return packet instanceof XmppMessage || ((XmlRequest) packet).getType() == XmlRequest.Type.RESULT
                    || ((XmlRequest) packet).getType() == XmlRequest.Type.ERROR;
        }
    };

    final Collection activeSenders = new LinkedHashSet();
    final Map sendersByAppId = new HashMap();
    private final PacketListener appIdHandler = new AppIdPacketHandler(this);
    private final DelayedTask pingTask = new AdvanceStateTask(this);
    private final DelayedTask timeoutTask = new RetryStateTask(this);
    /** Error reports waiting for the next connection. */
    private final List pendingReports = new ArrayList();
    private boolean up;
    private final ExecutorService connector = Executors.newSingleThreadExecutor(new ThreadFactory() {
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "Capptain connect");
            t.setDaemon(true);
            return t;
        }
    });

    public CapptainClient(String deviceId, int instance, Bundle deviceInfo, XmppCallbacks callbacks) {
        this.deviceId = deviceId;
        this.instance = instance;
        this.deviceInfo = deviceInfo;
        this.callbacks = callbacks;
        state = uninitState;
    }

    /** States share this: by default an event changes nothing; a close ends the client for good. */
    abstract class BaseState extends DefaultState {
        public ClientState onConnectionClosed() {
            stopScheduledTasks();
            return invalidState;
        }
    }

    /** Closes a connection's session off the handler's thread. */
    final class CloseTask {
        void execute(final ParseRequest request) {
            if (request == null)
                return;
            Thread t = new Thread(new Runnable() {
                public void run() {
                    request.close();
                }
            }, "Capptain close");
            t.setDaemon(true);
            t.start();
        }
    }

    /** The first call initializes the client; later ones request a connection, or disconnect without network. */
    public void setNetworkState(boolean available, Bundle info) {
        networkAvailable = available;
        networkInfo = info;
        if (!initialized) {
            initialized = true;
            state = state.onInitialized();
        } else if (available) {
            state = state.onConnectRequested();
        } else {
            state = state.onDisconnectNoNetwork();
        }
    }

    /** Ends the client: the connection closes and no event changes anything any more. */
    public void close() {
        state = state.onConnectionClosed();
        stopScheduledTasks();
        connector.shutdownNow();
    }

    public MessageSender createSender(String packageName, String appKey, BinderBackend backend) {
        MessageSender sender = new MessageSender(this, packageName, appKey, backend);
        activeSenders.add(sender);
        sendersByAppId.put(sender.getAppId(), sender);
        return sender;
    }

    boolean isConnected() {
        return up && state == connectedState;
    }

    /** Starts discovery and the connection in the background; the outcome goes to the state. */
    ClientState connect() {
        final ParseRequest request = new ParseRequest();
        parseRequest = request;
        runner = new Thread(new Runnable() {
            public void run() {
                readStream(request);
            }
        }, "Capptain runner " + instance);
        runner.setDaemon(true);
        pendingRetry = connector.submit(new Runnable() {
            public void run() {
                openConnection(request);
            }
        });
        events.info("Connecting");
        return connectingState;
    }

    private boolean isCurrent(ParseRequest request) {
        return request == parseRequest && !request.isClosed() && !pendingRetry.isCancelled();
    }

    private void openConnection(final ParseRequest request) {
        Connection connection = null;
        try {
            XmppDiscoveryResult info = XmppDiscovery.resolveXmppInfo(deviceId);
            final String domain = info.getString("domain");
            connection = new Connection(info.getString("host"), info.getInt("port"));
            connection.open(domain, deviceId, deviceId);
            if (!request.setConnection(connection))
                return;
            handler.post(new Runnable() {
                public void run() {
                    if (!isCurrent(request)) {
                        new CloseTask().execute(request);
                        return;
                    }
                    jid = domain;
                    state = state.onConnected();
                    if (state == connectedState)
                        connectionUp();
                }
            });
        } catch (final Exception e) {
            if (connection != null)
                connection.close(false);
            handler.post(new Runnable() {
                public void run() {
                    if (isCurrent(request))
                        state = state.onConnectionError(e);
                }
            });
        }
    }

    /** The runner: reads the stream until it ends; an end not asked for is a lost connection. */
    private void readStream(final ParseRequest request) {
        final ParseResult result = request.run();
        request.getConnection().close(false);
        handler.post(new Runnable() {
            public void run() {
                if (request == parseRequest && !request.isClosed()) {
                    events.warning("Stream ended: " + result.getError());
                    state = state.onConnectionLost();
                    new CloseTask().execute(request);
                }
            }
        });
    }

    private void connectionUp() {
        up = true;
        resetKeepAlive();
        callbacks.onConnected();
        for (Iterator it = pendingReports.iterator(); it.hasNext();) {
            XmppMessage report = new XmppMessage(jid);
            report.addExtension((XmlNode) it.next());
            sendPacket(report);
        }
        pendingReports.clear();
        for (Iterator it = new ArrayList(activeSenders).iterator(); it.hasNext();)
            ((MessageSender) it.next()).onConnected();
    }

    private void connectionDown() {
        if (up) {
            up = false;
            callbacks.onDisconnected();
        }
    }

    /** Ends the connection gracefully (the CloseTask does the I/O). */
    void closeConnection() {
        if (parseRequest != null)
            parseRequest.end(true);
        connectionDown();
    }

    /** Drops the connection without ending the stream (the CloseTask closes the socket). */
    void disconnectTransport() {
        if (parseRequest != null)
            parseRequest.end(false);
        connectionDown();
    }

    void stopScheduledTasks() {
        pingTask.cancel();
        timeoutTask.cancel();
    }

    private void resetKeepAlive() {
        pingTask.schedule(PING_INTERVAL);
        timeoutTask.schedule(PING_INTERVAL + PING_TIMEOUT);
    }

    void sendPacket(Packet packet) {
        if (parseRequest != null)
            parseRequest.write(packet.toStanza());
    }

    /** Keeps an error report (group and details) to send once connected. */
    void reportError(String group, XmppDiscoveryResult details) {
        events.warning("Error " + group + ": " + details);
        PackageNameExtension report = new PackageNameExtension("errorReport");
        report.setAttribute("group", group);
        report.setContent(details.toString());
        pendingReports.add(report);
    }

    /** From the runner: a packet passed the filter. */
    public void onPacket(final Packet packet) {
        appIdHandler.onPacket(packet);
        handler.post(new Runnable() {
            public void run() {
                if (isConnected())
                    dispatch(packet);
            }
        });
    }

    private void dispatch(Packet packet) {
        resetKeepAlive();
        if (packet instanceof XmlRequest) {
            if ("epoch".equals(packet.getId()))
                events.info("Epoch answered after " + (System.currentTimeMillis() - connectStartTime) + " ms");
            return;
        }
        XmppMessage message = (XmppMessage) packet;
        if (message.getExtension("appID", Packet.NS) != null)
            return;
        PackageNameExtension target = (PackageNameExtension) message.getExtension("packageName", Packet.NS);
        String packageName = target == null ? null : target.getPackageName();
        PackageNameExtension push = (PackageNameExtension) message.getExtension("push", Packet.NS);
        PackageNameExtension device = (PackageNameExtension) message.getExtension("deviceMessage", Packet.NS);
        if (push != null)
            callbacks.onPushMessage(packageName, new PushMessage(push.getAttribute("id"), push.getValue(),
                    push.getAttribute("signature"), push.getAttribute("replyto")));
        else if (device != null)
            callbacks.onDeviceMessage(packageName, message.getFrom(), device.getValue(), message.getId());
        else
            callbacks.onXmppMessage(message);
    }

    /**
     * Reads the server's stanzas from the connection's parser: messages and iq (get and set are
     * answered at once), handed to the request's listener when its filter accepts them.
     */
    static final class StanzaCodec implements XmlCodec {
        public ParseResult transform(ParseRequest p, Writer w, Reader r) {
            XmlPullParser parser = p.getConnection().getParser();
            int count = 0;
            try {
                while (true) {
                    int event = parser.next();
                    if (event == XmlPullParser.END_DOCUMENT || (event == XmlPullParser.END_TAG && parser.getDepth() == 1))
                        return new ParseResult(null, count);
                    if (event != XmlPullParser.START_TAG || parser.getDepth() != 2)
                        continue;
                    Packet packet = readPacket(parser, w);
                    if (packet == null)
                        continue;
                    count++;
                    if (p.getPacketFilter() == null || p.getPacketFilter().accept(packet))
                        p.getPacketListener().onPacket(packet);
                }
            } catch (Exception e) {
                return new ParseResult(e, count);
            }
        }

        private static Packet readPacket(XmlPullParser parser, Writer w) throws Exception {
            String name = parser.getName();
            if ("error".equals(name) && Connection.STREAM_NS.equals(parser.getNamespace()))
                throw Connection.readStreamError(parser);
            Packet packet;
            if ("message".equals(name)) {
                XmppMessage message = new XmppMessage(parser.getAttributeValue(null, "to"));
                String type = parser.getAttributeValue(null, "type");
                if (type != null)
                    try {
                        message.setType(XmppMessage.MessageType.fromString(type));
                    } catch (RuntimeException e) {
                        // keep the default type
                    }
                packet = message;
            } else if ("iq".equals(name)) {
                XmlRequest iq = new XmlRequest();
                iq.setType(XmlRequest.Type.fromString(parser.getAttributeValue(null, "type")));
                packet = iq;
            } else {
                Connection.skip(parser);
                return null;
            }
            packet.setId(parser.getAttributeValue(null, "id"));
            packet.setFrom(parser.getAttributeValue(null, "from"));
            int depth = parser.getDepth();
            while (parser.next() != XmlPullParser.END_TAG || parser.getDepth() > depth) {
                if (parser.getEventType() != XmlPullParser.START_TAG || parser.getDepth() != depth + 1)
                    continue;
                String child = parser.getName();
                String ns = parser.getNamespace();
                if (packet instanceof XmlRequest) {
                    ((XmlRequest) packet).setChild(new XmlElement(parser));
                } else if ("body".equals(child) && !Packet.NS.equals(ns)) {
                    ((XmppMessage) packet).setBody(parser.nextText());
                } else if ("subject".equals(child) && !Packet.NS.equals(ns)) {
                    ((XmppMessage) packet).setSubject(parser.nextText());
                } else if ("thread".equals(child) && !Packet.NS.equals(ns)) {
                    ((XmppMessage) packet).setThread(parser.nextText());
                } else if ("appID".equals(child) && Packet.NS.equals(ns)) {
                    packet.addExtension(new AppInfoParser().parse(parser));
                    Connection.skip(parser);
                } else if (Packet.NS.equals(ns)) {
                    packet.addExtension(PackageNameExtension.parse(parser));
                } else {
                    packet.addExtension(new XmlElement(parser));
                }
            }
            if (packet instanceof XmlRequest && ((XmlRequest) packet).getType() != XmlRequest.Type.RESULT
                    && ((XmlRequest) packet).getType() != XmlRequest.Type.ERROR) {
                synchronized (w) {
                    w.write("<iq type='result'" + Packet.attr("id", packet.getId()) + Packet.attr("to", packet.getFrom()) + "/>");
                    w.flush();
                }
            }
            return packet;
        }
    }
}
