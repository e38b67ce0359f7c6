package com.evriza.capptain.android.service;

import android.os.Handler;

import com.evriza.capptain.ApiParseException;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Asynchronously resolve a device identifier to its corresponding Jabber identifier.
 */
final public class DeviceJidResolver {
	/**
	 * The executor has a single thread, so lookups run one at a time in submission order.
	 */
	private static ExecutorService executor = Executors.newSingleThreadExecutor(new DaemonThreadFactory());
	final static Handler handler = AppContext.getHandler();

	// cache of resolved JIDs, kept in access order
	static LinkedHashMap cache = new LinkedHashMap(16, 0.75f, true);

	/** Map <device, list of callbacks> of not resolved jids (a failed lookup removes its device off the handler's thread). */
	static Map pending = Collections.synchronizedMap(new HashMap());

	/**
	 * Note: first callback call can be called before resolve() returns (if device is found in cache).
	 */
	public static void resolve(final String device, final ResolveCallback callback) {
		// restart if shut down
		if (executor == null) {
			// After shutdown() everything is rebuilt, so a resolve after shutdown starts with an
			// empty cache and no pending devices.
			executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
				public Thread newThread(Runnable r) {
					Thread t = new Thread(r, "Device JID Resolver");
					t.setDaemon(true);
					return t;
				}
			});
			// Access order makes iteration run from least to most recently used; nothing here ever
			// evicts entries.
			cache = new LinkedHashMap(16, 0.75f, true);
			pending = Collections.synchronizedMap(new HashMap());
		}

		// fetch from cache
		String jid = (String) cache.get(device);
		// A cache hit calls back synchronously on the caller's thread, before resolve() returns.
		if (jid != null) {
			callback.onResolved(jid);
		} else {
			// not found in cache

			// check if already in progress
			List callbacks = (List) pending.get(device);

			// first in progress ?
			if (callbacks == null) {
				// create a list of callbacks, and put it in the map of callbacks currently in progress
				callbacks = new LinkedList();
				// Only the first request for a device submits a lookup; later ones just append
				// their callback to this list.
				pending.put(device, callbacks);
				// The lookup keeps the map it was started for: shutdown() drops both maps.
				final Map lookups = pending;


				// long query: execute in background
				executor.execute(new Runnable() {
					public void run() {
						try {
							// The result is posted to the handler so the cache, the pending map
							// and the callbacks are touched there, on the handler's thread; only a
							// failed lookup removes its device from the pending map here.
							final String jid = device + "@" + XmppDiscovery.resolveXmppInfo(device).getString("domain") + '/' + AppContext.getContext().getPackageName();
							handler.post(new Runnable() {
								public void run() {
									// shut down since it started: nobody waits for this answer any more
									if (lookups != pending)
										return;
									// add to cache
									cache.put(device, jid);
									// return result to callbacks
									List cs = (List) pending.remove(device);
									// Callbacks added before this runs all receive the jid; after
									// removal, a new resolve for the device hits the cache.
									for (Iterator it = cs.iterator(); it.hasNext();)
										((ResolveCallback) it.next()).onResolved(jid);
								}
							});
						} catch (XmppDiscovery.XmppDiscoveryException e) {
							// no return
							lookups.remove(device);
						} catch (ApiParseException e) {
							// no return
							lookups.remove(device);
						}
					}
				});

			}
			// add the callback to the queue
			callbacks.add(callback);
		}
	}

	public static interface ResolveCallback {
		void onResolved(String jid);
	}

	/**
	 * Drops queued lookups and both maps; registered callbacks are never called.
	 */
	public static void shutdown () {
		if (executor != null) {
			executor.shutdownNow();
			executor = null;
			cache = null;
			pending = null;
		}
	}
}
