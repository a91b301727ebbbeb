package com.tellalin;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.tellalin.sdk.listeners.OrientationListener;
import com.tellalin.sdk.orientation.DeviceOrientation;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/**
 * Once the host has started the SDK, DeviceOrientation.getInstance().register() listens to
 * the accelerometer, and the listener given to setStateListener hears, at most once a second,
 * whether the device still holds the position it had before.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceStabilityTest {

    @Rule
    public final TestHost host = new TestHost();

    @Test
    public void listenerHearsStableWhileHeldUprightAndUnstableWhenLaidFlat() throws Exception {
        // The accelerometer is added before the SDK starts.
        Sensor accelerometer = TestHost.addAccelerometer();
        host.startSdkAndWait("/init.json");

        final List<String> heard = new ArrayList<String>();
        DeviceOrientation.getInstance().register();
        // held upright in portrait, screen leaning back a little: the position to hold
        TestHost.accelerate(accelerometer, System.nanoTime(), 0f, 9.3f, 3f);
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
        // Real time is used because readings carry System.nanoTime stamps. Waiting 1050 ms passes
        // the once-a-second limit, so the next reading is checked.
        Thread.sleep(1050);
        TestHost.accelerate(accelerometer, System.nanoTime(), 0f, 9.3f, 3f);
        // within the same second nothing more is told
        TestHost.accelerate(accelerometer, System.nanoTime(), 0f, 0f, 9.8f);
        Thread.sleep(1050);
        TestHost.accelerate(accelerometer, System.nanoTime(), 0f, 0f, 9.8f);
        assertEquals(Arrays.asList("stable", "unstable"), heard);

        // unstable for longer than the server's hold time (1 s): lying flat is the position to
        // hold from the next check on, and turning the device on its side from there is unstable
        Thread.sleep(1050);
        TestHost.accelerate(accelerometer, System.nanoTime(), 0f, 0f, 9.8f);
        Thread.sleep(1050);
        // On its side, gravity lies mostly on x. This differs from the flat position held since
        // the last check.
        TestHost.accelerate(accelerometer, System.nanoTime(), 9.3f, 1f, 3f);
        assertEquals(Arrays.asList("stable", "unstable", "unstable"), heard);

        // unregistered, it no longer listens to the accelerometer
        DeviceOrientation.getInstance().unregister();
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        // The singleton is itself the registered listener.
        assertFalse(shadowOf(sensors).hasListener(DeviceOrientation.getInstance()));
    }
}
