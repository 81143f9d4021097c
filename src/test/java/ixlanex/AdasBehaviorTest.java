/*
 * Checks adas_behavior's behaviour under Robolectric by feeding it shadow accelerometer, gyroscope
 * and GPS events and inspecting what reaches its listeners. setUp adds both sensors and an output
 * listener that collects every DetectorOutput and records whether it arrived on the main looper.
 * tearDown always stops the library. Results come from a separate processing thread and are posted
 * back, so tests poll with await, which idles the main looper between checks. feedUntil keeps
 * sending samples inside that poll until enough outputs exist.
 */
package ixlanex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import adas.swig.DetectorOutput;
import adas.swig.swig_adas;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class AdasBehaviorTest {
    /**
     * send clones these arrays, so nothing done to an event's values can change the expected
     * readings.
     */
    private static final float[] ACC = {0.3f, -0.2f, 9.81f};
    private static final float[] GYRO = {0.01f, -0.02f, 0.05f};
    /**
     * Radians to degrees: a 0.05 rad/s gyro z reading is expected as about 2.865 in output.gyro.
     */
    private static final double DEG = 180 / Math.PI;

    private Context context;
    private SensorManager sm;
    private LocationManager lm;
    private Sensor acc;
    private Sensor gyro;
    /**
     * JUnit builds a new test object for each method, so this instance, outputs and flags start
     * fresh per test.
     */
    private final adas_behavior adas = new adas_behavior();
    private final List<DetectorOutput> outputs = new ArrayList<>();
    /**
     * The &= means a single delivery off the main looper leaves this false for the rest of the
     * test.
     */
    private boolean allOnMain = true;
    /**
     * Counts accelerometer samples sent by feedUntil, to show several pass before the first step.
     */
    private int samples;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        sm = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        acc = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        gyro = ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE);
        shadowOf(sm).addSensor(acc);
        shadowOf(sm).addSensor(gyro);
        // Positional slots: the output listener, then listeners for raw accelerometer, linear
        // acceleration and gyro events.
        adas.setListener(output -> {
            allOnMain &= Looper.myLooper() == Looper.getMainLooper();
            outputs.add(output);
        }, null, null, null);
    }

    @After
    public void tearDown() {
        // swig_adas.started is static, so stopping after every test keeps the flag and shadow
        // registrations from leaking into the next one.
        adas.stop();
    }

    private void start() {
        adas.init(context, System.currentTimeMillis());
        // init posts its setup to the main looper, so this idle is what registers the sensors and
        // GPS listener.
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void send(Sensor sensor, float[] values) {
        shadowOf(sm).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(sensor).setValues(values.clone()).build(), sensor);
    }

    /**
     * Evaluates done every 2 ms, idling the main looper each round, and fails after 20 s; a
     * supplier with side effects repeats them on every round.
     */
    private static void await(String what, BooleanSupplier done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < deadline);
            Thread.sleep(2);
            idle();
        }
    }

    /** Feeds steady accelerometer samples until n outputs in all have arrived. */
    private void feedUntil(int n) throws InterruptedException {
        await(n + " outputs", () -> {
            send(acc, ACC);
            samples++;
            idle();
            return outputs.size() >= n;
        });
    }

    /**
     * A negative speed leaves the speed unset, so the Location reports no speed.
     */
    private static Location fix(long time, double lon, float accuracy, float speed) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setTime(time);
        location.setLongitude(lon);
        location.setLatitude(39.9);
        location.setAccuracy(accuracy);
        if (speed >= 0) {
            location.setSpeed(speed);
        }
        return location;
    }

    private static boolean processingThreadAlive() {
        // Finds a thread other than the caller with a run frame in an inner class of
        // adas_behavior, which identifies the processing thread without a handle to it.
        return Thread.getAllStackTraces().entrySet().stream().anyMatch(e -> e.getKey() != Thread.currentThread()
                && Arrays.stream(e.getValue()).anyMatch(f ->
                        f.getClassName().startsWith("ixlanex.adas_behavior$") && f.getMethodName().equals("run")));
    }

    private long listenersOf(Sensor sensor) {
        // Counts registered listeners attached to this sensor, so a duplicate registration would
        // show as 2.
        return shadowOf(sm).getListeners().stream().filter(l -> shadowOf(sm).hasListener(l, sensor)).count();
    }

    @Test
    public void startRunsOnMainLooperOnceAndNotWithoutContext() throws Exception {
        // A null context must start neither the detector nor any sensor listener.
        adas._init(null);
        assertFalse(swig_adas.started);
        assertTrue(shadowOf(sm).getListeners().isEmpty());

        // init from a background thread; after join the detector is still stopped because setup
        // waits for the main looper.
        Thread caller = new Thread(() -> adas.init(context, 1000));
        caller.start();
        caller.join();
        assertFalse("setup waits for the main looper", swig_adas.started);
        idle();
        assertTrue(swig_adas.started);
        assertEquals(1, listenersOf(acc));
        assertEquals(1, listenersOf(gyro));
        assertEquals(1, shadowOf(lm).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());
        await("processing thread", AdasBehaviorTest::processingThreadAlive);

        // A second start must not register again: two sensor listeners and one location listener
        // remain.
        start();
        assertEquals(2, shadowOf(sm).getListeners().size());
        assertEquals(1, shadowOf(lm).getLocationUpdateListeners().size());
    }

    @Test
    public void settledStepsMapAxesOnMainThread() throws Exception {
        start();
        send(gyro, GYRO);
        // The gyro sample goes first so the first step already carries it.
        feedUntil(1);
        DetectorOutput out = outputs.get(0);
        assertTrue(allOnMain);
        // x and y come out negated and z unchanged, e.g. -0.2 becomes 0.2; gyro uses the same
        // signs, in degrees.
        assertArrayEquals(new double[]{-ACC[0], -ACC[1], ACC[2]}, out.acc, 1e-6);
        assertArrayEquals(new double[]{-GYRO[0] * DEG, -GYRO[1] * DEG, GYRO[2] * DEG}, out.gyro, 1e-4);
        // no step while the gravity estimate settles: the first one sees linear acceleration near 0
        assertTrue(samples > 20);
        assertArrayEquals(new double[]{0, 0, 0}, out.linear_acc, 0.01);

        // clearing the listener while a delivery is posted must not crash the main thread
        await("a posted delivery", () -> {
            // Sends until the main looper has queued work, meaning an output delivery is posted
            // but has not run.
            send(acc, ACC);
            return !shadowOf(Looper.getMainLooper()).isIdle();
        });
        // Clears all four listeners while that delivery is pending; the idle then runs it.
        adas.setListener(null, null, null, null);
        idle();
    }

    @Test
    public void stepsComeAtMostOncePer40ms() throws Exception {
        long begin = System.currentTimeMillis();
        start();
        feedUntil(1);
        // Keeps sending for half a second after the first output, far more often than once per 40
        // ms.
        long end = System.currentTimeMillis() + 500;
        await("half a second of samples", () -> {
            send(acc, ACC);
            return System.currentTimeMillis() > end;
        });
        idle();
        // Bound from elapsed time since before start: 600 ms allows at most 600/40 + 1 = 16
        // outputs.
        assertTrue(outputs.size() + " outputs", outputs.size() <= (System.currentTimeMillis() - begin) / 40 + 1);
    }

    @Test
    public void gpsFixFillsSlots() throws Exception {
        long t = System.currentTimeMillis();
        // The fix is simulated before start, yet the first output must carry it.
        shadowOf(lm).simulateLocation(fix(t, 116.4, 10, 12.5f));
        start();
        feedUntil(1);
        // Longitude, latitude and speed sit at indexes 2 to 4, and the last slot is 1 for this
        // fix.
        assertArrayEquals(new double[]{2, 2, 116.4, 39.9, 12.5, 1}, outputs.get(0).gps, 1e-9);
    }

    @Test
    public void gpsWithoutSpeedOrNotNewerKeepsSlots() throws Exception {
        long t = System.currentTimeMillis();
        shadowOf(lm).simulateLocation(fix(t, 116.4, 10, -1));
        start();
        feedUntil(1);
        // Without a speed, the speed slot holds -1 while longitude and latitude are still filled.
        assertArrayEquals(new double[]{2, 2, 116.4, 39.9, -1, 1}, outputs.get(0).gps, 1e-9);

        // A later fix with another position, worse accuracy and a speed; steps after it must keep
        // the first fix's slots, with -1 in the last slot.
        shadowOf(lm).simulateLocation(fix(t + 500, 117, 20, 3));
        idle();
        int seen = outputs.size();
        feedUntil(seen + 2);
        for (DetectorOutput out : outputs.subList(seen, outputs.size())) {
            assertArrayEquals(new double[]{2, 2, 116.4, 39.9, -1, -1}, out.gps, 1e-9);
        }
    }

    @Test
    public void sensorListenersGetRawLinearAndGyroReadings() throws Exception {
        start();
        List<float[]> raw = new ArrayList<>(), linear = new ArrayList<>(), gyros = new ArrayList<>();
        List<Integer> accuracies = new ArrayList<>();
        class Recorder implements SensorEventListener {
            final List<float[]> into;
            Recorder(List<float[]> into) { this.into = into; }
            public void onSensorChanged(SensorEvent event) { into.add(event.values.clone()); }
            public void onAccuracyChanged(Sensor sensor, int accuracy) { accuracies.add(accuracy); }
        }
        adas.setListener(null, new Recorder(raw), new Recorder(linear), new Recorder(gyros));

        send(gyro, GYRO);
        send(acc, ACC);
        send(acc, ACC);
        for (SensorEventListener l : shadowOf(sm).getListeners()) {
            l.onAccuracyChanged(acc, SensorManager.SENSOR_STATUS_ACCURACY_LOW);
        }

        assertArrayEquals(GYRO, gyros.get(0), 0);
        assertEquals(2, raw.size());
        assertArrayEquals(ACC, raw.get(1), 0);
        // linear = reading - gravity, gravity low-passed with weight 0.9 from 0
        assertArrayEquals(new float[]{0.9f * ACC[0], 0.9f * ACC[1], 0.9f * ACC[2]}, linear.get(0), 1e-4f);
        // Second sample: gravity is 0.9 × 0.1 + 0.1 = 0.19 of the reading, so linear is 0.81 of
        // it, e.g. y = -0.162.
        assertArrayEquals(new float[]{0.81f * ACC[0], 0.81f * ACC[1], 0.81f * ACC[2]}, linear.get(1), 1e-4f);
        // onAccuracyChanged was called once on each of the two registered listeners; the test
        // expects exactly two LOW entries across the recorders.
        assertEquals(List.of(SensorManager.SENSOR_STATUS_ACCURACY_LOW, SensorManager.SENSOR_STATUS_ACCURACY_LOW),
                accuracies);
    }

    @Test
    public void stopTearsDownAndStartsAgain() throws Exception {
        start();
        feedUntil(1);
        // stop takes effect at once, without idling: flag cleared and every sensor and GPS
        // listener removed.
        adas.stop();
        assertFalse(swig_adas.started);
        assertTrue(shadowOf(sm).getListeners().isEmpty());
        assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
        await("processing thread to end", () -> !processingThreadAlive());

        int seen = outputs.size();
        // Restarting the same instance must start the detector again and yield new outputs.
        start();
        assertTrue(swig_adas.started);
        feedUntil(seen + 1);
    }
}
