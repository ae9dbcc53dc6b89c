// Stand-in for the Baidu location SDK's BDLocationListener: LocationClient hands each result to it.
package com.baidu.location;

/**
 * 定位结果回调
 */
public interface BDLocationListener {

    void onReceiveLocation(BDLocation location);
}
