/*
 * Turns accelerometer and magnetic-field readings into shake, tilt and compass-heading callbacks
 * on a LocationCallback. start gets the sensor service and registers one shared
 * SensorEventListener for the first accelerometer and, if there is one, the first magnetometer. It
 * then stores the callback; stop clears the listening flag and unregisters. Each event is
 * buffered, then processing runs at most once per 100 ms of sensor time and checks shake force,
 * dominant tilt axis and azimuth change in that order, each with its own cooldown. The string
 * setters tune thresholds and intervals, and the availability checks cache their answers and share
 * the static SensorManager with start and stop.
 */
package com.tellalin.sdk.listeners;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.tellalin.nexagemraid.LocationCallback;
import com.tellalin.sdk.debugging.Logger;
import com.tellalin.sdk.utils.Validator;

import java.util.List;

/**
 * Detects phone shaking
 */
public class ShakeDetector {

    /**
     * Created lazily by getInstance; the public constructor can still make more instances, and
     * they all share the static sensorManager.
     */
    private static ShakeDetector instance = null;
    /**
     * Static and overwritten by start and by both availability checks, so stop uses whichever
     * manager was assigned last.
     */
    private static SensorManager sensorManager;
    private final int minShakeCount = 2;
    /**
     * minimum angle in which device needs to be tilted to call onOrientationChanged callback
     */
    private final float tiltThreshold = 0.3f;
    /**
     * Holds the last azimuth, pitch and roll in radians from SensorManager.getOrientation; starts
     * as -1 in every slot and is replaced by a new array after each successful rotation-matrix
     * computation.
     */
    public float[] orientation = {-1, -1, -1};
    /**
     * Null means not yet checked; the availability methods fill these on first use and reuse them
     * afterwards.
     */
    private Boolean magnetometerAvailable, accelerometerAvailable;
    /**
     * Latest accelerometer axes, copied from the buffered reading before each throttled check.
     */
    private float accelX = 0, accelY = 0, accelZ = 0;
    /**
     * Minimum change in the summed axes that counts as a shake; replaced from a string by
     * setShakeConfig.
     */
    private int shakeForceThreshold = 25;
    /**
     * Cooldowns in milliseconds, compared against sensor timestamps converted from nanoseconds by
     * integer division.
     */
    private int shakeIntervalMs = 500;
    private int swipeIntervalMs = 200;
    private int orientationIntervalMs = 100;
    private LocationCallback listener;
    /**
     * Set from registerListener's result in start and cleared by stop; while it is false,
     * onSensorChanged returns at once for every event.
     */
    private boolean listening = false;
    private final SensorEventListener sensorListener = new SensorEventListener() {

        // Both flags are cleared together only inside the orientation branch, so a new heading
        // needs at least one fresh reading from each sensor since the last one.
        boolean magneticValuesChanged = false;
        boolean accelerometerValuesChanged = false;
        // The readings are cloned so that later events cannot change the stored values.
        private float[] magneticFieldValues = null;
        private float[] accelerometerValues = null;
        private long sampleTime;
        private long timeSinceLastSample = 0;
        // Nanosecond timestamps from SensorEvent.timestamp; a lastSampleTime of zero marks that no
        // accelerometer sample has been processed yet.
        private long lastSampleTime = 0, lastShakeTime = 0, lastSwipeTime = 0, lastOrientationTime = 0;
        private float lastAzimuth = 0.0f, prevX = 0, prevY = 0, prevZ = 0;
        private float totalDisplacement = 0f;

        @Override
        public void onAccuracyChanged(Sensor sensor, int i) {

        }

        @Override
        public void onSensorChanged(SensorEvent event) {
            // stop sets listening to false before it unregisters, so events that are already
            // queued are dropped here.
            if (!listening)
                return;

            switch (event.sensor.getType()) {
                case Sensor.TYPE_MAGNETIC_FIELD:
                    magneticValuesChanged = true;
                    magneticFieldValues = event.values.clone();
                    break;
                case Sensor.TYPE_ACCELEROMETER:
                    accelerometerValuesChanged = true;
                    accelerometerValues = event.values.clone();
                    break;
            }

            // Taken from whichever sensor fired, so magnetic events also move the clock that the
            // checks below use.
            sampleTime = event.timestamp;

            // process accelerometer readings
            if (accelerometerValuesChanged) {
                // accelerometerValuesChanged stays true after the first accelerometer event until
                // the orientation branch clears it, so magnetic events can also reach this block
                // and reuse the last accelerometer reading.
                accelX = accelerometerValues[0];
                accelY = accelerometerValues[1];
                accelZ = accelerometerValues[2];

                // The first sample seeds every timer and the previous axes, so nothing fires on it
                // and every cooldown starts from this moment.
                if (lastSampleTime == 0) {
                    lastSampleTime = sampleTime;
                    lastShakeTime = lastSampleTime;
                    lastSwipeTime = lastShakeTime;
                    lastOrientationTime = lastSwipeTime;
                    prevX = accelX;
                    prevY = accelY;
                    prevZ = accelZ;
                } else {
                    // Dividing by 1,000,000 truncates to whole milliseconds, so a gap of 100.9 ms
                    // becomes 100 and the sample is still skipped.
                    timeSinceLastSample = (sampleTime - lastSampleTime);

                    // Samples within 100 ms of the last processed one are skipped.
                    if ((timeSinceLastSample / 1000000) > 100) {
                        // Compares sums of axes, not a vector distance: previous 0, 0, 9.8 and
                        // current 20, 10, 9.8 give 39.8 - 9.8 = 30, above the default 25. Opposite
                        // changes on two axes cancel out in this sum.
                        totalDisplacement = Math.abs(accelX + accelY + accelZ - prevX - prevY - prevZ);

                        if (Float.compare(totalDisplacement, shakeForceThreshold) > 0) {
                            Logger.d("shake force " + totalDisplacement);
                            if (((sampleTime - lastShakeTime) / 1000000) >= shakeIntervalMs) {
                                Logger.d("shake interval "+((sampleTime - lastShakeTime) / 1000000));
                                listener.onShake(totalDisplacement);
                            }
                            // Updated on every over-threshold sample, whether it fired or not, so
                            // continuous shaking keeps pushing the cooldown forward.
                            lastShakeTime = sampleTime;
                        }

                        // The previous axes and lastSampleTime advance only on processed samples,
                        // so each shake delta spans more than 100 ms.
                        prevX = accelX;
                        prevY = accelY;
                        prevZ = accelZ;

                        lastSampleTime = sampleTime;

                        // check for swipe
                        if (Float.compare(Math.abs(Math.abs(accelX) - Math.abs(accelY)), 2) > 0) {
                            // Reached only when the x and y magnitudes differ by more than 2: x =
                            // -5, y = 1 gives 4, x dominates and is negative, so RIGHT is
                            // reported.
                            if (((sampleTime - lastSwipeTime) / 1000000) >= swipeIntervalMs) {
                                if (Math.abs(accelX) > Math.abs(accelY)) {
                                    if (accelX < 0) {
                                        listener.onTilt("RIGHT", accelX, accelY, accelZ);
                                    } else if (accelX > 0) {
                                        listener.onTilt("LEFT", accelX, accelY, accelZ);
                                    }
                                } else {
                                    if (accelY < 0) {
                                        listener.onTilt("TOP", accelX, accelY, accelZ);
                                    } else if (accelY > 0) {
                                        listener.onTilt("BOTTOM", accelX, accelY, accelZ);
                                    }
                                }
                            }
                            // As with shakes, any qualifying sample restarts the swipe cooldown
                            // even when no callback fired.
                            lastSwipeTime = sampleTime;
                        }

                        //check for compass direction (orientation)
                        if (accelerometerValuesChanged && magneticValuesChanged
                                && ((sampleTime - lastOrientationTime) / 1000000 >= orientationIntervalMs)) {
                            // Cleared before the matrix call, so a failed computation still waits
                            // for new readings from both sensors.
                            magneticValuesChanged = false;
                            accelerometerValuesChanged = false;

                            float[] R = new float[9];
                            float[] I = new float[9];

                            boolean success = SensorManager.getRotationMatrix(R, I, accelerometerValues, magneticFieldValues);

                            if (success) {
                                orientation = new float[3];
                                SensorManager.getOrientation(R, orientation);

                                // Compares absolute azimuths in radians, so 0.5 and -0.5 count as
                                // equal. From lastAzimuth 0.1, a new azimuth of 0.5 differs by
                                // 0.4, which is at least 0.3, so it is reported.
                                if (Math.abs(Math.abs(orientation[0]) - Math.abs(lastAzimuth)) >= tiltThreshold) {
                                    lastAzimuth = orientation[0];
                                    listener.onOrientationChanged(orientation[0]);
                                }
                            }
                            // Updated even when the matrix failed, so the next attempt waits a
                            // full orientationIntervalMs.
                            lastOrientationTime = sampleTime;
                        }
                    }
                }
            }
        }
    };

