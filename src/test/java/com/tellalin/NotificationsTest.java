package com.tellalin;

import android.app.Application;

import com.tellalin.sdk.models.Store;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * After the start the SDK fetches the feed the mediation answer names, keeps what the parser
 * lets through and stores it with its downloaded image.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {

    @Rule
    public final TestHost host = new TestHost();

    @Test
    public void feedIsFetchedFilteredAndStoredWithItsImage() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // an earlier session saw the user 5 days ago
        Store.getInstance(app).setLastSeen(System.currentTimeMillis() - 5 * 24 * 60 * 60 * 1000L);
        // This is taken before the start, so the stored last-seen time can be shown to come from
        // this launch.
        long started = System.currentTimeMillis();
        host.startSdkAndWait("/notifications/init.json");

        // The image path is written last, after the download, so waiting on it waits for the whole
        // feed to be stored.
        TestHost.within(10000, () -> readColumn("n1", "image_local_path") != null);
        String imagePath = readColumn("n1", "image_local_path");

        assertFalse(host.server.requestsWith("GET /notifications/feed.json?appId=example-app").isEmpty());
        assertEquals("New level", readColumn("n1", "header"));
        // its insert time, read on the 24-hour clock in the device's zone
        assertEquals(LocalDateTime.of(2024, 6, 1, 12, 20).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli(),
                Long.parseLong(readColumn("n1", "update_time")));
        // the parser drops the iOS entry, the one for users seen within a day and the one for an
        // app version that the host app, naming none, doesn't have; the one for users away 3
        // days or more is kept, and this launch is recorded as the last seen
        assertEquals("We miss you", readColumn("n3", "header"));
        // A null selection reads every row, which here are only n1 and n3.
        assertEquals(2, TestHost.readColumn("tbl_notification", 2, null, null, "notification_id").size());
        assertTrue(Store.getInstance(app).getLastSeen() >= started);
        assertTrue("image stored at " + imagePath, imagePath != null && new File(imagePath).isFile());
        // The stored file holds exactly the bytes the server sent.
        assertEquals("notification image stand-in\n", new String(Files.readAllBytes(new File(imagePath).toPath()), StandardCharsets.UTF_8));
    }

    private static String readColumn(String notificationId, String column) {
        List<String> values = TestHost.readColumn("tbl_notification", 2, "notification_id=?", new String[]{notificationId}, column);
        // A null result means no row has this id yet.
        return values.isEmpty() ? null : values.get(0);
    }
}
