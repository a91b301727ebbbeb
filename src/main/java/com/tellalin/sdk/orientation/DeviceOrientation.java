/*
 * Turns raw accelerometer samples into a once-per-second stable or unstable verdict for the
 * attached listener. Each sample adds the absolute X and Y components to running sums and
 * recomputes a live angle (X against the third axis) and tilt (Y against it). A check made while
 * no listener is attached, or the first check after the sums were reset, turns those sums into
 * rounded averages that become the reference position. Later checks compare the live angle or
 * tilt, chosen by the orientation mode, with that reference and with the absolute ranges from
 * AngleRanges. reset() clears the listener, so setStateListener() must follow it, and
 * setOrientation() only takes effect after setStateListener(), which overwrites the mode.
 */
package com.tellalin.sdk.orientation;

import android.app.Application;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.Surface;
import android.view.WindowManager;

import com.tellalin.sdk.AdManager;
import com.tellalin.sdk.debugging.Logger;
import com.tellalin.sdk.listeners.OrientationListener;
import com.tellalin.sdk.models.Store;

/**
 * Accelerometer-based singleton that reports to a StabilityListener, once per second, whether the
 * device holds the position it had when the listener was attached, or the one it took after being
 * unstable for longer than the hold interval.
 */
public class DeviceOrientation implements SensorEventListener, OrientationListener {
    // Singleton class for device sensor ( Accelerometer )
    private static DeviceOrientation deviceOrientation = null;
    /**
     * Points at the singleton once register() has run; null before that.
     */
    public static OrientationListener listener = null;
    /**
     * Number of sensor events since the last reset; onSensorChanged raises it before
     * updateSensorValues divides by it, so the divisor is at least 1.
     */
    private static long visitCount = 0;
    private final AngleRanges angleRanges = new AngleRanges();
    /**
     * lastChangedTimestamp is the time of register(), of the last stable report or of the last
     * reset; currentChangedTimestamp is the wall-clock time of the latest sensor event.
     */
    private long lastChangedTimestamp, currentChangedTimestamp;
    /**
     * Starts at 0, so the very first sensor event already passes the one-second test and triggers
     * a check.
     */
    private long lastDeviceOrientationCheck;
    /**
     * Milliseconds of continuous instability before the reference is rebuilt; register() replaces
     * the default with the stored pause duration in seconds times 1000, e.g. 5 becomes 5000.
     */
    private int stabilityHoldInterval = 120000;
    /**
     * Sums of absolute X and Y since the last reset; the signs are lost, so the negations in
     * getAverageOutPutWithOffSet are the only source of sign in the reference.
     */
    private double sensorOutXTot = 0, sensorOutYTot = 0;
    /**
     * Reference X and Y magnitudes, rounded to whole numbers at each rebaseline and kept until the
     * next one.
     */
    private double averageOutX, averageOutY;
    private SensorManager mSensorManager;
    private float[] accelerometerValues = new float[3];
    /**
     * Display rotation captured at register() and reset(); getRelativeAngle picks its axis mapping
     * from this, while isInPortraitOrLandscape reads the live rotation.
     */
    private int currentScreenRotation = -1;
    private float outX = 0.0f;
    private float outY = 0.0f;
    private float outZ = 0.0f;
    /**
     * Third-axis reading at the last rebaseline, paired with an averaged X or Y to form the
     * reference angle.
     */
    private double initialZOri = 0;
    /**
     * Orientation mode as a Surface rotation constant, or -1 after reset(); with -1 no range
     * branch matches, so getStable reports unstable.
     */
    private int currentOrientation;
    /**
     * Set by resetSensorValues so the next per-second check rebuilds the reference instead of
     * reporting.
     */
    private boolean needRefresh = false;
    private double zOutTot = 0;
    /**
     * Live angle and tilt, whole degrees in 0..359, recomputed on every sample.
     */
    private double currentAngle;
    private double currentTilt;
    private StabilityListener orientationListener;
    /**
     * Last logged position class: -1 after reset(), 0 after resetSensorValues, 1 near the
     * reference, 2 facing the user, 3 flat; it only keeps the same log line from repeating.
     */
    int currentFlat = -1;
    private DeviceOrientation() {
    }

