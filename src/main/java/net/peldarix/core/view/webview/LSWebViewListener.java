/*
 * Notified of page load, custom URL requests and tab bar height changes.
 */
package net.peldarix.core.view.webview;

public interface LSWebViewListener {
    public void webViewLoaded();
    public void webViewRequestCustomURL(String url);
    public void onTabBarHeightChanged(int tabBarHeight, int webpageHeight);
}
