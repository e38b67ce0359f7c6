package net.peldarix.core;

import android.app.Application;

import net.peldarix.core.utils.ContextManager;
import net.evtanor.BtoLib.FileManager;
import net.evtanor.BtoLib.connection.HandlerManager;

/**
 * Application class for application level initialization:
 * loads the native libraries and sets up the managers.
 *
 */

public class PeldaRixApplication extends Application {

  static {
		// The native libraries must be loaded before any native method in these classes is called.
		System.loadLibrary("bto");
        System.loadLibrary("VORCommons");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        FileManager fileManager = FileManager.getInstance();
        // The managers are set up before networking starts, so it can already reach the context.
        fileManager.setContext(this.getApplicationContext());

        // init Context manager
        ContextManager contextManager = ContextManager.getInstance();
        // Static getters in AndroidUIConstants use this context, so they fail before onCreate has
        // run.
        contextManager.setContext(this.getApplicationContext());

        HandlerManager networkManager = HandlerManager.getInstance();
        networkManager.start();

    }

}
