/*
 * Records one app launch: the open time, time-zone offset and name, OS, app and firmware versions,
 * two scores and a did value, all as public fields.
 */
package com.prirovo.pressdemo.DataTypes;

public class AppOpen {
    public long opened_on;
    public int tz_offset;
    public String tz_name;
    public String os_version;
    public String phone_os;
    public int app_version_code;
    public String fw_version;
    public String namespace;
    public int satisfaction_score;
    public int usage_score;
    public int did;

    /**
     * phone_os and namespace are fixed here rather than passed in, so every instance reports the
     * same platform and package name.
     */
    public AppOpen (long opened_on, int tz_offset, String tz_name, String os_version, int app_version_code,  String fw_version, int satisfaction_score, int usage_score, int did){
        this.phone_os = "Android";
        this.namespace = "com.prirovo.pressdemo";
        this.opened_on = opened_on;
        this.tz_offset = tz_offset;
        this.tz_name = tz_name;
        this.os_version = os_version;
        this.app_version_code = app_version_code;
        this.fw_version = fw_version;
        this.satisfaction_score = satisfaction_score;
        this.usage_score = usage_score;
        this.did = did;
    }
}
