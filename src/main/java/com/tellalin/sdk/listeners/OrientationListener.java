package com.tellalin.sdk.listeners;

/**
 * Control side of the device stability check (implemented by DeviceOrientation): the caller picks
 * the orientation mode and attaches the listener that hears stable / unstable once per second.
 */
public interface OrientationListener {

    /**
     * Drops the listener and the accumulated readings, so the next attach starts a new baseline.
     */
    void reset();

    /**
     * @param orientation display rotation to check against (0, 1, 2 or 3, as Surface.ROTATION_*)
     */
    void setOrientation(int orientation);

    /**
     * The stable and unstable reports go to the listener set here; reset drops it along with the
     * readings.
     */
    void setStateListener(StabilityListener listener);

    /**
     * Told once per second, after it is attached, whether the device still holds its position;
     * not at the check that takes a new position after a long unstable spell.
     */
    interface StabilityListener {
        void onStable();

        void onUnstable();
    }
}
