/*
 * Callbacks through which core code drives a display's error, waiting, timeline, date-label and
 * post-3D setup state.
 */
package net.peldarix.core.view;

public interface IInfoInterface 
{
	public void displayErrorLoadingLeg(int error);
	public void waiting(boolean isWaiting);
	public void setVisibleTimeLine(boolean visible);
	public void setVisibleDateLabel(boolean visible);
	public void initAfter3DContext();
}
