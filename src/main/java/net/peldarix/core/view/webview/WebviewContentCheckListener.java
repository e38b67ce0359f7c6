/*
 * Told when a checked page finishes and when error dialogs open or close.
 */
package net.peldarix.core.view.webview;

public interface WebviewContentCheckListener {
    public void loadAndCheckFinish(String url);
    public void waitingOnQuitErrorDialog(boolean waitingOnQuit);
}
