/*
 * Persists cached offer media and push notification records through DatabaseManager. Every method
 * creates and opens its own DatabaseManager, reads or writes tbl_offer or tbl_notification, and
 * closes it in a finally block. Offer rows are keyed by offer_id. Each holds the hashed campaign
 * URL, the local video and image file paths, a use_date timestamp in epoch millis and expiry days.
 * When an offer's URL changes, its old cached files are removed through CacheFileUtils.deleteFile
 * before the row is rewritten. Depending on the method, failures are either turned into
 * TellalinException with an ErrorCode text or only logged.
 */
package com.tellalin.sdk.utils;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;

import com.tellalin.sdk.models.Store;
import com.tellalin.sdk.debugging.Logger;
import com.tellalin.sdk.enums.DownloadType;
import com.tellalin.sdk.enums.ErrorCode;
import com.tellalin.sdk.exceptions.TellalinException;
import com.tellalin.sdk.models.adcampaign.AdCampaign;
import com.tellalin.sdk.notification.NotificationModel;

import java.io.File;

/**
 * This class handle db operations for offers and notifications tables.
 */

public class OfferDatabase {

    /**
     * Upserts the offer row for offerId, storing localPath in video_file_name for VIDEO_DOWNLOAD
     * and in image_file_name for any other type; returns whatever the update or insert reports,
     * with SQL failures mapped to ERROR_DATABASE_OPEN and others to ERROR_OFFER_TABLE_UPDATE.
     */
    public static long insertOrUpdateOffer(Context context, String offerId, String expiryDays, String campaignHashedUrl, String localPath,
                                    DownloadType downloadType) throws TellalinException {
        DatabaseManager dbManager = new DatabaseManager(context);
        Cursor cursorCheck = null;
        long result = 0;
        try {
            dbManager.open();

            cursorCheck = dbManager.query("tbl_offer", 1, "offer_id=?", new String[]{offerId}, null, null, null);
            if (cursorCheck != null && cursorCheck.getCount() > 0) {
                Logger.e("Offers count: " + cursorCheck.getCount());
                cursorCheck.moveToFirst();
                String originalHashUrl = cursorCheck.getString(cursorCheck.getColumnIndex("url"));
                // When the stored url differs from campaignHashedUrl, ignoring case, both stored
                // files are deleted whichever downloadType is being saved; an equal hash keeps
                // them.
                if (!campaignHashedUrl.equalsIgnoreCase(originalHashUrl)) {
                    String videoFile = cursorCheck.getString(cursorCheck.getColumnIndex("video_file_name"));
                    String imageFile = cursorCheck.getString(cursorCheck.getColumnIndex("image_file_name"));
                    if (StringUtils.isValidString(videoFile)) {
                        CacheFileUtils.deleteFile(new File(videoFile));
                        Logger.e("Deleted file: " + videoFile + "for offer id: " + offerId);
                    }
                    if (StringUtils.isValidString(imageFile)) {
                        CacheFileUtils.deleteFile(new File(imageFile));
                        Logger.e("Deleted file: " + imageFile);
                    }
                }
                // use_date is reset to the current time on every save, and the column and value
                // arrays are paired by position, so they must change together.
                if (downloadType == DownloadType.VIDEO_DOWNLOAD) {
                    result = dbManager.update("tbl_offer", new String[]{"use_date", "video_file_name", "url", "expiry_days"},
                            new String[]{Long.toString(System.currentTimeMillis()), localPath, campaignHashedUrl, expiryDays,}, "offer_id=?",
                            new String[]{offerId});
                } else {
                    result = dbManager.update("tbl_offer", new String[]{"use_date", "image_file_name", "url", "expiry_days"},
                            new String[]{Long.toString(System.currentTimeMillis()), localPath, campaignHashedUrl, expiryDays}, "offer_id=?",
                            new String[]{offerId});
                }
            } else {
                // With no existing row, the path goes into the matching file column and the other
                // file column is null.
                if (downloadType == DownloadType.VIDEO_DOWNLOAD) {
                    result = insertOfferRow(context, offerId, expiryDays, campaignHashedUrl, localPath, null);
                } else {
                    result = insertOfferRow(context, offerId, expiryDays, campaignHashedUrl, null, localPath);
                }
            }
        } catch (SQLException e) {
            Logger.printStackTrace(e);
            throw new TellalinException(ErrorCode.ERROR_DATABASE_OPEN.toString());
        } catch (Exception e) {
            Logger.printStackTrace(e);
            throw new TellalinException(ErrorCode.ERROR_OFFER_TABLE_UPDATE.toString());
        } finally {
            // The cursor and manager are closed on every path, including after an exception is
            // rethrown.
            if (cursorCheck != null) {
                cursorCheck.close();
            }
            dbManager.close();
        }
        return result;
    }

