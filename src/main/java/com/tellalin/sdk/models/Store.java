/*
 * Keeps SDK settings and counters in the app's default SharedPreferences behind one lazily created
 * instance. Each getter reads its key with a fixed default, and each setter writes with apply, so
 * later reads see the new value at once while the disk write happens in the background. Two
 * values, the restricted flag and the ad id, are held only in memory and are lost when the process
 * ends. A few setters filter their input or convert units, and getAdId checks the GDPR consent
 * held by AdManager before returning the stored id.
 */
package com.tellalin.sdk.models;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.annotation.Keep;

import com.tellalin.sdk.AdManager;
import com.tellalin.sdk.utils.StringUtils;

import java.util.UUID;

public class Store {

    /**
     * Built by the first getInstance call; contexts passed on later calls are ignored.
     */
    private static Store instance;
    /**
     * Each key is shared by a getter and setter pair, and the other keys appear as literals in
     * both methods of their pair; renaming a key on one side leaves values already saved under the
     * old name unread.
     */
    private final String thirdPartyUserIdKey = "third_party_user_id";
    private final String maxCachedVideosKey = "max_cached_videos";
    private final String lastSeenKey = "last_seen";
    private final String dailyCountKey = "daily_count";
    private final String hourlyCountKey = "hourly_count";
    private final String lastHourKey = "last_hour";
    private final String lastDayKey = "last_day";
    private final String httpTimeoutKey = "http_timeout";
    private final String lastCategoryFetchedKey = "last_category_fetched";
    private final String categoryFetchIntervalKey = "category_fetch_interval";
    private final String appUuidKey = "app_uuid";
    /**
     * Comes from PreferenceManager.getDefaultSharedPreferences, so these keys share the app's
     * default preference file with any other code that uses it.
     */
    private final SharedPreferences preferences;
    /**
     * In memory only; it goes back to false whenever the process restarts.
     */
    private boolean restricted = false;
    /**
     * In memory only and never null, because setAdId ignores null; callers read it through
     * getAdId.
     */
    private String adId = "";

