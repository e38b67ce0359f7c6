/*
 * Turns one-finger GestureDetector callbacks into GestureData on the shared queue. A down becomes
 * MOVE_START, a scroll becomes MOVE at the latest finger position, a tap becomes CLICK and a fling
 * becomes MOVE_END. Each time is read from elapsedRealtime in seconds when the callback runs, not
 * taken from the event.
 */
package net.peldarix.core.view.display3d;

import android.graphics.Point;
import android.os.SystemClock;
import android.view.GestureDetector;
import android.view.MotionEvent;

import java.util.Queue;

public class MoveGestureListener extends GestureDetector.SimpleOnGestureListener 
{
	private final Queue<GestureData> m_gestureQueue;
	 
	public MoveGestureListener(Queue<GestureData>gestureQueue)
	{
		super();
		m_gestureQueue = gestureQueue;
	}
		
	@Override
    public boolean onDown(MotionEvent e) 
    {
		Point pos = new Point((int)e.getX(), (int)e.getY());
		double time = SystemClock.elapsedRealtime() / 1000.0;
		GestureData gd = new GestureData(pos, time, GestureType.MOVE_START);

		m_gestureQueue.add(gd);
		
        // GestureDetector reports later scroll and fling callbacks only if onDown returns true.
        return true;
    }

	@Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) 
    {
		// e2 is the latest move event, so the position follows the finger rather than the starting
		// point.
		Point pos = new Point((int)e2.getX(), (int)e2.getY());
		double time = SystemClock.elapsedRealtime() / 1000.0;
		GestureData gd = new GestureData(pos, time, GestureType.MOVE);

		m_gestureQueue.add(gd);

        return true;
    }
	
	@Override
	public boolean onSingleTapUp(MotionEvent e)
	{ 
		Point pos = new Point((int)e.getX(), (int)e.getY());
		double time = SystemClock.elapsedRealtime() / 1000.0;
		GestureData gd = new GestureData(pos, time, GestureType.CLICK);
		
		m_gestureQueue.add(gd);
        
		return true;
	}
	
	@Override
	public boolean onFling(MotionEvent firstEvent, MotionEvent secondEvent, float vX, float vY)
    {
		// A MOVE_END is queued only on a fling; a drag that stops without a fling queues none
		// here.
		Point pos = new Point((int)secondEvent.getX(), (int)secondEvent.getY());
		double time = SystemClock.elapsedRealtime() / 1000.0;
		GestureData gd = new GestureData(pos, time, GestureType.MOVE_END);

		m_gestureQueue.add(gd);

        return true;
    }
}
