/*
 * Holds one analytics event as plain fields with getters and setters. EventFlushTask fills it from
 * a database row and adds the referrer, app id and user id. EventSerializer then turns it into the
 * JSON sent to the server. Every value except the integer id is kept as a string, so revenue and
 * timestamps stay text until serialization.
 */
package sdk.wappier.com;

public class Event {
    /**
     * Id column of the events table, serialized as "id". The flush task deletes rows by the
     * clientId the server returns, matched against this column.
     */
    private int eventId;
    private String type;
    private String action;
    private String time;
    private String currency;
    /**
     * Kept as text. EventSerializer parses it with Double.valueOf only when it is non-empty.
     */
    private String revenue;
    private String purchaseToken;
    private String receiptId;
    /**
     * For FIRST_RUN events whose row holds null, this is filled from the "downloaded timestamp"
     * preference, which the referrer receiver stores from utm_content.
     */
    private String downloadTimestamp;
    private String firstTimestamp;
    private String userId;
    private String appId;
    private String timestamp;
    /**
     * Not read from the row. It is set on each flush to "thirdPartyStore" or to the stored
     * referrer preference.
     */
    private String referrer;
    private String purchaseData;

    public int getEventId() {
        return eventId;
    }

    public void setEventId(int eventId) {
        this.eventId = eventId;
    }

    public void setType(String type) { this.type = type; }

    public String getType() {
        return type;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getAction() {
        return action;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getTime() {
        return time;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public String getCurrency() {
        return currency;
    }

    public void setDownloadTimestamp(String downloadTimestamp) {
        this.downloadTimestamp = downloadTimestamp;
    }

    public String getDownloadTimestamp() { return downloadTimestamp; }

    public void setFirstTimestamp(String firstTimestamp) {
        this.firstTimestamp = firstTimestamp;
    }

    public String getFirstTimestamp() {
        return firstTimestamp;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserId() {
        return userId;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setRevenue(String revenue) {
        this.revenue = revenue;
    }

    public String getRevenue() {
        return revenue;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getAppId() {
        return appId;
    }

    public void setReceiptId(String receiptId) { this.receiptId = receiptId; }

    public String getReceiptId() {
        return receiptId;
    }

    public void setReferrer(String referrer) { this.referrer = referrer; }

    public String getReferrer() {
        return referrer;
    }

    public void setPurchaseData(String purchaseData) {
        this.purchaseData = purchaseData;
    }

    public String getPurchaseData() {
        return purchaseData;
    }

    public void setPurchaseToken(String purchaseToken) { this.purchaseToken = purchaseToken; }

    public String getPurchaseToken() { return purchaseToken; }
}
