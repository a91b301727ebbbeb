/*
 * Holds one notification's values as plain strings, with no parsing, checks or defaults: each of
 * the fourteen fields starts null and has one getter and one setter, and several setters carry a
 * different name from the field they fill.
 */
package com.tellalin.sdk.notification;

/**
 * One notification of the feed, as parsed and as stored in tbl_notification. Times are epoch
 * milliseconds as strings: the received time goes into the timestamp column and the server's
 * insert time into update_time.
 */
public class NotificationModel {

    private String notificationId;
    private String appId;
    private String header;
    private String body;
    private String imageUrl;
    /**
     * Stays null unless setImageLocalPath is called; nothing in this class derives it from
     * imageUrl.
     */
    private String imageLocalPath;
    private String uuid;
    private String timestamp;
    private String updateTime;
    private String repeatBy;
    private String frequency;
    private String dates;
    private String hour;
    private String days;

    public String getNotificationId() {
        return notificationId;
    }

    /**
     * Fills notificationId, which is read back through getNotificationId, so the setter and getter
     * names do not pair up.
     */
    public void setId(String notificationId) {
        this.notificationId = notificationId;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getHeader() {
        return header;
    }

    public void setHeader(String header) {
        this.header = header;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    /**
     * Fills imageUrl only; imageLocalPath is a separate field and is left untouched.
     */
    public void setImage(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getImageLocalPath() {
        return imageLocalPath;
    }

    public void setImageLocalPath(String imageLocalPath) {
        this.imageLocalPath = imageLocalPath;
    }

    public String getUuid() {
        return uuid;
    }

    /**
     * Fills uuid, which is read back through getUuid.
     */
    public void setAppUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getTimestamp() {
        return timestamp;
    }

    /**
     * Stores the received time in timestamp, which getTimestamp returns.
     */
    public void setReceivedTime(String timestamp) {
        this.timestamp = timestamp;
    }

    public String getUpdateTime() {
        return updateTime;
    }

    /**
     * Stores the server's insert time in updateTime, which getUpdateTime returns.
     */
    public void setInsertDateTime(String updateTime) {
        this.updateTime = updateTime;
    }

    public String getRepeatBy() {
        return repeatBy;
    }

    public void setRepeatBy(String repeatBy) {
        this.repeatBy = repeatBy;
    }

    public String getFrequency() {
        return frequency;
    }

    public void setFrequency(String frequency) {
        this.frequency = frequency;
    }

    public String getDates() {
        return dates;
    }

    public void setDates(String dates) {
        this.dates = dates;
    }

    public String getHour() {
        return hour;
    }

    public void setHour(String hour) {
        this.hour = hour;
    }

    public String getDays() {
        return days;
    }

    public void setDays(String days) {
        this.days = days;
    }
}
