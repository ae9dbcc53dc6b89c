/*
 * Sends requests about recorded ski sessions under the /skiData path. These upload a session and
 * its point collection as JSON text, list sessions for one account, for all users or for a set of
 * contacts, and delete a session or change its visibility. Each method builds a RequestParams from
 * the inherited getAbsoluteUrl and hands it to HttpUtils with the caller's callback.
 * getHistorySkiTime and getSkiDataListOfPeriod go through HttpUtils.get, and every other method
 * goes through HttpUtils.post. The JSON arguments arrive as ready-made strings, so turning beans
 * such as SkiData into JSON is left to the caller.
 */
package com.galsabex.ski.api;

import com.galsabex.ski.net.HttpCallback;
import com.galsabex.ski.net.HttpUtils;

import org.xutils.http.RequestParams;

public class SkiDataApi extends BaseApi
{
    public void uploadSkiData(String skiDataJson, HttpCallback callback)
    {
        String url = super.getAbsoluteUrl("/skiData/uploadSkiData");
        RequestParams params = new RequestParams(url);
        params.addBodyParameter("skiDataJsonString", skiDataJson);
        HttpUtils.post(params, callback);
    }

    /**
     * Both JSON strings travel in one request as separate body fields, so the point collection and
     * its session summary are sent together.
     */
    public void uploadPointDataCollection(String pointDataCollectionJsonString
                                    , String skiDataJsonString, HttpCallback callback)
    {
        String url = super.getAbsoluteUrl("/skiData/uploadPointDataCollection");
        RequestParams params = new RequestParams(url);
        params.addBodyParameter("pointDataCollectionJsonString", pointDataCollectionJsonString);
        params.addBodyParameter("skiDataJsonString", skiDataJsonString);
        HttpUtils.post(params, callback);
    }

    /**
     * Unlike the numeric identifiers elsewhere, preSkiDataId is a String and goes to addParameter
     * exactly as given.
     */
    public void getUserSkiDataList(long accountId, String preSkiDataId, HttpCallback callback)
    {
        String url = super.getAbsoluteUrl("/skiData/getUserSkiDataList");
        RequestParams params = new RequestParams(url);
        params.addParameter("accountId", accountId);
        params.addParameter("preSkiDataId", preSkiDataId);
        HttpUtils.post(params, callback);
    }

    /**
     * Both ints are sent exactly as given; no range check is applied to currentPage or orderType
     * here.
     */
    public void getAllUserSkiDataList(int currentPage, int orderType, HttpCallback callback)
    {
        String url = super.getAbsoluteUrl("/skiData/getAllUserSkiDataList");
        RequestParams params = new RequestParams(url);
        params.addParameter("currentPage", currentPage);
        params.addParameter("orderType", orderType);
        HttpUtils.post(params, callback);
    }

    /**
     * Takes the same paging pair as getAllUserSkiDataList, plus the contacts already encoded as
     * JSON text by the caller.
     */
    public void getFriendSkiDataList(String contactListJsonString, int currentPage
                                                    , int orderType, HttpCallback callback)
    {
        String url = super.getAbsoluteUrl("/skiData/getFriendSkiDataList");
        RequestParams params = new RequestParams(url);
        params.addParameter("contactListJsonString", contactListJsonString);
        params.addParameter("currentPage", currentPage);
        params.addParameter("orderType", orderType);
        HttpUtils.post(params, callback);
    }

    public void getHistorySkiTime(long accountId, HttpCallback callback)
    {
        String url = super.getAbsoluteUrl("/skiData/getHistorySkiTime");
        RequestParams params = new RequestParams(url);
        params.addParameter("accountId", accountId);
        HttpUtils.get(params, callback);
    }

    public void getSkiDataListOfPeriod(long accountId, long startTime, long endTime, HttpCallback callback)
    {
        String url = super.getAbsoluteUrl("/skiData/getSkiDataListOfPeriod");
        RequestParams params = new RequestParams(url);
        params.addParameter("accountId", accountId);
        params.addParameter("startTime", startTime);
        params.addParameter("endTime", endTime);
        HttpUtils.get(params, callback);
    }

    public void deleteSkiData(long skiDataId, HttpCallback callback)
    {
        String url = super.getAbsoluteUrl("/skiData/deleteSkiData");
        RequestParams params = new RequestParams(url);
        params.addParameter("skiDataId", skiDataId);
        HttpUtils.post(params, callback);
    }

    public void changeSkiDataToCanVisible(long skiDataId, HttpCallback callback)
    {
        String url = super.getAbsoluteUrl("/skiData/changeSkiDataToCanVisible");
        RequestParams params = new RequestParams(url);
        params.addParameter("skiDataId", skiDataId);
        HttpUtils.post(params, callback);
    }

}
