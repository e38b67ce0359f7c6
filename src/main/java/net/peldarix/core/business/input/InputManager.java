/*
 * Declares the gesture callbacks a simulation view forwards, each with a screen point and a
 * velocity, bracketed by init and destroy calls.
 */
package net.peldarix.core.business.input;

import android.graphics.Point;

public interface InputManager {

    public void init();
    public void onMoveStart(Point point, double velocity);
    public void onMove(Point point, double velocity);
    public void onMoveEnd(Point point, double velocity);
    public void onClick(Point point, double velocity);
    public void onScale(Point point, double factor, double velocity);
    public void destroy();
}
