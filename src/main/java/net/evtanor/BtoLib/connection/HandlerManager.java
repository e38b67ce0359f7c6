package net.evtanor.BtoLib.connection;

import android.os.Handler;
import android.os.Looper;

/**
 * Thread that owns a Looper, so Runnables posted to its handler run one after another on that
 * thread.
 */
public class HandlerManager extends Thread
{
    private static HandlerManager s_instance;
    private Handler               m_handler;
    
    private HandlerManager()
    {
    }
    
    /**
     * manager: prepare Looper and start it
     */
    public void run()
    {
        Looper.prepare();
        m_handler = new Handler();
        // Blocks until the looper quits; m_handler is only non-null after this thread has started
        // and reached this point.
        Looper.loop();
    }
    
    /**
     * Permit to use HandlerManager class as a Singleton.
     * @return An instance of HandlerManager.
     */
    public static HandlerManager getInstance()
    {
        // Not synchronized, and the thread is never started here; getHandler returns null until
        // start() has been called.
        if (s_instance == null)
        {
            s_instance = new HandlerManager();
        }
        
        return s_instance;
    }
    
    /**
     * Gives the current Handler for post Runnable run() methods.
     * @return The current m_handler.
     */
    public Handler getHandler()
    {
        return m_handler;
    }
}