    /**
     * Values are positional and must match the column order of tbl_offer: offer_id, use_date as
     * the current epoch millis, expiry days, url hash, video file, image file.
     */
    private static long insertOfferRow(Context context, String offerId, String expiryDays, String hashedCampaignUrl, String videoFile, String imageFile)
            throws TellalinException {
        DatabaseManager dbManager = new DatabaseManager(context);
        try {
            dbManager.open();
            String[] values = new String[]{offerId, Long.toString(System.currentTimeMillis()), expiryDays, hashedCampaignUrl, videoFile, imageFile};
            for (int i = 0; i < values.length; i++) {
                //noinspection ConstantConditions
                Logger.i("add To Offer Table : values[" + i + "] : " + values[i]);
            }
            // One of videoFile and imageFile is always null when called from insertOrUpdateOffer.
            return dbManager.insert("tbl_offer", 1, values);
        } catch (SQLException e) {
            Logger.printStackTrace(e);
            throw new TellalinException(ErrorCode.ERROR_DATABASE_OPEN.toString());
        } catch (Exception e) {
            Logger.printStackTrace(e);
            throw new TellalinException(ErrorCode.ERROR_OFFER_TABLE_INSERT.toString());
        } finally {
            dbManager.close();
        }
    }

    /**
     * Applies the current video cache TTL from Store to every offer row, since the update has no
     * where clause; all errors, including one from constructing the DatabaseManager, are logged
     * and swallowed.
     */
    public static void updateOfferExpiry(Context context) {
        try {
            DatabaseManager dbManager = new DatabaseManager(context);
            try {
                dbManager.open();
                Store storage = Store.getInstance(context);
                dbManager.update("tbl_offer", new String[]{"expiry_days"}, new String[]{Integer.toString(storage.getVideoCacheTtl())}, null, null);
            } catch (Exception e) {
                Logger.printStackTrace("failed to update offer table", e);
            } finally {
                dbManager.close();
            }
        } catch (Exception e) {
            Logger.printStackTrace("failed to update offer table", e);
        }
    }

    /**
     * Stamps use_date with the current time on rows whose url equals the trimmed campaign form
     * URL; no match updates nothing, and errors are only logged.
     */
    public static void markOfferUsed(Context context, AdCampaign campaignModel) {
        DatabaseManager dbManager = new DatabaseManager(context);
        try {
            dbManager.open();
            dbManager.update("tbl_offer", new String[]{"use_date"}, new String[]{Long.toString(System.currentTimeMillis())}, "url=?",
                    new String[]{campaignModel.getCampaignFormUrl().trim()});
        } catch (Exception e) {
            Logger.printStackTrace("failed to update offer table", e);
        } finally {
            dbManager.close();
        }
    }

