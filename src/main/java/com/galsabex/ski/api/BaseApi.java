package com.galsabex.ski.api;

public class BaseApi
{
    // The setting ski.base.url points the app at another server; without it, the public one
    private static String BASE_URL = System.getProperty("ski.base.url", "http://203.0.113.10:7070/Ski");

    String getAbsoluteUrl(String relativeUrl)
    {
        return BASE_URL + relativeUrl;
    }

    public static String getSharedUrl(long skiDataId)
    {
        return BASE_URL + "/view/viewSkiData?skiDataId=" + skiDataId;
    }

    public static String getAnimationUrl(long skiDataId)
    { return BASE_URL + "/play/initPlayGame?skiDataId=" + skiDataId; }

    // Points all requests at the local-network server
    public static void setIpIn()
    {
        BASE_URL = "http://192.168.0.121:7070/Ski";
    }

    // Points all requests back at the public server
    public static void setIpOut()
    {
        BASE_URL = "http://203.0.113.10:7070/Ski";
    }
}
