/*
 * Drives the native simulation display through a lazily created singleton and owns the one
 * InputManager used for gestures. initData sets up the native display from an Android Context and
 * then initializes the input manager, which reads m_nativeSimulationDisplayField, so native code
 * must fill that field during nativeInitData. destroy tears down in the reverse order, input
 * manager first. Each frame, update and draw advance and render the scene. getRemainingPartToInit
 * lets SimulationManager keep calling update until setup finishes.
 */
package net.peldarix.core.business.race;

import android.content.Context;

import net.peldarix.core.business.input.InputManager;
import net.peldarix.core.business.input.NativeInputManager;

public class SimulationDisplayService {

    private static SimulationDisplayService s_instance = null;
    private InputManager m_inputManager = new NativeInputManager();

    public static SimulationDisplayService getInstance() {
        if (s_instance == null) {
            s_instance = new SimulationDisplayService();
        }

        return s_instance;
    }

    private native void nativeInitData(Object simulationView);
    /**
     * The order matters: NativeInputManager.init reads the native display field, which is filled
     * only by nativeInitData.
     */
    public void initData(Context context) { nativeInitData(context); m_inputManager.init(); }

    public InputManager getInputManager() {
        return m_inputManager;
    }

    private native void nativeUpdate(float duration);
    public void update(float duration) { nativeUpdate(duration); }

    private native void nativeDestroy();
    public void destroy() { m_inputManager.destroy(); nativeDestroy(); }

    private native void nativeDraw();
    public void draw() { nativeDraw(); }

    private native void nativeSetLeg(int legId);
    public void setLeg(int legId) { nativeSetLeg(legId); }

    private native void nativeSetZoomFactor(float zoomFactor);
    public void setZoomFactor(float zoomParam) {
        nativeSetZoomFactor(zoomParam);
    }

    private native void nativeSetWindVisibility(boolean on);
    public void setWindVisibility(boolean on) { nativeSetWindVisibility(on); }

    private native void nativeSelectBoat(int boatId, boolean scaleCamera);
    public void selectBoat(int boatId, boolean scaleCamera) { nativeSelectBoat(boatId, scaleCamera); }

    private native void nativeUnselectBoat();
    public void unselectBoat() { nativeUnselectBoat(); }

    private native void nativeFocusOnSelectedBoat();
    public void focusOnSelectedBoat() { nativeFocusOnSelectedBoat(); }

    private int m_nativeSimulationDisplayField;
    public int getNativeSimulationDisplayField() { return m_nativeSimulationDisplayField; }

    private native int nativeGetRemainingPartToInit();
    public int getRemainingPartToInit() { return nativeGetRemainingPartToInit(); }

}