    private Store(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Returns the shared Store, creating it from the given context only when none exists yet.
     */
    public static Store getInstance(Context context) {
        if (null == instance)
            instance = new Store(context);

        return instance;
    }

    /**
     * Used only by getOrCreateAppUuid to persist a newly generated id.
     */
    private void saveAppUuid(String appUuid) {
        preferences.edit().putString(appUuidKey, appUuid).apply();
    }

    public String getHtmlWrapperPath() {
        return preferences.getString("html_wrapper_path", "");
    }

    /**
     * Returns the saved id when StringUtils.isValidString accepts it. Otherwise it generates a
     * random UUID, saves it and returns it, so later calls return that same id.
     */
    public String getOrCreateAppUuid() {
        String appUuid = preferences.getString(appUuidKey, "");
        //If UUID is not present, generate it and save to preferences
        if (!StringUtils.isValidString(appUuid)) {
            appUuid = UUID.randomUUID().toString();
            saveAppUuid(appUuid);
        }
        return appUuid;
    }

    public boolean isAppInstallTrackerFired() {
        return preferences.getBoolean("app_install_tracker_fired", false);
    }

    public String getNotificationEventTracker() {
        return preferences.getString("notification_event_tracker", "");
    }

    /**
     * Reads the key get_notification, the same key that setNotificationUrl writes.
     */
    public String getNotificationUrl() {
        return preferences.getString("get_notification", "");
    }

    public String getBorderImageUrl() {
        return preferences.getString("border_image_url", "");
    }

    public String getGestureDataZipUrl() {
        return preferences.getString("gesture_data_zip_url", "");
    }

    public String getCloseButtonUrl() {
        return preferences.getString("close_button_url", "");
    }

    public String getPadding() {
        return preferences.getString("padding", "");
    }

    public String getFrame9SliceParams() {
        return preferences.getString("frame_9_slice_params", "");
    }

    /**
     * Zero when nothing has been saved yet.
     */
    public long getLastCategoryFetched() {
        return preferences.getLong(lastCategoryFetchedKey, 0);
    }

    /**
     * Stays zero until setCategoryFetchInterval stores a positive value.
     */
    public int getCategoryFetchInterval() {
        return preferences.getInt(categoryFetchIntervalKey, 0);
    }

    public String getThirdPartyUserId() {
        return preferences.getString(thirdPartyUserIdKey, "");
    }

    /**
     * Store never resets the daily and hourly counters or the lastHour and lastDay markers itself;
     * they change only through these setters.
     */
    public void setDailyCount(int dailyCount) {
        preferences.edit().putInt(dailyCountKey, dailyCount).apply();
    }

    public void setLastSeen(long lastSeen) {
        preferences.edit().putLong(lastSeenKey, lastSeen).apply();
    }

    public void setThirdPartyUserId(String userId) {
        preferences.edit().putString(thirdPartyUserIdKey, userId).apply();
    }

    /**
     * Held in memory only, unlike the persisted settings around it.
     */
    public void setRestricted(boolean restricted) {
        this.restricted = restricted;
    }

    /**
     * Stored as a string; returns "3" when nothing valid has been saved.
     */
    public String getMaxCachedVideos() {
        return preferences.getString(maxCachedVideosKey, "3");
    }

    public void setHourlyCount(int hourlyCount) {
        preferences.edit().putInt(hourlyCountKey, hourlyCount).apply();
    }

    public void setLastCategoryFetched(long lastCategoryFetched) {
        preferences.edit().putLong(lastCategoryFetchedKey, lastCategoryFetched).apply();
    }

    /**
     * Strings that StringUtils.isValidString rejects are ignored, so the earlier value is kept.
     */
    public void setMaxCachedVideos(String maxCachedVideos) {
        if (StringUtils.isValidString(maxCachedVideos))
            preferences.edit().putString(maxCachedVideosKey, maxCachedVideos).apply();
    }

    /**
     * Read back by isTrackViewability, which returns false when this has never been written.
     */
    public void setTrackViewability(boolean trackViewability) {
        preferences.edit().putBoolean("track_viewability", trackViewability).apply();
    }

    /**
     * Defaults to the current time, so an unset value reads as if last seen just now.
     */
    public long getLastSeen() {
        return preferences.getLong(lastSeenKey, System.currentTimeMillis());
    }

    public void setLastHour(int lastHour) {
        preferences.edit().putInt(lastHourKey, lastHour).apply();
    }

    /**
     * Null is ignored, so adId keeps its last value.
     */
    public void setAdId(String adId) {
        if (null != adId)
            this.adId = adId;
    }

    /**
     * Persisted, unlike the ad id, so the last known limit-tracking choice is sent even before the
     * advertising id is fetched again.
     */
    public void setLimitAdTrackingEnabled(boolean limitedTracking) {
        preferences.edit().putBoolean("limited_tracking", limitedTracking).apply();
    }

    /**
     * False until setLimitAdTrackingEnabled writes the limited_tracking key.
     */
    public boolean isLimitedTracking() {
        return preferences.getBoolean("limited_tracking", false);
    }

    public void setAppInstallTrackerFired(boolean fired) {
        preferences.edit().putBoolean("app_install_tracker_fired", fired).apply();
    }

    public int getDailyCount() {
        return preferences.getInt(dailyCountKey, 0);
    }

    public void setLastDay(int lastDay) {
        preferences.edit().putInt(lastDayKey, lastDay).apply();
    }

    public void setBranding(String branding) {
        preferences.edit().putString("branding", branding).apply();
    }

    public int getHourlyCount() {
        return preferences.getInt(hourlyCountKey, 0);
    }

    public void setNotificationPullFrequency(int notificationPullFrequency) {
        preferences.edit().putInt("notification_pull_frequency", notificationPullFrequency).apply();
    }

    public void setSkipConfirmMessage(String skipConfirmMessage) {
        preferences.edit().putString("skip_confirm_message", skipConfirmMessage).apply();
    }

    public int getLastHour() {
        return preferences.getInt(lastHourKey, 0);
    }

    /**
     * Takes seconds and stores milliseconds, so 10 becomes 10000; getHttpTimeout returns the
     * stored milliseconds.
     */
    public void setHttpTimeout(int httpTimeout) {
        preferences.edit().putInt(httpTimeoutKey, httpTimeout * 1000).apply();
    }

    public void setSkipConfirmYesLabel(String skipConfirmYesLabel) {
        preferences.edit().putString("skip_confirm_yes_label", skipConfirmYesLabel).apply();
    }

    public int getLastDay() {
        return preferences.getInt(lastDayKey, 0);
    }

    public void setVideoCacheTtl(int videoCacheTtl) {
        preferences.edit().putInt("video_cache_ttl", videoCacheTtl).apply();
    }

    public void setSkipConfirmNoLabel(String skipConfirmNoLabel) {
        preferences.edit().putString("skip_confirm_no_label", skipConfirmNoLabel).apply();
    }

    @Keep
    public String getAdId() {
        return AdManager.getInstance().getDataAccessConsent().isGDPRRestricted() ? "" : adId;
    }

    /**
     * Returns 60 when no frequency has been saved.
     */
    public int getNotificationPullFrequency() {
        return preferences.getInt("notification_pull_frequency", 60);
    }

    public void setSkipConfirmShowDialog(int skipConfirmShowDialog) {
        preferences.edit().putInt("skip_confirm_show_dialog", skipConfirmShowDialog).apply();
    }

    public void setIncentMessage(String incentMessage) {
        preferences.edit().putString("incent_message", incentMessage).apply();
    }

    public void setShowMute(int showMute) {
        preferences.edit().putInt("show_mute", showMute).apply();
    }

    public void setSkipConfirmTimerMessage(String skipConfirmTimerMessage) {
        preferences.edit().putString("skip_confirm_timer_message", skipConfirmTimerMessage).apply();
    }

    public boolean isRestricted() {
        return restricted;
    }

    /**
     * In milliseconds, matching setHttpTimeout; returns 15 * 1000 = 15000 when unset.
     */
    public int getHttpTimeout() {
        return preferences.getInt(httpTimeoutKey, 15 * 1000);
    }

    public void setCollectFeedback(int collectFeedback) {
        preferences.edit().putInt("collect_feedback", collectFeedback).apply();
    }

    public void setVpaidBackgroundImage(String vpaidBackgroundImage) {
        preferences.edit().putString("vpaid_background_image", vpaidBackgroundImage).apply();
    }

    /**
     * Returns 3 when no TTL has been saved.
     */
    public int getVideoCacheTtl() {
        return preferences.getInt("video_cache_ttl", 3);
    }

    public void setViewabilityPauseDuration(int viewabilityPauseDuration) {
        // The key is spelled viewablity_pause_duration both here and in
        // getViewabilityPauseDuration; the two strings must stay identical or the getter falls
        // back to its default.
        preferences.edit().putInt("viewablity_pause_duration", viewabilityPauseDuration).apply();
    }

    public void setViewabilityText(String viewabilityText) {
        preferences.edit().putString("viewability_text", viewabilityText).apply();
    }

    public String getBranding() {
        return preferences.getString("branding", "");
    }

    public void setBackDisableFlag(int backDisableFlag) {
        preferences.edit().putInt("back_disable_flag", backDisableFlag).apply();
    }

    public void setMraidAndroidPath(String mraidAndroidPath) {
        preferences.edit().putString("mraid_android_path", mraidAndroidPath).apply();
    }

    public int getSkipConfirmShowDialog() {
        return preferences.getInt("skip_confirm_show_dialog", 0);
    }

    /**
     * Zero and negative values are dropped, so the stored interval can only be replaced by a
     * positive one.
     */
    public void setCategoryFetchInterval(int categoryFetchInterval) {
        if (categoryFetchInterval > 0)
            preferences.edit().putInt(categoryFetchIntervalKey, categoryFetchInterval).apply();
    }

    public void setHtmlWrapperPath(String htmlWrapperPath) {
        preferences.edit().putString("html_wrapper_path", htmlWrapperPath).apply();
    }

    public String getSkipConfirmMessage() {
        return preferences.getString("skip_confirm_message", "");
    }

    public void setNotificationEventTracker(String notificationEventTracker) {
        preferences.edit().putString("notification_event_tracker", notificationEventTracker).apply();
    }

    public String getSkipConfirmYesLabel() {
        return preferences.getString("skip_confirm_yes_label", "");
    }

    /**
     * Writes the key get_notification, which getNotificationUrl reads.
     */
    public void setNotificationUrl(String notificationUrl) {
        preferences.edit().putString("get_notification", notificationUrl).apply();
    }

    public String getSkipConfirmNoLabel() {
        return preferences.getString("skip_confirm_no_label", "");
    }

    public void setBorderImageUrl(String borderImageUrl) {
        preferences.edit().putString("border_image_url", borderImageUrl).apply();
    }

    public String getIncentMessage() {
        return preferences.getString("incent_message", "");
    }

    public void setGestureDataZipUrl(String gestureDataZipUrl) {
        preferences.edit().putString("gesture_data_zip_url", gestureDataZipUrl).apply();
    }

    public String getSkipConfirmTimerMessage() {
        return preferences.getString("skip_confirm_timer_message", "");
    }

    public void setCloseButtonUrl(String closeButtonUrl) {
        preferences.edit().putString("close_button_url", closeButtonUrl).apply();
    }

    public int getShowMute() {
        return preferences.getInt("show_mute", 0);
    }

    public void setPadding(String padding) {
        preferences.edit().putString("padding", padding).apply();
    }

    public int getCollectFeedback() {
        return preferences.getInt("collect_feedback", 0);
    }

    public void setFrame9SliceParams(String frame9SliceParams) {
        preferences.edit().putString("frame_9_slice_params", frame9SliceParams).apply();
    }

    public String getVpaidBackgroundImage() {
        return preferences.getString("vpaid_background_image", "");
    }

    public boolean isTrackViewability() {
        return preferences.getBoolean("track_viewability", false);
    }

    /**
     * Returns 120 when nothing has been saved under the shared key.
     */
    public int getViewabilityPauseDuration() {
        return preferences.getInt("viewablity_pause_duration", 120);
    }

    /**
     * Falls back to the text Video Paused when unset.
     */
    public String getViewabilityText() {
        return preferences.getString("viewability_text", "Video Paused");
    }

    /**
     * Returns 0 when no flag has been saved.
     */
    public int getBackDisableFlag() {
        return preferences.getInt("back_disable_flag", 0);
    }

    public String getMraidAndroidPath() {
        return preferences.getString("mraid_android_path", "");
    }
}
