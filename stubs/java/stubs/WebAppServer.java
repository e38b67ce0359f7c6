// Stands in for the web app server whose page the app shows in its web view (string WebappUrl:
// http://webapp.peldarix.example:8082/index.html?lang=..., mapped to this machine by
// stubs/hosts). It serves a given page at /index.html; the app itself only checks that the page
// answers (a WebView runs nothing under Robolectric, so runs play the page's part).
package stubs;

import java.nio.charset.StandardCharsets;

public class WebAppServer extends StandInHttpServer {
    public static final int PORT = 8082;
    public static final String PATH = "/index.html";

    public WebAppServer() {
        super(PORT);
    }

    /** Serves that HTML page from now on. */
    public WebAppServer servePage(String html) {
        serve(PATH, html.getBytes(StandardCharsets.UTF_8), "text/html; charset=utf-8");
        return this;
    }
}
