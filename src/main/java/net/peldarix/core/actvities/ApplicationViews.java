package net.peldarix.core.actvities;

import net.peldarix.core.view.webview.LSWebView;

/**
 * Static holder that carries the one web view from the splash screen to the menu activity; it
 * stays null until the splash screen has created it, and again once the menu activity has destroyed it.
 */
public class ApplicationViews{
	
	private static LSWebView s_webView;

	public static LSWebView getWebView() {
		return s_webView;
	}

	public static void setWebView(LSWebView webView) {
		s_webView = webView;
	}
	
}
