package net.peldarix.core.view.display3d;

/**
 * Order has no meaning; values are read only by name in a switch.
 */
public enum GestureType 
{
	MOVE_START, // One finger start moving
	MOVE,		// One finger moving on the screen 
	MOVE_END,	// One finger stopped moving
	MOVE_SCALE, // Two fingers moving on the screen
	CLICK		// One click on the screen
}