    /**
     * Updates the device position state and tells whether the device counts as stable
     *
     * @param orientationAngle average orientation angle to compare against
     */
    private boolean getStable(double orientationAngle) {
        boolean stable = true;
        // Checked in order: a pending refresh, closeness to the reference, a flat device, then the
        // absolute ranges; the first match decides.
        if (needRefresh) {
            if (currentFlat != 0) {
                Logger.d("DevicePosition = reset enabled");
                currentFlat = 0;
            }
        } else if (checkFixedPointDeviation(orientationAngle)) {
            if (currentFlat != 1) {
                Logger.d("DevicePosition = close to average : avgInclination :" + orientationAngle);
                currentFlat = 1;
            }
        } else {
            // Math.round of each float must be 0, i.e. X and Y both roughly within -0.5..0.5, so
            // nearly all gravity lies on the third axis and the device lies flat; that position is
            // always unstable, and checkAxisDifference only decides whether the flat state is
            // logged.
            if ((Math.abs(Math.round(outX)) <= 0 && Math.abs(Math.round(outY)) <= 0)) {
                if (checkAxisDifference(getOrientation(), orientationAngle)) {

                    if (currentFlat != 3) {
                        Logger.d("DevicePosition = has become flat");
                        currentFlat = 3;
                    }
                }
                stable = false;
            } else if (isInPortraitOrLandscape(false)) {
                if (currentFlat != 2) {
                    Logger.d("DevicePosition = facing user");
                    currentFlat = 2;
                }
            } else {
                stable = false;
            }
        }
        return stable;
    }

    private boolean checkAxisDifference(double orPitch, double orientationAngle) {
        // Checks current axis changes
        boolean changed = false;
        // True when the live pitch differs at all from the reference; both are whole degrees, so a
        // one-degree change counts. With a mode of -1 it stays false.
        if (currentOrientation == Surface.ROTATION_90 || currentOrientation == Surface.ROTATION_270) {
            changed = orPitch != orientationAngle;
        } else if ((currentOrientation == Surface.ROTATION_0 || currentOrientation == Surface.ROTATION_180) && orPitch != orientationAngle) {
            changed = true;
        }
        return changed;
    }

    private boolean isAngleInRange(double angle, double startAngle, double endAngle) {
        // isWithinRange tests the shorter arc between the two bounds.
        return isWithinRange(angle, startAngle, endAngle);
    }

