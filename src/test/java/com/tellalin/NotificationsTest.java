package com.tellalin;

import android.database.Cursor;
import android.os.Looper;

import com.tellalin.sdk.models.Store;
import com.tellalin.sdk.utils.DatabaseManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J13: after the start the SDK fetches the feed the mediation answer names, keeps what the parser
 * lets through and stores it with its downloaded image.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {

    private TestHost host;

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void feedIsFetchedFilteredAndStoredWithItsImage() throws Exception {
        host = new TestHost("/notifications/init.json");
        // the device's part: the host app's version, which the feed's entries may target
        shadowOf(host.activity.getPackageManager()).getInternalMutablePackageInfo(host.activity.getPackageName()).versionName = "1.0";
        // an earlier session saw the user 5 days ago
        Store.getInstance(host.activity).setLastSeen(System.currentTimeMillis() - 5 * 24 * 60 * 60 * 1000L);
        long started = System.currentTimeMillis();
        host.startSdk();
        host.waitFor("onSdkStarted");

        String imagePath = null;
        long end = System.currentTimeMillis() + 10000;
        while (imagePath == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
            imagePath = readColumn("n1", "image_local_path");
        }

        assertFalse(host.server.requestsWith("GET /notifications/feed.json?appId=example-app").isEmpty());
        assertEquals("New level", readColumn("n1", "header"));
        // the parser drops the iOS entry and the one for users seen within a day; the one for
        // users away 3 days or more is kept, and this launch is recorded as the last seen
        assertEquals("We miss you", readColumn("n3", "header"));
        assertEquals(2, countNotifications());
        assertTrue(Store.getInstance(host.activity).getLastSeen() >= started);
        assertTrue("image stored at " + imagePath, imagePath != null && new File(imagePath).isFile());
        assertEquals("notification image stand-in\n", new String(Files.readAllBytes(new File(imagePath).toPath()), StandardCharsets.UTF_8));
    }

    private String readColumn(String notificationId, String column) {
        DatabaseManager db = new DatabaseManager(host.activity.getApplicationContext());
        Cursor cursor = null;
        try {
            db.open();
            cursor = db.query("tbl_notification", 2, "notification_id=?", new String[]{notificationId}, null, null, null);
            return cursor.moveToFirst() ? cursor.getString(cursor.getColumnIndex(column)) : null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            db.close();
        }
    }

    private int countNotifications() {
        DatabaseManager db = new DatabaseManager(host.activity.getApplicationContext());
        Cursor cursor = null;
        try {
            db.open();
            cursor = db.queryQuietly("tbl_notification", 2, null, null);
            return cursor.getCount();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            db.close();
        }
    }
}
