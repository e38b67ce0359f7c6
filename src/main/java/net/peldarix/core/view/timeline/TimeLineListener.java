/*
 * Receives timeline fraction changes and drag start and stop, and reports weather state.
 */
package net.peldarix.core.view.timeline;

public interface TimeLineListener {
	public void onTimeChange(float val);
	public boolean isWeatherActive();
	public void onTimeChanging(boolean isChanging);
}