    /**
     * Check whether the angles are in the range where the pixel stable orientation could be achieved
     *
     * @param isLS check only the first range of the current orientation
     */
    private boolean isInPortraitOrLandscape(boolean isLS) {
        // isLS true, used by checkFixedPointDeviation, tests only the quantity the reference check
        // leaves out: tilt in landscape, angle in portrait; false tests both.
        boolean isPortraitOrLandscape = false;
        int screenRotation = getDisplayRotation();
        double minAngle = 0;
        double maxAngle = 0;
        double plminAngle = 0;
        double plmaxAngle = 0;
        // Landscape modes fix the angle range and pick the tilt range by the sign of the third
        // axis, negative meaning the flipped variant; portrait modes fix the tilt range and pick
        // the angle range the same way.
        if (currentOrientation == Surface.ROTATION_90 || currentOrientation == Surface.ROTATION_270) {
            switch (screenRotation) {
                case Surface.ROTATION_90:
                    // Landscape left
                    if (outZ < 0) {
                        minAngle = angleRanges.getLandscapeFlippedTiltMin();
                        maxAngle = angleRanges.getLandscapeFlippedTiltMax();
                    } else {
                        minAngle = angleRanges.getLandscapeTiltMin();
                        maxAngle = angleRanges.getLandscapeTiltMax();
                    }
                    plminAngle = angleRanges.getLandscapeAngleMin();
                    plmaxAngle = angleRanges.getLandscapeAngleMax();
                    break;
                case Surface.ROTATION_270:
                    // Landscape right
                    if (outZ < 0) {
                        minAngle = angleRanges.getReverseLandscapeFlippedTiltMin();
                        maxAngle = angleRanges.getReverseLandscapeFlippedTiltMax();
                    } else {
                        minAngle = angleRanges.getReverseLandscapeTiltMin();
                        maxAngle = angleRanges.getReverseLandscapeTiltMax();
                    }
                    plminAngle = angleRanges.getReverseLandscapeAngleMin();
                    plmaxAngle = angleRanges.getReverseLandscapeAngleMax();
                    break;
                // If the live display rotation does not match the mode, e.g. mode ROTATION_90 with
                // the display at ROTATION_0, every bound stays 0 and isWithinRange(x, 0, 0)
                // accepts only exactly 0.
                default:
                    break;
            }
            if (isLS) {
                if (isAngleInRange((currentTilt), minAngle, maxAngle)) {
                    isPortraitOrLandscape = true;
                }
            } else {
                if (isAngleInRange((currentAngle), plminAngle, plmaxAngle) && isAngleInRange((currentTilt), minAngle, maxAngle)) {
                    isPortraitOrLandscape = true;
                }
            }
        } else if (currentOrientation == Surface.ROTATION_0 || currentOrientation == Surface.ROTATION_180) {
            switch (screenRotation) {
                case Surface.ROTATION_0:
                    // Portrait
                    if (outZ < 0) {
                        plminAngle = angleRanges.getPortraitFlippedAngleMin();
                        plmaxAngle = angleRanges.getPortraitFlippedAngleMax();
                    } else {
                        plminAngle = angleRanges.getPortraitAngleMin();
                        plmaxAngle = angleRanges.getPortraitAngleMax();
                    }
                    minAngle = angleRanges.getPortraitTiltMin();
                    maxAngle = angleRanges.getPortraitTiltMax();
                    break;
                case Surface.ROTATION_180:
                    // Reverse Portrait
                    if (outZ < 0) {
                        plminAngle = angleRanges.getReversePortraitFlippedAngleMin();
                        plmaxAngle = angleRanges.getReversePortraitFlippedAngleMax();
                    } else {
                        plminAngle = angleRanges.getReversePortraitAngleMin();
                        plmaxAngle = angleRanges.getReversePortraitAngleMax();
                    }
                    minAngle = angleRanges.getReversePortraitTiltMin();
                    maxAngle = angleRanges.getReversePortraitTiltMax();
                    break;
                default:
                    break;
            }
            if (isLS) {
                if (isAngleInRange((currentAngle), plminAngle, plmaxAngle)) {
                    isPortraitOrLandscape = true;
                }
            } else {
                if (isAngleInRange((currentAngle), plminAngle, plmaxAngle) && isAngleInRange((currentTilt), minAngle, maxAngle)) {
                    isPortraitOrLandscape = true;
                }
            }

        }
        return isPortraitOrLandscape;
    }

