/*
 * Describes one recorded ski session as a serialisable bean. It holds the owning Account, the ski
 * field name, the device, a position, distances, the drop, slope and speed extremes, timing values
 * and a visibility flag. It is pure state with getters and setters, and nothing here computes a
 * figure, so values such as averageSpeed or theDrop stay exactly as assigned. Implementing
 * Serializable lets the object be written out with standard Java serialisation.
 */
package com.galsabex.ski.bean;

import java.io.Serializable;

public class SkiData extends BaseEntity implements Serializable
{
    /**
     * setAccount stores the reference it is given, not a copy, so later changes to that Account
     * show through here.
     */
    private Account account;

    private String skiFieldName;

    private String deviceId;

    /**
     * Figures in this class are double, wider than the float and int used for the same names in
     * Account.
     */
    private double theMaxSpeed;
    private boolean skiDataCanVisible = true;   //默认可以被查看
    private double averageSpeed;
    /**
     * lng and lat start at 0.0, so an unset position cannot be told apart from a real 0.0, 0.0
     * point.
     */
    private double lng;
    private double lat;

    public long getTheMaxSlopeTime()
    {
        return theMaxSlopeTime;
    }

    public void setTheMaxSlopeTime(long theMaxSlopeTime)
    {
        this.theMaxSlopeTime = theMaxSlopeTime;
    }

    public long getTheMaxSpeedTime()
    {
        return theMaxSpeedTime;
    }

    public void setTheMaxSpeedTime(long theMaxSpeedTime)
    {
        this.theMaxSpeedTime = theMaxSpeedTime;
    }

    /**
     * Declared after their accessors, which Java allows; like the other long values in this class
     * they read 0 until set.
     */
    private long theMaxSpeedTime;
    private long theMaxSlopeTime;

    public double getLng()
    {
        return lng;
    }

    public void setLng(double lng)
    {
        this.lng = lng;
    }

    public double getLat()
    {
        return lat;
    }

    public void setLat(double lat)
    {
        this.lat = lat;
    }

    public boolean isSkiDataCanVisible()
    {
        return skiDataCanVisible;
    }

    /**
     * Changing the flag updates only this object; SkiDataApi.changeSkiDataToCanVisible is a
     * separate request that takes only the session id.
     */
    public void setSkiDataCanVisible(boolean skiDataCanVisible)
    {
        this.skiDataCanVisible = skiDataCanVisible;
    }

    public String getSkiFieldName() { return skiFieldName; }

    public void setSkiFieldName(String skiFieldName) { this.skiFieldName = skiFieldName; }

    private double movedDistance;
    private double upSlopeDistance;

    private double downSlopeDistance;

    private double theDrop;

    private double theMaxSlope;

    private double theMixSlope;

    /**
     * startSkiTime, exerciseTime and uploadTime are plain longs, and this class enforces no unit
     * on them. SkiDataApi.getSkiDataListOfPeriod also takes long start and end values.
     */
    private long startSkiTime;

    private long exerciseTime;

    private long uploadTime;

    public double getMovedDistance()
    {
        return movedDistance;
    }

    public void setMovedDistance(double movedDistance)
    {
        this.movedDistance = movedDistance;
    }

    public double getUpSlopeDistance()
    {
        return upSlopeDistance;
    }

    public void setUpSlopeDistance(double upSlopeDistance)
    {
        this.upSlopeDistance = upSlopeDistance;
    }

    public double getDownSlopeDistance()
    {
        return downSlopeDistance;
    }

    public void setDownSlopeDistance(double downSlopeDistance)
    {
        this.downSlopeDistance = downSlopeDistance;
    }

    public double getTheDrop()
    {
        return theDrop;
    }

    public void setTheDrop(double theDrop)
    {
        this.theDrop = theDrop;
    }

    public double getTheMaxSlope()
    {
        return theMaxSlope;
    }

    public void setTheMaxSlope(double theMaxSlope)
    {
        this.theMaxSlope = theMaxSlope;
    }

    public double getTheMixSlope()
    {
        return theMixSlope;
    }

    public void setTheMixSlope(double theMixSlope)
    {
        this.theMixSlope = theMixSlope;
    }

    public double getAverageSpeed()
    {
        return averageSpeed;
    }

    public void setAverageSpeed(double averageSpeed)
    {
        this.averageSpeed = averageSpeed;
    }

    public double getTheMaxSpeed()
    {
        return theMaxSpeed;
    }

    public void setTheMaxSpeed(double theMaxSpeed)
    {
        this.theMaxSpeed = theMaxSpeed;
    }

    public long getStartSkiTime()
    {
        return startSkiTime;
    }

    public void setStartSkiTime(long startSkiTime)
    {
        this.startSkiTime = startSkiTime;
    }

    public long getExerciseTime()
    {
        return exerciseTime;
    }

    public void setExerciseTime(long exerciseTime)
    {
        this.exerciseTime = exerciseTime;
    }

    public long getUploadTime()
    {
        return uploadTime;
    }

    public void setUploadTime(long uploadTime)
    {
        this.uploadTime = uploadTime;
    }

    public Account getAccount()
    {
        return account;
    }

    public void setAccount(Account account)
    {
        this.account = account;
    }

    public String getDeviceId()
    {
        return deviceId;
    }

    public void setDeviceId(String deviceId)
    {
        this.deviceId = deviceId;
    }

}
