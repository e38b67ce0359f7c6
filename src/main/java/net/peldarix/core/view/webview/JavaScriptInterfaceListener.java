/*
 * Receives page messages and tab bar and page height changes.
 */
package net.peldarix.core.view.webview;

public interface JavaScriptInterfaceListener {
    public void onReceiveMessageFromJS(String messageFromJS);
    public void onTabBarHeightChanged(int tabBarHeight, int webpageHeight);    
}
