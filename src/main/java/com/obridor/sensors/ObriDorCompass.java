/*
 * Turns rotation-vector sensor events into a heading in degrees clockwise from true north, held in
 * a volatile field that getHeading returns. The constructor picks the sensor once. start and stop
 * register and unregister the listener and reset the heading to -1. setLocation stores a
 * declination that is added to each later reading, and onAccuracyChanged sets a flag that makes
 * onSensorChanged keep the last heading.
 */
package com.obridor.sensors;

import android.app.Activity;
import android.content.Context;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/** Rotation-vector compass; heading in degrees from true north, or -1 until the first reading. */
public final class ObriDorCompass implements SensorEventListener {
  private final SensorManager manager;
  private final Sensor sensor;
  private final float[] rotationMatrix = new float[9];
  private final float[] remappedMatrix = new float[9];
  private final float[] orientation = new float[3];
  private volatile float heading = -1f;
  private volatile boolean sensorReliable = true;
  private volatile float declination = 0f;

  public ObriDorCompass(Activity activity) {
    manager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
    Sensor rotation = manager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
    // Falls back to the magnetometer-based rotation vector; if neither sensor exists, sensor stays
    // null and start returns false without registering.
    if (rotation == null) rotation = manager.getDefaultSensor(Sensor.TYPE_GEOMAGNETIC_ROTATION_VECTOR);
    sensor = rotation;
  }

  public boolean start() {
    heading = -1f;
    sensorReliable = true;
    return sensor != null && manager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
  }

  public void stop() {
    manager.unregisterListener(this);
    heading = -1f;
  }
  public float getHeading() { return heading; }

  public void setLocation(double lat, double lon) {
    declination = new GeomagneticField((float)lat, (float)lon, 0f, System.currentTimeMillis()).getDeclination();
  }

  @Override public void onSensorChanged(SensorEvent event) {
    if (event.sensor != sensor) return;
    // Keep the last good heading while the sensor reports itself unreliable.
    if (!sensorReliable && heading >= 0f) return;
    SensorManager.getRotationMatrixFromVector(rotationMatrix, event.values);
    float[] matrix = rotationMatrix;
    // Device held upright: remap so the heading follows the camera direction.
    if (Math.abs(rotationMatrix[8]) < 0.57f && SensorManager.remapCoordinateSystem(rotationMatrix, SensorManager.AXIS_X, SensorManager.AXIS_Z, remappedMatrix)) {
      matrix = remappedMatrix;
    }
    SensorManager.getOrientation(matrix, orientation);
    applyHeading(orientation[0]);
  }

  private void applyHeading(float azimuthRadians) {
    float raw = (float) Math.toDegrees(azimuthRadians) + declination;
    if (Float.isNaN(raw) || Float.isInfinite(raw)) return;
    // Wraps the value into [0, 360): -30 gives (-30 + 360) % 360 = 330, and 370 gives (10 + 360) %
    // 360 = 10.
    heading = ((raw % 360f) + 360f) % 360f;
  }

  @Override public void onAccuracyChanged(Sensor s, int accuracy) {
    if (s == sensor) sensorReliable = accuracy != SensorManager.SENSOR_STATUS_UNRELIABLE;
  }
}