    public ShakeDetector() {

    }

    /**
     * Synchronized so that concurrent first calls create only one instance.
     */
    public static synchronized ShakeDetector getInstance() {
        if (null == instance)
            instance = new ShakeDetector();

        return instance;
    }

    /**
     * The callback is stored only when an accelerometer exists, and listening reflects only the
     * accelerometer registration, not the magnetometer one.
     */
    public void start(Context context, LocationCallback listener) {
        // start accelerometer
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);

        if (null != sensorManager) {
            List<Sensor> accelerometerList = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER);

            if (accelerometerList.size() > 0) {
                Sensor sensor = accelerometerList.get(0);

                // SENSOR_DELAY_GAME delivers events more often than the 100 ms processing step,
                // which is why onSensorChanged throttles itself.
                listening = sensorManager.registerListener(sensorListener, sensor, SensorManager.SENSOR_DELAY_GAME);

                List<Sensor> magneticFieldList = sensorManager.getSensorList(Sensor.TYPE_MAGNETIC_FIELD);

                if (magneticFieldList.size() > 0) {
                    Logger.d("Magnetic sensors found");
                    sensorManager.registerListener(sensorListener, magneticFieldList.get(0), SensorManager.SENSOR_DELAY_GAME);
                } else {
                    Logger.d("Magnetic sensors not found");
                }

                this.listener = listener;
            }
        }
    }

    /**
     * If the text is rejected by Validator.isUsableString or fails Integer.parseInt, the error is
     * logged and the previous interval is kept.
     */
    public synchronized void setSwipeInterval(String swipeInterval) {
        try {
            if (Validator.isUsableString(swipeInterval))
                swipeIntervalMs = Integer.parseInt(swipeInterval);
        } catch (Throwable t) {
            Logger.printStackTrace(t);
        }
    }

    /**
     * The two values are parsed separately, so an unparseable force still lets a valid interval
     * take effect.
     */
    public synchronized void setShakeConfig(String value, String interval) {
        try {
            if (Validator.isUsableString(value))
                shakeForceThreshold = Integer.parseInt(value);
        } catch (Throwable t) {
            Logger.printStackTrace(t);
        }

        try {
            if (Validator.isUsableString(interval))
                shakeIntervalMs = Integer.parseInt(interval);
        } catch (Throwable t) {
            Logger.printStackTrace(t);
        }
    }

    /**
     * A null context caches false permanently, while a missing sensor service returns false
     * without caching, so a later call can retry; this method also fills the magnetometer cache.
     */
    public boolean isAccelerometerAvailable(Context context) {
        if (null == accelerometerAvailable) {
            if (null != context) {
                sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);

                if (null == sensorManager)
                    return false;

                List<Sensor> accelerometerList = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER);

                accelerometerAvailable = accelerometerList.size() > 0;
            } else {
                accelerometerAvailable = false;
            }
        }

        isMagnetometerAvailable(context);
        return accelerometerAvailable;
    }

    /**
     * Keeps the previous value on bad input, like the other string setters.
     */
    public void setOrientationInterval(String orientationInterval) {
        try {
            if (Validator.isUsableString(orientationInterval))
                orientationIntervalMs = Integer.parseInt(orientationInterval);
        } catch (Throwable t) {
            Logger.printStackTrace(t);
        }
    }

    public boolean isListening() {
        return listening;
    }

    /**
     * Caches its answer the same way as isAccelerometerAvailable; it only reports availability and
     * registers nothing.
     */
    public boolean isMagnetometerAvailable(Context context) {
        if (null == magnetometerAvailable) {
            if (null != context) {
                sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);

                if (null == sensorManager)
                    return false;

                List<Sensor> magnetometerList = sensorManager.getSensorList(Sensor.TYPE_MAGNETIC_FIELD);
                magnetometerAvailable = magnetometerList.size() > 0;
            } else {
                magnetometerAvailable = false;
            }
        }
        return magnetometerAvailable;
    }

    /**
     * unregisterListener removes the listener from every sensor it was registered for; any
     * exception is logged, not rethrown.
     */
    public void stop() {
        listening = false;

        try {
            if (null != sensorManager) {
                Logger.d("Stop Accelerometer manager");
                sensorManager.unregisterListener(sensorListener);
            }
        } catch (Exception e) {
            Logger.printStackTrace("Stop Accelerometer manager failed", e);
        }
    }
}
