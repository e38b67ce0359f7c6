package net.peldarix.core;

/**
 * Loads race legs through native code and forwards its callbacks to a listener.
 *
 */
public class LegLoader {

	/**
	 * One listener at a time; each setter replaces the previous one for every callback.
	 */
	private LegLoaderListener m_listener;  /* listener of the leg loading manager */
	
	/**
	 * Initiate the race data.
	 * @param listener listener which will receive call backs when leg is loaded or failed.
	 */
	public void initRace(LegLoaderListener listener) {
		this.m_listener = listener;
		// The listener is stored before the native call so callbacks raised during it can reach
		// it.
		nativeInitRace();
	}
	
	/**
	 * Add a load leg listener without starting a new loading.
	 * @param listener the listener
	 */
	public void setLoadLegListener(LegLoaderListener listener) {
		this.m_listener = listener;
		nativeSetLoadLegListener();
	}
	
	/**
	 * Stop listening to load leg calls backs.
	 * @param listener the listener
	 */
	public void removeLoadLeg(LegLoaderListener listener) {
		// The argument is ignored, so any current listener is cleared.
		this.m_listener = null;
		nativeRemoveLoadLegListener();
	}
	
	/**
	 * Start loading a new leg.
	 * @param legId target leg Id
	 * @param listener the listener
	 */
	public void loadLeg(int legId, LegLoaderListener listener) {
		this.m_listener = listener;
		nativeLoadLeg(legId);
	}
    // native leg methods
    private native void nativeInitRace();
    private native void nativeLoadLeg(int newLegId);
    private native void nativeSetLoadLegListener();
    private native void nativeRemoveLoadLegListener();

		
	/**
	 * Called from native code; the null checks skip events that arrive after removeLoadLeg.
	 */
	@SuppressWarnings("unused")
	private void onCurrentLegLoaded(int legId) {
		if (this.m_listener != null) {
			this.m_listener.onCurrentLegLoaded(legId);
		}
	}

	@SuppressWarnings("unused")
	private void onLegLoadingProgress(int legId, float progress) {
		if (this.m_listener != null) {
			this.m_listener.onLegLoadingProgress(legId, progress);
		}
	}
	
	@SuppressWarnings("unused")
	private void onLegLoadingFailed(int legId, int errorCode) {		
		if (this.m_listener != null) {
			this.m_listener.onLegLoadingFailed(legId, errorCode);
		}
	}

	@SuppressWarnings("unused")
	private void onLegLoadingStarted() {
		if (this.m_listener != null) {
			this.m_listener.onLegLoadingStarted();
		}
	}

}
