/*
 * Plain serializable bean: each of the four fields has a getter and a setter that stores the value
 * as given, with no range or unit check, so a point is built by calling the setters one by one.
 */
package com.galsabex.ski.bean;

import java.io.Serializable;

/**
 * 一个定位点: latitude, longitude, altitude (m) and the time it was taken (millis).
 */
public class PointData implements Serializable
{
    private double lat;

    private double lng;

    private double alt;

    private long time;

    public double getLat()
    {
        return lat;
    }

    public void setLat(double lat)
    {
        this.lat = lat;
    }

    public double getLng()
    {
        return lng;
    }

    public void setLng(double lng)
    {
        this.lng = lng;
    }

    public double getAlt()
    {
        return alt;
    }

    public void setAlt(double alt)
    {
        this.alt = alt;
    }

    public long getTime()
    {
        return time;
    }

    public void setTime(long time)
    {
        this.time = time;
    }
}
