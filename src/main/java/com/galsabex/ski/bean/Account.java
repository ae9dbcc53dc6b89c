/*
 * Holds one account's profile and running totals as a plain bean. It carries the login name and
 * password, display name, avatar address, device identity, summed or extreme ski figures and a
 * visibility flag. It has only fields with getters and setters and no logic, so every value stays
 * as last set. Unset numbers read as 0 and unset strings as null.
 */
package com.galsabex.ski.bean;

public class Account extends BaseEntity implements Cloneable
{
    private String username;

    private String password;

    private String nickname;

    private String headImgUrl;

    /**
     * Speeds and slopes are float and distances are int here, while SkiData keeps the same figures
     * as double. Copying from a SkiData therefore needs casts, and a cast to int drops the
     * fraction, so 12.9 becomes 12.
     */
    private float averageSpeed;

    private int upSlopeDistance;

    private int downSlopeDistance;

    private float theMaxSlope;

    /**
     * theMixSlope pairs with theMaxSlope and keeps this spelling in both Account and SkiData, so
     * its accessor names follow it.
     */
    private float theMixSlope;

    private int theDrop;

    private int movedDistance;

    private float theMaxSpeed;

    private long exerciseTime;

    /**
     * Shares its name with the deviceId field of SkiData, but nothing in either class links the
     * two values.
     */
    private String deviceId;

    private String deviceName;

    /**
     * Only setSkiDataCanVisible changes this flag, and that setter touches nothing beyond this
     * object; changing it on the server is a separate call, AccountApi.changeSkiDataCanVisible.
     */
    private boolean skiDataCanVisible = true;   //默认可以被查看

    public boolean isSkiDataCanVisible()
    {
        return skiDataCanVisible;
    }

    public void setSkiDataCanVisible(boolean skiDataCanVisible)
    {
        this.skiDataCanVisible = skiDataCanVisible;
    }

    public String getUsername()
    {
        return username;
    }

    public void setUsername(String username)
    {
        this.username = username;
    }

    public String getPassword()
    {
        return password;
    }

    public void setPassword(String password)
    {
        this.password = password;
    }

    public String getNickname()
    {
        return nickname;
    }

    public void setNickname(String nickname)
    {
        this.nickname = nickname;
    }

    public String getHeadImgUrl()
    {
        return headImgUrl;
    }

    public void setHeadImgUrl(String headImgUrl)
    {
        this.headImgUrl = headImgUrl;
    }

    public int getMovedDistance()
    {
        return movedDistance;
    }

    public void setMovedDistance(int movedDistance)
    {
        this.movedDistance = movedDistance;
    }

    public int getUpSlopeDistance()
    {
        return upSlopeDistance;
    }

    public void setUpSlopeDistance(int upSlopeDistance)
    {
        this.upSlopeDistance = upSlopeDistance;
    }

    public int getDownSlopeDistance()
    {
        return downSlopeDistance;
    }

    public void setDownSlopeDistance(int downSlopeDistance)
    {
        this.downSlopeDistance = downSlopeDistance;
    }

    public int getTheDrop()
    {
        return theDrop;
    }

    public void setTheDrop(int theDrop)
    {
        this.theDrop = theDrop;
    }

    public float getTheMaxSlope()
    {
        return theMaxSlope;
    }

    public void setTheMaxSlope(float theMaxSlope)
    {
        this.theMaxSlope = theMaxSlope;
    }

    public float getTheMixSlope()
    {
        return theMixSlope;
    }

    public void setTheMixSlope(float theMixSlope)
    {
        this.theMixSlope = theMixSlope;
    }

    public float getAverageSpeed()
    {
        return averageSpeed;
    }

    public void setAverageSpeed(float averageSpeed)
    {
        this.averageSpeed = averageSpeed;
    }

    public float getTheMaxSpeed()
    {
        return theMaxSpeed;
    }

    public void setTheMaxSpeed(float theMaxSpeed)
    {
        this.theMaxSpeed = theMaxSpeed;
    }

    public long getExerciseTime()
    {
        return exerciseTime;
    }

    public void setExerciseTime(long exerciseTime)
    {
        this.exerciseTime = exerciseTime;
    }

    public String getDeviceId()
    {
        return deviceId;
    }

    public void setDeviceId(String deviceId)
    {
        this.deviceId = deviceId;
    }

    public String getDeviceName()
    {
        return deviceName;
    }

    public void setDeviceName(String deviceName)
    {
        this.deviceName = deviceName;
    }
}
