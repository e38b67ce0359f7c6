/*
 * Runs UrlConnection requests against a local HTTP server on port 8083, using a subclass that
 * records each callback and the thread it arrived on. Every request starts with native pointer 0.
 * The test thread then idles the main looper through AppRun.until until a done or failed event
 * appears. The tests cover progress steps, where headers and parameters go for GET and POST,
 * failure status codes, and cancellation.
 */
package net.evtanor.BtoLib.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import net.peldarix.core.AppRun;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import stubs.StandInHttpServer;

/** BtoLib's requests, with what reaches the native side recorded on the way (nativePtr 0: no engine object). */
@RunWith(RobolectricTestRunner.class)
public class UrlConnectionTest {
    private AppRun run;
    /**
     * The port matches the one in URL.
     */
    private final StandInHttpServer server = new StandInHttpServer(8083);
    private static final String URL = "http://race.peldarix.example:8083/data";

    /**
     * Each override records first and then calls super, so the base class's own handling still
     * runs.
     */
    static class Recording extends UrlConnection {
        final List<String> events = new ArrayList<>();
        final List<String> threads = new ArrayList<>();

        /**
         * Synchronized because callbacks come on the network thread while the test thread polls
         * ended().
         */
        private synchronized void add(String e) {
            events.add(e);
            threads.add(Thread.currentThread().getName());
        }

        @Override
        public void onResponseReceived(String request, String response, int statusCode) {
            // Only the body length is kept, which is 1500 for the served data.
            add("done " + statusCode + " " + response.length());
            super.onResponseReceived(request, response, statusCode);
        }

        @Override
        public void onResponseFailed(String request, int statusCode) {
            add("failed " + statusCode);
            super.onResponseFailed(request, statusCode);
        }

        @Override
        public void onResponseProgress(String request, int size, long total) {
            add("progress " + size + "/" + total);
            super.onResponseProgress(request, size, total);
        }

        /**
         * Progress events never end a wait; only a last event starting with done or failed does.
         */
        synchronized boolean ended() {
            return !events.isEmpty() && events.get(events.size() - 1).matches("(done|failed).*");
        }
    }

    @Before
    public void start() throws Exception {
        run = new AppRun(AppRun.RACE);
        // The server answers with 1500 zero bytes, more than one 1024-byte step.
        server.serve("/data", new byte[1500], "application/octet-stream").start();
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
        run.end();
    }

    private Recording send(String url, boolean post) {
        Recording c = new Recording();
        c.addRequestHeader("X-Race", "rhum");
        c.addRequestParam("leg", "2");
        // The header and the parameter are set before start so they belong to this request; send
        // then returns only once it has ended.
        c.start(0, url, post, 5);
        AppRun.until("response", c::ended);
        return c;
    }

    @Test
    public void getAndPostReportProgressAndResponseOnTheNetworkThread() {
        Recording get = send(URL, false);
        int n = get.events.size();
        assertEquals("done 200 1500", get.events.get(n - 1));
        assertTrue(n >= 2);
        int size = 0;
        // Each event before the final one must be a progress line whose count grows by 1 to 1024
        // bytes, for example 1024/1500 then 1500/1500. A line of any other form is left unchanged
        // by replaceFirst and makes parseInt throw.
        for (String progress : get.events.subList(0, n - 1)) {
            int next = Integer.parseInt(progress.replaceFirst("progress (\\d+)/1500", "$1"));
            assertTrue(progress, next > size && next - size <= 1024);
            size = next;
        }
        assertEquals(1500, size);
        // The final callback runs on the HandlerManager thread, not the main thread.
        assertEquals(HandlerManager.getInstance().getName(), get.threads.get(n - 1));
        StandInHttpServer.Received got = server.received().get(0);
        // The header is found under its lower-case name, and the parameter must not travel as a
        // header.
        assertEquals("rhum", got.headers.get("x-race"));
        assertFalse(got.headers.containsKey("leg"));
        assertEquals("/data?leg=2", got.uri);

        // For a POST the parameter moves from the query string into the body as leg=2.
        send(URL, true);
        StandInHttpServer.Received posted = server.received().get(1);
        assertEquals("leg=2", new String(posted.body));
        assertFalse(posted.headers.containsKey("leg"));
        assertEquals("rhum", posted.headers.get("x-race"));
    }

    @Test
    public void failuresGiveTheStatusOr408ForAnUnknownHost() {
        // A 500 from the server gives a single failed event carrying that code, with no progress.
        server.failWith(500);
        assertEquals(List.of("failed 500"), send(URL, false).events);
        // A host that does not resolve reports 408, and a refused connection once the server is
        // stopped reports 0.
        assertEquals(List.of("failed 408"), send("http://nowhere.peldarix.example/data", false).events);
        server.stop();
        assertEquals(List.of("failed 0"), send(URL, false).events);
    }

    @Test
    public void aCancelledRequestReportsNothing() throws Exception {
        // The network thread is blocked before start so the cancel lands before the request can
        // run.
        CountDownLatch hold = AppRun.holdNetwork();
        Recording c = new Recording();
        c.start(0, URL, false, 5);
        c.cancel();
        hold.countDown();
        CountDownLatch after = new CountDownLatch(1);
        // The handler runs posted work in order, so once this runnable runs the cancelled request
        // has already been dealt with.
        HandlerManager.getInstance().getHandler().post(after::countDown);
        assertTrue(after.await(10, java.util.concurrent.TimeUnit.SECONDS));
        assertEquals(List.of(), c.events);
        assertTrue(server.received().isEmpty());
    }
}
