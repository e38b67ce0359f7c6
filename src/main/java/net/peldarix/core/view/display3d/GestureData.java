/*
 * Value carrying one touch gesture from the listeners to the renderer: screen position, time in
 * seconds from elapsedRealtime, gesture type, and for MOVE_SCALE the scale factor minus one.
 */
package net.peldarix.core.view.display3d;

import android.graphics.Point;

public class GestureData 
{
	private Point m_pos;
	private double m_time;
	private GestureType m_gestureType;
	private double m_magnification;
	
	public GestureData(Point pos, double time, GestureType gestureType, double magnification)
	{
		m_pos = pos;
		m_time = time;
		m_gestureType = gestureType;
		m_magnification = magnification;
	}

	public GestureData(Point pos, double time, GestureType gestureType)
	{
		m_pos = pos;
		m_time = time;
		m_gestureType = gestureType;
		// Gestures that do not scale carry a magnification of 0.
		m_magnification = 0.0f;
	}
	
	public Point getPos()
	{
		return m_pos;
	}
	
	public double getTime()
	{
		return m_time;
	}
	
	public GestureType getGestureType()
	{
		return m_gestureType;
	}
	
	public double getMagnification()
	{
		return m_magnification;
	}
}
