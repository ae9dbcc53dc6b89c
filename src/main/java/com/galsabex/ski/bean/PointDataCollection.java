/*
 * Serializable bean whose point list starts empty and has no setter, so points are added through
 * the list getDatas() returns; the account id stays null until set.
 */
package com.galsabex.ski.bean;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 一次滑雪的所有定位点, uploaded as JSON with the owner's account id.
 */
public class PointDataCollection implements Serializable
{
    private Long accountId;

    private ArrayList<PointData> datas = new ArrayList<>();

    public Long getAccountId()
    {
        return accountId;
    }

    public void setAccountId(Long accountId)
    {
        this.accountId = accountId;
    }

    public ArrayList<PointData> getDatas()
    {
        return datas;
    }
}
