package com.fenvalix.peldarix.routedurhum;

import android.app.Application;

import net.peldarix.core.utils.ContextManager;
import net.evtanor.BtoLib.FileManager;
import net.evtanor.BtoLib.connection.HandlerManager;

/**
 * Application startup code.
 */
public class PeldaRixMobileApplication extends Application {

    static {
        // Both native libraries load once when the class is first loaded, before onCreate, so
        // native calls made during startup can find them.
        System.loadLibrary("bto");
        System.loadLibrary("VORCommons");
    }

    /**
     * Application startup code.
     * 
     * Gives the application context to the file manager and the context manager,
     * then starts the handler manager.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // The file manager and context manager get the context before the handler manager starts,
        // so any work it runs has a context to use.
        FileManager.getInstance().setContext(getApplicationContext());

        ContextManager.getInstance().setContext(getApplicationContext());

        HandlerManager.getInstance().start();
    }
}
