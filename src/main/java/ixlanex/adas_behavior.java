/*
 * Runs a sensor-fusion loop that feeds accelerometer, gyroscope and GPS readings into a native
 * detector, and passes each result to a caller-supplied listener on the main thread. Sensor
 * callbacks write the latest three-axis values into shared arrays under m_senDataLock and wake a
 * worker thread. The worker copies those values into scratch arrays, changing axis signs and
 * units, adds the last known GPS fix, and calls swig_adas.process_step at most once per DEAL_DELAY
 * milliseconds. Linear acceleration is computed by subtracting a low-pass gravity estimate, and
 * the worker stays idle until that estimate settles. The call order is init (which runs _init on
 * the main looper), then optionally setListener, then stop, which joins the worker before it
 * releases the sensors, GPS and the native library.
 */
package ixlanex;

import adas.swig.DetectorOutput;
import adas.swig.swig_adas;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;

import com.adasplus.adas.AdasUtils;

import java.io.File;
import java.io.FileOutputStream;

public class adas_behavior {
    private boolean m_bRuning;
    private Thread m_processthread;
    /**
     * Minimum gap in milliseconds between two process_step calls. A wake-up that comes 40 ms or
     * less after the last call only refreshes the scratch arrays and GPS slots.
     */
    private static int DEAL_DELAY = 40;
    /**
     * Rate hint passed to registerListener for every sensor this class registers.
     */
    private static int DALAY_TYPE = SensorManager.SENSOR_DELAY_UI;
    private SensorManager m_sm;
    private Sensor m_accelerSensor;
    private Sensor m_linear_accelerSensor;
    private Sensor m_GyroSensor;
    private LocationManager m_locManager;
    private Context m_context;
    /**
     * Guards the raw sensor arrays and the gravity state. Each callback calls notifyAll on it
     * after writing, and the worker waits on it, so every sensor event can trigger one pass of the
     * loop.
     */
    private Object m_senDataLock = new Object();
    /**
     * Latest linear acceleration. With m_bUseSimu_Linear set, the accelerometer callback writes it
     * as the raw reading minus gravity.
     */
    private double[] m_linear_accData = new double[3];
    private double[] m_accData = new double[3];
    private double[] m_gyroData = new double[3];
    /**
     * When true, the accelerometer callback computes linear acceleration itself, and the worker
     * skips every pass until the gravity estimate has settled.
     */
    private boolean m_bUseSimu_Linear = true;
    /**
     * Per-axis low-pass gravity estimate. It starts at zero, so it needs a run of samples to
     * converge.
     */
    private float[] gravity = new float[]{
            0, 0, 0
    };
    private static final int GRAVITY_NEEDOK_CNT = 20;
    /**
     * Counts down the steady samples still needed before the worker starts processing. It resets
     * to the full 20 whenever the smoothed gravity magnitude rises by 0.005 or more in one sample.
     */
    private int m_gravity_needok_cnt = GRAVITY_NEEDOK_CNT;
    private int debug_cnt = 0;
    /**
     * Smoothed magnitude of the gravity vector, used only to judge whether the estimate has
     * settled.
     */
    private double gravity_average = 0;

    /**
     * Number of new GPS fixes the worker has used since onLocationChanged last reset it. Large
     * values force the reported speed to 0 or -1.
     */
    private long m_last_speed_cnt = 0;
    private int m_fps_cnt = 0;
     private Location mLocation = null;

    private SensorEventListener m_accListener;
    private SensorEventListener m_linear_accListener;
    private SensorEventListener m_gyroListener;
    private LocationListener locationListener;
    /**
     * Receives each DetectorOutput, always posted to the main looper. It is read once per step, so
     * a change made through setListener applies from the next step.
     */
    private AdasOutPutListener m_outputListener;

    /**
     * Optional pass-through listeners. Each internal callback forwards its event to the matching
     * one when it is not null.
     */
    private SensorEventListener m_accListener_out;
    private SensorEventListener m_linear_accListener_out;
    private SensorEventListener m_gyroListener_out;
    private static String TAG = "adas_behavior";
    private long mStartTime;
    private File mSensorFile;
    private FileOutputStream mFileOutputStream;
    private boolean flag;
    private StringBuffer sb = new StringBuffer();
    /**
     * Set once _init passes its null checks and cleared at the end of stop, so repeated init calls
     * before a stop do nothing.
     */
    private boolean m_sInited = false;
    private long mGpsStartTime = -1;
    private int index = 0;
    private long mNowTime = -1;
    private HandlerThread mDataThread;
    private Handler mDataHandler;

