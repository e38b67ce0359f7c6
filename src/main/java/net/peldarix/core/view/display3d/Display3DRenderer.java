/*
 * GL renderer that, while visible, drains gestures queued from the UI thread, advances the
 * simulation by the elapsed seconds, draws it, then sleeps to cap the rate near 60 frames per
 * second. Display data is built in onSurfaceCreated only while m_initData is set, which the
 * constructor and onPause do. onPause also destroys the display service and resets firstPass, so
 * initAfter3DContext runs again after the next first draw. The surface size is kept so that
 * onResume can pass it to the native resize.
 */
package net.peldarix.core.view.display3d;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;

import java.util.Queue;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL;
import javax.microedition.khronos.opengles.GL10;

import net.peldarix.core.business.race.SimulationDisplayService;
import net.peldarix.core.business.race.SimulationManager;

public class Display3DRenderer implements GLSurfaceView.Renderer 
{
	private boolean firstPass = true;
	private static final float FPS = 60.0f;
	/**
	 * About 0.0167 s per frame.
	 */
	private static final float UPDATE_PERIOD = 1/FPS;
	/**
	 * Each visible frame sleeps at least 10 ms, even when less than that remains of the period.
	 */
	private static final float MIN_SLEEP_TIME = 0.01f;
	private final Context m_context;
	private final SimulationManager m_simulationManager;
	private double m_previousTime = 0;
	private final Queue<GestureData> m_gestureQueue;
	private boolean m_surfaceCreated = false; 
	/**
	 * Starts INVISIBLE, so onDrawFrame does nothing until setVisibility passes VISIBLE.
	 */
	private int m_visibility;
	private boolean m_initData;
	
	int m_width = 0;
	int m_height = 0;
	
	public Display3DRenderer(Context context, SimulationManager simulationManager, Queue<GestureData> gestureQueue)
	{
		m_context = context;
		m_simulationManager = simulationManager;
		m_previousTime = SystemClock.elapsedRealtime() / 1000.0;
		m_gestureQueue = gestureQueue;
		m_visibility = View.INVISIBLE;
		firstPass = true;
		m_initData = true;
	}
	
	static void checkGLError(GL gl) 
	{
	   int error = ((GL10) gl).glGetError();
	   if (error != GL10.GL_NO_ERROR) 
	       Log.d("Displayrender3d","GL10 error:" + error);
	}
	
	@Override
	public void onDrawFrame(GL10 gl) 
	{
		if(m_visibility == View.VISIBLE)
		{
			final double currentTime = SystemClock.elapsedRealtime() / 1000.0;
			// In seconds: a previous time of 10.000 and a current time of 10.016 give dt = 0.016.
			final float dt = (float) (currentTime - m_previousTime);
			m_previousTime = currentTime;
			
			consumeGestures();
			
			// A frame is drawn only when the simulation reports that its display changed during
			// this update.
			if(m_simulationManager != null && m_simulationManager.updateSimulationDisplay(dt))
				draw(gl);
	
			double t = SystemClock.elapsedRealtime() / 1000.0;
			t -= currentTime;
			if(t < UPDATE_PERIOD)
			{
				float sleepTime = (float) (UPDATE_PERIOD - t);
				// Example: if the work took 0.004 s, the sleep is 0.0127 s, or 12 ms after
				// truncation. If it took 0.012 s, the remaining 0.0047 s is raised to 10 ms.
				sleepTime = Math.max(MIN_SLEEP_TIME, sleepTime);
				try {
					Thread.sleep((long) (sleepTime * 1000));
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	private void draw(GL10 gl)
	{
		if(m_visibility == View.VISIBLE)
		{
			gl.glClearColor(0, 0, 0, 0);
			gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
			SimulationDisplayService.getInstance().draw();
			
			// Runs once per init cycle, after the first frame that actually draws.
			if(m_simulationManager != null && firstPass)
			{
				m_simulationManager.initAfter3DContext();
				firstPass = false;
			}
			
			checkGLError(gl);
		}
	}

	private void consumeGestures()
	{
		// Every pending gesture is applied to the input manager before this frame's simulation
		// update, in the order it was queued.
		while(!m_gestureQueue.isEmpty())
		{
			GestureData gd = m_gestureQueue.poll();
			
			switch(gd.getGestureType())
			{
				case MOVE_START:
					SimulationDisplayService.getInstance().getInputManager().onMoveStart(gd.getPos(), gd.getTime());
					break;
				case MOVE:
					SimulationDisplayService.getInstance().getInputManager().onMove(gd.getPos(), gd.getTime());
					break;
				case MOVE_END:
					SimulationDisplayService.getInstance().getInputManager().onMoveEnd(gd.getPos(), gd.getTime());
					break;
				case MOVE_SCALE:
					SimulationDisplayService.getInstance().getInputManager().onScale(gd.getPos(), gd.getMagnification(), gd.getTime());
					break;
				case CLICK:
					SimulationDisplayService.getInstance().getInputManager().onClick(gd.getPos(), gd.getTime());
					break;
			}
		}
	}
	
	/**
	 * Display3DView calls this only after a surface has been created. The flags make the next
	 * surface creation and the next draw rebuild data and rerun initAfter3DContext.
	 */
	public void onPause()
	{
		SimulationDisplayService.getInstance().destroy();
		m_initData = true;
		firstPass = true;
	}
	
	public void onResume()
	{
		resizeViewPort(m_width, m_height);
	}
	
	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) 
	{
		// Display data is initialized only when needed: the flag is set at construction and again by onPause

		m_surfaceCreated = true;
		// Create services
		if(m_initData)
		{
			SimulationDisplayService.getInstance().initData(m_context);
			m_initData = false;
			checkGLError(gl);
		}
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) 
	{
		// Stored so that onResume can resize the native viewport without a new onSurfaceChanged.
		m_width = width;
		m_height = height;
		checkGLError(gl);
		
		// Resize viewport
		resizeViewPort(width, height);
		gl.glViewport(0, 0, width, height);
	}

	// Native method for resize
	private native void resizeViewPort(int width, int height);
	
	public boolean isSurfaceCreated()
	{
		return m_surfaceCreated;
	}

	public void setVisibility(int visibility)	
	{
		m_visibility = visibility;
	}
}
