/*
 * Forwards each InputManager gesture to a matching native method, splitting the point into
 * separate int x and y arguments. init hands the native side the simulation display's native
 * field, so SimulationDisplayService's native setup must have filled that field before init runs.
 */
package net.peldarix.core.business.input;

import android.graphics.Point;

import net.peldarix.core.business.race.SimulationDisplayService;

public class NativeInputManager implements InputManager {

    @Override
    public void init() {
        // Reads the field at call time; SimulationDisplayService.initData calls this right after
        // nativeInitData, so the field is already set.
        nativeInit(SimulationDisplayService.getInstance().getNativeSimulationDisplayField());
    }
    private native void nativeInit(int simField);

    @Override
    public void onMoveStart(Point point, double velocity) {
        nativeOnMoveStart(point.x, point.y, velocity);
    }
    private native void nativeOnMoveStart(int x, int y, double velocity);

    @Override
    public void onMove(Point point, double velocity) {
        nativeOnMove(point.x, point.y, velocity);
    }
    private native void nativeOnMove(int x, int y, double velocity);

    @Override
    public void onMoveEnd(Point point, double velocity) {
        nativeOnMoveEnd(point.x, point.y, velocity);
    }
    private native void nativeOnMoveEnd(int x, int y, double velocity);

    @Override
    public void onClick(Point point, double velocity) {
        nativeOnClick(point.x, point.y, velocity);
    }
    private native void nativeOnClick(int x, int y, double velocity);

    @Override
    public void onScale(Point point, double factor, double velocity) {
        nativeOnScale(point.x, point.y, factor, velocity);
    }
    private native void nativeOnScale(int x, int y, double factor, double velocity);

    @Override
    public void destroy() {
        nativeDestroy();
    }
    private native void nativeDestroy();

    /**
     * Never written from Java; native code stores its own handle here, and Java only declares the
     * slot.
     */
    private int m_nativeInputManagerField; // must be filled by C++
}
