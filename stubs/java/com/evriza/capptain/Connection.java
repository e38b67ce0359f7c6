// Small working replacement of the embedded analytics SDK's class of this name.
package com.evriza.capptain;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * A stanza stream on a socket: opens the stream, authenticates with SASL, and sends stanzas.
 * Everything written goes through a TeeWriter.
 */
public final class Connection {
    static final String STREAM_NS = "http://etherx.jabber.org/streams";
    static final String SASL_NS = "urn:ietf:params:xml:ns:xmpp-sasl";

    private final Socket socket;
    private final TeeWriter writer;
    private final Reader reader;
    private XmlPullParser parser;

    public Connection(String host, int port) throws IOException {
        socket = new Socket();
        socket.connect(new InetSocketAddress(host, port), 30000);
        writer = new TeeWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8));
        reader = new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8);
    }

    public void send(String xml) throws IOException {
        synchronized (writer) {
            writer.write(xml);
            writer.flush();
        }
    }

    public TeeWriter getWriter() {
        return writer;
    }

    public Reader getReader() {
        return reader;
    }

    /** The parser reading the server's stream (set once open). */
    public XmlPullParser getParser() {
        return parser;
    }

    /** Opens the stream to the domain and authenticates; stream and SASL errors throw. */
    public void open(String domain, String username, String password) throws IOException {
        socket.setSoTimeout(30000);
        send("<?xml version='1.0'?><stream:stream to='" + XmlEscaper.escape(domain)
                + "' xmlns='jabber:client' xmlns:stream='" + STREAM_NS + "' version='1.0'>");
        try {
            parser = XmlParserFactory.getInstance().newPullParser();
            parser.setInput(reader);
            if (parser.nextTag() != XmlPullParser.START_TAG || !"stream".equals(parser.getName()))
                throw new XmppStreamException("No stream opened", null, null, null);
            SaslAuthenticator auth = new SaslAuthenticatorFactory().createAuthenticator(this);
            auth.sendAuth(username, password, domain);
            while (true) {
                parser.nextTag();
                String name = parser.getName();
                if ("success".equals(name)) {
                    skip(parser);
                    break;
                } else if ("challenge".equals(name)) {
                    auth.sendResponse(parser.nextText());
                } else if ("failure".equals(name)) {
                    String condition = parser.nextTag() == XmlPullParser.START_TAG ? parser.getName() : null;
                    throw new XmppStreamException("Authentication failed", new XmppErrorCondition(condition), null, null);
                } else if ("error".equals(name) && STREAM_NS.equals(parser.getNamespace())) {
                    throw readStreamError(parser);
                } else {
                    skip(parser);
                }
            }
        } catch (XmlPullParserException e) {
            throw new XmppStreamException("Bad stream", null, null, e);
        }
        socket.setSoTimeout(0);
    }

    /** Reads a stream:error element: its first child names the error. */
    static XmppStreamException readStreamError(XmlPullParser parser) throws IOException, XmlPullParserException {
        String code = parser.nextTag() == XmlPullParser.START_TAG ? parser.getName() : "undefined-condition";
        return new XmppStreamException("Stream error: " + code, null, new XmppStreamError(code), null);
    }

    /** Moves the parser from a start tag to its end tag. */
    static void skip(XmlPullParser parser) throws IOException, XmlPullParserException {
        int depth = parser.getDepth();
        while (parser.next() != XmlPullParser.END_TAG || parser.getDepth() > depth)
            ;
    }

    /** Ends the stream (gracefully: with its end tag first) and closes the socket. */
    public void close(boolean graceful) {
        if (graceful) {
            try {
                send("</stream:stream>");
            } catch (IOException e) {
                // already gone
            }
        }
        try {
            socket.close();
        } catch (IOException e) {
            // nothing left to close
        }
    }
}
