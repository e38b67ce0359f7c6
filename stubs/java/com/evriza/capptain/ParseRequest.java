// Small working replacement of the embedded analytics SDK's class of this name.
package com.evriza.capptain;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * One connection's session: the Connection once open, what reads its input (the input handler,
 * with the packet filter and listener it hands packets to), its writes in order on a thread of
 * their own, and its end.
 */
public final class ParseRequest {
    private Connection connection;
    private boolean closed;
    private boolean graceful = true;
    private XmlCodec inputHandler;
    private PacketFilter packetFilter;
    private PacketListener packetListener;
    private final ExecutorService output = Executors.newSingleThreadExecutor(new ThreadFactory() {
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "Capptain output");
            t.setDaemon(true);
            return t;
        }
    });

    public void setInputHandler(XmlCodec inputHandler) {
        this.inputHandler = inputHandler;
    }

    public void setPacketFilter(PacketFilter packetFilter) {
        this.packetFilter = packetFilter;
    }

    public void setPacketListener(PacketListener packetListener) {
        this.packetListener = packetListener;
    }

    public PacketFilter getPacketFilter() {
        return packetFilter;
    }

    public PacketListener getPacketListener() {
        return packetListener;
    }

    /** Keeps the opened connection; if this request already ended, the connection is closed. */
    synchronized boolean setConnection(Connection connection) {
        if (closed) {
            connection.close(false);
            return false;
        }
        this.connection = connection;
        return true;
    }

    public synchronized Connection getConnection() {
        return connection;
    }

    public synchronized boolean isClosed() {
        return closed;
    }

    /** Marks the end (no I/O): nothing more is written; close() then does the I/O. */
    synchronized void end(boolean graceful) {
        closed = true;
        this.graceful &= graceful;
    }

    /** Sends a stanza after those sent before; dropped once ended. */
    public synchronized void write(final String xml) {
        if (closed || connection == null)
            return;
        final Connection c = connection;
        output.execute(new Runnable() {
            public void run() {
                try {
                    c.send(xml);
                } catch (IOException e) {
                    // the reader sees the connection end
                }
            }
        });
    }

    /** Reads the input until the stream ends (on the calling thread). */
    public ParseResult run() {
        Connection c = getConnection();
        return inputHandler.transform(this, c.getWriter(), c.getReader());
    }

    /** Ends the stream after the pending writes and closes the connection. */
    public void close() {
        final Connection c;
        final boolean g;
        synchronized (this) {
            if (output.isShutdown())
                return;
            closed = true;
            c = connection;
            g = graceful;
            if (c != null)
                output.execute(new Runnable() {
                    public void run() {
                        c.close(g);
                    }
                });
            output.shutdown();
        }
    }
}