    /**
     * Assign axis values to average sensor values
     *
     * @param plus90  - rotate 90 left side
     * @param minus90 - rotate 90 right side
     */
    private double[] getAverageOutPutWithOffSet(boolean plus90, boolean minus90) {
        // Maps the averaged magnitudes onto the current mode's axes; for modes 0, 90 and 180
        // either flag swaps X and Y, in mode 270 plus90 and minus90 give opposite signs, and any
        // other mode leaves both at 0.
        double X = 0;
        double Y = 0;
        if (currentOrientation == Surface.ROTATION_0) {
            if (plus90 || minus90) {
                X = averageOutX;
                Y = averageOutY;
            } else {
                X = averageOutY;
                Y = averageOutX;
            }
        }
        if (currentOrientation == Surface.ROTATION_90) {
            if (plus90 || minus90) {
                X = averageOutY;
                Y = -averageOutX;
            } else {
                X = averageOutX;
                Y = -averageOutY;
            }
        }
        if (currentOrientation == Surface.ROTATION_180) {
            if (plus90 || minus90) {
                X = -averageOutX;
                Y = -averageOutY;
            } else {
                X = -averageOutY;
                Y = -averageOutX;
            }
        }
        if (currentOrientation == Surface.ROTATION_270) {
            if (plus90) {
                X = -averageOutY;
                Y = averageOutX;
            } else if (minus90) {
                X = averageOutY;
                Y = -averageOutX;
            } else {
                X = -averageOutX;
                Y = averageOutY;
            }
        }
        return new double[]{X, Y};
    }

    private double calculateAngle(double x, double y) {
        double z;
        // atan2 of the negated inputs in degrees, rounded, with negatives wrapped by adding 360,
        // giving whole degrees 0..359; e.g. x = 9.8, y = 0 gives atan2(-9.8, -0.0) = -90, stored
        // as 270.
        z = (Math.toDegrees(Math.atan2(-x, -y)));
        if (Math.round(z) < 0) {
            z = 360 + (Math.round(z));
        } else {
            z = Math.round(z);
        }
        return z;
    }

    private double getTiltAmount(double x, double y) {
        double z;
        // Same formula as calculateAngle; callers pass Y with the third axis instead of X.
        z = (Math.toDegrees(Math.atan2(-x, -y)));
        if (Math.round(z) < 0) {
            z = 360 + (Math.round(z));
        } else {
            z = Math.round(z);
        }
        return z;
    }

    /**
     * @return a DeviceOrientation singleton object
     */
    public static DeviceOrientation getInstance() {
        // The second null test under the class lock keeps two first callers from each creating an
        // instance.
        if (deviceOrientation == null) {
            synchronized (DeviceOrientation.class) {
                if (deviceOrientation == null) {
                    deviceOrientation = new DeviceOrientation();
                }
            }
        }
        return deviceOrientation;
    }

    /**
     * This method checks if the current angle is within 30 degrees of the given angle
     * and the device is in the expected range, then returns true otherwise false
     *
     * @param orientationAngle
     */
    private boolean checkFixedPointDeviation(double orientationAngle) {
        boolean withinDeviation = false;
        // A 60-degree window around the reference, each bound wrapped once; e.g. a reference of 10
        // gives 340 and 40, which isWithinRange treats as the arc crossing 0.
        double lowerBound = orientationAngle - 30;
        double upperBound = orientationAngle + 30;
        if (lowerBound < 0) lowerBound = lowerBound + 360;
        else if (lowerBound > 360) lowerBound = lowerBound - 360;
        if (upperBound < 0) upperBound = upperBound + 360;
        else if (upperBound > 360) upperBound = upperBound - 360;
        // Landscape compares the live angle and portrait the live tilt with the reference,
        // matching how getRelativeAngle built it; the other quantity must then lie in its absolute
        // range.
        if (currentOrientation == Surface.ROTATION_90 || currentOrientation == Surface.ROTATION_270) {
            if (isAngleInRange(currentAngle, lowerBound, upperBound)) {
                if (isInPortraitOrLandscape(true)) {
                    withinDeviation = true;
                }
            }
        } else if (currentOrientation == Surface.ROTATION_0 || currentOrientation == Surface.ROTATION_180) {
            if (isAngleInRange(currentTilt, lowerBound, upperBound)) {
                if (isInPortraitOrLandscape(true)) {
                    withinDeviation = true;
                }
            }
        }
        return withinDeviation;
    }

