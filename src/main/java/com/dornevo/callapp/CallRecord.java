/*
 * Holds one incoming call as a plain object that Gson turns into and back from the stored JSON
 * history. The constructor starts each new call unconfirmed and unassigned with status 未対応; the
 * history screen later advances the status, fills in staff name and response time, and uses
 * from_ip as the host to report back to.
 */
package com.dornevo.callapp;

public class CallRecord {

    private long timestamp;          // 発信日時
    private String message;          // お呼び出し
    private String place;            // テーブル番号・場所
    public String from_ip;          // 発信元IP
    public boolean confirmed;        // 確認済みフラグ
    private String staffName;        // 対応したスタッフ名
    private String responseTime;     // 対応開始時刻
    private String status;           // ステータス（未対応 / 対応中 / 完了）

    // =================================
    // コンストラクタ
    // =================================
    public CallRecord(long timestamp, String message, String place,String ipaddress) {
        // Milliseconds since the epoch, as the adapter formats it with yyyy/MM/dd HH:mm:ss.
        this.timestamp = timestamp;
        this.message = message;
        this.place = place;
        this.from_ip = ipaddress;
        this.confirmed = false;           // 未確認
        this.staffName = "未割当";
        // An empty string, not null, so the list row shows a blank after 対応開始: rather than the -
        // fallback.
        this.responseTime = "";
        this.status = "未対応"; // 新規発信は未対応
    }
    public void setPlace(String place) {
        this.place=place;
    }
    public String getFrom_ip(){
        return from_ip;
    }

    // =================================
    // Getter / Setter
    // =================================
    public long getTimestamp() {
        return timestamp;
    }

    public String getMessage() {
        return message;
    }

    public String getPlace() {
        return place;
    }

    public String getStaffName() {
        return staffName;
    }

    public void setStaffName(String staffName) {
        this.staffName = staffName;
    }

    public String getResponseTime() {
        return responseTime;
    }

    public void setResponseTime(String responseTime) {
        this.responseTime = responseTime;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
