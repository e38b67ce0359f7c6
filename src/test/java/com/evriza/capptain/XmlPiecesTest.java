/*
 * Unit checks for the pieces the connection is built from: XmlElement rewriting one element,
 * TeeWriter copying written text to its listeners, InflatingInputStream reading zlib data, the
 * SASL authenticator writing over a loopback socket, the GetAppIdRequest stanza, PacketIdFilter
 * matching ids and AppInfoParser reading attributes. Each test builds its input inline and
 * compares exact strings or bytes.
 */
package com.evriza.capptain;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.DeflaterOutputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xmlpull.v1.XmlPullParser;

import testutil.AppProcess;

/** The XML, SASL, zlib and packet pieces of the connection. */
@RunWith(RobolectricTestRunner.class)
public class XmlPiecesTest {
    @After
    public void tearDown() throws Exception {
        AppProcess.end();
    }

    @Test
    public void xmlElementRebuildsItsElementWithNamespacesAndEscaping() throws Exception {
        // Only the first element is kept; the trailing <after/> does not appear in getXml.
        XmlElement e = new XmlElement("<a xmlns='urn:x' k='1&amp;&quot;2'><b xmlns='urn:y'>t&lt;u</b>"
                + "<c>v&gt;</c></a><after/>");
        assertEquals("a urn:x", e.getName() + " " + e.getNamespace());
        // Namespace declarations keep their single quotes, while other attributes come back
        // double-quoted. Entities such as &amp;, &quot; and &lt; stay escaped in attributes and
        // text.
        assertEquals("<a xmlns='urn:x' k=\"1&amp;&quot;2\"><b xmlns='urn:y'>t&lt;u</b><c>v&gt;</c></a>", e.getXml());
    }

    @Test
    public void teeWriterHandsEachWrittenRangeToItsListeners() throws Exception {
        StringWriter out = new StringWriter();
        TeeWriter tee = new TeeWriter(out);
        List<String> heard = new ArrayList<>();
        // The same listener added twice still hears each write once, and a single removeListener
        // stops it.
        WriterListener listener = heard::add;
        tee.addListener(listener);
        tee.addListener(listener);
        // Offset 2 and length 3 of "abcdef" give "cde", and offset 1 and length 1 of "xyz" give
        // "y". Listeners get each range as written, and the wrapped writer gets the same text.
        tee.write("abcdef", 2, 3);
        tee.write("xyz".toCharArray(), 1, 1);
        tee.append('!');
        tee.removeListener(listener);
        // After removal, only the wrapped writer receives "gone".
        tee.write("gone");
        assertEquals(Arrays.asList("cde", "y", "!"), heard);
        assertEquals("cdey!gone", out.toString());
    }

    @Test
    public void inflatingInputStreamInflatesZlibDataAndRefusesCorruptData() throws Exception {
        StringBuilder text = new StringBuilder();
        // 500 numbered words make the text long enough that reading it in 100-byte chunks takes
        // many reads.
        for (int i = 0; i < 500; i++)
            text.append("stanza ").append(i).append(' ');
        byte[] plain = text.toString().getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        try (DeflaterOutputStream d = new DeflaterOutputStream(zipped)) {
            d.write(plain);
        }
        InputStream in = new InflatingInputStream(new ByteArrayInputStream(zipped.toByteArray()), (byte) 0);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[100];
        int n;
        while ((n = in.read(buffer, 0, buffer.length)) != -1)
            out.write(buffer, 0, n);
        assertArrayEquals(plain, out.toByteArray());

        byte[] corrupt = zipped.toByteArray();
        // Flips bits in two bytes of the compressed data. Reading must then end in a ZlibException
        // whose message starts with "inflating: ".
        corrupt[5] ^= 0x55;
        corrupt[6] ^= 0x55;
        try {
            InputStream bad = new InflatingInputStream(new ByteArrayInputStream(corrupt), (byte) 0);
            while (bad.read(buffer, 0, buffer.length) != -1)
                ;
            fail("corrupt data inflated");
        } catch (ZlibException expected) {
            assertTrue(expected.getMessage(), expected.getMessage().startsWith("inflating: "));
        }
    }

