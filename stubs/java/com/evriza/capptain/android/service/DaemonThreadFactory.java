// Small working replacement of the embedded analytics SDK's class of this name.
package com.evriza.capptain.android.service;

import java.util.concurrent.ThreadFactory;

/** Makes daemon threads, so background work never keeps the process alive. */
final class DaemonThreadFactory implements ThreadFactory {
    public Thread newThread(Runnable r) {
	Thread t = new Thread(r, "Capptain background");
	t.setDaemon(true);
	return t;
    }
}
