package net.peldarix.core;

/**
 * Callbacks are forwarded by LegLoader from native code, on whatever thread that code calls them.
 */
public interface LegLoaderListener {

	/**
	 * Call back used when leg loading is finished with success.
	 * @param legId loaded leg identifier
	 */
	void onCurrentLegLoaded(int legId);

	/**
	 * Call back for the loading listener to get the progress made by the current loading leg.
	 * @param legId leg on loading
	 * @param progression leg loading progression
	 */
	void onLegLoadingProgress(int legId, float progression);
	
    /**
     * Call back used when leg loading fail.
     *
     * @param legId leg on loading
     * @param errorCode error code
     */
    void onLegLoadingFailed(int legId, int errorCode);

    /**
     * Call back called just when the loading process is starting
     */
    void onLegLoadingStarted();

}
