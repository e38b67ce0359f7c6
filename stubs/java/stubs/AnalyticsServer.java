// Stands in for the analytics server (discovery API and stanza server) on this machine.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the analytics server. Discovery: GET http://api.prod.example/xmpp-disco?deviceID=..
 * on port 80 (the address stubs/hosts gives that name) answers
 * {"domain":"analytics.example","host":"<address>","port":<stanza port>}, or the status
 * failDiscovery asks for. Stanzas: accepts the client's stream (answers its header, SASL auth with
 * success, iq get/set with a result, the epoch request with the time), keeps every stanza received
 * in order, and sends stanzas to the latest client.
 */
public final class AnalyticsServer {
    public static final String DOMAIN = "analytics.example";
    public static final String DISCOVERY_HOST = "api.prod.example";

    private HttpServer http;
    private ServerSocket stanzaSocket;
    private volatile int discoveryStatus;
    private volatile boolean answeringIq = true;
    private final List<String> received = new ArrayList<String>();
    private volatile Socket client;
    private volatile Writer clientWriter;
    private final AtomicInteger discoveries = new AtomicInteger();
    private final AtomicInteger connections = new AtomicInteger();

    public synchronized void start() throws IOException {
        InetAddress address = InetAddress.getByName(DISCOVERY_HOST);
        stanzaSocket = new ServerSocket(0, 50, address);
        http = HttpServer.create(new InetSocketAddress(address, 80), 0);
        http.createContext("/xmpp-disco", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                discoveries.incrementAndGet();
                int status = discoveryStatus;
                byte[] body = (status != 0 ? "{\"error\":" + status + "}"
                        : "{\"domain\":\"" + DOMAIN + "\",\"host\":\"" + stanzaSocket.getInetAddress().getHostAddress()
                                + "\",\"port\":" + stanzaSocket.getLocalPort() + "}").getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "application/json");
                exchange.sendResponseHeaders(status != 0 ? status : 200, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        http.start();
        final ServerSocket listening = stanzaSocket;
        Thread acceptor = new Thread(new Runnable() {
            public void run() {
                while (!listening.isClosed()) {
                    try {
                        final Socket s = listening.accept();
                        connections.incrementAndGet();
                        Thread t = new Thread(new Runnable() {
                            public void run() {
                                serve(s);
                            }
                        }, "AnalyticsServer client");
                        t.setDaemon(true);
                        t.start();
                    } catch (IOException e) {
                        return;
                    }
                }
            }
        }, "AnalyticsServer accept");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public synchronized void stop() {
        if (http != null)
            http.stop(0);
        http = null;
        try {
            if (stanzaSocket != null)
                stanzaSocket.close();
            dropConnection();
        } catch (IOException e) {
            // already closed
        }
    }

    /** Discovery answers this HTTP status from now on (0: answers normally again). */
    public void failDiscovery(int status) {
        discoveryStatus = status;
    }

    /** Whether iq get/set (ping, epoch) are answered (true at start; false lets the client time out). */
    public void answerIq(boolean answer) {
        answeringIq = answer;
    }

    /** Every stanza received so far, in order (stream header and end excluded). */
    public List<String> received() {
        synchronized (received) {
            return new ArrayList<String>(received);
        }
    }

    /** The first stanza received that contains the text, or null. */
    public String find(String text) {
        for (String stanza : received())
            if (stanza.contains(text))
                return stanza;
        return null;
    }

    /** Waits up to timeoutMillis for a stanza containing the text; null if none came. */
    public String awaitReceived(String text, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        String found;
        while ((found = find(text)) == null && System.currentTimeMillis() < end)
            Thread.sleep(10);
        return found;
    }

    public int discoveryCount() {
        return discoveries.get();
    }

    public int connectionCount() {
        return connections.get();
    }

    /** Sends a stanza to the latest client. */
    public void send(String stanza) throws IOException {
        write(clientWriter, stanza);
    }

    /** Closes the latest client's socket without ending its stream. */
    public void dropConnection() throws IOException {
        Socket s = client;
        if (s != null)
            s.close();
    }

    private static void write(Writer w, String xml) throws IOException {
        if (w == null)
            throw new IOException("No client connected");
        synchronized (w) {
            w.write(xml);
            w.flush();
        }
    }

    /** Splits the client's stream into its top-level stanzas and answers them. */
    private void serve(Socket s) {
        try {
            Reader in = new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8);
            Writer out = new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8);
            client = s;
            clientWriter = out;
            StringBuilder tag = new StringBuilder();
            StringBuilder stanza = new StringBuilder();
            boolean inTag = false;
            int depth = 0;
            int c;
            while ((c = in.read()) != -1) {
                char ch = (char) c;
                if (!inTag) {
                    if (ch == '<') {
                        inTag = true;
                        tag.setLength(0);
                        tag.append(ch);
                    } else if (depth >= 2) {
                        stanza.append(ch);
                    }
                    continue;
                }
                tag.append(ch);
                if (ch != '>')
                    continue;
                inTag = false;
                String t = tag.toString();
                if (t.startsWith("<?"))
                    continue;
                if (t.startsWith("</")) {
                    depth--;
                    if (depth == 0)
                        break;
                    stanza.append(t);
                    if (depth == 1) {
                        onStanza(out, stanza.toString());
                        stanza.setLength(0);
                    }
                } else if (depth == 0) {
                    depth = 1;
                    write(out, "<?xml version='1.0'?><stream:stream xmlns='jabber:client' xmlns:stream="
                            + "'http://etherx.jabber.org/streams' from='" + DOMAIN + "' id='s" + connections.get()
                            + "' version='1.0'><stream:features><mechanisms xmlns='urn:ietf:params:xml:ns:xmpp-sasl'>"
                            + "<mechanism>PLAIN</mechanism></mechanisms></stream:features>");
                } else {
                    stanza.append(t);
                    if (!t.endsWith("/>"))
                        depth++;
                    else if (depth == 1) {
                        onStanza(out, stanza.toString());
                        stanza.setLength(0);
                    }
                }
            }
            write(out, "</stream:stream>");
        } catch (IOException e) {
            // the client went away
        } finally {
            try {
                s.close();
            } catch (IOException e) {
                // closed
            }
        }
    }