    @Test
    public void saslAuthenticatorSendsAuthAndResponseInBase64() throws Exception {
        // Port 0 lets the system pick a free loopback port; the accepted socket captures
        // everything the connection writes.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Connection connection = new Connection(server.getInetAddress().getHostAddress(), server.getLocalPort());
            Socket peer = server.accept();
            SaslAuthenticator auth = new SaslAuthenticatorFactory().createAuthenticator(connection);
            // Both auth and response carry base64 of NUL, user, NUL, password. Neither the domain
            // nor the challenge passed to sendResponse appears in the output.
            auth.sendAuth("dev", "pw", "analytics.example");
            auth.sendResponse(XmlEscaper.encodeBase64("challenge"));
            // Closing with true ends the stream with </stream:stream>. readAllBytes returns once
            // this side is closed, so the read sees the complete output.
            connection.close(true);
            String got = new String(peer.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            String credentials = XmlEscaper.encodeBase64("\0dev\0pw");
            assertEquals("<auth mechanism=\"PLAIN\" xmlns=\"urn:ietf:params:xml:ns:xmpp-sasl\">" + credentials + "</auth>"
                    + "<response xmlns=\"urn:ietf:params:xml:ns:xmpp-sasl\">" + credentials + "</response>"
                    + "</stream:stream>", got);
            assertEquals("\0dev\0pw", new String(XmlEscaper.decodeBase64(credentials), StandardCharsets.UTF_8));
            peer.close();
        }
    }

    @Test
    public void getAppIdRequestWritesBothForms() {
        // The package-and-signature constructor builds the android form of the request. The
        // single-string constructor puts its XML inside getAppID unchanged.
        GetAppIdRequest request = new GetAppIdRequest("com.example.app", "c2lnbg==");
        request.setId("a1");
        request.setTo("analytics.example");
        assertEquals("<iq type='get' id='a1' to='analytics.example'><getAppID xmlns='urn:evriza:ermin:0'><android>"
                + "<packageName>com.example.app</packageName><signature>c2lnbg==</signature></android></getAppID></iq>",
                request.toStanza());
        assertEquals("<getAppID xmlns='urn:evriza:ermin:0'><raw/></getAppID>", new GetAppIdRequest("<raw/>").toXml());
    }

    @Test
    public void packetIdFilterAndAppInfoParserPickAndReadTheirPackets() throws Exception {
        // Accepts only packets whose id equals the given one exactly. A packet with no id is
        // refused, and a null filter id throws IllegalArgumentException.
        PacketIdFilter filter = new PacketIdFilter("pkg:7");
        XmppMessage mine = new XmppMessage(null);
        mine.setId("pkg:7");
        XmppMessage other = new XmppMessage(null);
        other.setId("pkg:8");
        assertTrue(filter.accept(mine));
        assertFalse(filter.accept(other));
        assertFalse(filter.accept(new XmppMessage(null)));
        try {
            new PacketIdFilter(null);
            fail("null id accepted");
        } catch (IllegalArgumentException expected) {
        }

        XmlPullParser parser = XmlParserFactory.getInstance().newPullParser();
        parser.setInput(new StringReader("<appID xmlns='urn:evriza:ermin:0' appid='A1' packageName='com.x'/>"));
        // nextTag moves the parser onto the appID start tag, which is where parse begins.
        parser.nextTag();
        AppInfo info = (AppInfo) new AppInfoParser().parse(parser);
        assertEquals("A1 com.x", info.getAppId() + " " + info.getPackageName());
        // When attributes are missing, both fields come back null.
        parser.setInput(new StringReader("<appID xmlns='urn:evriza:ermin:0'/>"));
        parser.nextTag();
        AppInfo empty = (AppInfo) new AppInfoParser().parse(parser);
        assertEquals("null null", empty.getAppId() + " " + empty.getPackageName());
    }
}
