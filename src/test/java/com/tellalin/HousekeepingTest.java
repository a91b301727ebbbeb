package com.tellalin;

import android.content.Context;

import com.tellalin.sdk.utils.DatabaseManager;
import com.tellalin.sdk.utils.OfferDatabase;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * After the start the offers expired by the server's cache TTL go with their files, the not
 * yet expired ones stay and their ids go with the ad request; caching a new video then trims the
 * cache to its limit (1).
 */
@RunWith(RobolectricTestRunner.class)
public class HousekeepingTest {

    /**
     * One day in milliseconds, 86,400,000. The long literal keeps multiples such as 10 * DAY in
     * long arithmetic.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;

    @Rule
    public final TestHost host = new TestHost();

    @Test
    public void expiredOffersGoAndCachedIdsReachTheAdRequest() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // what an earlier session left under a 30-day cache TTL: one offer unused for 10 days, one
        // used yesterday; the server's answer now says 3 days
        File expiredVideo = cachedFile(context, "expired.mp4");
        File keptVideo = cachedFile(context, "kept.mp4");
        // This offer was last used 10 days ago, which is past the new 3-day TTL. The one used 1
        // day ago is within it.
        addOffer(context, "expired", System.currentTimeMillis() - 10 * DAY, expiredVideo);
        addOffer(context, "kept", System.currentTimeMillis() - DAY, keptVideo);

        host.startSdkAndWait("/housekeeping/init.json");
        // Housekeeping runs after the start and is not part of it, so the test polls. The next
        // line asserts again so that a timeout fails with the actual ids.
        TestHost.within(10000, () -> "kept".equals(OfferDatabase.getOfferIdsCsv(context)));
        assertEquals("kept", OfferDatabase.getOfferIdsCsv(context));
        assertFalse(expiredVideo.exists());
        assertTrue(keptVideo.exists());

        host.cacheAd(TestHost.placement("level_end", false));
        // The message lists every request sent, so a failure shows what went out instead.
        assertFalse(host.server.getRequests().toString(), host.server.requestsWith("/housekeeping/campaign.json?cached=kept").isEmpty());
        // the new offer pushed the older one out of the one-video cache
        assertEquals("9001", OfferDatabase.getOfferIdsCsv(context));
        assertFalse(keptVideo.exists());
    }

    private static File cachedFile(Context context, String name) throws Exception {
        File file = new File(context.getCacheDir(), name);
        // createNewFile returns false for a file that already exists, so each file here is fresh
        // and the exists() checks below mean something.
        assertTrue(file.createNewFile());
        return file;
    }

    private static void addOffer(Context context, String offerId, long useDate, File video) {
        DatabaseManager db = new DatabaseManager(context);
        try {
            db.open();
            // The row holds the offer id, its last-use time in milliseconds, the old 30-day TTL, a
            // URL and the path of the video the housekeeping must delete with it.
            db.insert("tbl_offer", 1, new String[]{offerId, Long.toString(useDate), "30", "http://old/" + offerId, video.getPath(), null});
        } finally {
            // The database is closed even when the insert throws, so the SDK's start never finds
            // it held open.
            db.close();
        }
    }
}
