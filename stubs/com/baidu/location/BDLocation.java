// Stand-in for the Baidu location SDK's BDLocation: one result of LocationClient, built from an
// android.location.Location (or a criteria error when GPS is off).
package com.baidu.location;

/**
 * 定位结果
 */
public class BDLocation {

    /** GPS定位结果 */
    public static final int TypeGpsLocation = 61;
    /** 定位条件不满足（GPS关闭） */
    public static final int TypeCriteriaException = 62;
    /** 网络异常 */
    public static final int TypeNetWorkException = 63;
    /** 离线定位结果 */
    public static final int TypeOffLineLocation = 66;
    /** 网络定位结果 */
    public static final int TypeNetWorkLocation = 161;
    /** 服务端定位失败 */
    public static final int TypeServerError = 167;

    private int locType;
    private double latitude;
    private double longitude;
    private double altitude;
    private float speed;
    private String addrStr;

    public int getLocType() {
        return locType;
    }

    public void setLocType(int locType) {
        this.locType = locType;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public double getAltitude() {
        return altitude;
    }

    public void setAltitude(double altitude) {
        this.altitude = altitude;
    }

    /**
     * 速度, m/s (as android.location.Location gives it)
     */
    public float getSpeed() {
        return speed;
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }

    /**
     * 地址, null when the Geocoder found none
     */
    public String getAddrStr() {
        return addrStr;
    }

    public void setAddrStr(String addrStr) {
        this.addrStr = addrStr;
    }
}