    public interface AdasOutPutListener {
        void OnOutPut(DetectorOutput output);
    }

    /**
     * Stores startTime and posts the real setup to the main looper, so _init runs on the main
     * thread even when init is called from another thread.
     */
    public void init(Context ctx, long startTime) {
        Handler h = new Handler(ctx.getMainLooper());
        mStartTime = startTime;
        h.post(new Runnable() {
            @Override
            public void run() {
                _init(ctx);
            }
        });
    }

    /**
     * Returns without side effects when already initialized or when either context is null. The
     * native library is initialized before the worker starts, because the worker may call
     * process_step as soon as sensor readings arrive.
     */
    public void _init(Context ctx) {
        if (true == m_sInited) {
            return;
        } else if (ctx == null) {
            Log.e(TAG, "input Context ctx is null; lib not running");
            return;
        }
        // Keeps the application context rather than the one passed in, and uses it for all later
        // service lookups.
        m_context = ctx.getApplicationContext();
        if (m_context == null) {
            Log.e(TAG, "m_context=ctx.getApplicationContext(); lib not running");
            return;
        }
        m_sInited = true;

        AdasUtils.d(TAG, "adas so init 2 0");

        swig_adas.adas_jni_init();

        AdasUtils.d("adas so init 2 1");
        int_gps();
        mDataThread = new HandlerThread("AdasThread");
        mDataThread.start();
        mDataHandler = new Handler(mDataThread.getLooper());
        m_sm = (SensorManager) m_context.getSystemService(Context.SENSOR_SERVICE);
        initAccSensor();
        initGyroSensor();
        AdasUtils.d("adas so init 2 2");

        // m_bRuning is set before start so that the worker's first loop test sees true.
        m_processthread = new Thread(m_runable);
        m_bRuning = true;
        m_processthread.start();
        AdasUtils.d("adas so init 2 3");
        flag = false;
        mGpsStartTime = -1;
        mNowTime = -1;
        index = 0;
     };

