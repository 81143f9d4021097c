/*
 * Drives adas_behavior end to end under Robolectric and prints each detector output for reading by
 * eye, with no assertions. It adds a shadow accelerometer and gyroscope, starts the library, then
 * for about four seconds feeds one gyro and one accelerometer sample every 20 ms, with a GPS fix
 * every 50 rounds. The main looper is idled after each round so posted work and output deliveries
 * run on the test thread. From round 150 on, a -3 m/s² offset on the accelerometer's y axis and a
 * lower GPS speed mimic braking.
 */
package ixlanex;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

/** Example run: a car standing, then braking, on Robolectric's sensors and GPS. */
@RunWith(RobolectricTestRunner.class)
public class AdasBehaviorExample {
    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        SensorManager sm = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        Sensor acc = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        Sensor gyro = ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE);
        // Added before init so that SensorManager lookups return these sensors once the library
        // registers.
        shadowOf(sm).addSensor(acc);
        shadowOf(sm).addSensor(gyro);
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        adas_behavior adas = new adas_behavior();
        // Only the output listener is set; the three nulls leave the raw, linear and gyro sensor
        // listeners unset.
        adas.setListener(output -> System.out.println("acc " + Arrays.toString(output.acc)
                + " linear " + Arrays.toString(output.linear_acc)
                + " gyro " + Arrays.toString(output.gyro)
                + " gps " + Arrays.toString(output.gps)), null, null, null);
        adas.init(context, System.currentTimeMillis());
        // Runs the setup that init posts to the main looper; the test class shows nothing is
        // registered before this idle.
        shadowOf(Looper.getMainLooper()).idle();

        for (int i = 0; i < 200; i++) {
            if (i % 50 == 0) {
                Location fix = new Location(LocationManager.GPS_PROVIDER);
                fix.setTime(System.currentTimeMillis());
                // Longitude moves 1e-5 per round, so the fixes at rounds 0, 50, 100 and 150 lie
                // 5e-4 degrees apart.
                fix.setLongitude(116.397 + i * 1e-5);
                fix.setLatitude(39.909);
                fix.setAccuracy(10);
                fix.setSpeed(i < 150 ? 15 : 12);
                shadowOf(lm).simulateLocation(fix);
            }
            // Zero before round 150, then -3, shifting the accelerometer's y reading from -0.2 to
            // -3.2.
            float brake = i < 150 ? 0 : -3f;
            shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(gyro).setValues(new float[]{0.01f, 0, 0.05f}).build(), gyro);
            shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(acc).setValues(new float[]{0.3f, -0.2f + brake, 9.81f}).build(), acc);
            // Real sleep spaces samples about 20 ms apart; the test class expects at most one step
            // per 40 ms, so not every sample yields an output.
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Removes sensor and GPS listeners and ends the processing thread, as the test class
        // checks; the last idle runs anything still posted.
        adas.stop();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
