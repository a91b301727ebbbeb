package com.tellalin;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void readsConfig() throws Exception {
        android.content.Context c = RuntimeEnvironment.getApplication();
        ApplicationInfo ai = c.getPackageManager().getApplicationInfo(c.getPackageName(), PackageManager.GET_META_DATA);
        assertTrue(ai.metaData.getInt("TellalinConfig") != 0);
        assertTrue(com.tellalin.sdk.utils.ManifestConfigReader.loadManifestConfig(c));
    }
}