    private boolean isWithinRange(double currentAngle, double plusLS1, double minusLS1) {
        double degc;
        // Span from start to end normalised into 0..360; below 180 the bounds swap so the test
        // covers start..end, otherwise end..start, so the shorter arc is used. E.g. start 330, end
        // 30: span 60, swapped, and since 330 > 30 the test becomes angle >= 330 or angle <= 30.
        degc = (minusLS1 - plusLS1);
        degc = ((degc % 360) + 360) % 360;
        if (degc < 180) {
            double temp;
            temp = minusLS1;
            minusLS1 = plusLS1;
            plusLS1 = temp;
        }
        boolean angleCheck = false;
        if (minusLS1 <= plusLS1) {
            if (currentAngle >= minusLS1 && (currentAngle <= plusLS1)) {
                angleCheck = true;
            }
        } else {
            if (currentAngle >= minusLS1 || currentAngle <= plusLS1) {
                angleCheck = true;
            }
        }
        return angleCheck;
    }

    /**
     * Get current rotation of device
     */
    private int getDisplayRotation() {
        WindowManager wm = (WindowManager) AdManager.getInstance().getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        // Falls back to ROTATION_0 when the window service is unavailable.
        return wm != null ? wm.getDefaultDisplay().getRotation() : Surface.ROTATION_0;
    }

    /**
     * Update accumulated sensor values and check the stability once per second
     */
    private void updateSensorValues() {
        outX = accelerometerValues[0];
        outY = accelerometerValues[1];
        outZ = accelerometerValues[2];

        // Accumulated on every sample, while the check below runs at most once per second of
        // wall-clock time between events.
        sensorOutXTot += (Math.abs(outX));
        sensorOutYTot += (Math.abs(outY));
        zOutTot += (Math.abs(outZ));

        currentAngle = calculateAngle(outX, outZ);
        currentTilt = getTiltAmount(outY, outZ);

        // Timing is driven by arriving events; with no events no check or report happens.
        if ((currentChangedTimestamp - lastDeviceOrientationCheck) >= 1000) {
            // Before a listener is attached, and at the first check after the accumulators were
            // reset, the check re-baselines the average X/Y magnitudes and the reference third-axis
            // value; the listener hears nothing at that refresh.
            if (orientationListener == null || needRefresh) {
                // Whole-number averages, e.g. an X total of 45.3 over 5 samples gives 9.
                averageOutX = (Math.round(sensorOutXTot / visitCount));
                averageOutY = (Math.round(sensorOutYTot / visitCount));
                initialZOri = outZ;
                needRefresh = false;
            } else if (getStable(getRelativeAngle())) {
                orientationListener.onStable();
                lastChangedTimestamp = currentChangedTimestamp;
            } else {
                orientationListener.onUnstable();
                // Unstable for longer than the hold interval since the last stable report resets
                // the accumulators, so the next check takes the position held since as the new
                // baseline.
                if ((currentChangedTimestamp - lastChangedTimestamp) >= stabilityHoldInterval) {
                    resetSensorValues();
                }
            }
            // Updated on every branch, so rebaseline, stable and unstable checks all start the
            // next one-second window.
            lastDeviceOrientationCheck = currentChangedTimestamp;
        }
    }

    /**
     * Get orientation pitch axis
     */
    private double getOrientation() {
        double pitch = 0;
        if (currentOrientation == Surface.ROTATION_90 || currentOrientation == Surface.ROTATION_270) {
            // Same values as currentAngle or currentTilt for the mode; 0 when the mode is -1.
            pitch = calculateAngle(outX, outZ);
        } else if (currentOrientation == Surface.ROTATION_0 || currentOrientation == Surface.ROTATION_180) {
            pitch = getTiltAmount(outY, outZ);
        }
        return pitch;
    }

