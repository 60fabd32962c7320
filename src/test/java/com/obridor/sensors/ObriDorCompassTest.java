/*
 * Tests the compass that turns rotation-vector sensor events into a heading in degrees, reporting
 * -1 when it has no reading. turn() feeds a quaternion for a flat device rotated about the
 * vertical axis. start() uses the rotation-vector sensor or falls back to the geomagnetic one,
 * setLocation adds the magnetic declination, and an unreliable accuracy report holds the heading
 * until accuracy recovers.
 */
package com.obridor.sensors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.unity3d.player.UnityPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class ObriDorCompassTest {
    private UnityPlayerActivity activity;
    private SensorManager sensors;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        sensors = activity.getSystemService(SensorManager.class);
    }

    private Sensor addSensor(int type) {
        Sensor sensor = ShadowSensor.newInstance(type);
        // Sensors must be added before start is called, since start looks them up.
        shadowOf(sensors).addSensor(sensor);
        return sensor;
    }

    /** A flat device turned clockwise from north by {@code degrees}, as a rotation vector. */
    private void turn(Sensor sensor, double degrees) {
        // The angle is negated because a positive rotation about the z axis turns the device
        // counterclockwise seen from above, while headings grow clockwise. For 270 degrees, half
        // is -135 degrees in radians.
        double half = Math.toRadians(-degrees) / 2;
        // The values are in x, y, z, w order: only z and w are non-zero for a turn about the
        // vertical axis.
        float[] quaternion = {0f, 0f, (float) Math.sin(half), (float) Math.cos(half)};
        shadowOf(sensors).sendSensorEventToListeners(
            SensorEventBuilder.newBuilder().setSensor(sensor).setValues(quaternion).build());
    }

    @Test
    public void rotationVectorGivesHeadingWithDeclinationUntilStop() {
        Sensor sensor = addSensor(Sensor.TYPE_ROTATION_VECTOR);
        ObriDorCompass compass = new ObriDorCompass(activity);
        assertTrue(compass.start());
        // The compass reports -1 until a first event arrives.
        assertEquals(-1f, compass.getHeading(), 0f);
        turn(sensor, 270);
        assertEquals(270f, compass.getHeading(), 0.01f);

        // Once a location is set, the heading includes the declination at that place. The expected
        // value is (270 + declination) mod 360, computed from GeomagneticField at the current
        // time.
        compass.setLocation(61.2, -149.9);
        float declination = new GeomagneticField(61.2f, -149.9f, 0f, System.currentTimeMillis()).getDeclination();
        turn(sensor, 270);
        assertEquals((270f + declination) % 360f, compass.getHeading(), 0.05f);

        compass.stop();
        assertEquals(-1f, compass.getHeading(), 0f);
        // After stop, events no longer reach the compass, so the heading stays at -1.
        turn(sensor, 90);
        assertEquals(-1f, compass.getHeading(), 0f);
    }

    @Test
    public void fallsBackToGeomagneticSensorAndFailsWithNeither() {
        // With neither rotation sensor registered, start returns false. The next compass is built
        // after the geomagnetic sensor is added, so its start can find it.
        assertFalse(new ObriDorCompass(activity).start());
        Sensor geomagnetic = addSensor(Sensor.TYPE_GEOMAGNETIC_ROTATION_VECTOR);
        ObriDorCompass compass = new ObriDorCompass(activity);
        assertTrue(compass.start());
        turn(geomagnetic, 45);
        assertEquals(45f, compass.getHeading(), 0.01f);
    }

    @Test
    public void unreliableAccuracyKeepsLastHeading() {
        Sensor sensor = addSensor(Sensor.TYPE_ROTATION_VECTOR);
        ObriDorCompass compass = new ObriDorCompass(activity);
        compass.start();
        turn(sensor, 90);
        // While accuracy is unreliable, events are ignored and the 90 degree heading stays. After
        // a high-accuracy report the next event updates it to 180.
        compass.onAccuracyChanged(sensor, SensorManager.SENSOR_STATUS_UNRELIABLE);
        turn(sensor, 180);
        assertEquals(90f, compass.getHeading(), 0.01f);
        compass.onAccuracyChanged(sensor, SensorManager.SENSOR_STATUS_ACCURACY_HIGH);
        turn(sensor, 180);
        assertEquals(180f, compass.getHeading(), 0.01f);
    }
}
