package com.tellalin.sdk.models;

/**
 * A feedback report on an offer: the reason picked (tag), its text (reason) and category
 * (function name), and the feedback mode (type). Sex, age and watch time go with it when known.
 */
public class FeedbackRequest {

    private String offerId;
    private String tag;
    private String reason;
    private String functionName;
    private String type;
    /**
     * Sex, age and watch time have no setters in this class, so a new request reports them as
     * null.
     */
    private String sex;
    private String age;
    private String watchTime;

    public String getOfferId() {
        return offerId;
    }

    public void setOfferId(String offerId) {
        this.offerId = offerId;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public void setFunctionName(String functionName) {
        this.functionName = functionName;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getSex() {
        return sex;
    }

    public String getAge() {
        return age;
    }

    public String getWatchTime() {
        return watchTime;
    }
}
