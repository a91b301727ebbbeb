/*
 * Deletes expired offers and, when the offer table has no rows, removes leftover cached media.
 * doWork scans every row of tbl_offer and compares the whole days since its use_date with its
 * expiry_days. Each expired offer goes to StringUtils.deleteVideoOffer with no campaign or network
 * info. When the query returns no rows, files whose names contain TELLALIN are removed from the
 * application's video and image cache folders. doInBackground only forwards to doWork, and
 * onPostExecute hands the null result to the overridable onCleanupFinished hook.
 */
package com.tellalin.sdk.utils;

import android.content.Context;
import android.database.Cursor;

import com.tellalin.sdk.AdManager;
import com.tellalin.sdk.debugging.Logger;
import com.tellalin.sdk.net.NetworkTask;
import com.tellalin.sdk.net.RequestMethodType;

import java.io.File;
import java.util.List;

/**
 * Background task that deletes offers unused for longer than their expiry days, or clears TELLALIN
 * media files when no offers remain. The network-related overrides are unused and return null.
 */
public class ExpiredOfferCleanupTask extends NetworkTask<Void, Void, Void> {

    public ExpiredOfferCleanupTask(Context context) {
        super(context);
    }

    @Override
    protected String getUrl() {
        return null;
    }

    @Override
    protected RequestMethodType getRequestMethod() {
        return null;
    }

    @Override
    protected String getName() {
        return null;
    }

    @Override
    protected Void handleResponse(String response) {
        return null;
    }

    @Override
    protected Void doInBackground(Void... params) {
        return doWork(params);
    }

    @Override
    protected Void doWork(Void... params) {
        DatabaseManager databaseManager = new DatabaseManager(context);
        Cursor cursor = null;
        try {
            databaseManager.open();
            cursor = databaseManager.queryQuietly("tbl_offer", 1, null, null);
            // A null cursor takes the same else branch as an empty table, so the media-folder
            // cleanup also runs when the query yields no cursor.
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                do {
                    String useDate = cursor.getString(cursor.getColumnIndex("use_date"));
                    Logger.i("Used date: " + useDate);
                    String expiryDays = cursor.getString(cursor.getColumnIndex("expiry_days"));
                    // use_date is parsed as epoch milliseconds. A missing or non-numeric value
                    // throws here, and the outer catch then ends the scan, leaving later rows
                    // unchecked.
                    long usedDateDiff = System.currentTimeMillis() - Long.parseLong(useDate);
                    Logger.i("Used date difference: " + usedDateDiff);
                    // whole days elapsed since the offer was last used
                    float usedDays = usedDateDiff / 86400000L;
                    Logger.i("Used days: " + usedDays);
                    // The test is strict: with expiry_days "3", an offer last used 3.5 days ago
                    // (302400000 ms, so usedDays 3.0) is kept. It is deleted once four whole days
                    // have elapsed.
                    if (usedDays > Float.parseFloat(expiryDays)) {
                        String offerId = cursor.getString(cursor.getColumnIndex("offer_id"));
                        Logger.i("Expired offer : deleting: " + offerId);
                        // With a null campaign and null info, deleteVideoOffer skips the
                        // URL-acceptance check and deletes the offer's files and row outright.
                        StringUtils.deleteVideoOffer(context, null, offerId, null);
                    }
                } while (cursor.moveToNext());
            } else {
                // no offers left: remove leftover cached media files
                Logger.i("Offer Table Empty !");
                // Both folder names are derived from the current application id, so only this
                // application's cache folders are scanned.
                String appId = AdManager.getInstance().getApplicationId();
                String videoFolder = CacheFileUtils.getVideoFolderName(appId);
                String imageFolder = CacheFileUtils.getImageFolderName(appId);
                List<String> videoFileNameList = CacheFileUtils.listCachedFiles(context, videoFolder);
                List<String> imageFileNameList = CacheFileUtils.listCachedFiles(context, imageFolder);
                if (!videoFileNameList.isEmpty()) {
                    for (String videoName : videoFileNameList) {
                        // Only files whose names contain TELLALIN are removed, leaving other files in
                        // the shared folders untouched.
                        if (videoName.contains("TELLALIN")) {
                            File videoFile = new File(CacheFileUtils.getStoragePath(context, videoFolder) + "/" + videoName);
                            CacheFileUtils.deleteFile(videoFile);
                        }
                    }
                }

                if (!imageFileNameList.isEmpty()) {
                    for (String imageName : imageFileNameList) {
                        if (imageName.contains("TELLALIN")) {
                            File imageFile = new File(CacheFileUtils.getStoragePath(context, imageFolder) + "/" + imageName);
                            CacheFileUtils.deleteFile(imageFile);
                        }
                    }

                }


            }

        } catch (Exception e) {
            // Any failure, including a parse error on one row, is logged rather than propagated,
            // so doWork still returns null.
            Logger.printStackTrace(e);
        } finally {
            // The cursor is closed before the database manager that produced it.
            if (cursor != null) {
                cursor.close();
            }
            databaseManager.close();
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void response) {
        onCleanupFinished(response);
    }

    /**
     * Empty hook that runs after cleanup; subclasses override it to react to completion.
     */
    protected void onCleanupFinished(Void response) {
    }
}
