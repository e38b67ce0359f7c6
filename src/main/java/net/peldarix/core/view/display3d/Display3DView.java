/*
 * GLSurfaceView that hosts Display3DRenderer. Touch events feed a move GestureDetector and a
 * ScaleGestureDetector, whose listeners push GestureData into a ConcurrentLinkedQueue. The
 * renderer drains that queue on the GL thread. Pause and resume reach the renderer only once its
 * surface exists. setVisibility is passed straight to the renderer, which draws only while it
 * holds VISIBLE.
 */
package net.peldarix.core.view.display3d;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.peldarix.core.business.race.SimulationManager;

public class Display3DView extends GLSurfaceView
{
	// Time given in ms that the touchEvent will pause thread
	private final static int TOUCH_EVENT_PAUSE = 50;
	
	private static final boolean kUseMultisampling = false;
	
	private final Display3DRenderer m_renderer;
	private final GestureDetector m_moveGestureDetector;
	private final ScaleGestureDetector m_scaleGestureDetector;
	/**
	 * A concurrent queue, because listeners add on the UI thread while the renderer polls on the
	 * GL thread.
	 */
	private final Queue<GestureData> m_gestureQueue = new ConcurrentLinkedQueue<GestureData>();
	
	public Display3DView(Context context, SimulationManager simulationManager)
	{
		super(context);
	
		try
		{
			Log.d(this.getClass().getName(), "Create display 3D view");
		}
		catch(Exception e)
		{
			Log.d(this.getClass().getName(), e.getMessage());
		}
		
		// The renderer and both listeners get the same queue instance.
		m_renderer = new Display3DRenderer(context, simulationManager, m_gestureQueue);
		
		// setRenderer starts the GL thread, so the renderer must be built first.
		setRenderer(m_renderer);
		
		m_moveGestureDetector = new GestureDetector(context, new MoveGestureListener(m_gestureQueue));
		m_scaleGestureDetector = new ScaleGestureDetector(context, new ScaleGestureListener(m_gestureQueue));
	}
	
	public Display3DRenderer getRenderer()
	{
		return m_renderer;
	}
	
	@Override
	public void onPause() 
	{	
		super.onPause();
		if(m_renderer.isSurfaceCreated())
			m_renderer.onPause();
	}
	
	@Override
	public void onResume() 
	{
		super.onResume();
		if(m_renderer.isSurfaceCreated())
			m_renderer.onResume();
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) 
	{		
		// Both detectors see every event, so one two-finger gesture can queue both move and scale
		// entries.
		m_moveGestureDetector.onTouchEvent(event);
		m_scaleGestureDetector.onTouchEvent(event);
      
        try 
        {
			// Each touch event blocks the calling UI thread for 50 ms after it is queued.
			Thread.sleep(TOUCH_EVENT_PAUSE);
		} 
        catch (InterruptedException e) 
		{
			e.printStackTrace();
		}
        
		// Returning true keeps the view receiving the rest of the gesture's events.
		return true;
	}
	
	@Override
	public void setVisibility(int visibility)
	{
		m_renderer.setVisibility(visibility);
	}
}