    /**
     *reset the initial values
     */
    private void resetSensorValues() {
        sensorOutXTot = 0;
        sensorOutYTot = 0;
        zOutTot = 0;
        visitCount = 0;
        // needRefresh makes the next check rebuild the averages; reset() clears it at once.
        needRefresh = true;
        currentFlat = 0;
        // Restarts the hold-interval clock from this reset.
        lastChangedTimestamp = currentChangedTimestamp;
    }

    /**
     * To get the avgOutPuts according to rotationValue and calculat the avgOritentation Angle
     * based on the current orientation
     */
    private double getRelativeAngle() {
        double[] aOutput = new double[2];
        // Flags come from the rotation captured at register() or reset(), not the live one; an
        // unknown rotation leaves both outputs 0.
        switch (currentScreenRotation) {
            case Surface.ROTATION_0:
                aOutput = getAverageOutPutWithOffSet(true, false);
                break;
            case Surface.ROTATION_90:
                aOutput = getAverageOutPutWithOffSet(false, false);
                break;
            case Surface.ROTATION_180:
                aOutput = getAverageOutPutWithOffSet(false, true);
                break;
            case Surface.ROTATION_270:
                aOutput = getAverageOutPutWithOffSet(false, false);
                break;
            default:
                break;
        }
        double aX = aOutput[0];
        double aY = aOutput[1];

        // Portrait modes pair the mapped Y, landscape modes the mapped X, with the stored third
        // axis, so the reference matches currentTilt or currentAngle. E.g. mode 0, captured
        // rotation 0, averages X=3, Y=7 and third axis 7: atan2(-7, -7) = -135, stored as 225.
        return (currentOrientation == Surface.ROTATION_0 || currentOrientation == Surface.ROTATION_180) ? getTiltAmount(aY, initialZOri) : calculateAngle(aX, initialZOri);
    }

    @Override
    public void reset() {
        // resetSensorValues sets needRefresh and currentFlat, which the next lines overwrite; with
        // the listener null, checks keep rebaselining until setStateListener attaches one.
        currentScreenRotation = getDisplayRotation();
        currentOrientation = -1;
        resetSensorValues();
        needRefresh = false;
        currentFlat = -1;
        orientationListener = null;
    }

    @Override
    public void setOrientation(int orientation) {
        // setStateListener overwrites this with the display rotation, so a mode set here must come
        // after it.
        currentOrientation = orientation;
    }

    @Override
    public void setStateListener(StabilityListener listener) {
        orientationListener = listener;
        // Take the current display rotation as the orientation mode
        currentOrientation = getDisplayRotation();

    }

    /**
     * Start listening to accelerometer updates
     */
    public void register() {
        DeviceOrientation.listener = this;
        // Starts the hold-interval clock at registration.
        lastChangedTimestamp = System.currentTimeMillis();
        mSensorManager = (SensorManager) AdManager.getInstance().getApplicationContext().getSystemService(Application.SENSOR_SERVICE);
        if (mSensorManager != null) {
            Sensor sensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            if (sensor != null) {
                // Only reached when an accelerometer exists; otherwise the default interval stays
                // and no events arrive.
                stabilityHoldInterval = Store.getInstance(AdManager.getInstance().getApplicationContext()).getViewabilityPauseDuration() * 1000;
                if (mSensorManager != null) {
                    mSensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);
                }
                currentScreenRotation = getDisplayRotation();
            }
        }
    }

    /**
     * Stop listening to accelerometer updates
     */
    public void unregister() {
        if (mSensorManager != null) {
            // Stops events only; sums, reference and listener are kept.
            mSensorManager.unregisterListener(this);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        // not used
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        Sensor sensor = event.sensor;
        // Counted for every event before the type check.
        ++visitCount;
        currentChangedTimestamp = System.currentTimeMillis();
        switch (sensor.getType()) {
            case Sensor.TYPE_ACCELEROMETER:
                // Copied so the stored values do not change with the event object.
                accelerometerValues = event.values.clone();
                break;
            default:
                break;
        }
        if (accelerometerValues != null)
            updateSensorValues();
    }
}