    /**
     * Subscribes to GPS updates at most every 1000 ms and 1 m of movement. The callback only
     * resets m_last_speed_cnt; the worker reads positions itself through getLastKnownLocation.
     */
    private void int_gps() {
        m_locManager = (LocationManager) m_context.getSystemService(Context.LOCATION_SERVICE);
        locationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                            // An update is delivered only after a move of at least the 1 m
                            // threshold, so the stationary counter restarts from zero.
                            if (location != null) {
                                m_last_speed_cnt = 0;

                            }

            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
                switch (status) {
                    case LocationProvider.OUT_OF_SERVICE:
                        break;
                    case LocationProvider.TEMPORARILY_UNAVAILABLE:
                        break;
                    case LocationProvider.AVAILABLE:
                        break;
                }
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        };
        // Needs location permission; without it the platform throws SecurityException from this
        // call.
        m_locManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                1000, 1, locationListener);

    }

    /**
     * Stores gyroscope rates in rad/s into m_gyroData under the lock and wakes the worker. It then
     * forwards the unchanged event to m_gyroListener_out.
     */
    private void initGyroSensor() {
        m_GyroSensor = m_sm.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
        m_gyroListener = new SensorEventListener() {
            @Override
            public void onSensorChanged(SensorEvent event) {
                {

                    synchronized(m_senDataLock) {
                        m_gyroData[0] = event.values[0];
                        m_gyroData[1] = event.values[1];
                        m_gyroData[2] = event.values[2];
                        m_senDataLock.notifyAll();
                    }
                }
                if(m_gyroListener_out!=null)
                {
                    m_gyroListener_out.onSensorChanged(event);
                }
            }
            @Override
            public void onAccuracyChanged(Sensor sensor, int accuracy) {
                if(m_gyroListener_out!=null){
                    m_gyroListener_out.onAccuracyChanged(sensor ,accuracy);
                }
            }
        };
        m_sm.registerListener(m_gyroListener,m_GyroSensor,DALAY_TYPE);
    }

    /**
     * Same pattern as the gyroscope, but for the platform linear-acceleration sensor, writing
     * m_linear_accData.
     */
    private void linear_initAccSensor() {
        m_linear_accelerSensor = m_sm.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION);
        m_linear_accListener = new SensorEventListener() {

            @Override
            public void onSensorChanged(SensorEvent event) {
                {
                    synchronized(m_senDataLock) {
                        m_linear_accData[0] = event.values[0];
                        m_linear_accData[1] = event.values[1];
                        m_linear_accData[2] = event.values[2];
                        m_senDataLock.notifyAll();
                    }
                }
                if(m_linear_accListener_out!=null)
                {
                    m_linear_accListener_out.onSensorChanged(event);
                }
            }

            @Override
            public void onAccuracyChanged(Sensor sensor, int accuracy) {
                if(m_linear_accListener_out!=null)
                {
                    m_linear_accListener_out.onAccuracyChanged(sensor,accuracy);
                }
            }
        };

        m_sm.registerListener(m_linear_accListener, m_linear_accelerSensor, DALAY_TYPE);
    }

    /**
     * Stores raw accelerometer values. When m_bUseSimu_Linear is set, it also updates the gravity
     * estimate and the derived linear acceleration before waking the worker.
     */
    private void initAccSensor() {
        m_accelerSensor = m_sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

        m_accListener = new SensorEventListener() {

            @Override
            public void onSensorChanged(SensorEvent event) {
                    {
                        synchronized (m_senDataLock) {
                            m_accData[0] = event.values[0];
                            m_accData[1] = event.values[1];
                            m_accData[2] = event.values[2];
                            if (m_bUseSimu_Linear) {
                                float al = 0.8f;
                                // Chooses the smoothing weight. With the literal strings as
                                // written, the first test is true, so al is 0.9 and each sample
                                // moves the estimate 10% of the way toward the new reading.
                                if("vendor02".equals("vendor02")) al = 0.9f;
                                else if("vendor02".equals("vendor11")||"vendor02".equals("vendor01") ||"vendor02".equals("vendor06")||"vendor02".equals("vendor07")) al = 0.6f;
                                else if("vendor02".equals("vendor16")) al=0.8f;
                                else if("vendor02".equals("vendor12")  || "vendor02".equals("vendor15") ) al=0.65f;
                                else if("vendor02".equals("vendor17")  || "vendor02".equals("vendor18")) al = 0.8f;
                                else if("vendor02".equals("vendor03")) al = 0.75f;
                                else if("vendor02".equals("vendor05")||"vendor02".equals("vendor08")||"vendor02".equals("vendor09")||"vendor02".equals("vendor10")) al = 0.7f;

                                debug_cnt++;
                                // Exponential low-pass filter per axis. Example with al at 0.9 and
                                // the device still at 9.8 m/s² on z: starting from zero, gravity z
                                // goes 0.98, then 1.862, then 2.656.
                                gravity[0] = al * gravity[0] + (1 - al) * event.values[0];
                                gravity[1] = al * gravity[1] + (1 - al) * event.values[1];
                                gravity[2] = al * gravity[2] + (1 - al) * event.values[2];


                                // Linear acceleration is the raw value minus the estimate. On the
                                // first sample z gives 9.8 - 0.98 = 8.82, which is why the worker
                                // waits for settling.
                                m_linear_accData[0] = event.values[0] - gravity[0];
                                m_linear_accData[1] = event.values[1] - gravity[1];
                                m_linear_accData[2] = event.values[2] - gravity[2];
                                // count down while the low-pass gravity estimate is settling
                                if (m_gravity_needok_cnt > 0) {
                                    double cur_gravity_xyz = Math.sqrt(gravity[0] * gravity[0] + gravity[1] * gravity[1] + gravity[2] * gravity[2]);

                                    double last_average = gravity_average;
                                    gravity_average = 0.9 * gravity_average + (1 - 0.9) * cur_gravity_xyz;
                                    // While gravity is still climbing, the average rises by more
                                    // than 0.005 per sample and the counter resets. Only 20
                                    // consecutive samples with a smaller rise, or a drop, bring it
                                    // to zero. Once at zero the counter is never raised again,
                                    // because only this block changes it.
                                    if (gravity_average - last_average < 0.005) {
                                        m_gravity_needok_cnt--;
                                    } else {
                                        m_gravity_needok_cnt = GRAVITY_NEEDOK_CNT;
                                    }
                                }
                            }

                            // Wakes the worker on every accelerometer event, including during
                            // settling; in that phase the worker just skips the pass.
                            m_senDataLock.notifyAll();
                        }
                    }
                    // Forwarded before the values are overwritten below, so this listener sees the
                    // raw accelerometer reading.
                    if (m_accListener_out != null) {
                        m_accListener_out.onSensorChanged(event);
                    }

                if (m_bUseSimu_Linear)/////根据加速度计算线性加速度
                {
                    if (m_linear_accListener_out != null) {
                        // The same event object is reused. Its values are replaced with the
                        // derived linear acceleration, so m_linear_accListener_out receives an
                        // accelerometer event that carries linear values.
                        event.values[0] = (float)m_linear_accData[0];
                        event.values[1] = (float)m_linear_accData[1];
                        event.values[2] = (float)m_linear_accData[2];
                        m_linear_accListener_out.onSensorChanged(event);
                    }
                }
            }
            @Override
            public void onAccuracyChanged(Sensor sensor, int accuracy) {
                if(m_accListener_out!=null)
                {
                    m_accListener_out.onAccuracyChanged(sensor,accuracy);

                }
            }
        };

        m_sm.registerListener(m_accListener, m_accelerSensor, DALAY_TYPE);
    }

    /**
     * Scratch copies passed to process_step, written only by the worker. m_gpsData_tmp holds
     * accuracy/5 twice, then longitude, latitude, speed, and a new-fix flag.
     */
    private double[] m_accData_tmp = new double[3];
    private double[] m_linear_accData_tmp = new double[3];
    private double[] m_gyroData_tmp = new double[3];
    private double[] m_gpsData_tmp = new double[6];
    /**
     * Worker loop. Each pass waits for a sensor notification, copies the readings, samples GPS,
     * and runs a detector step when the throttle allows. It returns when any check around the wait
     * or the sleep finds m_bRuning false.
     */
    Runnable m_runable = new Runnable() {
        @Override
        public void run() {
            long lasttick = 0;
            long lastgpstime = 0;
            while (m_bRuning) {
                synchronized(m_senDataLock) {
                    // The flag is tested while holding the lock. A stop that already ran makes the
                    // worker skip the wait, and a later stop reaches it through its notify.
                    if(m_bRuning){
                        try {
                            // An interrupt is only printed; the pass then carries on with whatever
                            // values are in the arrays.
                            m_senDataLock.wait();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        if(!m_bRuning){
                            return;
                        }
                    }else{
                        return;
                    }
                    // Skips the pass while gravity is still settling; continue leaves the
                    // synchronized block and goes back to waiting.
                    if(m_bUseSimu_Linear && m_gravity_needok_cnt > 0){
                        continue;
                    }

                    try {//处理较晚以确保线性加速度计算出来。
                        Thread.sleep(5);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    if (!m_bRuning){
                        return;
                    }

                    // Chooses the axis mapping. With the literals as written, the last test of
                    // this first condition is true, so this first mapping is used.
                    if("vendor10".equals("vendor01") ||"vendor10".equals("vendor02")  ||"vendor10".equals("vendor03")
                      ||"vendor10".equals("vendor04")||"vendor10".equals("vendor05")  ||"vendor10".equals("vendor06")
                       ||"vendor10".equals("vendor07")||"vendor10".equals("vendor08")||"vendor10".equals("vendor09")
                       ||"vendor10".equals("vendor10")
                      )
                    {
                         m_accData_tmp[0] = -m_accData[0];///加速度计
                         m_accData_tmp[1] = -m_accData[1];
                         m_accData_tmp[2] = m_accData[2];
                         m_linear_accData_tmp[0] = -m_linear_accData[0];
                         m_linear_accData_tmp[1] = -m_linear_accData[1];
                         m_linear_accData_tmp[2] = m_linear_accData[2];
                         // Accelerations stay in m/s² with x and y negated. Gyro rates are
                         // converted from rad/s to degrees per second; for example, 0.5 rad/s on x
                         // becomes about -28.65.
                         m_gyroData_tmp[0] = -m_gyroData[0]*180/Math.PI;
                         m_gyroData_tmp[1] = -m_gyroData[1]*180/Math.PI;
                         m_gyroData_tmp[2] = m_gyroData[2]*180/Math.PI;
                    }
                    else if("vendor10".equals("vendor11")||"vendor10".equals("vendor12")||"vendor10".equals("vendor13")
                     ||"vendor10".equals("vendor14")||"vendor10".equals("vendor15"))
                    {
                        m_accData_tmp[0] = m_accData[1];
                        m_accData_tmp[1] = -m_accData[0];
                        m_accData_tmp[2] = m_accData[2];
                        m_linear_accData_tmp[0] = m_linear_accData[1];
                        m_linear_accData_tmp[1] = -m_linear_accData[0];
                        m_linear_accData_tmp[2] = m_linear_accData[2];
                        m_gyroData_tmp[0] = m_gyroData[1]*180/Math.PI;
                        m_gyroData_tmp[1] = m_gyroData[0]*180/Math.PI;
                        m_gyroData_tmp[2] = m_gyroData[2]*180/Math.PI;
                    }
                    else if("vendor10".equals("vendor16"))
                    {
                        m_accData_tmp[0] = -m_accData[1];
                        m_accData_tmp[1] = -m_accData[0];
                        m_accData_tmp[2] = -m_accData[2];
                        m_linear_accData_tmp[0] = -m_linear_accData[1];
                        m_linear_accData_tmp[1] = -m_linear_accData[0];
                        m_linear_accData_tmp[2] = -m_linear_accData[2];
                        m_gyroData_tmp[0] = -m_gyroData[1]*180/Math.PI;
                        m_gyroData_tmp[1] = -m_gyroData[0]*180/Math.PI;
                        m_gyroData_tmp[2] = -m_gyroData[2]*180/Math.PI;
                    }else if(("vendor10".equals("vendor17")||"vendor10".equals("vendor18")) )   {
                        m_accData_tmp[0] = -m_accData[0];
                        m_accData_tmp[1] = -m_accData[1];
                        m_accData_tmp[2] = m_accData[2];
                        m_linear_accData_tmp[0] = -m_linear_accData[0];
                        m_linear_accData_tmp[1] = -m_linear_accData[1];
                        m_linear_accData_tmp[2] = m_linear_accData[2];
                        m_gyroData_tmp[0] = -m_gyroData[0]*180/Math.PI;
                        m_gyroData_tmp[1] = -m_gyroData[1]*180/Math.PI;
                        m_gyroData_tmp[2] = m_gyroData[2]*180/Math.PI;
                    }
                    else
                    {
                        m_accData_tmp[0] = -m_accData[0];
                        m_accData_tmp[1] = -m_accData[1];
                        m_accData_tmp[2] = m_accData[2];
                        m_linear_accData_tmp[0] = -m_linear_accData[0];
                        m_linear_accData_tmp[1] = -m_linear_accData[1];
                        m_linear_accData_tmp[2] = m_linear_accData[2];
                        m_gyroData_tmp[0] = -m_gyroData[0]*180/Math.PI;
                        m_gyroData_tmp[1] = -m_gyroData[1]*180/Math.PI;
                        m_gyroData_tmp[2] = m_gyroData[2]*180/Math.PI;
                    }
                } //endsynchronized
                // Read outside the lock, so sensor callbacks do not wait on the location lookup.
                Location location =  m_locManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);

                // Slot 5 stays -1 unless this pass uses a new fix, in which case it becomes 1.
                // Slots 0 to 4 keep their previous values in between.
                m_gpsData_tmp[5] = -1;
                if(location!=null){
                    long curgpstime = location.getTime();
                    // A fix counts as new only when its timestamp is more than 500 ms after the
                    // last fix used. The loop passes many times between GPS updates, and most of
                    // those passes only see a repeated fix.
                    if(curgpstime-lastgpstime>500){
                        // Counts new fixes since onLocationChanged last reset it, which it does
                        // only after a move of 1 m or more.
                        m_last_speed_cnt++;
                        // Accuracy divided by 5 goes into slots 0 and 1; a 10 m accuracy gives
                        // 2.0.
                        m_gpsData_tmp[0] = location.getAccuracy()/5;
                        m_gpsData_tmp[1] = m_gpsData_tmp[0];
                        m_gpsData_tmp[2] = location.getLongitude();
                        m_gpsData_tmp[3] = location.getLatitude();
                        if(location.hasSpeed()){
                            m_gpsData_tmp[4] = location.getSpeed();

                            // Speed is forced to 0 after more than 16 new fixes without a 1 m
                            // move, and to -1 after more than 360. At one fix per second, that is
                            // about 16 seconds and 6 minutes.
                            if(m_last_speed_cnt>16) m_gpsData_tmp[4]=0;
                            if(m_last_speed_cnt>12*30) m_gpsData_tmp[4]=-1;

                        }else{
                            // Uses the same -1 as the long-stationary case when the fix carries no
                            // speed.
                            m_gpsData_tmp[4] = -1;
                        }
                        m_gpsData_tmp[5] = 1;
                        lastgpstime=curgpstime;
                    }
                }

                long curtick = System.currentTimeMillis();
                // lasttick starts at 0, so the first pass that gets this far runs a step if the
                // loop is still running.
                if(curtick-lasttick>DEAL_DELAY) {

                    if(m_bRuning)
                    {
                        // The scratch arrays are read outside the lock. Only this thread writes
                        // them, so callbacks cannot change them during a step.
                        final DetectorOutput output = swig_adas.process_step(m_accData_tmp,m_linear_accData_tmp,m_gyroData_tmp,m_gpsData_tmp);
                        lasttick = curtick;
                        // Copied into a final local so the posted runnable delivers to the
                        // listener that was set at this step, even if setListener changes it
                        // before the runnable runs.
                        final AdasOutPutListener listener = m_outputListener;
                        if(listener!=null){
                            // Delivery is asynchronous through the main looper, so an output
                            // posted just before stop can reach the listener after stop returns.
                            Handler h = new Handler(Looper.getMainLooper());
                            h.post(new Runnable() {
                                @Override
                                public void run() {
                                    listener.OnOutPut(output);
                                }
                            });

                        }
                    }
                }
            }//endwhile

        }
    };

    /**
     * Stops and joins the worker first, then unregisters listeners, removes GPS updates, quits the
     * data thread and clears references. adas_jni_exit comes last, so the worker has already ended
     * unless the join was interrupted.
     */
    public void stop() {

        // Cleared before the notify so the woken worker sees false and returns instead of running
        // another pass.
        m_bRuning = false;
        AdasUtils.d(TAG, "adas so release 2 6");
        try {
            if(m_processthread != null){
                synchronized(m_senDataLock){
                    // notify wakes a single waiter, and the worker is the only thread that waits
                    // on this lock.
                    m_senDataLock.notify();
                }
                // Waits for the loop to end, so teardown never runs under a step or GPS lookup.
                m_processthread.join();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        AdasUtils.d(TAG, "adas so release 2 0");
        m_processthread = null;
        AdasUtils.d(TAG, "adas so release 2 1");

        // Each release is guarded because stop may run when _init returned early or never ran,
        // which leaves these fields null.
        if(m_sm!=null && m_accListener!=null){
            m_sm.unregisterListener(m_accListener);
        }
        AdasUtils.d(TAG, "adas so release 2 2");
        if(m_sm!=null && m_gyroListener!=null){
            m_sm.unregisterListener(m_gyroListener);
        }
        AdasUtils.d(TAG, "adas so release 2 3");
        if (m_locManager != null && locationListener != null) {
            m_locManager.removeUpdates(locationListener);
        }
        AdasUtils.d(TAG, "adas so release 2 4");

        Log.i(TAG+" gps", "status removeUpdates on stop");

        if (mFileOutputStream!=null){
            try {
                mFileOutputStream.flush();
                mFileOutputStream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // quitSafely, available from API 18, lets messages that are already due run before the
        // looper ends. Older releases fall back to quit, which drops pending messages.
        if(mDataThread!=null)
        {
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN_MR2)
            {
                // 要进行线程的销毁
                mDataThread.quitSafely();
            }
            else
            {
                mDataThread.quit();
            }
            mDataThread = null;
        }
        if(mDataHandler!=null)
        {
            mDataHandler = null;
        }

        m_sm = null;
        m_locManager = null;
        m_accelerSensor = null;
        m_linear_accelerSensor = null;
        m_GyroSensor = null;
        m_context = null;

        swig_adas.adas_jni_exit();

        AdasUtils.d(TAG, "adas so release 2 5");
        // Cleared last so that a later init runs the full setup again. The gravity estimate,
        // m_gravity_needok_cnt and the stored readings keep their values across the restart.
        m_sInited = false;
        flag = false;
        mGpsStartTime = -1;
        mNowTime = -1;
        index = 0;

    }


    /**
     * Any argument may be null to turn off that output. The fields are read on each event or step,
     * so changes apply from the next one without a restart.
     */
    public void setListener(AdasOutPutListener ouput, SensorEventListener acclistener, SensorEventListener linear_accListener_out, SensorEventListener gyrolistener) {
        m_outputListener = ouput;
        m_accListener_out = acclistener;
        m_linear_accListener_out = linear_accListener_out;
        m_gyroListener_out = gyrolistener;
    }


}