    public static void saveNotification(Context context, NotificationModel model) throws TellalinException {
        DatabaseManager dbManager = new DatabaseManager(context);
        Cursor cursor = null;
        try {
            dbManager.open();

            // Fourteen values in one fixed order; the same array feeds the update, where it pairs
            // by position with the column names below, and the positional insert, so adding a
            // field means changing all three together.
            String[] values = new String[]{model.getNotificationId(),
                    model.getAppId(),
                    model.getHeader(),
                    model.getBody(),
                    model.getImageUrl(),
                    model.getImageLocalPath(),
                    model.getUuid(),
                    model.getTimestamp(),
                    model.getUpdateTime(),
                    model.getRepeatBy(),
                    model.getFrequency(),
                    model.getDates(),
                    model.getHour(),
                    model.getDays()
            };
            for (int i = 0; i < values.length; i++) {
                //noinspection ConstantConditions
                Logger.i("add To Notification Table : values[" + i + "] : " + values[i]);
            }

            cursor = dbManager.query("tbl_notification", 2, "notification_id=?", new String[]{model.getNotificationId()}, null, null,
                    null);
            // An existing row is overwritten in full, including notification_id with its own
            // value; otherwise a new row is inserted.
            if (cursor != null && cursor.getCount() > 0) {
                Logger.i("Updating Transaction Table All values for " + model.getNotificationId());
                dbManager.update("tbl_notification", new String[]{"notification_id", "app_id", "header", "body", "image_url", "image_local_path", "uuid", "timestamp", "update_time", "repeat_by", "frequency", "dates", "hour", "days"},
                        values, "notification_id=?", new String[]{model.getNotificationId()});
            } else {
                dbManager.insert("tbl_notification", 2, values);
            }
        } catch (SQLException e) {
            Logger.printStackTrace(e);
            throw new TellalinException(ErrorCode.ERROR_DATABASE_OPEN.toString());
        } catch (Exception e) {
            Logger.printStackTrace(e);
            throw new TellalinException(ErrorCode.ERROR_NOTIFICATION_TABLE_INSERT.toString());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            dbManager.close();
        }
    }

    /**
     * The model's image path is set before the database is opened, so the in-memory model holds
     * the new path even when the update fails; failures are only logged.
     */
    public static void updateNotificationImagePath(Context context, NotificationModel notificationModel, String notificationFileLocalPath) {
        DatabaseManager dbManager = new DatabaseManager(context);

        try {
            notificationModel.setImageLocalPath(notificationFileLocalPath);
            dbManager.open();

            dbManager.update("tbl_notification", new String[]{"image_local_path"}, new String[]{notificationFileLocalPath},
                    "notification_id=?", new String[]{notificationModel.getNotificationId()});
        } catch (SQLException e) {
            Logger.printStackTrace(e);
            Logger.e(ErrorCode.ERROR_DATABASE_OPEN.toString());
        } catch (Exception e) {
            Logger.printStackTrace(e);
        } finally {
            dbManager.close();
        }
    }

    /**
     * Joins the offer_id of every tbl_offer row into a comma-separated string, with use_date
     * passed to queryQuietly; example: ids 7 and 9 build 7,9, and removing the trailing comma
     * gives 7,9.
     */
    public static String getOfferIdsCsv(Context context) {
        StringBuilder offerIds = new StringBuilder();
        DatabaseManager dbManager = new DatabaseManager(context);
        Cursor cursor = null;
        try {
            dbManager.open();
            cursor = dbManager.queryQuietly("tbl_offer", 1, null, "use_date");
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                do {
                    offerIds.append(cursor.getString(cursor.getColumnIndex("offer_id"))).append(",");
                } while (cursor.moveToNext());
                // Runs only after at least one id and comma were appended, so the removed
                // character is always that trailing comma.
                offerIds.deleteCharAt(offerIds.length() - 1);
            }
        } catch (SQLException e) {
            Logger.printStackTrace(e);
            Logger.e(ErrorCode.ERROR_DATABASE_OPEN.toString());
        } catch (Exception e) {
            Logger.printStackTrace(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            dbManager.close();
        }
        // No rows, or a failure before anything was appended, returns 0 instead of an empty
        // string.
        if (!StringUtils.isValidString(offerIds.toString())) {
            offerIds.append("0");
        }
        return offerIds.toString();
    }
}
