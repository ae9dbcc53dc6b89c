// Stand-in for the Baidu location SDK's LocationClientOption: the settings LocationClient is given.
// The client uses the scan span and whether an address is needed; the rest are kept as set.
package com.baidu.location;

/**
 * 定位参数
 */
public class LocationClientOption {

    /**
     * 定位模式
     */
    public enum LocationMode {
        Hight_Accuracy, Device_Sensors
    }

    private LocationMode locationMode = LocationMode.Hight_Accuracy;
    /**
     * Never read in this stub, unlike Baidu's SDK, which gives results in the coordinate type set
     * here.
     */
    private String coorType;
    private int scanSpan;
    private boolean isNeedAddress;
    private boolean openGps;
    private boolean ignoreKillProcess;
    private boolean locationNotify;
    private boolean needDeviceDirect;
    private boolean isNeedLocationDescribe;
    private boolean isNeedLocationPoiList;
    private boolean ignoreCacheException;

    public void setLocationMode(LocationMode locationMode) {
        this.locationMode = locationMode;
    }

    public void setCoorType(String coorType) {
        this.coorType = coorType;
    }

    /**
     * 定位间隔, ms
     */
    public void setScanSpan(int scanSpan) {
        // LocationClient passes this as the minimum time to requestLocationUpdates, so 0 gives
        // repeated fixes here, unlike Baidu's SDK, where 0 means a single location.
        this.scanSpan = scanSpan;
    }

    public int getScanSpan() {
        return scanSpan;
    }

    public void setIsNeedAddress(boolean isNeedAddress) {
        this.isNeedAddress = isNeedAddress;
    }

    public boolean isNeedAddress() {
        return isNeedAddress;
    }

    public void setOpenGps(boolean openGps) {
        this.openGps = openGps;
    }

    public void setIgnoreKillProcess(boolean ignoreKillProcess) {
        this.ignoreKillProcess = ignoreKillProcess;
    }

    public void setLocationNotify(boolean locationNotify) {
        this.locationNotify = locationNotify;
    }

    public void setNeedDeviceDirect(boolean needDeviceDirect) {
        this.needDeviceDirect = needDeviceDirect;
    }

    public void setIsNeedLocationDescribe(boolean isNeedLocationDescribe) {
        this.isNeedLocationDescribe = isNeedLocationDescribe;
    }

    public void setIsNeedLocationPoiList(boolean isNeedLocationPoiList) {
        this.isNeedLocationPoiList = isNeedLocationPoiList;
    }

    public void SetIgnoreCacheException(boolean ignoreCacheException) {
        this.ignoreCacheException = ignoreCacheException;
    }
}
