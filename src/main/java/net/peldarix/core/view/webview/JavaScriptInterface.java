/*
 * Forwards calls from page script to every registered JavaScriptInterfaceListener, either as a
 * text message or as a tab bar and page height pair. Listeners are kept in a HashSet, so adding
 * one twice still notifies it only once per call.
 */
package net.peldarix.core.view.webview;

import android.content.Context;

import java.util.Collection;
import java.util.HashSet;

/**
 * JavaScriptInterface to make communication between Javascript and Android Java
 */
public class JavaScriptInterface {
    private Collection<JavaScriptInterfaceListener> m_listener;

    /**
     * The context argument is not kept; only an empty listener set is created.
     */
    JavaScriptInterface(Context context) {
        m_listener = new HashSet<JavaScriptInterfaceListener>();
    }

    // This function is called from Javascript
    public void messageToNativeFromJS(String messageFromJavascript) {
        notifListenersMessageReceived(messageFromJavascript);
    }
    
    public void tabBarHeightChanged(int tabBarHeight, int webpageHeight) {
    	notifListenersTabBarHeightChanged(tabBarHeight, webpageHeight);
    }    
    
    public void addListener(JavaScriptInterfaceListener listener) {
        m_listener.add(listener);
    }

    public void removeListener(JavaScriptInterfaceListener listener) {
        m_listener.remove(listener);
    }

    /**
     * Listeners run synchronously on the calling thread, in HashSet order, which is unspecified.
     */
    private void notifListenersMessageReceived(String message) {
        for(JavaScriptInterfaceListener listener : m_listener) {
            listener.onReceiveMessageFromJS(message);
        }
    }
    
    private void notifListenersTabBarHeightChanged(int tabBarHeight, int webpageHeight) {
        for(JavaScriptInterfaceListener listener : m_listener) {
        	listener.onTabBarHeightChanged(tabBarHeight, webpageHeight);
        }
    }    
}
