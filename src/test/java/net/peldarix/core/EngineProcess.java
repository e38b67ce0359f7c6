package net.peldarix.core;

/** Drops the native engine stand-in's state, as the end of the app's process would (VORCommons.c). */
public final class EngineProcess {
    private EngineProcess() {
    }

    public static native void end();
}