    private void onStanza(Writer out, String stanza) throws IOException {
        synchronized (received) {
            received.add(stanza);
        }
        // Any auth stanza gets success here, whatever its credentials, unlike a real XMPP server,
        // which checks them and answers failure when they do not match.
        if (stanza.startsWith("<auth")) {
            write(out, "<success xmlns='urn:ietf:params:xml:ns:xmpp-sasl'/>");
        } else if (answeringIq && stanza.startsWith("<iq") && (stanza.contains("type='get'") || stanza.contains("type='set'"))) {
            String id = attribute(stanza, "id");
            String epoch = stanza.contains("<epoch") ? "<epoch xmlns='urn:evriza:ermin:0'>" + System.currentTimeMillis()
                    + "</epoch>" : "";
            write(out, "<iq type='result' from='" + DOMAIN + "'" + (id == null ? "" : " id='" + id + "'") + ">" + epoch + "</iq>");
        }
    }

    /** The value of an attribute of the stanza's first tag (quoted with ' or "). */
    static String attribute(String stanza, String name) {
        int end = stanza.indexOf('>');
        String head = end < 0 ? stanza : stanza.substring(0, end);
        for (char quote : new char[] { '\'', '"' }) {
            int i = head.indexOf(" " + name + "=" + quote);
            if (i >= 0) {
                int from = i + name.length() + 3;
                return head.substring(from, head.indexOf(quote, from));
            }
        }
        return null;
    }

    /** Runs the stand-in until the process ends. */
    public static void main(String[] args) throws Exception {
        AnalyticsServer server = new AnalyticsServer();
        if (args.length > 0)
            server.failDiscovery(Integer.parseInt(args[0]));
        server.start();
        System.out.println("Analytics stand-in: discovery on http://" + DISCOVERY_HOST + "/xmpp-disco, stanzas on port "
                + server.stanzaSocket.getLocalPort());
        Thread.currentThread().join();
    }
}
