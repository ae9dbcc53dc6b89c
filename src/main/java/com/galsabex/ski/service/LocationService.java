/*
 * Tracks a ski session from Baidu GPS fixes requested every second, keeping the accepted points
 * and running statistics in SkiData and broadcasting both after each useful fix. onCreate
 * configures and starts the location client, and onStart takes a partial wake lock so fixes keep
 * arriving with the screen off. onDestroy releases the lock, stops the client and writes the
 * altitude, distance and slope series to a log file. onReceiveLocation handles the first point and
 * stationary fixes, then hands moving points to updateSportInfo, which filters out implausible
 * points before updating distances, speeds, slopes and the elevation range.
 */
package com.galsabex.ski.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Log;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.DistanceUtil;
import com.google.gson.Gson;
import com.galsabex.ski.bean.PointData;
import com.galsabex.ski.bean.PointDataCollection;
import com.galsabex.ski.bean.SkiData;
import com.galsabex.ski.constant.BroadcastAction;
import com.galsabex.ski.constant.ImagePath;
import com.galsabex.ski.util.Arith;
import com.galsabex.ski.util.TimeUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class LocationService extends Service implements BDLocationListener {


    private LocationClient mLocationClient;
    private PowerManager.WakeLock wakeLock = null;//在手机锁屏时　CPU　保持运行


    /**
     * Holds accepted points only, because updateSportInfo removes the newest point again when it
     * fails the speed or slope check.
     */
    private PointDataCollection pointLists = new PointDataCollection();
    private SkiData skiData = new SkiData();
    /**
     * Stays true until the first GPS fix or the first server, network or criteria error arrives,
     * so a failure broadcast is sent only when an error comes first.
     */
    private boolean isFirstLocation = true;
    private double upslopeDistance;
    private double downhillDistance;
    private double moveDistance;
    private double averageSpeed;
    private double maxElevation = 0.0;
    private double minElevation = 0.0;
    private double glideDrop;
    private double averageSlope;
    private double maxSlope;
    private double maxSpeed;
    private long sportTime;
    /**
     * A single Intent is reused for every update, so each broadcast overwrites the previous
     * skiData and pointLists extras.
     */
    private Intent intent = new Intent(BroadcastAction.ACTION_UPDATE_SKI_DATA);
    /**
     * Series written by saveLog. altArray holds the first altitude plus one per accepted step,
     * distanceArray holds one horizontal distance per accepted step, and degreeArray holds every
     * slope computed, including those of points later rejected for steepness.
     */
    private ArrayList<Double> altArray = new ArrayList<Double>();
    private ArrayList<Double> distanceArray = new ArrayList<Double>();
    private ArrayList<Double> degreeArray = new ArrayList<Double>();


    @Override
    public IBinder onBind(Intent arg0) {
        // Returning null means the service can be started but not bound.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        mLocationClient = new LocationClient(getApplicationContext());
        LocationClientOption mOption = new LocationClientOption();
        mOption.setLocationMode(LocationClientOption.LocationMode.Device_Sensors);//设置定位模式
        mOption.setCoorType("gcj02");//设置返回的坐标类型为gcj02
        mOption.setScanSpan(1 * 1000);//设置发起定位请求的间隔时间为1000ms
        mOption.setIsNeedAddress(true);//返回的定位结果包含地址信息
        mOption.setOpenGps(true);//打开gps
        mOption.setIgnoreKillProcess(true);
        mLocationClient.setLocOption(mOption);//设置定位参数
        mLocationClient.registerLocationListener(this);
        mLocationClient.start();
    }


    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        // acquireWakeLock does nothing once a lock exists, so repeated start requests hold only
        // one lock.
        acquireWakeLock();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        releaseWakeLock();
        mLocationClient.stop();
        saveLog(altArray, distanceArray);
    }

    /**
     * 获取电源锁，保持该服务在屏幕熄灭时仍然获取CPU时，保持运行
     */
    @SuppressWarnings("deprecation")
    private void acquireWakeLock() {
        if (null == wakeLock) {
            PowerManager pm = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
            // PARTIAL_WAKE_LOCK keeps the CPU running with the screen off, and ON_AFTER_RELEASE
            // resets the user activity timer when the lock is released.
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE,
                    this.getClass().getCanonicalName());
            if (null != wakeLock) {
                wakeLock.acquire();
            }
        }
    }

    //释放设备电源锁
    private void releaseWakeLock() {
        if (null != wakeLock && wakeLock.isHeld()) {
            wakeLock.release();
            // The field is cleared so that a later acquireWakeLock builds a fresh lock instead of
            // skipping because the old one is still referenced.
            wakeLock = null;
        }
    }

    @Override
    public void onReceiveLocation(BDLocation location) {

        //Receive Location
        if (location.getLocType() == BDLocation.TypeGpsLocation) {
            // Other location types, such as network fixes, fall through to the log line without
            // changing the session.
            isFirstLocation = false;
            final PointData point = new PointData();
            point.setLat(location.getLatitude());
            point.setLng(location.getLongitude());
            point.setAlt(location.getAltitude());
            point.setTime(System.currentTimeMillis());
            if (TextUtils.isEmpty(skiData.getSkiFieldName())) {
                // Retried on every GPS fix until an address string is stored.
                skiData.setSkiFieldName(location.getAddrStr());
            }

            //判断是否为第一个点
            if (pointLists.getDatas().size() == 0) {
                // The first point starts the session clock, records the start position and seeds
                // both elevation extremes, so the drop starts at zero.
                skiData.setStartSkiTime(System.currentTimeMillis());//起始滑雪时刻
                skiData.setLat(location.getLatitude());
                skiData.setLng(location.getLongitude());
                altArray.add(location.getAltitude());
                maxElevation = location.getAltitude();
                minElevation = location.getAltitude();
                pointLists.getDatas().add(point);
                sendSkiData();
            } else {

                //计算运动时间
                sportTime = System.currentTimeMillis() - skiData.getStartSkiTime();
                // Exercise time is wall-clock time since the first point, so it keeps growing
                // through stationary fixes and rejected points.
                skiData.setExerciseTime(sportTime);
                //判断是否为静止点
                if (location.getSpeed() <= 0.1) {
                    // A speed at or below 0.1 counts as standing still: the point is not stored,
                    // but the updated exercise time is still broadcast.
                    sendSkiData();
                    return;
                }

                pointLists.getDatas().add(point);
                updateSportInfo(location.getSpeed());
            }


        } else if (location.getLocType() == BDLocation.TypeServerError) {
            // All three error types follow the same rule: broadcast only if this is the first
            // result, and log any later error.
            if (isFirstLocation)
                sendlocationFaildIntent();
            isFirstLocation = false;
        } else if (location.getLocType() == BDLocation.TypeNetWorkException) {
            if (isFirstLocation)
                sendlocationFaildIntent();
            isFirstLocation = false;
        } else if (location.getLocType() == BDLocation.TypeCriteriaException) {
            if (isFirstLocation)
                sendlocationFaildIntent();
            isFirstLocation = false;
        }
        Log.e("LocationService", "location.getLocType() = " + location.getLocType());
    }

    private void updateSportInfo(float speed) {
        // Always true when called from onReceiveLocation, because the new point was just added to
        // a list that already held one.
        if (pointLists.getDatas().size() >= 2) {
            PointData pointFirst = pointLists.getDatas().get(pointLists.getDatas().size() - 2);
            PointData pointLast = pointLists.getDatas().get(pointLists.getDatas().size() - 1);
            //获取两点之间的距离
            LatLng p1 = new LatLng(pointFirst.getLat(), pointFirst.getLng());
            LatLng p2 = new LatLng(pointLast.getLat(), pointLast.getLng());
            double distance = DistanceUtil.getDistance(p1, p2);
            double height = Math.abs(pointLast.getAlt() - pointFirst.getAlt());
            double beveling = Math.sqrt((height * height) + (distance * distance));

            long time = pointLast.getTime() - pointFirst.getTime();
            // Steps shorter than 500 ms skip the speed filter and the speed statistics, which
            // avoids dividing by a tiny interval.
            if (time > 500) {
                // Metres per millisecond times 1000 gives m/s, and times 3.6 gives km/h. For
                // example, 10 m in 1000 ms gives 36 km/h.
                double s = 1000 * beveling / time;
                s = s * 3.6;
                s = Arith.round(s);

                //如果两点之间的速度大于300或大于设备速度加5后的值就不采用
                if (s > 300 || s > (speed + 5) * 3.6) {
                    pointLists.getDatas().remove(pointLists.getDatas().size() - 1);
                    return;
                }
            }

            //如果两点之间的距离大于0并且坡度不小于70°可能出现了中途中断，所以删除这个点
            if (distance > 0) {
                // Slope in degrees is taken from height over horizontal distance, so 3 m over 4 m
                // gives about 36.87°. Steps with no horizontal distance skip the slope handling.
                double d = Math.atan2(height, distance) * 180 / Math.PI;
                d = Arith.round(d);
                degreeArray.add(d);
                // The slope has already been added to degreeArray, so rejected steep steps still
                // appear in the log.
                if (d >= 70) {
                    pointLists.getDatas().remove(pointLists.getDatas().size() - 1);
                    return;
                }
            }
            // Only points that passed both filters reach this line, so everything below describes
            // accepted steps.
            altArray.add(pointLast.getAlt());
            distanceArray.add(distance);
            if (time > 500) {
                // Recomputed the same way as the filtered speed, because that value was scoped to
                // the earlier block.
                double s = 1000 * beveling / time;
                s = s * 3.6;
                s = Arith.round(s);

                // Metres divided by milliseconds, times 1000 and then 3.6, gives km/h. The distance
                // includes this step, which is added to moveDistance only below.
                averageSpeed = 1000 * (moveDistance + beveling) / (sportTime);
                averageSpeed = averageSpeed * 3.6;
                averageSpeed = Arith.round(averageSpeed);
                skiData.setAverageSpeed(averageSpeed);

                maxSpeed = maxSpeed > s ? maxSpeed : s;
                skiData.setTheMaxSpeed(maxSpeed);
            }
            if (distance > 0) {
                double d = Math.atan2(height, distance) * 180 / Math.PI;
                d = Arith.round(d);
                maxSlope = maxSlope > d ? maxSlope : d;
                skiData.setTheMaxSlope(maxSlope);
                // Running mean over the slopes between stored points, one fewer than the points.
                // With 4 points, a previous mean of 10 and a new slope of 20, the result is
                // (10 × 2 + 20) / 3 = 13.33.
                averageSlope = (averageSlope * (pointLists.getDatas().size() - 2) + d) / (pointLists.getDatas().size() - 1);
                averageSlope = Arith.round(averageSlope);
                skiData.setTheMixSlope(averageSlope);
            }

            // A level step with no height change counts as upslope.
            if (pointLast.getAlt() - pointFirst.getAlt() >= 0) {
                upslopeDistance = upslopeDistance + Math.abs(beveling);
                upslopeDistance = Arith.round(upslopeDistance);
                skiData.setUpSlopeDistance(upslopeDistance);
            } else {
                downhillDistance = downhillDistance + Math.abs(beveling);
                downhillDistance = Arith.round(downhillDistance);
                skiData.setDownSlopeDistance(downhillDistance);
            }
            // Total movement sums both 3D totals, so climbs count as well as descents.
            moveDistance = (upslopeDistance + downhillDistance);
            moveDistance = Arith.round(moveDistance);
            skiData.setMovedDistance(moveDistance);

            if (maxElevation < pointLast.getAlt()) {
                maxElevation = pointLast.getAlt();
                maxElevation = Arith.round(maxElevation);
            }

            if (minElevation > pointLast.getAlt()) {
                minElevation = pointLast.getAlt();
                minElevation = Arith.round(minElevation);
            }
            // The drop is the spread between the highest and lowest accepted altitudes. For
            // example, 1850 and 1600 give 250, whatever order they were reached in.
            glideDrop = Math.abs(maxElevation - minElevation);
            glideDrop = Arith.round(glideDrop);
            skiData.setTheDrop(glideDrop);

            sendSkiData();
        }
    }

    //发送滑雪信息
    private void sendSkiData() {
        // Receivers read the extras under the keys "skiData" and "pointLists".
        intent.putExtra("skiData", skiData);
        intent.putExtra("pointLists", pointLists);
        sendBroadcast(intent);
    }

    //发送定位失败广播
    private void sendlocationFaildIntent() {
        Intent locationFaildIntent = new Intent(BroadcastAction.ACTION_LOCATION_FAILD);
        sendBroadcast(locationFaildIntent);
    }

    private void saveLog(ArrayList<Double> altArray, ArrayList<Double> distanceArray) {
        // Each session gets one file named by the formatted time at destruction. If a file with
        // that name already exists, nothing is written.
        String fileName = TimeUtils.getFormatTime(System.currentTimeMillis()) + ".txt";
        File logFile = new File(ImagePath.FILE_LOG, fileName);
        if (!logFile.getParentFile().exists()) {
            logFile.getParentFile().mkdirs();
        }
        if (!logFile.exists()) {
            FileOutputStream fileOutputStream = null;
            try {
                logFile.createNewFile();

                fileOutputStream = new FileOutputStream(logFile);
                // Writes three JSON arrays, each followed by a blank line. degreeArray is read
                // from the field rather than passed in.
                fileOutputStream.write(new Gson().toJson(altArray).getBytes());
                fileOutputStream.write("\n".getBytes());
                fileOutputStream.write("\n".getBytes());
                fileOutputStream.write(new Gson().toJson(distanceArray).getBytes());
                fileOutputStream.write("\n".getBytes());
                fileOutputStream.write("\n".getBytes());
                fileOutputStream.write(new Gson().toJson(degreeArray).getBytes());
                fileOutputStream.write("\n".getBytes());
                fileOutputStream.write("\n".getBytes());

            } catch (FileNotFoundException e) {
                // Write failures are only printed, so service destruction still completes.
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // Closing in finally releases the stream even when a write throws.
                if (fileOutputStream != null) {
                    try {
                        fileOutputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

        }
    }
}
