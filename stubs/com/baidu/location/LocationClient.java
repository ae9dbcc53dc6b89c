// Stand-in for the Baidu location SDK's LocationClient: hands on to Android's LocationManager
// (GPS provider, one request every scan span) and Geocoder for the address.
package com.baidu.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * 定位客户端: results reach the registered listeners on the main looper.
 */
public class LocationClient {

    private final Context context;
    private final LocationManager locationManager;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<BDLocationListener> listeners = new ArrayList<>();
    private LocationClientOption option = new LocationClientOption();

    private final LocationListener gpsListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            BDLocation bdLocation = new BDLocation();
            bdLocation.setLocType(BDLocation.TypeGpsLocation);
            bdLocation.setLatitude(location.getLatitude());
            bdLocation.setLongitude(location.getLongitude());
            bdLocation.setAltitude(location.getAltitude());
            bdLocation.setSpeed(location.getSpeed());
            if (option.isNeedAddress()) {
                bdLocation.setAddrStr(getAddress(location.getLatitude(), location.getLongitude()));
            }
            notifyListeners(bdLocation);
        }
    };

    public LocationClient(Context context) {
        this.context = context;
        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public void setLocOption(LocationClientOption option) {
        this.option = option;
    }

    public void registerLocationListener(BDLocationListener listener) {
        listeners.add(listener);
    }

    public void unRegisterLocationListener(BDLocationListener listener) {
        listeners.remove(listener);
    }

    /**
     * GPS关闭时回调 TypeCriteriaException, 否则按 scanSpan 请求GPS定位
     */
    public void start() {
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            final BDLocation bdLocation = new BDLocation();
            bdLocation.setLocType(BDLocation.TypeCriteriaException);
            // Posted, so listeners registered right after start() hear it too
            handler.post(new Runnable() {
                @Override
                public void run() {
                    notifyListeners(bdLocation);
                }
            });
            return;
        }
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, option.getScanSpan(), 0,
                gpsListener, Looper.getMainLooper());
    }

    public void stop() {
        locationManager.removeUpdates(gpsListener);
    }

    private void notifyListeners(BDLocation bdLocation) {
        // A copy, so a listener may unregister itself while being told
        for (BDLocationListener listener : new ArrayList<>(listeners)) {
            listener.onReceiveLocation(bdLocation);
        }
    }

    /**
     * 地址: the first address line, null when there is none
     */
    private String getAddress(double latitude, double longitude) {
        try {
            List<Address> addresses = new Geocoder(context).getFromLocation(latitude, longitude, 1);
            if (addresses == null || addresses.isEmpty()) {
                return null;
            }
            return addresses.get(0).getAddressLine(0);
        } catch (IOException e) {
            return null;
        }
    }
}
