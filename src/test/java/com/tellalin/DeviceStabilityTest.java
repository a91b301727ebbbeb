package com.tellalin;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.tellalin.sdk.listeners.OrientationListener;
import com.tellalin.sdk.orientation.DeviceOrientation;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * J16: once the host has started the SDK, DeviceOrientation.getInstance().register() listens to
 * the accelerometer, and the listener given to setStateListener hears, at most once a second,
 * whether the device still holds the position it had before.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceStabilityTest {

    private TestHost host;

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void listenerHearsStableWhileHeldUprightAndUnstableWhenLaidFlat() throws Exception {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        host = new TestHost("/init.json");
        host.startSdk();
        host.waitFor("onSdkStarted");

        final List<String> heard = new ArrayList<String>();
        DeviceOrientation.getInstance().register();
        // held upright in portrait, screen leaning back a little: the position to hold
        send(sensors, accelerometer, 0f, 9.3f, 3f);
        DeviceOrientation.getInstance().setStateListener(new OrientationListener.StabilityListener() {
            @Override
            public void onStable() {
                heard.add("stable");
            }

            @Override
            public void onUnstable() {
                heard.add("unstable");
            }
        });
        Thread.sleep(1050);
        send(sensors, accelerometer, 0f, 9.3f, 3f);
        // within the same second nothing more is told
        send(sensors, accelerometer, 0f, 0f, 9.8f);
        Thread.sleep(1050);
        send(sensors, accelerometer, 0f, 0f, 9.8f);

        assertEquals(Arrays.asList("stable", "unstable"), heard);
    }

    private static void send(SensorManager sensors, Sensor sensor, float x, float y, float z) {
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensor).setTimestamp(System.nanoTime()).setValues(new float[]{x, y, z}).build());
    }
}
