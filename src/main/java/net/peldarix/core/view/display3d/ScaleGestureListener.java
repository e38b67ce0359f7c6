/*
 * Turns pinch callbacks into MOVE_SCALE entries at the pinch focus point. When a pinch ends, it
 * queues a MOVE_START at the last focus. Times are elapsedRealtime in seconds, read when each
 * callback runs.
 */
package net.peldarix.core.view.display3d;

import android.graphics.Point;
import android.os.SystemClock;
import android.view.ScaleGestureDetector;

import java.util.Queue;

public class ScaleGestureListener implements ScaleGestureDetector.OnScaleGestureListener
{
	private final Queue<GestureData> m_gestureQueue;
	 
	public ScaleGestureListener(Queue<GestureData>gestureQueue)
	{
		super();
		m_gestureQueue = gestureQueue;
	}
	
	@Override
	public boolean onScale(ScaleGestureDetector detector) 
	{
		Point pos = new Point((int)detector.getFocusX(), (int)detector.getFocusY());
		// The factor is relative to the previous scale event, so 1.05 gives 0.05 and 0.9 gives
		// -0.1; no change gives 0.
		double magnification = detector.getScaleFactor() - 1.0f;
		double time = SystemClock.elapsedRealtime() / 1000.0;
		GestureData gd = new GestureData(pos, time, GestureType.MOVE_SCALE, magnification);
		
		m_gestureQueue.add(gd);
		
		return true;
	}
	
	@Override
	public void onScaleEnd(ScaleGestureDetector detector) 
	{
		Point pos = new Point((int)detector.getFocusX(), (int)detector.getFocusY());
		double time = SystemClock.elapsedRealtime() / 1000.0;
		// The end of a pinch is queued as a MOVE_START, not a MOVE_END.
		GestureData gd = new GestureData(pos, time, GestureType.MOVE_START);
		
		m_gestureQueue.add(gd);
	}
	
	@Override
	public boolean onScaleBegin(ScaleGestureDetector detector) 
	{
		// Called when scale begin in order to know if the scale must be detect.
		return true;
	}
}
