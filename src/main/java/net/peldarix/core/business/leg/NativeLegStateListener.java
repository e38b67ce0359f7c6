/*
 * Relays leg-loading events raised by native code to a single LegLoaderListener. setListener
 * stores the listener and then registers with the native side, and the private callbacks, invoked
 * from native code, forward started, failed, progress and loaded events only while a listener is
 * set.
 */
package net.peldarix.core.business.leg;

import net.peldarix.core.LegLoaderListener;

/**
 * Native implementation of an observer which listen to the leg loading in the C++ Layer.
 */
public class NativeLegStateListener {

    private LegLoaderListener m_listener;

    public void setListener(LegLoaderListener listener) {
        m_listener = listener;
        nativeSetLegStateListener();
    }

    /**
     * Ignores its argument and clears whichever listener is set, then unregisters natively; any
     * callback that still arrives is dropped by the null checks.
     */
    public void removeLoadLeg(LegLoaderListener listener) {
        m_listener = null;
        nativeRemoveLegStateListener();
    }

    // On va recevoir l'evenement C++ ici
    private void onLegLoadingStarted() {
        if (m_listener != null) {
            m_listener.onLegLoadingStarted();
        }
    }

    private void onLegLoadingFailed(int legId, int error) {
        if (m_listener != null) {
            m_listener.onLegLoadingFailed(legId, error);
        }
    }

    private void onLegLoadingProgress(int legId, float progress) {
        if (m_listener != null) {
            m_listener.onLegLoadingProgress(legId, progress);
        }
    }

    private void onCurrentLegLoaded(int legId) {
        if (m_listener != null) {
            m_listener.onCurrentLegLoaded(legId);
        }
    }

    private native void nativeSetLegStateListener();
    private native void nativeRemoveLegStateListener();
}
