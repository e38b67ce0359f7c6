/*
 * Client state while a connection attempt is in progress. A failed attempt is reported under an
 * error group, and a reconnect is scheduled with a delay that doubles from one minute up to one
 * hour. An HTTP 410 from discovery instead kills every active sender and ends in the killed state.
 * A successful attempt resets the delay, sends an epoch request, wires the parse request to the
 * client's input handler, filter and listener, starts the runner, and enters the connected state.
 */
package com.evriza.capptain;

import android.util.Log;

import com.evriza.capptain.android.service.XmppDiscovery.XmppDiscoveryException;

import java.util.Collection;

import org.apache.http.HttpStatus;
import org.apache.http.client.HttpResponseException;

final class ConnectingState extends CapptainClient.BaseState {
    ConnectingState(CapptainClient owner) {
        owner.super();
        this.owner = owner;
    }

    /**
     * Used by both the close and the no-network events: it cancels any pending retry and runs a
     * close task on the parse request.
     */
    private void reconnect() {
        owner.pendingRetry.cancel(true);
        owner.new CloseTask().execute(owner.parseRequest);
    }

    @Override
    public String toString() {
        return "Connecting";
    }

    @Override
    public ClientState onConnectionClosed() {
        reconnect();
        return super.onConnectionClosed();
    }

    @Override
    public ClientState onDisconnectNoNetwork() {
        reconnect();
        return owner.disconnectedState;
    }

    @Override
    public ClientState onConnectionError(Exception e) {
        // The default group strips a trailing Exception or Error from the class name, so
        // SocketTimeoutException gives "xmpp/SocketTimeout".
        String group = "xmpp/" + e.getClass().getSimpleName().replaceAll("(Exception|Error)$", "");
        if (e instanceof XmppDiscoveryException) {
            Throwable cause = e.getCause();
            if (cause != null && cause instanceof HttpResponseException) {
                int statusCode = ((HttpResponseException) cause).getStatusCode();
                // When discovery answers 410 Gone, all active senders are killed and no retry is
                // scheduled.
                if (statusCode == HttpStatus.SC_GONE) {
                    for (MessageSender msgSnd : (Collection<MessageSender>) owner.activeSenders)
                        msgSnd.kill();

                    return owner.killedState;
                }
                // Any other HTTP status gives a group such as "xmpp-disco/503".
                group = "xmpp-disco/" + statusCode;
            } else {
                group = "xmpp-disco";
            }
        } else if (e instanceof XmppStreamException) {
            XmppStreamException ex = (XmppStreamException) e;
            XmppErrorCondition cond = ex.getErrorCondition();
            if (cond != null)
                group = "xmpp/" + cond.getName();

            // The group becomes the stream error code, else the cause's class name, else the error
            // condition's name, else plain "xmpp".
            XmppStreamError err = ex.getStreamError();
            if (err != null)
                group = "xmpp/stream/" + err.getCode();
            else if (e.getCause() != null)
                group = "xmpp/" + e.getCause().getClass().getSimpleName().replaceAll("(Exception|Error)$", "");
            else if (cond == null)
                group = "xmpp";
        }

        XmppDiscoveryResult res = new XmppDiscoveryResult();
        try {
            res.put("stackTrace", Log.getStackTraceString(e));
        } catch (ApiParseException apiE) {
            // If the report cannot be built, the error is rethrown unchecked rather than being
            // dropped.
            throw new RuntimeException(apiE);
        }
        owner.reportError(group, res);

        // Initialize retry delay
        if (owner.retryDelay == null)
            owner.retryDelay = 60 * 1000L;
        else
            owner.retryDelay = Math.min(2L * owner.retryDelay, 60L * 60 * 1000L);


        // PostDelayed to reconnect
        CapptainClient.handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Successive failures space retries 60 s, 120 s, 240 s and so on, capped at
                // 3,600,000 ms. The retry fires only if the network is available at that moment;
                // otherwise the client stays disconnected.
                if (owner.networkAvailable) {
                    // The state is read when the retry fires, so the connect request goes to
                    // whatever state the client is in by then.
                    owner.state = owner.state.onConnectRequested();
                }
            }
        }, owner.retryDelay);
        return owner.disconnectedState;
    }

    @Override
    public ClientState onConnected() {
        // Reset retry delay
        owner.retryDelay = null;

        // Send an epoch request
        XmlRequest epochRequest = new EpochRequest();
        epochRequest.setType(XmlRequest.Type.GET);
        epochRequest.setTo(owner.jid);
        epochRequest.setId("epoch");
        owner.sendPacket(epochRequest);

        // Remember when the epoch request was sent
        owner.connectStartTime = System.currentTimeMillis();

        // If wiring the parse request or starting the runner throws, the connected state's
        // lost-link handling runs directly, which closes the connection and reconnects.
        try {
            owner.parseRequest.setInputHandler(owner.inputHandler);
            owner.parseRequest.setPacketFilter(owner.packetFilter);
            owner.parseRequest.setPacketListener(owner);
            // Start the runner
            owner.runner.start();
            return owner.connectedState;
        } catch (RuntimeException e) {
            // Disconnect directly before state has changed
            return owner.connectedState.onConnectionLost();
        }
    }

    final CapptainClient owner;
}
