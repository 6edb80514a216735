package com.dornevo.callapp;

/**
 * One registered device. DeviceStorage stores a list of these as JSON through Gson.
 */
public class DeviceInfo {
    private String name; // 端末名
    private String ip;   // IPアドレス

    public DeviceInfo(String name, String ip) {
        this.name = name;
        this.ip = ip;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }
}
